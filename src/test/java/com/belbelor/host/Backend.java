/*
 * Test-side gateway to a backend stub that runs as a separate JVM. ensureUp starts the stub at
 * most once, decided by whether a local socket connects, and echoes its output. The other methods
 * send form-encoded POSTs to it on localhost and parse the JSON replies. signUp and school request
 * an SMS code first and then read it back through smsCode from the stub's debug endpoint, so the
 * code request must come before the request that uses the code.
 */
package com.belbelor.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Host part: starts the backend replacement (stubs/server) in its own JVM once, and reads what it "sends" by SMS. */
public class Backend {

	/** Called before each test: the backend is up, and the app starts as a new process would. */
	public static synchronized void ensureUp() {
		// The app's static state is reset on every call, even when the server is already running.
		Host.freshProcess();
		// Any listener on that port counts as up, so no second server is started.
		if (listening()) {
			return;
		}
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			// Runs backend.Server with the classpath and directory taken from system properties;
			// stderr is merged into stdout so a single reader sees everything.
			final Process p = new ProcessBuilder(java, "-cp", System.getProperty("backend.cp"), "backend.Server",
					System.getProperty("server.dir")).redirectErrorStream(true).start();
			// The child process is destroyed when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// Blocks until the server prints its ready line, echoing every line before it.
			while ((line = out.readLine()) != null && !line.contains("backend ready")) {
				System.out.println("[backend] " + line);
			}
			// End of stream before the ready line means the process has exited.
			if (line == null) {
				throw new IllegalStateException("backend did not start");
			}
			// A daemon thread keeps reading output after startup, so the child is not held up by a
			// full pipe and the thread does not keep the JVM alive.
			Thread pump = new Thread(() -> {
				try {
					String l;
					while ((l = out.readLine()) != null) {
						System.out.println("[backend] " + l);
					}
				} catch (Exception ignored) {
				}
			});
			pump.setDaemon(true);
			pump.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A request straight to the backend (as another device or the school's office would send it). */
	public static JSONObject post(String path, String... keysAndValues) {
		try {
			StringBuilder body = new StringBuilder();
			// The arguments alternate key and value, so they must come in pairs. Only values are
			// URL-encoded: ("a", "x y") gives a=x+y.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
						.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			// HttpURLConnection throws from getInputStream on an error status, and that surfaces
			// as IllegalStateException.
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Signs a user up through the backend with the SMS code it sent; role as MyApplication.ROLE (ROLE_PARENT...). */
	public static void signUp(String mobile, String password, int role) {
		post("/v1.7/token/sendSMSCode", "mobile", mobile, "template", "3");
		JSONObject r = post("/v1.7/user/signin", "role", "" + role, "mobile", mobile, "password", password,
				"smsCode", smsCode(mobile), "gender", "1", "name", "用户" + mobile.substring(mobile.length() - 4));
		// Any reply whose message is not "success" aborts with the full reply.
		if (!"success".equals(r.optString("message"))) {
			throw new IllegalStateException(r.toString());
		}
	}

	/**
	 * Count of numbers handed out by this JVM, only touched under the class lock of newMobile.
	 */
	private static int serial;

	/** A phone number no other test has used in this backend's life. */
	public static synchronized String newMobile() {
		// The process id modulo 10000 and the counter fill four digits each: pid 123456 and serial
		// 7 give 13934560007.
		return String.format("139%04d%04d", ProcessHandle.current().pid() % 10000, ++serial);
	}

	/** A session token for requests made as that user from another device. */
	public static String token(String mobile, String password) {
		// The fixed device id makes the request look like a device other than the app.
		return post("/v1.7/token/get", "appId", "1", "mobile", mobile, "password", password, "deviceId", "other-device")
				.optJSONObject("data").optString("token");
	}

	/** Signs a school up (its leader's phone and password); returns the school's id. */
	public static int school(String name, String leaderMobile, String password) {
		post("/v1.7/token/sendSMSCode", "mobile", leaderMobile, "template", "2");
		JSONObject r = post("/v1.7/school/create", "name", name, "type", "1", "province", "110000", "city", "110100", "county", "110108",
				"uName", "园长" + leaderMobile.substring(7), "mobile", leaderMobile, "smsCode", smsCode(leaderMobile),
				"regCode", "reg", "password", password);
		// The id is read from data.scid; optInt gives 0 if scid is absent.
		return r.optJSONObject("data").optInt("scid");
	}

	/** The SMS code the backend would have sent to this phone. */
	public static String smsCode(String mobile) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/debug/sms?mobile=" + mobile).openConnection();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				// The stub answers with the code on its first line, and surrounding whitespace is
				// trimmed.
				return r.readLine().trim();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
