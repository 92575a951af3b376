/*
 * Robolectric tests of what the app sends to and keeps from the servers that StubServer runs for
 * the whole class. They cover launch setup (WebView settings, bridge, permission prompts, alarms
 * rebuilt from stored items), the default prayer times fetched at launch, and a relaunch not
 * overwriting timings the page sent. They also cover location sharing, from the bridge call
 * through LocationService posts that FamilyAppStub records per cookie, until the service stops
 * itself.
 */
package id.pribevia.keluargawafa;

import static id.pribevia.keluargawafa.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.FamilyAppStub;
import stubs.StubServer;

/** What reaches the stand-in servers: launch (default prayer times) and location sharing. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	/**
	 * Started once for the class, so every test, and the background work each launch starts, uses
	 * the same servers.
	 */
	@BeforeClass
	public static void startServers() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServers() {
		StubServer.stop();
	}

	/**
	 * Events and tasks stored before launch get alarms on launch alone, with request codes 10000 +
	 * 3 and 20000 + 4, without any page call.
	 */
	@Test
	public void launchLoadsPageRegistersBridgeAsksAccessAndReinstallsAlarms() {
		app().getSharedPreferences("events", Context.MODE_PRIVATE).edit().putString("items",
			"[{\"id\":3,\"title\":\"Arisan\",\"event_date\":\"2099-05-01\",\"event_time\":\"10:00\"}]").commit();
		app().getSharedPreferences("tasks", Context.MODE_PRIVATE).edit().putString("items",
			"[{\"id\":4,\"title\":\"Bayar\",\"due_date\":\"2099-05-01\",\"due_time\":\"10:00\"}]").commit();
		MainActivity activity = launch();
		WebView web = web(activity);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getDomStorageEnabled());
		assertTrue(((org.robolectric.fakes.RoboWebSettings) web.getSettings()).getGeolocationEnabled());
		assertEquals("https://family-app.example", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof MainActivity.NativeBridge);
		assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Launched with no permissions, onCreate both asks for POST_NOTIFICATIONS and opens the
		// exact-alarm settings for this package.
		Intent exact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
		assertEquals("package:id.pribevia.keluargawafa", exact.getDataString());
		assertEquals(10003, requestCode(alarms(EventAlarmReceiver.class).get(0)));
		assertEquals(20004, requestCode(alarms(TaskAlarmReceiver.class).get(0)));
	}

	@Test
	public void launchStoresDefaultPrayerTimesAndSetsFivePrayerAlarms() throws Exception {
		launch(Manifest.permission.POST_NOTIFICATIONS);
		// The default timings load in the background; this waits up to 200 × 100 ms = 20 s for all
		// five alarms.
		for (int i = 0; i < 200 && alarms(PrayerAlarmReceiver.class).size() < 5; i++) Thread.sleep(100);
		SharedPreferences prayer = app().getSharedPreferences("prayer", Context.MODE_PRIVATE);
		assertEquals("Asia/Jakarta", prayer.getString("timezone", null));
		JSONObject timings = new JSONObject(prayer.getString("timings", "{}"));
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms(PrayerAlarmReceiver.class);
		assertEquals(5, set.size());
		long now = System.currentTimeMillis();
		for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
			String name = intent(alarm).getStringExtra("prayer");
			int index = List.of("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha").indexOf(name);
			// Request codes follow the fixed prayer order, 100 for Fajr up to 104 for Isha.
			assertEquals(100 + index, requestCode(alarm));
			// Each alarm, formatted in Asia/Jakarta, matches the downloaded time and falls within
			// the next 24 hours.
			assertEquals(timings.getString(name), format.format(alarm.getTriggerAtMs()));
			assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 86_400_000L);
		}
	}

	@Test
	public void relaunchKeepsTheTimingsThePageSent() throws Exception {
		String page = "{\"Fajr\":\"04:01\",\"Dhuhr\":\"11:31\",\"Asr\":\"14:51\",\"Maghrib\":\"17:41\",\"Isha\":\"18:51\"}";
		bridge(launch()).setPrayerTimes("Semarang", "Indonesia", page, "Asia/Jakarta");
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The relaunch may start an unnamed background thread (default name "Thread-N"). Each new
		// one is joined for up to 20 s, so any default-time download has finished before the
		// stored timings are checked.
		launch();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20_000);
		}
		assertEquals(page, app().getSharedPreferences("prayer", Context.MODE_PRIVATE).getString("timings", null));
	}

	@Test
	public void pageSharesLocationForItsMinutesThenStops() throws Exception {
		MainActivity activity = launch(Manifest.permission.ACCESS_FINE_LOCATION);
		// The cookie set here is what startLocation reads and hands to the service as its "cookie"
		// extra.
		CookieManager.getInstance().setCookie("https://family-app.example", "session=wafa");
		bridge(activity).startLocation(5);
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
		assertEquals(5, start.getIntExtra("duration_minutes", 0));
		assertEquals("session=wafa", start.getStringExtra("cookie"));
		// Robolectric only records the start, so the service is built from the recorded intent and
		// started by hand; it must then be in the foreground.
		LocationService service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-7.79);
		fix.setLongitude(110.37);
		fix.setAccuracy(12);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> received = FamilyAppStub.fixes("session=wafa");
		// The fix is posted from a separate thread, so this polls up to 100 × 100 ms = 10 s for
		// the server to record a body under this cookie.
		for (int i = 0; i < 100 && received.isEmpty(); i++, received = FamilyAppStub.fixes("session=wafa")) Thread.sleep(100);
		assertEquals("{\"latitude\":-7.79,\"longitude\":110.37,\"accuracy\":12}", received.get(0));

		// Five minutes is 300,000 ms. After four minutes the delayed stop has not run; one more
		// minute reaches it and the service stops itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// stopLocation issues its own stop for the service, which shows up as a stopped-service
		// record.
		bridge(activity).stopLocation();
		assertEquals(LocationService.class.getName(),
			shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}
}
