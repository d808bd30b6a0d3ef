/*
 * Bridges a JSON command channel to the Facebook Android SDK and reports each outcome as a string
 * through the reqCmdActionCallback given to the constructor. reqCmdAction parses a batch of {cmd,
 * data} objects and dispatches each command name to a private handler. Handlers cover login, login
 * status, logout, Graph requests for the profile, the friends and a user's picture, and the game
 * request and share dialogs. Login and both dialogs register on one shared CallbackManager, so
 * their results arrive only once the host forwards onActivityResult. The Graph requests use the
 * token stored by login or loginstatus, so one of those must run first; failures, cancels and
 * Graph errors report "{}".
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

    private String TAG = "FacebookManager";
    /**
     * Login and both dialogs cast this to Activity, so the constructor must receive an Activity,
     * not another kind of Context.
     */
    Context m_ctx;
    /**
     * Login and both dialogs register on this; onActivityResult feeds it so their callbacks can
     * fire.
     */
    private CallbackManager m_callbackManager;

    public interface reqCmdActionCallback{
        void loginCallback(String recvData);
        void loginStatusCallback(String recvData);
        void reqMeCallback(String recvData);
        void reqMyFriendsCallback(String recvData);
        void reqRequestDialogCallback(String recvData);
        void reqShareDialogCallback(String recvData);
        void reqPictureCallback(String recvData);
        void logoutCallback(String recvData);
    }

    /**
     * May be null; every handler checks it before reporting, and results are then dropped.
     */
    reqCmdActionCallback m_callback;

    public FacebookManager(Context context, reqCmdActionCallback callback){
        m_ctx = context;
        m_callback = callback;
        m_callbackManager = CallbackManager.Factory.create();
    }

    private void LOGI(String message) {
        Log.i(TAG, message);
    }

    private void LOGW(String message) {
        Log.w(TAG, message);
    }

    private void LOGD(String message) {
        Log.d(TAG, message);
    }

    private void LOGE(String message) {
        Log.e(TAG, message);
    }

    /**
     * Last JSON built by login or loginstatus, by reqMe or the picture request, and by
     * reqMyFriends; each starts as an empty object.
     */
    String m_loginStrJson = "{}";
    String m_meStrJson = "{}";
    String m_myfriendsStrJson = "{}";
    /**
     * Token sent by the Graph requests; set only by a login success or by loginstatus, and null
     * until one of them runs.
     */
    AccessToken m_accesstoken;

    // Facebook Login
    private void login(boolean isLogIn) {

        // Callback registration
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Reports {"accesstoken":token,"id":userId}; if building the JSON throws, the
                // reset value "{}" is sent instead.
                m_loginStrJson = "{}";
                m_accesstoken = loginResult.getAccessToken();

                JSONObject object = new JSONObject();
                try {
                    object.put("accesstoken", m_accesstoken.getToken());
                    object.put("id", m_accesstoken.getUserId());
                    m_loginStrJson = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(m_callback != null) {
                    m_callback.loginCallback(m_loginStrJson);
                }
            }

            @Override
            public void onCancel() {
                if(m_callback != null) {
                    m_callback.loginCallback("{}");
                }
            }

            @Override
            public void onError(FacebookException exception) {
                LOGE("Error: " + exception );
                if(m_callback != null) {
                    m_callback.loginCallback("{}");
                }
            }
        });
        // With false only the callback is registered. The login flow starts only here, and its
        // result comes back through onActivityResult. Each call registers the callback again on
        // the shared LoginManager.
        if(isLogIn == true) {
            LoginManager.getInstance().logInWithReadPermissions((Activity)m_ctx, Arrays.asList("public_profile", "email", "user_friends"));
        }
    }

    private void loginstatus() {
        // The reset makes a missing or expired token report "{}", while a valid one reports the
        // same two-field JSON as a login success. m_accesstoken keeps whatever was read, even an
        // expired token.
        m_loginStrJson = "{}";
        m_accesstoken = AccessToken.getCurrentAccessToken();
        if (m_accesstoken != null && !m_accesstoken.isExpired()) {
            JSONObject object = new JSONObject();
            try {
                object.put("accesstoken", m_accesstoken.getToken());
                object.put("id", m_accesstoken.getUserId());
                m_loginStrJson = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(m_callback != null) {
            m_callback.loginStatusCallback(m_loginStrJson);
        }
    }

    // Facebook Logout
    private void logout() {
        // Reports "{}" right after the SDK call; m_accesstoken is left as it was.
        LoginManager.getInstance().logOut();
        if(m_callback != null) {
            m_callback.logoutCallback("{}");
        }
    }

    // Facebook Request
    private void reqMe() {
        // Runs asynchronously. On success the raw profile JSON with id, name, email and picture is
        // cached in m_meStrJson and passed on; on a Graph error "{}" is sent.
        GraphRequest request = GraphRequest.newMeRequest(
                m_accesstoken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() != null) {
                            LOGE("newMeRequest Error");
                            if(m_callback != null) {
                                m_callback.reqMeCallback("{}");
                            }
                        } else {
                            m_meStrJson = object.toString();
                            if(m_callback != null) {
                                m_callback.reqMeCallback(m_meStrJson);
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void reqMyFriends() {
        // A success reports the friends JSON array as text, such as [{"id":"1",...}], but an error
        // reports the object "{}", so receivers must accept both shapes.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                m_accesstoken,
                new GraphRequest.GraphJSONArrayCallback(){
                    @Override
                    public void onCompleted(JSONArray object, GraphResponse response) {
                        if (response.getError() != null) {
                            LOGE("newMeRequest Error");
                            if(m_callback != null) {
                                m_callback.reqMyFriendsCallback("{}");
                            }
                        } else {
                            m_myfriendsStrJson = object.toString();
                            if(m_callback != null) {
                                m_callback.reqMyFriendsCallback(m_myfriendsStrJson);
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void reqRequestDialog(String message, String to) {
        final FacebookDialog<GameRequestContent, GameRequestDialog.Result> dialog = new GameRequestDialog((Activity)m_ctx);

        dialog.registerCallback(m_callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Builds the reply by hand: recipients 1 and 2 give {"to":["1", "2"]}, and no
                // recipients give {"to":[]}.
                String jsonString = "{\"to\":[";
                for(int i = 0; i < result.getRequestRecipients().size(); i++) {
                    String to = result.getRequestRecipients().get(i);
                    jsonString = jsonString + "\"" + to + "\"";
                    // no separator after the last recipient
                    if(i == result.getRequestRecipients().size() - 1){
                        continue;
                    }
                    jsonString = jsonString + ", ";
                }
                jsonString = jsonString + "]}";

                if(m_callback != null){
                    m_callback.reqRequestDialogCallback(jsonString);
                }
            }

            @Override
            public void onCancel() {
                if(m_callback != null){
                    m_callback.reqRequestDialogCallback("{}");
                }
            }

            @Override
            public void onError(FacebookException e) {
                LOGE("Error: " + e );
                if(m_callback != null){
                    m_callback.reqRequestDialogCallback("{}");
                }
            }
        });

        GameRequestContent.Builder content = null;

        // The split uses the exact two-character separator ", ": "a, b" gives two recipients,
        // while "a,b" stays one recipient "a,b". With to null the dialog opens without preset
        // recipients.
        if(to != null) {
            String[] strings = to.split(", ");

            List<String> recipienList = new ArrayList<String>();
            for(int i = 0; i < strings.length; i++){
                recipienList.add(strings[i]);
            }

            content = new GameRequestContent.Builder()
                    .setMessage(message)
                    .setRecipients(recipienList);
        } else {
            content = new GameRequestContent.Builder()
                    .setMessage(message);
        }

        dialog.show(content.build());
    }

    private void reqShareDialog(String url) {
        FacebookDialog shareDialog = new ShareDialog((Activity)m_ctx);
        shareDialog.registerCallback(m_callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                // Passes the post id as it is, not wrapped in JSON, unlike every other success
                // report.
                String postid = result.getPostId();
                if(m_callback != null){
                    m_callback.reqShareDialogCallback(postid);
                }
            }

            @Override
            public void onCancel() {
                if(m_callback != null){
                    m_callback.reqShareDialogCallback("{}");
                }
            }

            @Override
            public void onError(FacebookException exception) {
                LOGE("Error: " + exception );
                if(m_callback != null){
                    m_callback.reqShareDialogCallback("{}");
                }
            }
        });

        // url comes from the url key of the last data element that reqCmdAction parsed.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        shareDialog.show(content);
    }

    private void resultFacebookFriendPicture(String userId) {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                m_accesstoken,
                "/" + userId + "/picture",
                new GraphRequest.Callback(){
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            LOGE("newMeRequest Error");
                            if(m_callback != null) {
                                m_callback.reqPictureCallback("{}");
                            }
                        } else {
                            // Puts the user id first inside data: for user 7, {"data":{"url":"u"}}
                            // becomes {"data":{"id":"7","url":"u"}}. The text match works because
                            // JSONObject.toString writes no spaces. The result overwrites
                            // m_meStrJson, the same field reqMe writes.
                            m_meStrJson = response.getJSONObject().toString();
                            m_meStrJson = m_meStrJson.replace("\"data\":{", "\"data\":{\"id\":\"" + userId + "\",");

                            if(m_callback != null) {
                                m_callback.reqPictureCallback(m_meStrJson);
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // With redirect=false the /picture path returns JSON that describes the image instead of
        // the image itself.
        parameters.putString("redirect", "false");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host Activity's onActivityResult; without it the login, game
        // request and share callbacks never fire.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Input is an array of {"cmd":...,"data":...}. data is wrapped in brackets so each handler
     * parses a one-element array: data {"url":"x"} becomes [{"url":"x"}]. Commands run in order,
     * and a JSON error stops the loop after the earlier commands have been dispatched.
     */
    public void reqCmdAction(String jString) {
        try {
            JSONArray array = new JSONArray(jString);
            for (int i=0; i<array.length(); i++) {
                JSONObject jsonObj = array.getJSONObject(i);
                String data = "[" + jsonObj.getString("data") + "]";
                String cmd = jsonObj.getString("cmd");

                reqCmdAction( cmd, data );
            }
        } catch (JSONException e) {
            LOGI("JSONException");
        }
    }

    public void reqCmdAction(String cmd, String data) {

        // Exact, case-sensitive match; an unknown cmd does nothing and reports nothing.
        if (cmd.compareTo("loginstatus") == 0) {
            loginstatus();
        } else if (cmd.compareTo("login") == 0) {
            login(true);
        } else if (cmd.compareTo("reqMe") == 0) {
            reqMe();
        } else if(cmd.compareTo("reqMyFriends") == 0) {
            reqMyFriends();
        } else if(cmd.compareTo("reqRequestDialog") == 0) {

            String msg = null;
            String to = null;

            // Both keys are optional; if there are several elements, the last non-null value of
            // each wins.
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    if(jsonObj.isNull("message") == false)
                    {
                        msg = jsonObj.getString("message");
                    }
                    if(jsonObj.isNull("to") == false)
                    {
                        to = jsonObj.getString("to");
                    }
                }
            } catch (JSONException e) {
                // On bad data the command returns without any callback.
                LOGE("JSONException");
                return;
            }

            reqRequestDialog(msg, to);
        } else if(cmd.compareTo("reqShareDialog") == 0) {

            String url = null;

            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    // getString throws when url is missing, which ends the command without opening
                    // the dialog or reporting.
                    url = jsonObj.getString("url");
                }
            } catch (JSONException e) {
                LOGE("JSONException");
                return;
            }

            reqShareDialog(url);
        } else if (cmd.compareTo("logout") == 0) {
            logout();
        } else if (cmd.compareTo("reqFacebookFriendPicture") == 0) {

            String idPicture = null;
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    // A missing userid likewise ends the command with no Graph request and no
                    // callback.
                    idPicture = jsonObj.getString("userid");
                }
            } catch (JSONException e) {
                LOGE("JSONException");
                return;
            }

            resultFacebookFriendPicture(idPicture);
        }
    }
}
