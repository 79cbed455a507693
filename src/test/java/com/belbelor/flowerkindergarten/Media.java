/*
 * Builds image or video bytes and posts them as multipart form data, returning the stored file's
 * url and thumbnail. Also logs a parent in and waits for timeline text. It can follow a started
 * activity while keeping its ActivityController, read bytes the backend serves, and create a
 * parent with one child. Every network or encoding failure is rethrown as IllegalStateException,
 * so tests need no checked-exception handling.
 */
package com.belbelor.flowerkindergarten;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test fixture: media files uploaded to the backend the way the app sends them (multipart "images[0]"/"videos[0]"). */
public class Media {

	/** Uploads a small JPEG of that colour; returns the backend's {url, thumbnail}. */
	public static JSONObject image(String token, int rgb) {
		try {
			// A solid 64x48 fill is enough to encode as a valid JPEG. Color(int) takes only the
			// low 24 bits of rgb, so any alpha bits are ignored.
			BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", o);
			return upload("/v1.7/image/upload", token, "images[0]", "image/jpeg", o.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Uploads a video file of that many bytes; returns the backend's {url, thumbnail}. */
	public static JSONObject video(String token, int size) {
		byte[] data = new byte[size];
		// Each byte is the low 8 bits of its index, so the content repeats 0..255; index 300, for
		// example, gives 44. A negative size makes the allocation throw.
		for (int i = 0; i < size; i++) {
			data[i] = (byte) i;
		}
		return upload("/v1.7/video/upload", token, "videos[0]", "video/mp4", data);
	}

	private static JSONObject upload(String path, String token, String field, String type, byte[] data) {
		try {
			// nanoTime makes the boundary differ on every call, so it is unlikely to occur inside
			// the payload.
			String b = "----media" + System.nanoTime();
			HttpURLConnection c = (HttpURLConnection) new URL("https://res.kindergarten.example" + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
			OutputStream out = c.getOutputStream();
			// The body has two parts: a plain token field, then the file field with a fixed
			// filename and the given content type. The raw file bytes follow right after the blank
			// line.
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n--" + b
					+ "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"f\"\r\nContent-Type: " + type
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			// The boundary followed by two dashes closes the multipart body.
			out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
			// Reading the input stream sends the request and waits for the reply. An error status
			// throws here and is wrapped below.
			JSONObject r = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject d = r.getJSONObject("data");
			// The value under the first key of data is returned. With a single file uploaded, that
			// is the entry holding its url and thumbnail.
			return d.getJSONObject(d.keys().next());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs the parent in and waits until the grow-up timeline shows that text; returns the timeline screen. */
	public static Activity home(String mobile, String password, String text) {
		Activity main = Host.login(mobile, password);
		// Host.screen is read again on every poll, so the timeline may finish loading after login.
		Host.until(() -> Host.screen(main).contains(text), 15000);
		return Host.shown(main);
	}

	/** Like Host.next(wanted, ms), but hands back the controller so a test can end the screen as the framework does after finish(). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> follow(Class<T> wanted, long timeoutMs) {
		// A one-element array lets the lambda keep the intent it last took. Each poll takes the
		// next started intent, so intents for other classes are used up and skipped.
		final Intent[] intent = new Intent[1];
		Host.until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& intent[0].getComponent().getClassName().equals(wanted.getName()), timeoutMs);
		// The screen is built from the captured intent, so it gets the same extras the app sent.
		return Robolectric.buildActivity(wanted, intent[0]).setup();
	}

	/** Bytes the backend serves at that url. */
	public static byte[] fetch(String url) {
		try {
			return new URL(url).openStream().readAllBytes();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A parent signed up with one child; returns the session token of another device. */
	public static String parentWithChild(String mobile, String password) {
		Backend.signUp(mobile, password, MyApplication.ROLE_PARENT);
		String t = Backend.token(mobile, password);
		// Same child-creation call as apply in MainBadgeTest, with stid 0 and action add.
		Backend.post("/v1.7/student/create", "token", t, "deviceId", "other-device", "action", "add", "stid", "0", "name", "小花",
				"birthday", "2021-03-04", "gender", "2", "title", "妈妈", "nickname", "");
		return t;
	}
}
