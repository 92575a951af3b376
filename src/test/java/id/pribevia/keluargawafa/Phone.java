package id.pribevia.keluargawafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the tests do as the phone: launch the app, look at its WebView and alarms, fire alarms. */
final class Phone {
	private Phone() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** MainActivity started from the launcher, with the given permissions already held. */
	static MainActivity launch(String... granted) {
		shadowOf(app()).grantPermissions(granted);
		Intent start = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, start).setup().get();
	}

	static WebView web(MainActivity activity) {
		return (WebView) shadowOf(activity).getContentView();
	}

	static MainActivity.NativeBridge bridge(MainActivity activity) {
		return (MainActivity.NativeBridge) shadowOf(web(activity)).getJavascriptInterface("Android");
	}

	static ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarms set for this receiver, in order of their trigger times. */
	static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
			if (receiver.getName().equals(intent(alarm).getComponent().getClassName())) found.add(alarm);
		}
		return found;
	}

	static Intent intent(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	static int requestCode(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getRequestCode();
	}

	static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		alarmManager().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
