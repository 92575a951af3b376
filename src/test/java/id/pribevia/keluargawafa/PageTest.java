/*
 * Robolectric tests of what MainActivity's WebView clients and bridge do when the page asks for
 * something: leaving links, geolocation, microphone and camera, file uploads, back navigation,
 * permission status and app settings. Each test launches a fresh activity. Page-side callbacks are
 * faked with lambdas and anonymous classes that record into answers, so the tests compare the
 * recorded sequence against the expected outcome.
 */
package id.pribevia.keluargawafa;

import static id.pribevia.keluargawafa.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	/**
	 * Every answer the app gives to a fake callback, in order: booleans for geolocation,
	 * granted-resource lists or "denied" for permission requests, and "null" or URI lists for file
	 * choosers.
	 */
	private final List<Object> answers = new ArrayList<>();
	// POST_NOTIFICATIONS is held, as after its prompt, so onCreate asks nothing.
	private final MainActivity activity = launch(Manifest.permission.POST_NOTIFICATIONS);
	private final WebView web = web(activity);
	private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

	/**
	 * Skips exact-alarm settings requests, which the launch may start first, and returns the next
	 * other started activity or null.
	 */
	private Intent nextStarted() {
		Intent started;
		do started = shadowOf(activity).getNextStartedActivity();
		while (started != null && Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(started.getAction()));
		return started;
	}

	@Test
	public void linksStayOrLeaveNarrowed() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A URL of the app's own site stays in the WebView; false means the WebView loads it
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://family-app.example/tasks"));
		nextStarted();
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan#Intent;scheme=zxing;launchFlags=0x43;"
			+ "component=com.other/.Target;SEL;component=com.other/.Selected;end"));
		Intent intent = nextStarted();
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(intent.getComponent());
		assertNull(intent.getSelector().getComponent());
		assertTrue(intent.getSelector().hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(0, intent.getFlags() & 0x43);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ibu@example.org"));
		intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("mailto:ibu@example.org", intent.getDataString());
		// Robolectric now fails starts that no activity can handle, and tel: must still report as
		// handled, so the failure is absorbed.
		shadowOf(app()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
	}

	@Test
	public void locationPromptAnsweredWithOutcome() {
		// Without a location permission the prompt requests it with code 11 and holds the callback
		// until the result comes in.
		chrome.onGeolocationPermissionsShowPrompt("https://family-app.example", (o, allow, retain) -> answers.add(allow));
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(11, asked.requestCode);
		assertTrue(answers.isEmpty());
		// Both requested permissions are denied, so the held callback answers false.
		activity.onRequestPermissionsResult(11, asked.requestedPermissions,
			new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(List.of(false), answers);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// With coarse location already held, the answer comes at once: allowed, and not retained.
		chrome.onGeolocationPermissionsShowPrompt("https://family-app.example", (o, allow, retain) -> answers.add(allow && !retain));
		assertEquals(List.of(false, true), answers);
	}

	/**
	 * Minimal PermissionRequest from the app's origin; grant records the granted resources as a
	 * list and deny records "denied".
	 */
	private PermissionRequest pageAsks(String... resources) {
		PermissionRequest request = new PermissionRequest() {
			@Override public Uri getOrigin() { return Uri.parse("https://family-app.example"); }
			@Override public String[] getResources() { return resources; }
			@Override public void grant(String[] granted) { answers.add(List.of(granted)); }
			@Override public void deny() { answers.add("denied"); }
		};
		chrome.onPermissionRequest(request);
		return request;
	}

	@Test
	public void microphoneGrantedOnlyWithRecordAudio() {
		// Video alone is denied outright, without a runtime prompt.
		pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		assertEquals(List.of("denied"), answers);
		pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		// Audio asks for RECORD_AUDIO with code 13; the denial that follows denies the page's
		// request.
		assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO},
			new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(List.of("denied", "denied"), answers);

		MainActivity.NativeBridge bridge = bridge(activity);
		assertFalse(bridge.hasAudioPermission());
		// The bridge's own request uses the same code 13. When it is granted, the outcome goes to
		// the page through window.onNativeAudioPermission, not through answers.
		bridge.requestAudioPermission();
		assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO},
			new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("window.onNativeAudioPermission(true)"));

		pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		// With RECORD_AUDIO held, a request for both audio and video is granted in full; it is the
		// third answer because the bridge path added none.
		assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers.get(2));
	}

	/**
	 * Fake chooser parameters. createIntent returns a generic GET_CONTENT for any type, so the
	 * picker test can tell its intent apart from a camera capture.
	 */
	private void choose(boolean capture, String... types) {
		ValueCallback<Uri[]> callback = uris -> answers.add(uris == null ? "null" : List.of(uris));
		chrome.onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return types; }
			@Override public boolean isCaptureEnabled() { return capture; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
		});
	}

	@Test
	public void uploadsUseCameraForOneKindAndPickerForMixed() {
		// A single image type opens the camera even without the capture flag; the photo goes to a
		// new MediaStore images row.
		choose(false, "image/*");
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri row = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A cancelled capture answers the callback with null and deletes the row it had inserted.
		assertEquals(List.of("null"), answers);
		assertEquals(List.of(row), shadowOf(activity.getContentResolver()).getDeletedUris());

		// Mixed types use the picker even with capture enabled; the picked URI comes back as a
		// one-element list.
		choose(true, "image/*", "video/*");
		Intent picker = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		Uri picked = Uri.parse("content://media/picked/7");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(List.of(picked), answers.get(1));
	}

	@Test
	public void backStepsThroughHistoryThenLeaves() {
		shadowOf(web).pushEntryToHistory("https://family-app.example");
		shadowOf(web).pushEntryToHistory("https://family-app.example/tasks");
		// With two history entries the first back press goes back in the WebView; the second, with
		// no earlier page, finishes the activity.
		activity.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void permissionStatusFollowsHeldPermissions() throws Exception {
		MainActivity.NativeBridge bridge = bridge(activity);
		// Only notifications is true: it is the one permission granted at launch.
		assertEquals("{\"notifications\":true,\"exactAlarm\":false,\"location\":false,\"microphone\":false}",
			bridge.getPermissionStatus());
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		// Granting fine location, RECORD_AUDIO and exact alarms turns the remaining three flags
		// true.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		JSONObject status = new JSONObject(bridge.getPermissionStatus());
		assertTrue(status.getBoolean("exactAlarm") && status.getBoolean("location") && status.getBoolean("microphone"));
	}

	@Test
	public void appSettingsOpenForThisPackage() {
		bridge(activity).openAppSettings();
		Intent settings = nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent's data is a package: URI for this app's own package name.
		assertEquals("package:id.pribevia.keluargawafa", settings.getDataString());
	}
}
