/*
 * The start, not a test: plays the phone and the page for one launch of the app under Robolectric.
 *   mvn test -Dtest=Launch [-Dpage=page.json] [-Dfix=-7.79,110.37]
 * page: a JSON list of {"call":"setEvents","args":[...]} made on the bridge registered as "Android";
 * fix: latitude,longitude delivered to LocationManager after the started services run.
 */
package id.pribevia.keluargawafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StubServer;

/**
 * Asserts nothing; it only prints, step by step: the launch, the page's bridge calls, the services
 * they start, the location fix, and then each alarm fired in trigger order with the notifications
 * it produced.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// Started before the launch so the app's startup requests get answers.
		StubServer.start();
		Application app = Phone.app();
		MainActivity activity = Phone.launch();
		// Waits up to 300 × 100 ms = 30 s for launch to store prayer timings; they arrive off the
		// main thread.
		for (int i = 0; i < 300 && !app.getSharedPreferences("prayer", 0).contains("timings"); i++) {
			Thread.sleep(100);
		}
		WebView web = Phone.web(activity);
		System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		System.out.println("Permissions asked: " + (asked == null ? "none" : String.join(", ", asked.requestedPermissions)));
		// The session cookie that the family web app would set at sign-in.
		CookieManager.getInstance().setCookie("https://family-app.example", "session=launch");
		Object bridge = Phone.bridge(activity);
		String page = System.getProperty("page");
		// Without -Dpage the call list is empty and the bridge is never called.
		JSONArray calls = new JSONArray(page == null ? "[]" : new String(Files.readAllBytes(Paths.get(page))));
		for (int i = 0; i < calls.length(); i++) {
			JSONObject call = calls.getJSONObject(i);
			JSONArray args = call.optJSONArray("args");
			if (args == null) args = new JSONArray();
			// Every public bridge method with the requested name and argument count is invoked.
			// int parameters get getInt, and all others get the argument's string form, so a JSON
			// array argument arrives as its JSON text.
			for (Method method : bridge.getClass().getMethods()) {
				if (!method.getName().equals(call.getString("call")) || method.getParameterCount() != args.length()) continue;
				Object[] values = new Object[args.length()];
				for (int a = 0; a < values.length; a++) {
					values[a] = method.getParameterTypes()[a] == int.class ? (Object) args.getInt(a) : args.get(a).toString();
				}
				Object answer = method.invoke(bridge, values);
				System.out.println("Page called " + call.getString("call") + args + (answer == null ? "" : " -> " + answer));
			}
		}
		// Runs the work the calls posted to the main looper, such as service starts, before the
		// queues are drained.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("Activity started: " + started);
		}
		List<ServiceController<? extends Service>> services = new ArrayList<>();
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("Service started: " + started + " extras " + started.getExtras());
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			// Robolectric only records service starts, so each one is built and taken through
			// onCreate and onStartCommand (flags 0, startId 1). The controllers are kept for
			// destroy below.
			services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
		}
		String fix = System.getProperty("fix");
		if (fix != null) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			// The fix is "latitude,longitude"; accuracy is set to 10 m and the time to now.
			location.setLatitude(Double.parseDouble(fix.split(",")[0]));
			location.setLongitude(Double.parseDouble(fix.split(",")[1]));
			location.setAccuracy(10);
			location.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
			shadowOf(Looper.getMainLooper()).idle();
			// The listener posts each fix on its own thread, so the sleep gives that request time
			// to finish before the run goes on.
			Thread.sleep(3000);
		}
		while ((started = shadowOf(app).getNextStoppedService()) != null) System.out.println("Service stopped: " + started);
		// destroy runs onDestroy, which removes location updates and the pending stop.
		for (ServiceController<? extends Service> service : services) service.destroy();
		ShadowAlarmManager alarms = Phone.alarmManager();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Identity-based, so each posted Notification object prints once even though
		// getAllNotifications returns all of them after every alarm.
		Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent fired = Phone.intent(alarm);
			System.out.println("Alarm " + new Date(alarm.getTriggerAtMs()) + " " + fired.getComponent().getShortClassName()
				+ " " + fired.getExtras());
			// A receiver may have replaced the alarm since (prayers reschedule all five): fire the current one.
			for (ShadowAlarmManager.ScheduledAlarm current : alarms.getScheduledAlarms()) {
				// PendingIntent equality (same request code and an equivalent intent) finds the
				// alarm that replaced this one.
				if (current.operation.equals(alarm.operation)) {
					Phone.fire(current);
					break;
				}
			}
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				if (!shown.add(n)) continue;
				System.out.println("  Notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}
}
