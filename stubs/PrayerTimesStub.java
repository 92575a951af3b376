/*
 * Stand-in for api.aladhan.com, not the real service: answers GET /v1/timingsByCity for the cities
 * and methods in its tables, computing today's times for real with the adhan library.
 */
package stubs;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Computes today's five prayer times for a city and method found in two small tables; unlike the
 * real service, which geocodes any city and knows many methods, only one of each works here.
 */
public final class PrayerTimesStub {
	/** City|country to latitude, longitude and zone. */
	private static final Map<String, Object[]> CITIES = Map.of(
		"yogyakarta|indonesia", new Object[]{-7.7956, 110.3695, "Asia/Jakarta"});
	/** Method number to Fajr and Isha angles; 20 is Indonesia's ministry of religious affairs. */
	private static final Map<String, double[]> METHODS = Map.of("20", new double[]{20.0, 18.0});

	private PrayerTimesStub() {}

	static void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("[api.aladhan.com] GET " + exchange.getRequestURI());
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		Object[] city = CITIES.get((params.getOrDefault("city", "") + "|"
			+ params.getOrDefault("country", "")).toLowerCase());
		double[] angles = METHODS.get(params.getOrDefault("method", ""));
		if (city == null || angles == null) {
			StubServer.send(exchange, 400, "{\"code\":400,\"status\":\"BAD_REQUEST\",\"data\":\""
				+ (city == null ? "Unable to find the city" : "Invalid method") + "\"}");
			return;
		}
		String zone = (String) city[2];
		LocalDate today = LocalDate.now(ZoneId.of(zone));
		PrayerTimes times = new PrayerTimes(new Coordinates((Double) city[0], (Double) city[1]),
			new DateComponents(today.getYear(), today.getMonthValue(), today.getDayOfMonth()),
			new CalculationParameters(angles[0], angles[1]));
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		Date[] values = {times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha};
		String[] names = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
		StringBuilder timings = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			timings.append(i == 0 ? "" : ",").append('"').append(names[i]).append("\":\"")
				.append(format.format(values[i])).append('"');
		}
		// The real response also carries Sunrise, Imsak, Midnight and date data, left out here.
		StubServer.send(exchange, 200, "{\"code\":200,\"status\":\"OK\",\"data\":{\"timings\":{"
			+ timings + "},\"meta\":{\"timezone\":\"" + zone + "\"}}}");
	}
}
