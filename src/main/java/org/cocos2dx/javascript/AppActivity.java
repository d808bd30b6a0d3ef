/*
 * Moves work between threads. reqCmdAction passes the batch to FacebookManager on the UI thread,
 * and callScript evaluates each reply on the GL thread. The static s_activity is the only link
 * from the static entry points to a live instance. It is set in onCreate and cleared in onDestroy,
 * and static calls made while it is null are dropped with no reply.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * The game's activity. Commands from the script go to FacebookManager, and every answer, alarm
 * and notification request id goes back to the script as a call of the global function of the
 * same name, with its text as a JavaScript string.
 */
public class AppActivity extends Cocos2dxActivity implements FacebookManager.reqCmdActionCallback {

    /**
     * Name of both the preferences file and its key. The receiver test writes "0" here to stop
     * notifications.
     */
    public static final String KEY_ALARM_ONOFF_PREFERENCE = "alarm_onoff";
    /**
     * Preferences file and key where the messaging service stores the push token, as its test
     * checks.
     */
    public static final String NAME_TOKEN_PREFERENCE = "push_token";
    public static final String KEY_TOKEN_PREFERENCE = "token";

    // The running activity, or null while the game is closed.
    private static AppActivity s_activity;

    FacebookManager m_facebookManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_activity = this;
        // Runs before the manager is built and before any command can reach it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The activity is both context and callback, so each result comes back through the
        // overrides below.
        m_facebookManager = new FacebookManager(this, this);
        // A cold start from a notification carries the request id in the launching intent. A
        // running activity gets it through onNewIntent instead.
        sendNotiRequestId(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendNotiRequestId(intent);
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points here. A newer activity created before this one
        // is destroyed keeps its registration.
        if (s_activity == this) {
            s_activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the SDK finish the login and dialog flows that it started for a result.
        m_facebookManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the script with a command batch such as [{"cmd":"loginstatus","data":"{}"}].
     */
    public static void reqCmdAction(final String jString) {
        // Read once, so the null check and the post use the same instance even if the field
        // changes meanwhile.
        final AppActivity activity = s_activity;
        if (activity != null) {
            // The batch runs on the UI thread, whatever thread the script called from.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.m_facebookManager.reqCmdAction(jString);
                }
            });
        }
    }

    public static void sendAlarmNoti(String text) {
        if (s_activity != null) {
            s_activity.callScript("sendAlarmNoti", text);
        }
    }

    /**
     * An intent without noti_requestid, such as a plain launcher start, sends nothing.
     */
    private void sendNotiRequestId(Intent intent) {
        String requestId = intent.getStringExtra("noti_requestid");
        if (requestId != null) {
            callScript("notiRequestIdCallback", requestId);
        }
    }

    private void callScript(String function, String recvData) {
        // JSONObject.quote escapes quotes, backslashes and control characters, so any text becomes
        // a JavaScript string literal. For example, the text {"a":1} becomes
        // loginCallback("{\"a\":1}");.
        final String script = function + "(" + JSONObject.quote(recvData) + ");";
        // Each reply is queued to the GL thread, whichever thread produced it.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Each override passes FacebookManager's result text unchanged to the script function of the
     * same name.
     */
    @Override
    public void loginCallback(String recvData) {
        callScript("loginCallback", recvData);
    }

    @Override
    public void loginStatusCallback(String recvData) {
        callScript("loginStatusCallback", recvData);
    }

    @Override
    public void reqMeCallback(String recvData) {
        callScript("reqMeCallback", recvData);
    }

    @Override
    public void reqMyFriendsCallback(String recvData) {
        callScript("reqMyFriendsCallback", recvData);
    }

    @Override
    public void reqRequestDialogCallback(String recvData) {
        callScript("reqRequestDialogCallback", recvData);
    }

    @Override
    public void reqShareDialogCallback(String recvData) {
        callScript("reqShareDialogCallback", recvData);
    }

    @Override
    public void reqPictureCallback(String recvData) {
        callScript("reqPictureCallback", recvData);
    }

    @Override
    public void logoutCallback(String recvData) {
        callScript("logoutCallback", recvData);
    }
}
