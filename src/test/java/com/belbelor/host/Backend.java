package com.belbelor.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Host part: starts the backend replacement (stubs/server) in its own JVM once, and reads what it "sends" by SMS. */
public class Backend {

	public static synchronized void ensureUp() {
		if (listening()) {
			return;
		}
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			final Process p = new ProcessBuilder(java, "-cp", System.getProperty("backend.cp"), "backend.Server",
					System.getProperty("server.dir")).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = out.readLine()) != null && !line.contains("backend ready")) {
				System.out.println("[backend] " + line);
			}
			if (line == null) {
				throw new IllegalStateException("backend did not start");
			}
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

	/** The SMS code the backend would have sent to this phone. */
	public static String smsCode(String mobile) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/debug/sms?mobile=" + mobile).openConnection();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				return r.readLine().trim();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
