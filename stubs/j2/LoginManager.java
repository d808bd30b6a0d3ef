/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in is not rebuilt here), written from
 * FacebookManager's calls. The login screen is an activity started for result with the Intent
 * action "j2.LOGIN" and the permissions under "permissions". Its answer carries "access_token",
 * "user_id" and, optionally, "expires" (epoch milliseconds); that token becomes the current one.
 */
package j2;

import android.app.Activity;
import android.content.Intent;

import i1.AccessToken;
import i1.CallbackManager;
import i1.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;

    private static final LoginManager s_instance = new LoginManager();

    public static LoginManager getInstance() {
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, data -> {
            AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("user_id"), data.getLongExtra("expires", Long.MAX_VALUE));
            AccessToken.setCurrentAccessToken(accessToken);
            return new LoginResult(accessToken);
        }, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("j2.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
