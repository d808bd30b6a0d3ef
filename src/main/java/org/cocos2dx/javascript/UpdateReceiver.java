/*
 * Turns an alarm broadcast into a status bar notification. onReceive reads the Ticker, Title and
 * Text extras and posts the work to a Handler. The posted work first calls
 * AppActivity.sendAlarmNoti, then continues only if the alarm preference holds "1" and picks a
 * channel from the ticker. The two reward tickers get a custom layout whose image is chosen from
 * the text and whose tap intent carries a request id; any other ticker gets a plain title-and-text
 * notification. Both kinds use the same notification id, so each new one replaces the one shown
 * before.
 */
package org.cocos2dx.javascript;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tritonesoft.playlasvegas.R;

public class UpdateReceiver extends BroadcastReceiver {
    private static String TAG = "PlayLasVegas U";

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.e(TAG, "onReceive" );
        // getExtras is used without a check, so the broadcast must carry these extras, and ticker
        // and text must be non-null because string methods are called on them later.
        final String ticker = intent.getExtras().getString("Ticker");
        final String title = intent.getExtras().getString("Title");
        final String text = intent.getExtras().getString("Text");

        // new Handler() binds to the calling thread's looper; onReceive runs on the main thread,
        // so the runnable runs there after onReceive returns.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "sendAlarmNoti" );
                AppActivity.sendAlarmNoti("??");

                // One constant names both the preference file and the key. A missing value
                // defaults to "1", so notifications stay on until another value is stored; for
                // example "0" turns them off.
                SharedPreferences pref = context.getSharedPreferences(AppActivity.KEY_ALARM_ONOFF_PREFERENCE, Context.MODE_PRIVATE);
                String value = pref.getString( AppActivity.KEY_ALARM_ONOFF_PREFERENCE, "1");

                if(value.compareTo("1") == 0) {
                    // Noti 채널 생성
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // For example, ticker "bonusreward" uses channel BonusReward,
                    // "dailypushreward" uses DailyPushReward, and anything else, including an
                    // empty ticker, uses NormalPush.
                    String channelId = "NormalPush";

                    if(ticker.length() > 0 && ticker.compareTo("bonusreward") == 0) {
                        channelId = "BonusReward";
                    } else if(ticker.length() > 0 && ticker.compareTo("dailypushreward") == 0) {
                        channelId = "DailyPushReward";
                    }

                    // Channels exist only from Android O. Creating a channel whose id already
                    // exists does not add a second one, so repeating this on every alarm keeps one
                    // channel per id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription(channelId);
                        channel.enableLights(true);
                        channel.setLightColor(Color.RED);
                        channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        channel.enableVibration(true);
                        notificationManager.createNotificationChannel(channel);
                    }

