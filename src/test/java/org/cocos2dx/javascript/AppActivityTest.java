package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import j2.LoginManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The Facebook commands, sent as the script sends them, through AppActivity and FacebookManager. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private AppActivity activity;
    private HttpServer graph;
    private final Map<String, String> queries = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        LoginManager.getInstance().logOut();
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/me", 200, "{\"id\":\"7\",\"name\":\"Ann\"}");
        serve("/me/friends", 200, "{\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");
        serve("/42/picture", 200, "{\"data\":{\"url\":\"p.png\"}}");
        serve("/broken", 500, "{}");
        graph.start();
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        graph.stop(0);
    }

    private void serve(String path, int status, String body) {
        graph.createContext(path, exchange -> {
            queries.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestURI().getQuery()));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The text of the script's last call of function, or null when there was none. */
    static String answer(String function) throws Exception {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            if (item.msg.startsWith(function + "(")) {
                found = new JSONArray("[" + item.msg.substring(function.length() + 1, item.msg.length() - 2) + "]").getString(0);
            }
        }
        return found;
    }

    /** Waits for a Graph request's answer, which arrives on the main thread. */
    private static String awaitAnswer(String function) throws Exception {
        for (int i = 0; i < 500 && answer(function) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer(function);
    }

    private static void send(String cmd, String data) {
        AppActivity.reqCmdAction("[{\"cmd\":\"" + cmd + "\",\"data\":" + JSONObject.quote(data) + "}]");
    }

    private Intent answerScreen(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data);
        return started.intent;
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
        AppActivity.reqCmdAction("not json");
        send("LOGINSTATUS", "{}");
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").isEmpty());
    }

    @Test
    public void loginThenLoginStatusGiveTokenAndIdUntilLogout() throws Exception {
        send("login", "{}");
        Intent screen = answerScreen(Activity.RESULT_OK, new Intent().putExtra("access_token", "T").putExtra("user_id", "7"));
        assertEquals(Arrays.asList("public_profile", "email", "user_friends"), screen.getStringArrayListExtra("permissions"));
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
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals("{}", answer("loginCallback"));

        send("login", "{}");
        answerScreen(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals("{}", answer("loginCallback"));

        send("login", "{}");
        answerScreen(Activity.RESULT_OK, new Intent().putExtra("access_token", "T").putExtra("user_id", "7").putExtra("expires", 1L));
        send("loginstatus", "{}");
        assertEquals("{}", answer("loginStatusCallback"));
    }

    @Test
    public void reqMeAndReqMyFriendsGiveWhatGraphServes() throws Exception {
        send("login", "{}");
        answerScreen(Activity.RESULT_OK, new Intent().putExtra("access_token", "T").putExtra("user_id", "7"));

        send("reqMe", "{}");
        assertEquals("{\"id\":\"7\",\"name\":\"Ann\"}", awaitAnswer("reqMeCallback"));
        assertEquals("fields=id,name,email,picture&access_token=T", queries.get("/me"));

        send("reqMyFriends", "{}");
        assertEquals("[{\"id\":\"1\"},{\"id\":\"2\"}]", awaitAnswer("reqMyFriendsCallback"));
    }

    @Test
    public void graphErrorAnswersEmpty() throws Exception {
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort() + "/broken");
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
        assertEquals("redirect=false", queries.get("/42/picture"));
    }

    @Test
    public void requestDialogShowsMessageAndRecipientsAndAnswersThem() throws Exception {
        send("reqRequestDialog", "{\"message\":\"Play\",\"to\":\"1, 2\"}");
        Intent dialog = answerScreen(Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("1", "2"))));
        assertEquals("Play", dialog.getStringExtra("message"));
        assertEquals(Arrays.asList("1", "2"), dialog.getStringArrayListExtra("to"));
        assertEquals("{\"to\":[\"1\", \"2\"]}", answer("reqRequestDialogCallback"));

        send("reqRequestDialog", "{\"message\":\"Play\"}");
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals("{}", answer("reqRequestDialogCallback"));
    }

    @Test
    public void shareDialogAnswersThePostIdAndWithoutUrlShowsNothing() throws Exception {
        send("reqShareDialog", "{\"url\":\"https://example.com/game\"}");
        Intent dialog = answerScreen(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertEquals("https://example.com/game", dialog.getStringExtra("link"));
        assertEquals("p1", answer("reqShareDialogCallback"));

        ShadowLog.reset();
        send("reqShareDialog", "{}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(answer("reqShareDialogCallback"));
    }
}
