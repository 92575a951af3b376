/*
 * Robolectric tests of the path from page data to alarms to notifications. Each test sends JSON
 * through NativeBridge (setPrayerTimes, setEvents, setTasks), inspects the alarms the Phone
 * helpers find per receiver class, then fires one and reads the notification it posts. The JSON
 * builders here produce the item shapes the bridge parses, and MARCH_1_2099_0900 is the local
 * instant that every event and task lead is subtracted from.
 */
package id.pribevia.keluargawafa;

import static id.pribevia.keluargawafa.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	/**
	 * JUnit makes a new instance per test, so every test launches its own MainActivity, with
	 * POST_NOTIFICATIONS already held so onCreate asks nothing.
	 */
	private final MainActivity.NativeBridge bridge = bridge(launch(Manifest.permission.POST_NOTIFICATIONS));
	private final NotificationManager notifications =
		(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Builds one item whose fields are prefixed by kind, with title "<kind> <id>". extra is pasted
	 * in raw, so it must begin with a comma: item(5, "event", d, "09:00", "") gives
	 * {"id":5,"title":"event 5","event_date":d,"event_time":"09:00"}.
	 */
	private static String item(int id, String kind, String date, String time, String extra) {
		return "{\"id\":" + id + ",\"title\":\"" + kind + " " + id + "\",\"" + kind + "_date\":\"" + date
			+ "\",\"" + kind + "_time\":\"" + time + "\"" + extra + "}";
	}

	private static String event(int id, String date, String time) {
		return item(id, "event", date, time, "");
	}

	/**
	 * Kind "due" yields due_date and due_time fields and a title such as "due 7". All tasks share
	 * one day at 09:00, so only their leads differ.
	 */
	private static String task(int id, String extra) {
		return item(id, "due", "2099-03-01", "09:00", extra);
	}

	/**
	 * Built with Calendar.Builder in the JVM's default time zone; the expected trigger times below
	 * are this value minus the lead in milliseconds.
	 */
	private static final long MARCH_1_2099_0900 = new Calendar.Builder()
		.setDate(2099, Calendar.MARCH, 1).setTimeOfDay(9, 0, 0).build().getTimeInMillis();

	/**
	 * Sorted, so lists of request codes compare equal whatever order the alarms are stored in.
	 */
	private static List<Integer> codes(Class<?> receiver) {
		List<Integer> codes = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(receiver)) codes.add(requestCode(alarm));
		codes.sort(null);
		return codes;
	}

	private Notification notification(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void pagePrayerTimesStoredAndScheduledInGivenZone() throws Exception {
		SharedPreferences prayer = app().getSharedPreferences("prayer", Context.MODE_PRIVATE);
		// Unparseable timings must leave both the stored "timings" key and the prayer alarms
		// untouched.
		bridge.setPrayerTimes("Yogyakarta", "Indonesia", "{not json", "Asia/Makassar");
		assertFalse(prayer.contains("timings"));
		assertTrue(alarms(PrayerAlarmReceiver.class).isEmpty());

		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Makassar"));
		long now = System.currentTimeMillis();
		String[] names = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
		StringBuilder json = new StringBuilder("{");
		// With i - 1 hours plus one minute, Fajr lands 59 minutes in the past, Dhuhr one minute
		// ahead and Isha three hours and one minute ahead, all written as HH:mm in the Makassar
		// zone.
		for (int i = 0; i < 5; i++) {
			// Fajr an hour ago, so it moves to tomorrow; the others later today.
			json.append(i == 0 ? "" : ",").append('"').append(names[i]).append("\":\"")
				.append(format.format(new Date(now + (i - 1) * 3_600_000L + 60_000))).append('"');
		}
		String timings = json.append('}').toString();
		bridge.setPrayerTimes("Yogyakarta", "Indonesia", timings, "Asia/Makassar");
		assertEquals(timings, prayer.getString("timings", null));
		assertEquals("Asia/Makassar", prayer.getString("timezone", null));
		assertEquals(5, alarms(PrayerAlarmReceiver.class).size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(PrayerAlarmReceiver.class)) {
			String name = intent(alarm).getStringExtra("prayer");
			// Formatting each trigger back to HH:mm in the page's zone must give that prayer's own
			// time, and the window check shows that the past Fajr was moved to the next day rather
			// than dropped.
			assertTrue(timings.contains("\"" + name + "\":\"" + format.format(alarm.getTriggerAtMs()) + "\""));
			assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 86_400_000L);
		}
	}

	@Test
	public void prayerAlarmNotifiesOnAzanChannelAndReschedules() throws Exception {
		bridge.setPrayerTimes("Yogyakarta", "Indonesia",
			"{\"Fajr\":\"04:10\",\"Dhuhr\":\"11:40\",\"Asr\":\"15:00\",\"Maghrib\":\"17:55\",\"Isha\":\"19:05\"}", "Asia/Jakarta");
		ShadowAlarmManager.ScheduledAlarm fajr = alarms(PrayerAlarmReceiver.class).stream()
			.filter(a -> "Fajr".equals(intent(a).getStringExtra("prayer"))).findFirst().get();
		// Fajr is the first of the five names, so it uses request code 100.
		assertEquals(100, requestCode(fajr));
		fire(fajr);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Waktu Subuh: Saatnya menunaikan salat.", title(n));
		assertEquals("azan", n.getChannelId());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The azan channel's sound URI must open as a readable stream with at least one byte, not
		// merely be set.
		try (InputStream sound = app().getContentResolver().openInputStream(
				notifications.getNotificationChannel("azan").getSound())) {
			assertTrue(sound.read(new byte[16]) > 0);
		}
		// After firing, all five alarms are present again: the receiver rescheduled the fired
		// prayer from the stored timings.
		assertEquals(5, alarms(PrayerAlarmReceiver.class).size());

		// commit writes synchronously, so the next firing sees no stored timings.
		app().getSharedPreferences("prayer", Context.MODE_PRIVATE).edit().clear().commit();
		fire(alarms(PrayerAlarmReceiver.class).get(0));
		// With nothing stored, the receiver cannot reschedule, so the fired alarm is gone and four
		// remain.
		assertEquals(4, alarms(PrayerAlarmReceiver.class).size());
		// An intent with no "prayer" extra still notifies, under the generic "Waktu Salat" title.
		new PrayerAlarmReceiver().onReceive(app(), new Intent());
		assertTrue(shadowOf(notifications).getAllNotifications().stream()
			.anyMatch(p -> title(p).startsWith("Waktu Salat:")));
	}

	@Test
	public void pageEventGetsReminderThatNotifies() {
		bridge.setEvents("[" + event(5, "2099-03-01", "09:00") + "]", 30);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms(EventAlarmReceiver.class).get(0);
		assertEquals(10005, requestCode(alarm));
		// A 30-minute lead: 09:00 minus 30 × 60,000 ms fires at 08:30.
		assertEquals(MARCH_1_2099_0900 - 30 * 60_000L, alarm.getTriggerAtMs());
		assertEquals(5, intent(alarm).getIntExtra("event_id", 0));
		fire(alarm);
		assertEquals("Pengingat acara: event 5", title(notification(10005)));
		assertEquals("events", notification(10005).getChannelId());
	}

	@Test
	public void eventRules() throws Exception {
		String one = event(1, "2099-03-01", "09:00");
		String two = event(2, "2099-03-01", "09:00");
		bridge.setEvents("[" + one + "," + two + "]", 30);
		assertEquals(List.of(10001, 10002), codes(EventAlarmReceiver.class));
		bridge.setEvents("[" + two + "]", 30);
		// Leaving event 1 out of the list cancels its alarm.
		assertEquals(List.of(10002), codes(EventAlarmReceiver.class));
		MainActivity.cancelEvents(app(), new JSONArray("[" + two + "]"));
		bridge.setEvents("[" + two + "]", 30);
		// Once cancelEvents has run, sending the same list with the same lead schedules nothing
		// again.
		assertEquals(List.of(), codes(EventAlarmReceiver.class));
		bridge.setEvents("[" + two + "]", -1);
		assertEquals(List.of(), codes(EventAlarmReceiver.class));
		bridge.setEvents("[" + two + "]", 5000);
		// A 5000-minute lead is capped at 1440 minutes, so the alarm fires a full day before
		// 09:00.
		assertEquals(MARCH_1_2099_0900 - 1440 * 60_000L, alarms(EventAlarmReceiver.class).get(0).getTriggerAtMs());
		Date soon = new Date(System.currentTimeMillis() + 10 * 60_000L);
		// No time of day; and an event in ten minutes, whose 30-minute reminder has passed.
		bridge.setEvents("[" + event(3, "2099-03-01", "") + "," + event(6, new SimpleDateFormat("yyyy-MM-dd")
			.format(soon), new SimpleDateFormat("HH:mm").format(soon)) + "]", 30);
		// Neither an event without a time of day nor one whose reminder time has passed gets an
		// alarm, and the earlier alarm for event 2 is gone because event 2 is no longer in the
		// list.
		assertEquals(List.of(), codes(EventAlarmReceiver.class));
	}

	@Test
	public void pageTaskGetsReminderThatNotifies() {
		bridge.setTasks("[" + task(7, "") + "," + task(8, ",\"reminder_minutes\":5000") + "]");
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms(TaskAlarmReceiver.class);
		// Task request codes are 20000 + id. Task 7, with no reminder_minutes, gets the default
		// lead of 10 minutes.
		assertEquals(List.of(20007, 20008), codes(TaskAlarmReceiver.class));
		// Alarms come in time order: the capped lead first.
		assertEquals(MARCH_1_2099_0900 - 1440 * 60_000L, set.get(0).getTriggerAtMs());
		assertEquals(MARCH_1_2099_0900 - 10 * 60_000L, set.get(1).getTriggerAtMs());
		fire(set.get(1));
		assertEquals("Pengingat tugas: due 7", title(notification(20007)));
	}

	@Test
	public void taskRules() throws Exception {
		String kept = task(5, ",\"reminder_minutes\":15");
		bridge.setTasks("[" + task(1, ",\"done\":1") + "," + task(2, ",\"reminder_minutes\":-1") + ","
			+ task(3, "").replace("2099-03-01", "") + "," + task(4, "") + "," + kept + "]");
		// Skipped: a task marked done, one with a negative lead and one with no due date. Only
		// tasks 4 and 5 get alarms.
		assertEquals(List.of(20004, 20005), codes(TaskAlarmReceiver.class));
		// Task 5's 15-minute lead (08:45) fires before task 4's default 10 minutes (08:50), so it
		// sorts first by trigger time.
		assertEquals(MARCH_1_2099_0900 - 15 * 60_000L, alarms(TaskAlarmReceiver.class).get(0).getTriggerAtMs());
		bridge.setTasks("[" + kept + "]");
		assertEquals(List.of(20005), codes(TaskAlarmReceiver.class));
		MainActivity.cancelTasks(app(), new JSONArray("[" + kept + "]"));
		bridge.setTasks("[" + kept + "]");
		assertEquals(List.of(), codes(TaskAlarmReceiver.class));
	}
}
