/*
 * Family stands for one parent account. The constructor signs up and logs in at the backend and,
 * given a name, creates a child whose stid later calls use. note, photoNote, kinsman and get all
 * send this parent's token, as a second device would. kinsman makes another Family without a
 * child, binds it to this child through the invite code, then copies the stid. home and
 * guardianHome log in on the app and keep the main activity. The static helpers make picture
 * files, fill the gallery, drive the picker, dialogs, pulls and timeline taps, and wait while the
 * main looper's clock runs.
 */
package com.belbelor.flowerkindergarten.growUp;

import static com.belbelor.host.Host.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test fixture of the grow-up area: a parent with a child, records made at the backend, waits that let time pass. */
class Family {
	/**
	 * The password every Family signs up with, also used by tests that sign up their own accounts.
	 */
	static final String PW = "pw123456";

	/**
	 * A new mobile for each instance, so every Family is its own account.
	 */
	final String mobile = Backend.newMobile();
	final String token;
	/**
	 * Stays 0 until a child is created here or kinsman copies the child's stid.
	 */
	int stid;

	/** A parent signed up at the backend; with a child when name is not null. */
	Family(String child) {
		Backend.signUp(mobile, PW, MyApplication.ROLE_PARENT);
		token = Backend.token(mobile, PW);
		// With a null name no child is created, which is how kinsman gets a bare account.
		if (child != null) {
			stid = Backend.post("/v1.7/student/create", "token", token, "name", child, "birthday", "2022-03-01", "gender", "1")
					.optJSONObject("data").optInt("stid");
		}
	}

	/** A record of the child written from the parent's other device; returns its nid. */
	int note(String text, String shot) {
		// The shot time is sent as given; the nid comes from the response's data object.
		return get("/v1.7/note/publish", "stid", "" + stid, "description", text, "shot", shot).optJSONObject("data").optInt("nid");
	}

	/** The same with one picture. */
	int photoNote(String text, String shot) {
		// A fresh picture is uploaded first, and its url goes in as photos[0].
		return get("/v1.7/note/publish", "stid", "" + stid, "description", text, "shot", shot, "photos[0]", upload(token))
				.optJSONObject("data").optInt("nid");
	}

