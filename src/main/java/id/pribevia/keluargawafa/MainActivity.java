/*
 * Shows a web page in a WebView and passes Android permission prompts, file picking and camera
 * capture back to it. It also keeps alarms for prayer times, events and tasks in step with data
 * the page sends through NativeBridge. onCreate asks for notification and exact-alarm access,
 * fetches default prayer timings on a background thread and reinstalls stored event and task
 * alarms, all before the WebView exists. Between a request and its result, the pending state is
 * held in fields, keyed by request codes 11, 12 and 13. Each alarm kind has its own PendingIntent
 * request-code range (100+index, 10000+id, 20000+id), which the static schedule and cancel helpers
 * share with PrayerAlarmReceiver and the bridge.
 */
package id.pribevia.keluargawafa;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the web app in a WebView, bridges Android permissions to it and
 * schedules prayer, event and task alarms.
 */
public class MainActivity extends Activity {
	/**
	 * Created in onCreate and null before that, which is why onRequestPermissionsResult and
	 * onBackPressed check it.
	 */
	private WebView webView;
	/**
	 * Parked while the code 11 location request is on screen, and cleared once it has been
	 * answered.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback;
	private String pendingLocationOrigin;
	/**
	 * Microphone request from the page, held until the code 13 result arrives; when it is null,
	 * that result goes to window.onNativeAudioPermission instead.
	 */
	private PermissionRequest pendingMediaPermission;
	/**
	 * Answer for the open chooser or capture; every path passes it a result or null and then
	 * clears it.
	 */
	private ValueCallback<Uri[]> uploadCallback;
	/**
	 * MediaStore row the camera writes into; if it is non-null in onActivityResult, a capture was
	 * running rather than a pick.
	 */
	private Uri captureUri;

