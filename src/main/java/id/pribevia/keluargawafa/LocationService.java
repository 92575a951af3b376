/*
 * Shares this device's location with the family web app for a limited time. NativeBridge starts it
 * in the foreground with "duration_minutes" and the WebView's "cookie"; each fix from the GPS and
 * network providers is posted to https://family-app.example/api/location with that cookie, and the
 * service stops itself when the time is up, or at once without location permission.
 */
package id.pribevia.keluargawafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Foreground service that posts location fixes to the web app until its duration ends. */
public class LocationService extends Service implements LocationListener {
	private static final String CHANNEL = "location";
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable stop = this::stopSelf;
	private LocationManager manager;
	private String cookie = "";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationChannel channel = new NotificationChannel(CHANNEL, "Berbagi lokasi",
			NotificationManager.IMPORTANCE_LOW);
		channel.setDescription("Lokasi sedang dibagikan ke keluarga");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		Notification notification = new Notification.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_menu_mylocation)
			.setContentTitle("Berbagi lokasi")
			.setContentText("Lokasi Anda sedang dibagikan ke keluarga.")
			.setOngoing(true)
			.build();
		startForeground(1, notification);
		int minutes = intent == null ? 0 : intent.getIntExtra("duration_minutes", 0);
		String given = intent == null ? null : intent.getStringExtra("cookie");
		cookie = given == null ? "" : given;
		// A new start replaces the pending stop, so the latest duration counts.
		handler.removeCallbacks(stop);
		handler.postDelayed(stop, minutes * 60000L);
		try {
			manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this, Looper.getMainLooper());
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this, Looper.getMainLooper());
		} catch (SecurityException missingLocationPermission) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		String session = cookie;
		// Posted on its own thread; failures are ignored and the next fix is sent as usual.
		new Thread(() -> {
			try {
				byte[] body = new JSONObject()
					.put("latitude", location.getLatitude())
					.put("longitude", location.getLongitude())
					.put("accuracy", location.getAccuracy())
					.toString().getBytes(StandardCharsets.UTF_8);
				HttpURLConnection connection = (HttpURLConnection)
					new URL("https://family-app.example/api/location").openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Cookie", session);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(body);
				}
				connection.getResponseCode();
				connection.disconnect();
			} catch (Exception ignored) {}
		}).start();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(stop);
		if (manager != null) manager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