	/** A small JPEG uploaded to the backend the way the app does (multipart images[0]); returns its url. */
	static String upload(String token) {
		try {
			// nanoTime makes each boundary differ between calls.
			String b = "----grow" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n--" + b
					+ "\r\nContent-Disposition: form-data; name=\"images[0]\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			// picture(9) rewrites IMG_9.jpg in DCIM (73x48) and copies its bytes into the file
			// part.
			Files.copy(picture(9).toPath(), body);
			body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpURLConnection c = (HttpURLConnection) new URL("https://api.app.example/v1.7/image/upload").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
			c.getOutputStream().write(body.toByteArray());
			// Reading the input stream sends the request; an error status makes it throw
			// IOException, which the catch below turns into IllegalStateException.
			JSONObject data = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
			// Returns the url of the first entry that keys() yields in data.
			return data.getJSONObject(data.keys().next()).getString("url");
		} catch (Exception e) {
			// Wrapping the checked exceptions lets constructors and tests call upload without a
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** Another parent who joins the child's family with its invite code. */
	Family kinsman(String title, String nickname) {
		Family k = new Family(null);
		// The invite code is fetched with this parent's token, for this child's stid.
		String code = get("/v1.7/student/code", "stid", "" + stid).optJSONObject("data").optString("code");
		Backend.post("/v1.7/relation/bind", "token", k.token, "code", code, "title", title, "nickname", nickname);
		// Binding happens only at the backend, so the new member's stid is copied here for later
		// calls made in its name.
		k.stid = stid;
		return k;
	}

	/** A request to the backend from this parent's other device. */
	JSONObject get(String path, String... kv) {
		// The token pair goes first. For example, get(path, "stid", "5") sends ["token", token,
		// "stid", "5"]: copyOf pads the array with nulls that arraycopy then fills.
		String[] all = java.util.Arrays.copyOf(new String[] { "token", token }, kv.length + 2);
		System.arraycopy(kv, 0, all, 2, kv.length);
		return Backend.post(path, all);
	}

	/**
	 * Set by home to the activity that Host.login returns.
	 */
	Activity main;

	/** Logs in on the app; returns the home tab's screen (its loading may still run). */
	GrowUpActivity home() {
		main = Host.login(mobile, PW);
		// Throws ClassCastException if the shown screen is not a GrowUpActivity.
		return (GrowUpActivity) Host.shown(main);
	}

	/** The home screen of a child's guardian once the child and the role are known (the "edit" button shows). */
	GrowUpActivity guardianHome() {
		final GrowUpActivity g = home();
		// The edit button is the visible sign that the child and the role have loaded; the wait
		// gives up after 15000 ms.
		Host.until(() -> g.findViewById(R.id.edit).getVisibility() == View.VISIBLE, 15000);
		return g;
	}

	/** The user is back on a screen after the one opened over it finished: it pauses and resumes. */
	static void resume(Activity a) {
		// Pause comes before resume, as in the real lifecycle, so the screen's onResume runs after
		// an onPause.
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
	}

	/** A picture file on the device. */
	static File picture(int i) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		// The name depends only on i, so calling it again with the same i rewrites the same file.
		File f = new File(dir, "IMG_" + i + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The width 64 + i makes each picture's size differ; picture(3), for example, is
			// 67x48.
			Bitmap.createBitmap(64 + i, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return f;
	}

	/** n pictures in the device's gallery (files plus the media store's rows), newest first. */
	static void gallery(int n) {
		// Clearing first keeps pictures from earlier tests out of the picker.
		Gallery.images.clear();
		for (int i = 0; i < n; i++) {
			// Paths are listed in creation order, picture 0 first, and Gallery.query returns them
			// in that order.
			Gallery.images.add(picture(i).getAbsolutePath());
		}
		// Registered after the list is filled; query reads the list each time it runs.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** In the app's picture picker: ticks the first n pictures and confirms. */
	static void pick(int n) {
		Activity album = Host.next(ChooseAlbumActivity.class, 10000);
		// Relies on the picker's layout: the root's child 0 is tapped as the confirm button and
		// child 1 is taken as the list.
		ViewGroup root = (ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(1);
		for (int i = 0; i < n; i++) {
			// Clicks rows 0 to n-1 in order, one click each.
			shadowOf(list).performItemClick(i);
		}
		root.getChildAt(0).performClick();
	}

	/** The latest dialog's list item with this text is tapped. */
	static void choose(String item) {
		// Acts on the most recent dialog, so the dialog must already be shown when this is called.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView l = d.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// contentEquals compares characters, so an item that is any CharSequence, not only a
			// String, can match.
			if (item.contentEquals((CharSequence) l.getAdapter().getItem(i))) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** Like Host.until, but lets the main looper's clock run (animations, delayed posts, layout). */
	static void until(BooleanSupplier c, long ms) {
		Host.until(() -> {
			// Each poll first moves the main looper's clock 50 ms ahead, running whatever was
			// posted for that span, then checks the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return c.getAsBoolean();
		}, ms);
	}

	/** The user's pull gesture on a pull-to-refresh list: down at its top, or up after scrolling to its end. */
	static void pull(PullToRefreshScrollView p, boolean down) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // earlier scroll animations end
		ScrollView sv = p.getRefreshableView();
		// For a pull up, scrolling by the content child's height is clamped by ScrollView to the
		// bottom end.
		sv.scrollTo(0, down ? 0 : sv.getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// The gesture runs through the view's center, 40 px per move, down or up.
		float x = p.getWidth() / 2f, y = p.getHeight() / 2f, dy = down ? 40 : -40;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
		}
		// The finger lifts 800 px (20 x 40) from the start, where the last move left it, 100 ms
		// after that move.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy * 20, 0));
	}

	/** The user taps the timeline's record that shows this text. */
	static void tapRecord(GrowUpActivity g, String text) {
		ExpandableListView l = (ExpandableListView) g.findViewById(R.id.unScrollableListView);
		// Only the rows the list has laid out are searched, so a record that is not among them is
		// reported as missing.
		for (int i = 0; i < l.getChildCount(); i++) {
			View row = l.getChildAt(i);
			if (find(row, text) != null) {
				// getPositionForView gives the flat list position, and the click passes the item
				// id stored at that position.
				int pos = l.getPositionForView(row);
				l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("no record shows " + text);
	}

	/** The button of the latest dialog (DialogInterface.BUTTON_POSITIVE...) is tapped. */
	static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
	}

	static boolean shows(Activity a, String text) {
		// Searches the whole window, dialogs excluded, for a view showing the text.
		return find(a.getWindow().getDecorView(), text) != null;
	}
}
