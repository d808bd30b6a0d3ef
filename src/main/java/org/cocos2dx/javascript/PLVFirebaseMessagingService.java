/*
 * Handles Firebase Cloud Messaging events. An incoming message only logs its notification body, if
 * there is one. A new registration token is written to a private preference file under
 * AppActivity's key names and then handed to AppsFlyer as the uninstall-tracking token.
 */
package org.cocos2dx.javascript;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PLVFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PlayLasVegas F";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG,"Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences pref = getSharedPreferences(AppActivity.NAME_TOKEN_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(AppActivity.KEY_TOKEN_PREFERENCE, token);
        // commit blocks until the value is written, unlike apply.
        editor.commit();

        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }
}
