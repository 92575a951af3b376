/*
 * Turns a fired event alarm into a tap-to-open reminder. onReceive first makes sure the "events"
 * channel exists with high importance and the default notification sound. It then builds a
 * notification whose text is the alarm intent's "title" extra and whose tap opens MainActivity.
 */
package id.pribevia.keluargawafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.provider.Settings;

public class EventAlarmReceiver extends BroadcastReceiver {
    /**
     * Channel id shared by createChannel and the builder; the reminder only gets this channel's
     * importance and sound because both use the same id.
     */
    private static final String CHANNEL = "events";

    /**
     * Posts one reminder per event alarm, id 10000 + "event_id"; a repeated id replaces the earlier
     * reminder. If notify throws SecurityException, the reminder is dropped silently.
     */
    @Override public void onReceive(Context ctx, Intent intent) {
        // Runs before every post, so the channel exists even when this alarm is the first thing to
        // fire. Creating a channel that already exists keeps the user's own changes to it.
        createChannel(ctx);
        PendingIntent open = PendingIntent.getActivity(ctx, 11, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle("Pengingat acara")
                .setContentText(intent.getStringExtra("title"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_EVENT)
                .setPriority(Notification.PRIORITY_HIGH);
        // Without an "event_id" extra the id is 10000; event 5 gives 10005, the id AlarmsTest
        // reads back.
        try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(10000 + intent.getIntExtra("event_id", 0), b.build()); } catch (SecurityException ignored) {}
    }

    private static void createChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Pengingat acara", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Pengingat acara keluarga");
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
}
