/*
 * Stand-in for the family web app's server at family-app.example, not the real one: takes
 * POST /api/location, keeps the fixes it receives by Cookie header and prints each one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FamilyAppStub {
	private static final Map<String, List<String>> FIXES = new ConcurrentHashMap<>();

	private FamilyAppStub() {}

	/** The JSON bodies received so far with this cookie, oldest first. */
	public static List<String> fixes(String cookie) {
		List<String> list = FIXES.get(cookie);
		return list == null ? List.of() : new ArrayList<>(list);
	}

	static void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StubServer.send(exchange, 405, "{\"error\":\"POST only\"}");
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String fix = StubServer.body(exchange);
		System.out.println("[family-app.example] POST /api/location Cookie=" + cookie + " " + fix);
		FIXES.computeIfAbsent(cookie == null ? "" : cookie, k -> new ArrayList<>()).add(fix);
		StubServer.send(exchange, 200, "{\"ok\":true}");
	}
}
