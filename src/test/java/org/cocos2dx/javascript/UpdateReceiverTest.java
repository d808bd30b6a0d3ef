/*
 * Checks the alarm receiver by broadcasting Ticker, Title and Text extras and reading back the
 * notification posted under id 1976. The ticker chooses the channel. A daily or bonus reward uses
 * its own channel with the image layout and an intent that opens AppActivity with a request id.
 * Any other ticker uses the normal channel with the title and text.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.tritonesoft.playlasvegas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification broadcast(String ticker, String title, String text) {
        context.sendBroadcast(new Intent(context, UpdateReceiver.class)
                .putExtra("Ticker", ticker).putExtra("Title", title).putExtra("Text", text));
        // The broadcast is delivered on the main looper, so the looper is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        // getNotification gives null when nothing was posted, which the last test relies on.
        return shadowOf(notificationManager).getNotification(1976);
    }

    @Test
    public void dailyRewardShowsImageAndOpensAppActivityWithTheRequestId() throws Exception {
        // The activity has to be running for the receiver's sendAlarmNoti call to reach the script
        // log.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();

        Notification notification = broadcast("dailypushreward", "Daily", "21");
        assertEquals("??", AppActivityTest.answer("sendAlarmNoti"));
        assertEquals("DailyPushReward", notification.getChannelId());
        assertEquals(R.layout.noti_imagebar, notification.contentView.getLayoutId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());

        // Delivering the notification's intent to the running activity goes through onNewIntent,
        // which passes the request id 21 to the script.
        controller.newIntent(open);
        assertEquals("21", AppActivityTest.answer("notiRequestIdCallback"));

        notification = broadcast("bonusreward", "Bonus", "3");
        assertEquals("BonusReward", notification.getChannelId());
        // For a bonus reward the request id is "0", not the text 3.
        assertEquals("0", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("noti_requestid"));
    }

    @Test
    public void otherTickerShowsTitleAndText() {
        Notification notification = broadcast("event", "Event", "Come back");
        assertEquals("NormalPush", notification.getChannelId());
        assertEquals("Event", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void alarmOffOrTextWithoutImageShowsNothing() {
        // A daily reward with text 99 posts nothing, unlike 21 above.
        assertNull(broadcast("dailypushreward", "Daily", "99"));

        // commit writes synchronously, so the receiver reads "0" at once. With the alarm off, even
        // a normal ticker posts nothing.
        context.getSharedPreferences(AppActivity.KEY_ALARM_ONOFF_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString(AppActivity.KEY_ALARM_ONOFF_PREFERENCE, "0").commit();
        assertNull(broadcast("event", "Event", "Come back"));
    }
}
