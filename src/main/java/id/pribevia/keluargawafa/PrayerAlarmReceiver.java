/*
 * Handles each prayer alarm. It posts a notification on the "azan" channel, whose sound is a
 * bundled raw resource, and tapping it opens MainActivity. It then reschedules every prayer from
 * the timings and timezone stored in the "prayer" preferences, moving the alarm that just fired to
 * the next day. If no timings are stored, nothing is rescheduled.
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
import android.net.Uri;

import java.util.Arrays;

import org.json.JSONObject;

/** Posts the prayer-time notification on the azan channel and reschedules the prayer alarms. */
public class PrayerAlarmReceiver extends BroadcastReceiver {
	/**
	 * Once a channel with this id exists, its sound is fixed; later changes in createChannel do
	 * not apply.
	 */
	private static final String CHANNEL = "azan";
	private static final String[] NAMES = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

	@Override
	public void onReceive(Context context, Intent intent) {
		String key = intent.getStringExtra("prayer");
		// A missing "prayer" extra shows the generic label "Salat".
		String label = key == null ? "Salat" : name(key);
		// Done every time so the channel exists before posting; creating an existing channel
		// leaves it in place.
		createChannel(context);
		Intent open = new Intent(context, MainActivity.class);
		PendingIntent pending = PendingIntent.getActivity(context, 9, open,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
			.setContentTitle("Waktu " + label)
			.setContentText("Saatnya menunaikan salat.")
			.setAutoCancel(true)
			.setContentIntent(pending)
			.setCategory(Notification.CATEGORY_ALARM)
			.setPriority(Notification.PRIORITY_HIGH);
		// A SecurityException from posting is ignored so the rescheduling below still runs.
		try {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(200 + (key == null ? 0 : Arrays.asList(NAMES).indexOf(key) + 1), builder.build());
		} catch (SecurityException ignored) {}
		String timings = context.getSharedPreferences("prayer", Context.MODE_PRIVATE)
			.getString("timings", "");
		String timezone = context.getSharedPreferences("prayer", Context.MODE_PRIVATE)
			.getString("timezone", "Asia/Jakarta");
		try {
			if (!timings.isEmpty()) {
				// schedulePrayer pushes any time that has already passed to tomorrow.
				MainActivity.schedulePrayer(context, new JSONObject(timings), timezone);
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Maps the schedule keys to display labels; any other key, Isha included, gives "Isya".
	 */
	private static String name(String key) {
		if ("Fajr".equals(key)) return "Subuh";
		if ("Dhuhr".equals(key)) return "Dzuhur";
		if ("Asr".equals(key)) return "Ashar";
		if ("Maghrib".equals(key)) return "Maghrib";
		return "Isya";
	}

	private static Uri azanUri(Context context) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.azan);
	}

	static void createChannel(Context context) {
		NotificationChannel channel = new NotificationChannel(CHANNEL, "Azan",
			NotificationManager.IMPORTANCE_HIGH);
		channel.setDescription("Pengingat waktu salat");
		channel.setSound(azanUri(context), new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_ALARM)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build());
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
			.createNotificationChannel(channel);
	}
}
