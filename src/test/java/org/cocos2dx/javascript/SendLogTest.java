/*
 * Checks SendLog's error report against a local server that records each request's method and body
 * in posts. setUp points the static JAVA_ERROR_URL at that server before each test, so a test that
 * changes it affects only itself. The first test waits up to ten seconds on the queue for the
 * post. sendPost returns the response body directly, or null when the reply is not 200.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    private HttpServer server;
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send_error.php", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // -1 sends no body, so a 200 reply is empty and sendPost returns "".
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        SendLog.JAVA_ERROR_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/send_error.php";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void sendLogPostsTheFourFieldsAsJson() throws Exception {
        new SendLog().SendLog(5L, "gold_100", "tx-9", "boom");
        String post = posts.poll(10, TimeUnit.SECONDS);
        // The recorded text is the method, a space, then the body, so substring(5) leaves the
        // JSON.
        assertEquals("POST ", post.substring(0, 5));
        JSONObject json = new JSONObject(post.substring(5));
        assertEquals(5L, json.getLong("sl64PlayerUniqueNumber"));
        assertEquals("gold_100", json.getString("strProductID"));
        assertEquals("tx-9", json.getString("strTransactionID"));
        assertEquals("boom", json.getString("strMsg"));
    }

    @Test
    public void nullPlayerNumberIsLeftOutAndOnlyHttp200GivesABody() throws Exception {
        assertEquals("", new SendLog().sendPost(null, "gold_100", "tx-9", "boom"));
        // A null player number leaves its field out of the JSON entirely.
        assertEquals("{\"strProductID\":\"gold_100\",\"strTransactionID\":\"tx-9\",\"strMsg\":\"boom\"}", posts.take().substring(5));

        // No context serves /missing, so the server answers 404 and sendPost returns null.
        SendLog.JAVA_ERROR_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
        assertNull(new SendLog().sendPost(5L, "gold_100", "tx-9", "boom"));
    }
}
