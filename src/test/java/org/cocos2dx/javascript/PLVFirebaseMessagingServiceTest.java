/*
 * Checks the push messaging service. A new token is written to the push_token preferences under
 * the token key, and a message is logged only when it carries notification fields. The
 * RemoteMessage is built straight from a bundle, so the keys in that bundle decide what the
 * service sees.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PLVFirebaseMessagingServiceTest {

    private final PLVFirebaseMessagingService service = Robolectric.setupService(PLVFirebaseMessagingService.class);

    @Test
    public void newTokenIsStored() {
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", service.getSharedPreferences(AppActivity.NAME_TOKEN_PREFERENCE, Context.MODE_PRIVATE)
                .getString(AppActivity.KEY_TOKEN_PREFERENCE, null));
    }

    @Test
    public void messageLogsTheNotificationBodyOnly() {
        Bundle data = new Bundle();
        data.putString("score", "10");
        service.onMessageReceived(new RemoteMessage(data));
        // A message with data only logs nothing under the service's tag.
        assertTrue(ShadowLog.getLogsForTag("PlayLasVegas F").isEmpty());

        // Adding these notification keys makes the same message log its body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "Your bonus is ready");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("Message Notification Body: Your bonus is ready", ShadowLog.getLogsForTag("PlayLasVegas F").get(0).msg);
    }
}
