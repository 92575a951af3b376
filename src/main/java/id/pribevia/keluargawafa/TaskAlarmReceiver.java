/*
 * Turns an alarm broadcast into a task reminder notification whose text comes from the intent's
 * "title" extra and whose tap opens MainActivity. The "tasks" channel is registered on every
 * receive, before posting, because the builder needs that channel to exist.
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

public class TaskAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "tasks";

    @Override public void onReceive(Context ctx, Intent intent) {
        createChannel(ctx);
        // A fixed request code of 10 with FLAG_UPDATE_CURRENT makes every reminder share one
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(ctx, 10, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentTitle("Pengingat tugas")
                .setContentText(intent.getStringExtra("title"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH);
        // Task notifications use an id range offset by 20000 to avoid clashing with other notifications
        try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(20000 + intent.getIntExtra("task_id", 0), b.build()); } catch (SecurityException ignored) {}
    }

    /**
     * Re-creating an existing channel only refreshes its name and description, so the sound and
     * importance set here keep their first values.
     */
    private static void createChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Pengingat tugas", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Pengingat tenggat tugas keluarga");
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
}