                    if(ticker.length() > 0 && (ticker.compareTo("bonusreward") == 0 || ticker.compareTo("dailypushreward") == 0)) {
                        // The layout's imgView shows the reward picture; this branch sets no title
                        // or text, only the custom content.
                        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.noti_imagebar);
                        int resourceId = 0;
                        // The image is chosen by text alone, whatever the ticker, except for "10":
                        // dailypushreward_8 for the daily ticker, bonusreward_10 for the bonus one.
                        if(text.compareTo("20") == 0 || text.compareTo("30") == 0 || text.compareTo("40") == 0 || text.compareTo("50") == 0 || text.compareTo("60") == 0){
                            resourceId = R.drawable.dailypushreward_1;
                        } else if (text.compareTo("21") == 0 || text.compareTo("31") == 0 || text.compareTo("41") == 0 || text.compareTo("51") == 0 || text.compareTo("61") == 0) {
                            resourceId = R.drawable.dailypushreward_2;
                        } else if (text.compareTo("22") == 0 || text.compareTo("32") == 0 || text.compareTo("42") == 0 || text.compareTo("52") == 0 || text.compareTo("62") == 0) {
                            resourceId = R.drawable.dailypushreward_3;
                        } else if (text.compareTo("23") == 0 || text.compareTo("33") == 0 || text.compareTo("43") == 0 || text.compareTo("53") == 0 || text.compareTo("63") == 0) {
                            resourceId = R.drawable.dailypushreward_4;
                        } else if (text.compareTo("70") == 0) {
                            resourceId = R.drawable.dailypushreward_5;
                        } else if (text.compareTo("71") == 0) {
                            resourceId = R.drawable.dailypushreward_6;
                        } else if (text.compareTo("72") == 0) {
                            resourceId = R.drawable.dailypushreward_7;
                        } else if (text.compareTo("10") == 0 && ticker.compareTo("dailypushreward") == 0) {
                            resourceId = R.drawable.dailypushreward_8;
                        } else if (text.compareTo("11") == 0) {
                            resourceId = R.drawable.dailypushreward_9;
                        } else if (text.compareTo("12") == 0) {
                            resourceId = R.drawable.dailypushreward_10;
                        } else if (text.compareTo("1") == 0) {
                            resourceId = R.drawable.bonusreward_1;
                        } else if (text.compareTo("3") == 0) {
                            resourceId = R.drawable.bonusreward_3;
                        } else if (text.compareTo("4") == 0) {
                            resourceId = R.drawable.bonusreward_4;
                        } else if (text.compareTo("5") == 0) {
                            resourceId = R.drawable.bonusreward_5;
                        } else if (text.compareTo("6") == 0) {
                            resourceId = R.drawable.bonusreward_6;
                        } else if (text.compareTo("7") == 0) {
                            resourceId = R.drawable.bonusreward_7;
                        } else if (text.compareTo("8") == 0) {
                            resourceId = R.drawable.bonusreward_8;
                        } else if (text.compareTo("9") == 0) {
                            resourceId = R.drawable.bonusreward_9;
                        } else if (text.compareTo("10") == 0) {
                            resourceId = R.drawable.bonusreward_10;
                        } else {
                            // Text outside the table, such as "2" or "13", ends the run with no
                            // notification at all.
                            return;
                        }
                        contentView.setImageViewResource(R.id.imgView, resourceId);

                        PendingIntent pendingIntent = null;

                        // A tap opens AppActivity with noti_requestid set to the text for a daily
                        // reward, such as "71", and to "0" for a bonus. CLEAR_TOP with SINGLE_TOP
                        // reuses a running instance instead of stacking a new one. NEW_TASK is
                        // needed to start an activity from a receiver context.
                        if(ticker.compareTo("dailypushreward") == 0) {
                            Intent notifyIntent = new Intent(context, AppActivity.class);
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            notifyIntent.putExtra("noti_requestid", text);

                            // FLAG_IMMUTABLE exists only from API 23, hence the check. Request
                            // code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent
                            // for AppActivity, so only the newest notification's tap carries valid
                            // extras.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                        } else if(ticker.compareTo("bonusreward") == 0) {
                            Intent notifyIntent = new Intent(context, AppActivity.class);
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            notifyIntent.putExtra("noti_requestid", "0");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                        builder.setAutoCancel( true )
                                .setContent(contentView)
                                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                                .setContentIntent(pendingIntent);

                        // Both branches use the same fixed id, so this replaces whichever alarm
                        // notification is currently shown.
                        notificationManager.notify(1976, builder.build());

                    } else {
                        // Plain notification for every other ticker; its tap intent carries no
                        // extras and no flags.
                        PendingIntent pendingIntent = null;
                        Intent notifyIntent = new Intent(context, AppActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        }
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                        // Priority only matters below Android O; from O on, the channel's default
                        // importance applies instead.
                        builder.setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                                .setTicker(ticker)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setSubText("Information")
                                .setContentIntent(pendingIntent);

                        notificationManager.notify(1976, builder.build());
                        Log.e(TAG, "sendAlarmNoti : Daily");
                    }
                }
            }
        });

    }
}
