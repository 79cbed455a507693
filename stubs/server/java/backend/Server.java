// Stand-in for the app's backend, which can't be had here.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/** HTTP plumbing: listeners, request parsing, routing by path, replies. */
public class Server {
	interface Handler { JSONObject run(Req r) throws Exception; }

	/** A reply whose message is not "success". */
	static class Fail extends RuntimeException {
		Fail(String m) { super(m, null, false, false); }
	}

	static final Map<String, Handler> routes = new HashMap<>();
	static final Store db = new Store();

	static void on(String path, Handler h) { routes.put(path, h); }

	static void need(boolean ok, String message) { if (!ok) throw new Fail(message); }

	static JSONObject ok(Object data) throws Exception { return ok(data, null); }

	static JSONObject ok(Object data, JSONObject exts) throws Exception {
		JSONObject o = new JSONObject().put("message", "success");
		o.put("data", data);
		o.put("exts", exts == null ? new JSONObject() : exts);
		return o;
	}

	static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** One request: params (form, multipart or query), uploaded files, caller. */
	static class Req {
		final Map<String, String> p = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> types = new HashMap<>();
		String base;

		boolean has(String k) { return p.containsKey(k); }
		String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
		int i(String k) { return num(s(k)); }
		/** Values of k[0], k[1]... (or k[]) in index order. */
		List<String> list(String k) {
			TreeMap<Integer, String> m = new TreeMap<>();
			for (Map.Entry<String, String> e : p.entrySet()) {
				String key = e.getKey();
				if (key.startsWith(k + "[") && key.endsWith("]")) {
					String n = key.substring(k.length() + 1, key.length() - 1);
					m.put(n.matches("\\d+") ? Integer.parseInt(n) : 100000 + m.size(), e.getValue());
				}
			}
			return new ArrayList<>(m.values());
		}
		JSONObject json(String k) {
			try { return new JSONObject(s(k)); } catch (Exception e) { throw new Fail("参数格式错误"); }
		}
		Store.User me() {
			Store.User u = db.users.get(db.sessions.get(s("token")));
			need(u != null, "token无效");
			return u;
		}
		String url(String path) { return base + path; }
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : System.getProperty("server.dir", "."));
		new CountDownLatch(1).await();
	}

	/** Starts both listeners on daemon threads; dir holds keystore.p12 and districts.json. */
	public static void start(final String dir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		final Exception[] err = new Exception[1];
		Thread t = new Thread(() -> {
			try { listen(dir); } catch (Exception e) { err[0] = e; }
		});
		t.setDaemon(true);
		t.start();
		t.join();
		if (err[0] != null) throw err[0];
		System.out.println("backend ready");
		System.out.flush();
	}

	static void listen(String dir) throws Exception {
		Path d = Path.of(dir);
		db.load(d.resolve("districts.json"));
		Accounts.routes();
		Schools.routes();
		Kids.routes();
		Posts.routes();
		Chat.routes();
		char[] pw = System.getProperty("server.keystore.password", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", d.resolve("keystore.p12").toString()))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("server.https.port", 443)), 64);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("server.http.port", 80)), 64);
		for (HttpServer s : new HttpServer[] { https, http }) {
			final String scheme = s == https ? "https" : "http";
			s.createContext("/", x -> serve(x, scheme));
			s.setExecutor(Executors.newCachedThreadPool(r -> { Thread th = new Thread(r); th.setDaemon(true); return th; }));
			s.start();
		}
	}

	static final Pattern VERSION = Pattern.compile("^/(v1\\.\\d+/)?");

	static void serve(HttpExchange x, String scheme) {
		try {
			String path = x.getRequestURI().getPath();
			Req r = new Req();
			String host = x.getRequestHeaders().getFirst("Host");
			r.base = scheme + "://" + (host != null ? host : "127.0.0.1");
			form(r, x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/")) multipart(r, body, ct);
			else form(r, new String(body, StandardCharsets.UTF_8));
			if (path.startsWith("/files/")) {
				Store.Upload u;
				synchronized (db) { u = db.file(path.substring(7)); }
				if (u == null) send(x, 404, "text/plain", "not found".getBytes());
				else if (path.contains("_t.") && u.thumb != null) send(x, 200, "image/jpeg", u.thumb);
				else send(x, 200, u.type, u.data);
				return;
			}
			String out, type = "application/json; charset=utf-8";
			if (path.equals("/debug/sms")) {
				synchronized (db) { out = db.lastSms.getOrDefault(r.s("mobile"), ""); }
				type = "text/plain; charset=utf-8";
			} else if (path.startsWith("/web/")) {
				synchronized (db) { out = Posts.web(path.substring(5), r); }
				type = "text/html; charset=utf-8";
			} else {
				Handler h = routes.get(VERSION.matcher(path).replaceFirst(""));
				if (h == null) {
					send(x, 404, "text/plain", ("no endpoint " + path).getBytes());
					return;
				}
				JSONObject o;
				synchronized (db) {
					try {
						o = h.run(r);
					} catch (Fail f) {
						o = new JSONObject().put("message", f.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						o = new JSONObject().put("message", "服务器错误：" + e);
					}
				}
				out = o.toString();
				System.out.println(x.getRequestMethod() + " " + path + " -> " + o.optString("message"));
			}
			send(x, 200, type, out.getBytes(StandardCharsets.UTF_8));
		} catch (Throwable e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain", String.valueOf(e).getBytes()); } catch (Exception ignored) { }
		}
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	static void form(Req r, String s) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq <= 0) continue;
			r.p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"");

	/** multipart/form-data: text parts become params, file parts go to files. */
	static void multipart(Req r, byte[] body, String ct) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) return;
		String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
		for (String part : all.split(Pattern.quote(sep))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), val = part.substring(h + 4);
			if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
			Matcher n = NAME.matcher(head);
			if (!n.find()) continue;
			String name = new String(n.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			byte[] bytes = val.getBytes(StandardCharsets.ISO_8859_1);
			if (FILE.matcher(head).find()) {
				Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
				r.files.put(name, bytes);
				r.types.put(name, t.find() ? t.group(1).trim() : "application/octet-stream");
			} else {
				r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	}

	/** Page (from 1) of a list. */
	static JSONArray page(List<?> l, int page, int size) {
		JSONArray a = new JSONArray();
		for (int i = (Math.max(page, 1) - 1) * size, end = i + size; i < l.size() && i < end; i++) a.put(l.get(i));
		return a;
	}

	static JSONArray arr(Iterable<?> items) {
		JSONArray a = new JSONArray();
		for (Object o : items) a.put(o);
		return a;
	}
}
