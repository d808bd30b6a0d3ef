/*
 * Drives each Facebook command end to end and reads the reply back from the bridge's log. A static
 * URL handler rewrites every https URL onto the local server, whose port setUp publishes in
 * graph.port. That server answers from the answers map, records each query per path, and returns
 * status for known paths and 404 otherwise. Login and dialog screens never open: the tests take
 * the intent the SDK started for a result and feed it a built result. Graph replies arrive on the
 * main looper, so those tests poll with awaitAnswer, while the others read the log right after
 * sending or answering.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The Facebook commands, sent as the script sends them, through AppActivity, FacebookManager and
 * the Facebook SDK. The SDK's https requests to the Graph API go to a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    static {
        // The factory can be set only once per JVM, so it lives in a static initialiser. Returning
        // null for other schemes leaves them on their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // getFile is the path with its query, so only the scheme, host and port change.
                // The port is read per connection because each test starts a new server.
                URLConnection connection = new URL("http://127.0.0.1:" + System.getProperty("graph.port") + url.getFile()).openConnection();
                // The SDK streams every request in chunks, which Android allows for a GET and the
                // JDK only for a request with a body, so the JDK sends it as a POST.
                connection.setDoOutput(true);
                return connection;
            }
        });
    }

    private AppActivity activity;
    private HttpServer graph;
    /**
     * Body served for each path. A path missing from the map gets 404 with {}.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    // Every query that came for each path: the SDK asks /me for the profile on login too.
    private final Map<String, List<String>> queries = new ConcurrentHashMap<>();
    /**
     * Volatile because the server thread reads what a test sets. A test sets 500 to make every
     * Graph call fail.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        answers.put("/me", "{\"id\":\"7\",\"name\":\"Ann\"}");
        answers.put("/me/friends", "{\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");
        answers.put("/42/picture", "{\"data\":{\"url\":\"p.png\"}}");
        // Port 0 lets the system choose a free port, which is read back below.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            // The path without its Graph API version, such as /me for /v15.0/me or /v15.0//me.
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/+", "/");
            // A request with no query is recorded as the text null, since getQuery gives null and
            // String.valueOf turns it into "null".
            queries.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(String.valueOf(exchange.getRequestURI().getQuery()));
            byte[] bytes = answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(answers.containsKey(path) ? status : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        graph.start();
        System.setProperty("graph.port", String.valueOf(graph.getAddress().getPort()));
        // Android grants the manifest's internet permission on install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup runs create, start and resume, so the manager exists and the static activity is
        // registered before any send.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The SDK keeps the token of an earlier test.
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        graph.stop(0);
    }

    /** The text of the script's last call of function, or null when there was none. */
    static String answer(String function) throws Exception {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            // Matching on the name plus "(" keeps loginCallback from matching loginStatusCallback.
            if (item.msg.startsWith(function + "(")) {
                // The slice drops the name, the "(" and the closing ");", leaving the quoted
                // literal, which JSONArray parses back into the text. For example,
                // loginCallback("{}"); gives {}. Later calls overwrite earlier ones, so the last
                // call wins.
                found = new JSONArray("[" + item.msg.substring(function.length() + 1, item.msg.length() - 2) + "]").getString(0);
            }
        }
        return found;
    }

    /** Waits for a Graph request's answer, which arrives on the main thread. */
    private static String awaitAnswer(String function) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so the
        // posted reply can run.
        for (int i = 0; i < 500 && answer(function) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer(function);
    }

    private static void send(String cmd, String data) {
        // The data is itself a JSON string inside the command, so it is quoted. send("login","{}")
        // builds [{"cmd":"login","data":"{}"}].
        AppActivity.reqCmdAction("[{\"cmd\":\"" + cmd + "\",\"data\":" + JSONObject.quote(data) + "}]");
    }

    /** Answers the login screen with a token of user 7 that expires then, or with the error. */
    private LoginClient.Request answerLogin(Date expires, String error) {
        ShadowActivity shadow = shadowOf(activity);
        Intent screen = shadow.getNextStartedActivityForResult().intent;
        // Reading the SDK's own request back lets the result match it, and lets the test check the
        // permissions asked for.
        LoginClient.Request request = screen.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("T", FacebookSdk.getApplicationId(), "7", request.getPermissions(), null, null, null, expires, null, null);
        LoginClient.Result result = error == null ? LoginClient.Result.createTokenResult(request, token) : LoginClient.Result.createErrorResult(request, error, null);
        shadow.receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY, result));
        return request;
    }

    /** Answers the dialog with the results, or cancels it for null, and gives the dialog's parameters. */
    private Bundle answerDialog(Bundle results) {
        ShadowActivity shadow = shadowOf(activity);
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(dialog, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, results, null));
        // The dialog's parameters sit in the params bundle of its method arguments.
        return NativeProtocol.getMethodArgumentsFromIntent(dialog).getBundle("params");
    }

    @Test
    public void startCreatesFacebookManagerAndLoginStatusWithoutTokenAnswersEmpty() throws Exception {
        assertSame(activity, activity.m_facebookManager.m_ctx);
        assertSame(activity, activity.m_facebookManager.m_callback);
        send("loginstatus", "{}");
        assertEquals("{}", answer("loginStatusCallback"));
    }

    @Test
    public void batchThatIsNotJsonOrUnknownCmdGivesNoAnswer() throws Exception {
        // Neither a batch that is not JSON nor an upper-case cmd may log any script, so command
        // names match case-sensitively.
        AppActivity.reqCmdAction("not json");
        send("LOGINSTATUS", "{}");
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").isEmpty());
    }

    @Test
    public void loginThenLoginStatusGiveTokenAndIdUntilLogout() throws Exception {
        send("login", "{}");
        // The login must ask for at least the three permissions in PERMISSIONS.
        assertTrue(answerLogin(null, null).getPermissions().containsAll(PERMISSIONS));
        assertEquals("{\"accesstoken\":\"T\",\"id\":\"7\"}", answer("loginCallback"));

        send("loginstatus", "{}");
        assertEquals("{\"accesstoken\":\"T\",\"id\":\"7\"}", answer("loginStatusCallback"));

        send("logout", "{}");
        assertEquals("{}", answer("logoutCallback"));
        send("loginstatus", "{}");
        assertEquals("{}", answer("loginStatusCallback"));
    }

    @Test
    public void loginCancelledFailedOrExpiredAnswersEmpty() throws Exception {
        send("login", "{}");
        // A cancelled screen with no data is answered with {}.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{}", answer("loginCallback"));

        send("login", "{}");
        answerLogin(null, "denied");
        assertEquals("{}", answer("loginCallback"));

        send("login", "{}");
        // new Date(1) is one millisecond past the epoch, so the token has already expired and
        // loginstatus treats it as absent.
        answerLogin(new Date(1), null);
        send("loginstatus", "{}");
        assertEquals("{}", answer("loginStatusCallback"));
    }

    @Test
    public void reqMeAndReqMyFriendsGiveWhatGraphServes() throws Exception {
        send("login", "{}");
        answerLogin(null, null);

        send("reqMe", "{}");
        assertEquals("{\"id\":\"7\",\"name\":\"Ann\"}", awaitAnswer("reqMeCallback"));
        // Login asks /me as well, so the test checks that the list contains this query rather than
        // reading get(0). The failure message shows every /me query.
        assertTrue(queries.get("/me").toString(), queries.get("/me").contains("access_token=T&fields=id,name,email,picture&format=json&sdk=android"));

        send("reqMyFriends", "{}");
        // Only the data array of the Graph reply reaches the script.
        assertEquals("[{\"id\":\"1\"},{\"id\":\"2\"}]", awaitAnswer("reqMyFriendsCallback"));
    }

    @Test
    public void graphErrorAnswersEmpty() throws Exception {
        // Every known path now answers 500, and each command still answers once, with {}.
        status = 500;
        send("reqMe", "{}");
        assertEquals("{}", awaitAnswer("reqMeCallback"));
        send("reqMyFriends", "{}");
        assertEquals("{}", awaitAnswer("reqMyFriendsCallback"));
        send("reqFacebookFriendPicture", "{\"userid\":\"42\"}");
        assertEquals("{}", awaitAnswer("reqPictureCallback"));
    }

    @Test
    public void friendPictureGetsTheUserIdPutIntoData() throws Exception {
        send("reqFacebookFriendPicture", "{\"userid\":\"42\"}");
        assertEquals("{\"data\":{\"id\":\"42\",\"url\":\"p.png\"}}", awaitAnswer("reqPictureCallback"));
        // redirect=false makes Graph answer with JSON rather than a redirect to the image.
        assertTrue(queries.get("/42/picture").toString(), queries.get("/42/picture").get(0).contains("redirect=false"));
    }

    @Test
    public void requestDialogShowsMessageAndRecipientsAndAnswersThem() throws Exception {
        send("reqRequestDialog", "{\"message\":\"Play\",\"to\":\"1, 2\"}");
        Bundle results = new Bundle();
        results.putString("request", "r1");
        results.putString("to[0]", "1");
        results.putString("to[1]", "2");
        Bundle dialog = answerDialog(results);
        assertEquals("Play", dialog.getString("message"));
        // Spaces are dropped on the way to the dialog, so "1, 2" becomes "1,2".
        assertEquals("1,2", dialog.getString("to"));
        // The reply turns the to[n] results into an array, written with a space after the comma.
        assertEquals("{\"to\":[\"1\", \"2\"]}", answer("reqRequestDialogCallback"));

        send("reqRequestDialog", "{\"message\":\"Play\"}");
        answerDialog(null);
        assertEquals("{}", answer("reqRequestDialogCallback"));
    }

    @Test
    public void shareDialogAnswersThePostIdAndWithoutUrlShowsNothing() throws Exception {
        send("reqShareDialog", "{\"url\":\"https://example.com/game\"}");
        Bundle results = new Bundle();
        results.putString("post_id", "p1");
        Bundle dialog = answerDialog(results);
        assertEquals("https://example.com/game", dialog.getString("link"));
        assertEquals("p1", answer("reqShareDialogCallback"));

        // Clears the earlier share reply so the null check below sees only what the second command
        // logged.
        ShadowLog.reset();
        send("reqShareDialog", "{}");
        // Without a url, no dialog starts and no reply is sent.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(answer("reqShareDialogCallback"));
    }
}
