/*
 * Builds the world for the class-of-school tests. The School constructor drives the backend
 * through a fixed chain: it creates a school, logs the leader in, signs the teacher up, imports
 * her, reads her uid and creates a class holding that uid. Later calls reuse the tokens and cid it
 * stores. upload and jpeg make content the way another device would, teacherHome and open move the
 * app from login to a screen, and pull, tapRow, started and find act on or inspect views.
 * takePhotos fills the static path list of Gallery, which the picker reads back in pick, so
 * takePhotos must run before a screen opens the picker.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Fixtures for the notice, homework and album tests: a school with a class and its teacher, a gallery, gestures. */
class PostsFixture {

	/**
	 * One password for every account the fixtures sign up, so that Backend.token can log any of
	 * them in.
	 */
	static final String PW = "pw123456";

	/** A school whose leader imports a teacher (signed up herself) and gives her a new class. */
	static class School {
		/**
		 * Both mobiles are fresh for each School, so schools made by different tests do not share
		 * accounts; the two tokens are filled in by the constructor.
		 */
		String leader = Backend.newMobile(), teacher = Backend.newMobile(), leaderToken, teacherToken;
		int cid;

		School() throws Exception {
			// The school name takes the leader's mobile from index 7 on, so each school's name
			// differs by its leader; a mobile shorter than 7 characters would make substring
			// throw.
			Backend.school("花朵园" + leader.substring(7), leader, PW);
			leaderToken = Backend.token(leader, PW);
			// The teacher needs her own account before her token can be fetched below; the import
			// then names her by the same mobile.
			Backend.signUp(teacher, PW, MyApplication.ROLE_TEACHER);
			// The users to import go as one string holding a JSON object keyed "0"; the role value
			// "8" is passed as it stands.
			Backend.post("/v1.7/user/import", "token", leaderToken, "role", "8", "users",
					new JSONObject().put("0", new JSONObject().put("name", "王老师").put("mobile", teacher)).toString());
			teacherToken = Backend.token(teacher, PW);
			// The uid comes from the teacher's own profile because class creation lists its
			// members by uid.
			int uid = Backend.post("/v1.7/user/get", "token", teacherToken).getJSONObject("data").getInt("uid");
			// The member is sent as the form-array field uids[0], and the cid of the new class is
			// kept for the tests.
			cid = Backend.post("/v1.7/clasx/create", "token", leaderToken, "name", "大一班", "uids[0]", "" + uid)
					.getJSONObject("data").getInt("cid");
		}

		/** A notice the teacher published from another device. */
		int notice(String title) throws Exception {
			// The content is built from the title, so a test that knows the title can look for
			// either one on screen.
			return Backend.post("/v1.7/bulletin/publish", "token", teacherToken, "forSchool", "0", "title", title, "content", title + "的内容")
					.getJSONObject("data").getInt("bid");
		}
	}

