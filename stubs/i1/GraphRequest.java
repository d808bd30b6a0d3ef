/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API is not rebuilt here), written from
 * FacebookManager's calls. executeAsync GETs the request's path, with its parameters and the
 * access token, from the Graph base URL in the system property "facebook.graph.url" (Facebook's
 * Graph address when unset), and calls back on the main thread. A failed connection, a non-200
 * answer or a body that is no JSON object gives a response with an error.
 */
package i1;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", response -> callback.onCompleted(
                response.getError() == null ? response.getJSONObject().optJSONArray("data") : null, response));
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = execute();
            mainHandler.post(() -> callback.onCompleted(response));
        }).start();
    }

    private GraphResponse execute() {
        Uri.Builder uri = Uri.parse(System.getProperty("facebook.graph.url", "https://graph.facebook.com") + graphPath).buildUpon();
        for (String key : parameters.keySet()) {
            uri.appendQueryParameter(key, parameters.getString(key));
        }
        if (accessToken != null) {
            uri.appendQueryParameter("access_token", accessToken.getToken());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return new GraphResponse(null, new FacebookException("HTTP " + code));
                }
                try (InputStream in = connection.getInputStream()) {
                    return new GraphResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }
}