	/** Creates the native WebView shell and installs all Android callbacks. */
	@SuppressWarnings("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		requestNotificationPermission();
		requestExactAlarmPermission();
		// Runs its network fetch on its own thread, so onCreate does not wait for it.
		scheduleDefaultPrayerTimes();
		// Rebuilds alarms from the last stored lists, so they exist before the page loads and
		// sends fresh data.
		scheduleSavedEvents(this);
		scheduleSavedTasks(this);
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Both overloads go to openExternal; the String one covers older API levels.
				return openExternal(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openExternal(url);
			}

			// http and https stay in the WebView (false). Any other scheme goes to another app and
			// is never loaded here (true), even when no app takes it, because the exception is
			// swallowed.
			private boolean openExternal(String url) {
				if (url.startsWith("http://") || url.startsWith("https://")) return false;
				try {
					Intent intent;
					if (url.startsWith("intent:")) {
						// An intent: URI is narrowed: it gets the browsable category and its
						// component is cleared, on the selector too, so the page cannot aim at a
						// specific component. URI grant flags are stripped, so the target gets no
						// access to this app's content URIs.
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						Intent selector = intent.getSelector();
						if (selector != null) {
							selector.addCategory(Intent.CATEGORY_BROWSABLE);
							selector.setComponent(null);
						}
						intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					} else {
						// For example, mailto: or tel: links become plain ACTION_VIEW intents.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					startActivity(intent);
				} catch (Exception ignored) {}
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Fine or coarse location is enough; if either is already held, the origin is
				// granted at once and not retained (third argument false).
				boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
				if (granted) {
					callback.invoke(origin, true, false);
					return;
				}
				pendingLocationOrigin = origin;
				pendingLocationCallback = callback;
				requestPermissions(new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
				}, 11);
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// The handling is posted to the UI thread because it grants, denies or calls
				// requestPermissions.
				runOnUiThread(() -> {
					boolean requestsMic = false;
					// Only audio capture is honoured. A request without it, such as video alone,
					// is denied. Audio plus video is granted in full once the microphone
					// permission is held.
					for (String resource : request.getResources()) {
						if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) requestsMic = true;
					}
					if (!requestsMic) {
						request.deny();
						return;
					}
					if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
						== PackageManager.PERMISSION_GRANTED) {
						request.grant(request.getResources());
						return;
					}
					pendingMediaPermission = request;
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 13);
				});
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
											FileChooserParams params) {
				// Any earlier unanswered chooser is given null first, so no callback is left
				// hanging.
				if (uploadCallback != null) uploadCallback.onReceiveValue(null);
				uploadCallback = callback;
				String[] types = params.getAcceptTypes();
				boolean wantsImage = false;
				boolean wantsVideo = false;
				for (String type : types) {
					wantsImage |= type.startsWith("image/");
					wantsVideo |= type.startsWith("video/");
				}
				// Open the camera directly when only images or only videos are accepted
				// and either capture is requested or a single accept type is given;
				// otherwise show the standard picker.
				if ((wantsImage ^ wantsVideo)
					&& (params.isCaptureEnabled() || types.length == 1)) {
					launchCapture(wantsImage);
					return true;
				}
				try {
					// Shares request code 12 with capture; onActivityResult tells them apart by
					// captureUri.
					startActivityForResult(params.createIntent(), 12);
				} catch (Exception ignored) {
					// When no app can show the chooser, the page gets null instead of waiting.
					uploadCallback = null;
					callback.onReceiveValue(null);
				}
				return true;
			}
		});
		// Page scripts reach NativeBridge's annotated methods as window.Android.
		webView.addJavascriptInterface(new NativeBridge(this), "Android");
		webView.loadUrl("https://family-app.example");
		setContentView(webView);
	}

	private void requestNotificationPermission() {
		// POST_NOTIFICATIONS exists only from API 33, so older devices are never asked; no handler
		// reads result code 10.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 11 && pendingLocationCallback != null) {
			// Checks the permission itself rather than grantResults, so granting only coarse
			// location still counts.
			boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
		// Code 13 comes either from a page media request (pendingMediaPermission set) or from the
		// bridge's requestAudioPermission (nothing pending), which is reported through a JS
		// callback.
		if (requestCode == 13) {
			boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
			if (pendingMediaPermission != null) {
				if (granted) pendingMediaPermission.grant(pendingMediaPermission.getResources());
				else pendingMediaPermission.deny();
				pendingMediaPermission = null;
			} else if (webView != null) {
				webView.evaluateJavascript(
					"window.onNativeAudioPermission && window.onNativeAudioPermission(" + granted + ")",
					null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, and results arriving when no upload is waiting, are ignored.
		if (requestCode != 12 || uploadCallback == null) return;
		Uri[] result;
		// For a successful capture, the Uri created beforehand is the result, so the returned data
		// intent is not needed.
		if (resultCode == RESULT_OK && captureUri != null) {
			result = new Uri[]{captureUri};
		} else {
			// For the picker, or a failed capture, parseResult gives null on cancel.
			result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
		}
		// A cancelled capture would leave an empty MediaStore row, so it is deleted.
		if (result == null && captureUri != null) getContentResolver().delete(captureUri, null, null);
		uploadCallback.onReceiveValue(result);
		uploadCallback = null;
		// Both are cleared so the next chooser starts fresh.
		captureUri = null;
	}

	private void launchCapture(boolean image) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, image ? "photo.jpg" : "video.mp4");
		values.put(MediaStore.MediaColumns.MIME_TYPE, image ? "image/jpeg" : "video/mp4");
		// The row is made first so the camera app can write straight into it via EXTRA_OUTPUT.
		captureUri = getContentResolver().insert(image
			? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			: MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		// insert gave no row, so the page is answered with null and no camera is launched.
		if (captureUri == null) {
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
			return;
		}
		Intent intent = new Intent(image
			? MediaStore.ACTION_IMAGE_CAPTURE
			: MediaStore.ACTION_VIDEO_CAPTURE)
			.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (!image) intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		try {
			startActivityForResult(intent, 12);
		} catch (Exception ignored) {
			// If launching fails, the empty row is removed and the page gets null.
			getContentResolver().delete(captureUri, null, null);
			captureUri = null;
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
		}
	}

	private void requestExactAlarmPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// From API 31 exact alarms can be withheld, so this opens the settings page for this
			// app. Nothing waits for the outcome; the schedule helpers fall back to inexact alarms
			// on SecurityException.
			if (!alarmManager.canScheduleExactAlarms()) {
				try {
					startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
						Uri.parse("package:" + getPackageName())));
				} catch (Exception ignored) {}
			}
		}
	}

	private void scheduleDefaultPrayerTimes() {
		new Thread(() -> {
			try {
				// Default timings for Yogyakarta; the page may later replace them
				// through setPrayerTimes.
				String url = "https://api.aladhan.com/v1/timingsByCity?city=Yogyakarta&country=Indonesia&method=20";
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Each timeout is 15 s, so a stalled request ends the thread instead of hanging
				// it.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				String body;
				// The "\\A" delimiter reads the whole stream as one token. An empty body becomes
				// "{}", which then fails at getJSONObject("data"), and that failure is swallowed.
				// The stream, the scanner and the connection are released however the read ends.
				try (InputStream input = connection.getInputStream();
					Scanner scanner = new Scanner(input).useDelimiter("\\A")) {
					body = scanner.hasNext() ? scanner.next() : "{}";
				} finally {
					connection.disconnect();
				}
				JSONObject root = new JSONObject(body);
				JSONObject data = root.getJSONObject("data");
				String timezone = data.getJSONObject("meta").optString("timezone", "Asia/Jakarta");
				String timings = data.getJSONObject("timings").toString();
				// Stored so that PrayerAlarmReceiver can reschedule after each alarm fires. Timings
				// the page has sent through setPrayerTimes are kept instead.
				SharedPreferences prayer = getSharedPreferences("prayer", MODE_PRIVATE);
				if (prayer.getBoolean("fromPage", false)) return;
				prayer.edit()
					.putString("timings", timings)
					.putString("timezone", timezone)
					.apply();
				schedulePrayer(this, new JSONObject(timings), timezone);
			} catch (Exception ignored) {}
		}).start();
	}

	static void schedulePrayer(Context context, JSONObject timings, String timezone) {
		// Each name's "HH:mm" value is set for today in the given zone, and request code 100+index
		// keeps one alarm per prayer, replaced via FLAG_UPDATE_CURRENT. A missing or unparsable
		// entry skips only that prayer.
		String[] names = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
		for (int index = 0; index < names.length; index++) {
			try {
				String value = timings.getString(names[index]);
				String[] parts = value.split(":");
				TimeZone zone = TimeZone.getTimeZone(timezone);
				Calendar when = Calendar.getInstance(zone);
				when.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
				when.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
				when.set(Calendar.SECOND, 0);
				when.set(Calendar.MILLISECOND, 0);
				// For example, at 20:00 an Isha time of 19:10 has passed, so the alarm goes to
				// 19:10 tomorrow.
				if (when.getTimeInMillis() <= System.currentTimeMillis()) when.add(Calendar.DATE, 1);
				AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				Intent intent = new Intent(context, PrayerAlarmReceiver.class)
					.putExtra("prayer", names[index]);
				PendingIntent pending = PendingIntent.getBroadcast(context, 100 + index, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				try {
					manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						when.getTimeInMillis(), pending);
				} catch (SecurityException missingExactPermission) {
					// Fall back to an inexact alarm when exact alarms are not permitted.
					manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						when.getTimeInMillis(), pending);
				}
			} catch (Exception ignored) {}
		}
	}

	/** Reinstalls alarms from the last cache that JavaScript synchronized. */
	static void scheduleSavedEvents(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("events", MODE_PRIVATE);
		try {
			// Cancels whatever is stored before scheduling it again, so repeated launches do not
			// stack alarms.
			JSONArray events = new JSONArray(prefs.getString("items", "[]"));
			cancelEvents(context, events);
			scheduleEvents(context, events, prefs.getInt("reminder", 10));
		} catch (Exception ignored) {}
	}

	static void scheduleSavedTasks(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("tasks", MODE_PRIVATE);
		try {
			JSONArray tasks = new JSONArray(prefs.getString("items", "[]"));
			cancelTasks(context, tasks);
			scheduleTasks(context, tasks);
		} catch (Exception ignored) {}
	}

	static void scheduleEvents(Context context, JSONArray events, int minutesBefore) {
		// A negative lead time turns off every event reminder; the lead is capped at 1440 minutes.
		if (minutesBefore < 0) return;
		minutesBefore = Math.min(minutesBefore, 1440);
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		for (int index = 0; index < events.length(); index++) {
			try {
				JSONObject event = events.getJSONObject(index);
				String date = event.getString("event_date");
				String time = event.getString("event_time");
				// Events without a time of day get no reminder.
				if (time.isEmpty()) continue;
				String[] datePart = date.split("-");
				String[] timePart = time.split(":");
				// Dates are read as year-month-day and times as hour:minute in the device's
				// default zone; the month drops by one because Calendar months start at 0.
				Calendar when = Calendar.getInstance();
				when.set(Integer.parseInt(datePart[0]), Integer.parseInt(datePart[1]) - 1,
					Integer.parseInt(datePart[2]), Integer.parseInt(timePart[0]),
					Integer.parseInt(timePart[1]), 0);
				when.set(Calendar.MILLISECOND, 0);
				long eventTime = when.getTimeInMillis();
				when.add(Calendar.MINUTE, -minutesBefore);
				long now = System.currentTimeMillis();
				// For example, an event at 09:00 with a 30-minute lead gets an alarm at 08:30,
				// unless 08:30 has already passed.
				if (eventTime <= now || when.getTimeInMillis() <= now) continue;
				int id = event.getInt("id");
				Intent intent = new Intent(context, EventAlarmReceiver.class)
					.putExtra("event_id", id)
					.putExtra("title", event.getString("title"));
				// Extras are ignored when PendingIntents are matched, so cancelEvents finds this
				// one by receiver class and 10000+id alone.
				PendingIntent pending = PendingIntent.getBroadcast(context, 10000 + id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				try {
					manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						when.getTimeInMillis(), pending);
				} catch (SecurityException ignored) {
					manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						when.getTimeInMillis(), pending);
				}
			} catch (Exception ignored) {}
		}
	}

	static void scheduleTasks(Context context, JSONArray tasks) {
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		for (int index = 0; index < tasks.length(); index++) {
			try {
				JSONObject task = tasks.getJSONObject(index);
				// Tasks with a nonzero "done" are skipped. Each task has its own lead time,
				// default 10; a negative one, or a missing due date or time, means no reminder.
				if (task.optInt("done", 0) != 0) continue;
				int minutes = task.optInt("reminder_minutes", 10);
				if (minutes < 0 || task.optString("due_date").isEmpty()
					|| task.optString("due_time").isEmpty()) continue;
				String[] date = task.getString("due_date").split("-");
				String[] time = task.getString("due_time").split(":");
				Calendar when = Calendar.getInstance();
				when.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
					Integer.parseInt(date[2]), Integer.parseInt(time[0]),
					Integer.parseInt(time[1]), 0);
				when.set(Calendar.MILLISECOND, 0);
				long dueTime = when.getTimeInMillis();
				when.add(Calendar.MINUTE, -Math.min(minutes, 1440));
				long now = System.currentTimeMillis();
				if (dueTime <= now || when.getTimeInMillis() <= now) continue;
				int id = task.getInt("id");
				Intent intent = new Intent(context, TaskAlarmReceiver.class)
					.putExtra("task_id", id)
					.putExtra("title", task.getString("title"));
				PendingIntent pending = PendingIntent.getBroadcast(context, 20000 + id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				try {
					manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						when.getTimeInMillis(), pending);
				} catch (SecurityException ignored) {
					manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						when.getTimeInMillis(), pending);
				}
			} catch (Exception ignored) {}
		}
	}

	static void cancelTasks(Context context, JSONArray tasks) {
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		for (int index = 0; index < tasks.length(); index++) {
			try {
				int id = tasks.getJSONObject(index).getInt("id");
				// FLAG_NO_CREATE returns null when no match exists, so only live registrations are
				// cancelled, both in AlarmManager and as PendingIntents.
				PendingIntent pending = PendingIntent.getBroadcast(context, 20000 + id,
					new Intent(context, TaskAlarmReceiver.class),
					PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
				if (pending != null) {
					manager.cancel(pending);
					pending.cancel();
				}
			} catch (Exception ignored) {}
		}
	}

	/** Cancels the previous event registrations before installing replacements. */
	static void cancelEvents(Context context, JSONArray events) {
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		for (int index = 0; index < events.length(); index++) {
			try {
				int id = events.getJSONObject(index).getInt("id");
				Intent intent = new Intent(context, EventAlarmReceiver.class);
				PendingIntent pending = PendingIntent.getBroadcast(context, 10000 + id, intent,
					PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
				if (pending != null) {
					manager.cancel(pending);
					pending.cancel();
				}
			} catch (Exception ignored) {}
		}
	}

	@Override
	@Deprecated
	@SuppressWarnings("deprecation")
	public void onBackPressed() {
		// Back steps through the page's history before leaving the activity.
		if (webView != null && webView.canGoBack()) webView.goBack();
		else super.onBackPressed();
	}

	/**
	 * Page scripts call these methods, and the context is this activity, which
	 * requestAudioPermission casts back.
	 */
	public static class NativeBridge {
		private final Context context;

		NativeBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void setPrayerTimes(String city, String country, String timingsJson, String timezone) {
			try {
				// Parsing comes first, so invalid JSON stores nothing and leaves the old alarms in
				// place.
				JSONObject timings = new JSONObject(timingsJson);
				context.getSharedPreferences("prayer", MODE_PRIVATE).edit()
					.putString("timings", timingsJson)
					.putString("timezone", timezone)
					.putBoolean("fromPage", true)
					.apply();
				MainActivity.schedulePrayer(context, timings, timezone);
			} catch (Exception ignored) {}
		}

		@JavascriptInterface
		public void setEvents(String eventsJson, int reminderMinutes) {
			try {
				JSONArray events = new JSONArray(eventsJson);
				SharedPreferences prefs = context.getSharedPreferences("events", MODE_PRIVATE);
				// Skip rescheduling when neither the events nor the reminder interval changed.
				if (eventsJson.equals(prefs.getString("items", ""))
					&& reminderMinutes == prefs.getInt("reminder", 10)) {
					return;
				}
				// Alarms for the previously stored ids are cancelled first, so events the page
				// removed lose their reminders.
				JSONArray previous = new JSONArray(prefs.getString("items", "[]"));
				cancelEvents(context, previous);
				prefs.edit()
					.putString("items", eventsJson)
					.putInt("reminder", reminderMinutes)
					.apply();
				MainActivity.scheduleEvents(context, events, reminderMinutes);
			} catch (Exception ignored) {}
		}

		@JavascriptInterface
		public void setTasks(String tasksJson) {
			try {
				JSONArray tasks = new JSONArray(tasksJson);
				SharedPreferences prefs = context.getSharedPreferences("tasks", MODE_PRIVATE);
				// An unchanged task string skips everything; otherwise the old ids are cancelled
				// before the new list is stored and scheduled.
				if (tasksJson.equals(prefs.getString("items", ""))) return;
				JSONArray previous = new JSONArray(prefs.getString("items", "[]"));
				cancelTasks(context, previous);
				prefs.edit().putString("items", tasksJson).apply();
				MainActivity.scheduleTasks(context, tasks);
			} catch (Exception ignored) {}
		}

		@JavascriptInterface
		public boolean hasAudioPermission() {
			return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
		}

		@JavascriptInterface
		public void requestAudioPermission() {
			MainActivity activity = (MainActivity) context;
			if (hasAudioPermission()) {
				// WebView methods must run on the UI thread, not the bridge thread.
				activity.runOnUiThread(() -> activity.webView.evaluateJavascript(
					"window.onNativeAudioPermission && window.onNativeAudioPermission(true)", null));
				return;
			}
			// With nothing pending, the code 13 result reaches the page via
			// window.onNativeAudioPermission.
			activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 13);
		}

		@JavascriptInterface
		public String getPermissionStatus() {
			try {
				JSONObject status = new JSONObject();
				// Each of the four flags is true when access is held. Notifications below API 33
				// and exact alarms below 31 count as true, because those checks do not exist
				// there.
				status.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
					|| context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED);
				status.put("exactAlarm", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
					|| ((AlarmManager) context.getSystemService(ALARM_SERVICE)).canScheduleExactAlarms());
				status.put("location", context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					|| context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED);
				status.put("microphone", hasAudioPermission());
				return status.toString();
			} catch (Exception ignored) {
				return "{}";
			}
		}

		@JavascriptInterface
		public void openAppSettings() {
			context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + context.getPackageName())));
		}

		@JavascriptInterface
		public void startLocation(int minutes) {
			// Hand the WebView session cookie to the location service.
			String cookie = CookieManager.getInstance().getCookie("https://family-app.example");
			// An empty cookie is sent when none is set, so the service always gets a string.
			Intent intent = new Intent(context, LocationService.class)
				.putExtra("duration_minutes", minutes)
				.putExtra("cookie", cookie == null ? "" : cookie);
			context.startForegroundService(intent);
		}

		@JavascriptInterface
		public void stopLocation() {
			context.stopService(new Intent(context, LocationService.class));
		}
	}
}
