/*
 * Stand-in, not the real servers: one HTTPS server on 127.0.0.1:443 that answers for both hosts the
 * app calls, api.aladhan.com (PrayerTimesStub) and family-app.example (FamilyAppStub). The build
 * makes its certificate and a hosts file that sends both names here (see pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	private static HttpsServer server;

	private StubServer() {}

	/** Starts the server once per JVM, with the key store the build made. */
	public static synchronized void start() throws Exception {
		if (server != null) return;
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/v1/timingsByCity", PrayerTimesStub::handle);
		https.createContext("/api/location", FamilyAppStub::handle);
		https.start();
		server = https;
	}

	/** Stops the server, so that later launches in this JVM find no prayer-times service. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