	/** Uploads a file as another device would (multipart, images[0] or videos[0]); returns its url. */
	static String upload(String token, String field, byte[] data, String type) throws Exception {
		// The endpoint follows the field: "images" goes to the image path, and any other field
		// goes to the video path.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://res.example/v1.7/"
				+ (field.equals("images") ? "image" : "video") + "/upload").openConnection();
		// nanoTime makes the boundary differ on each call, which keeps it apart from the bytes of
		// the part.
		String b = "----b" + System.nanoTime();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		// The body is a token part, then one file part named field plus "[0]"; for example,
		// "videos" gives the part "videos[0]" with the given Content-Type.
		o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"" + field + "[0]\"; filename=\"f\"\r\nContent-Type: " + type
				+ "\r\n\r\n").getBytes("UTF-8"));
		o.write(data);
		o.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		// The whole body is written before the input stream is read. Reading the input sends the
		// request, and an error status makes getInputStream throw IOException.
		c.getOutputStream().write(o.toByteArray());
		JSONObject d = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data");
		// data holds one object per uploaded file; the url of whichever key keys() yields first is
		// returned, and an empty data object makes next() throw NoSuchElementException.
		return d.getJSONObject(d.keys().next()).getString("url");
	}

	/** A small JPEG made by the JVM (as a camera would). */
	static byte[] jpeg() throws Exception {
		// A fresh TYPE_INT_RGB image has every pixel at zero, so the JPEG is a plain 64x48 frame
		// encoded by javax.imageio, not by Android.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	/** Logs the teacher in; returns her home screen once it knows her class. */
	static Activity teacherHome(String mobile) {
		// Clearing the class first makes the wait below see the class loaded by this login, not
		// one left by an earlier test.
		MyApplication.currentClass = null;
		Activity home = Host.shown(Host.login(mobile, PW));
		// Gives up after 15000 ms if the home screen never sets a current class.
		Host.until(() -> MyApplication.currentClass != null, 15000);
		return home;
	}

	/** Opens one of the teacher home's entries (by id) and returns the screen it starts. */
	static Activity open(Activity home, int id, Class<? extends Activity> screen) {
		Host.drain();
		home.findViewById(id).performClick();
		return Host.next(screen, 15000);
	}

	/** Pulls the list down (refresh) or, scrolled to the end, up (more), with the finger. */
	static void pull(Activity a, boolean down) {
		PullToRefreshScrollView p = (PullToRefreshScrollView) a.findViewById(R.id.pullToRefreshScrollView);
		ScrollView s = p.getRefreshableView();
		// A pull down needs the scroll view at its top. For a pull up, scrolling by the content
		// child's full height is clamped by ScrollView to the bottom end.
		s.scrollTo(0, down ? 0 : s.getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// Every gesture starts at x 100, y 400.
		float y = 400;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 20; i++) {
			// There are 20 moves 10 ms apart, 40 px each. A pull down ends at y 1200 and a pull up
			// ends at y -400.
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + (down ? 40 : -40) * i, 0));
		}
		// The finger lifts 800 px from the start, where the twentieth move left it (20 x 40), 300
		// ms after it went down.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y + (down ? 800 : -800), 0));
	}

	/** Taps row i of a list. */
	static void tapRow(ListView l, int i) {
		// getView with a null convertView builds a new row just for this click; the position and
		// the adapter's item id go with it, as a real tap would pass them.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
	}

	/** The next started activity if it is of that class (checked, not run), else fails. */
	static Intent started(Class<? extends Activity> screen) {
		// getNextStartedActivity takes the intent off the queue, so a second call checks the
		// activity started after it.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails when nothing was started, when the intent names no component, or when the
		// component is another class; the message shows the intent that was found.
		if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError("expected " + screen.getSimpleName() + ", started " + i);
		}
		return i;
	}

	/** Views by id inside a view. */
	static <T extends View> T in(View v, int id) {
		// There is no cast here: T is inferred at the call site, and a view of another type fails
		// there with ClassCastException.
		return v.findViewById(id);
	}

	// ---- the device's gallery (MediaStore), as the picker reads it

	static class Gallery extends ContentProvider {
		/**
		 * Static so that takePhotos and the provider instance Robolectric creates share one list;
		 * paths are added oldest first.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The only column is DATA, whatever projection is asked for; selection, arguments and
			// sort order are ignored.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Walking the list backwards gives the newest photo first; for example, paths [a, b,
			// c] come out as c, b, a.
			for (int i = paths.size() - 1; i >= 0; i--) {
				c.addRow(new Object[] { paths.get(i) });
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			// The returned uri ends with the new list size; the third insert gives the uri plus
			// "/3".
			return Uri.withAppendedPath(uri, "" + paths.size());
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Takes n photos: JPEG files in DCIM, added to the gallery. */
	static void takePhotos(int n) throws Exception {
		// Clearing first keeps photos taken in earlier tests out of the picker.
		Gallery.paths.clear();
		// The provider is registered under the media store's authority before the inserts below,
		// so the resolver routes them to Gallery.insert.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		for (int i = 0; i < n; i++) {
			// nanoTime in the name keeps the files of separate calls apart.
			File f = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
			Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			// Photo i gets red 40 * i, for example 0, 40 and 80 for the first three, so each file
			// has different content.
			b.eraseColor(Color.rgb(40 * i, 120, 200));
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
			// Goes through the resolver to Gallery.insert, which appends the path to paths.
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	/** In the picker (started by the screen), ticks the first n photos and confirms. */
	static Activity pick(int n) {
		// Fails if the screen has not started the picker within 5000 ms.
		Activity picker = Host.next(com.belbelor.util.choosePhoto.ChooseAlbumActivity.class, 5000);
		// The first ListView found depth-first under the decor view is taken to be the photo list.
		ListView l = find(picker.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < n; i++) {
			// Rows 0 to n-1 are the n newest photos, because Gallery.query returns paths newest
			// first.
			tapRow(l, i);
		}
		// The first Button found depth-first is tapped as the confirm button.
		View ok = find(picker.getWindow().getDecorView(), android.widget.Button.class);
		ok.performClick();
		return picker;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first, pre-order search: v itself is checked before its children, and the result
		// is null when no view in the tree matches.
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
