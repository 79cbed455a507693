/*
 * Builds users, children and schools for the personal-area tests by calling the backend, and
 * provides small helpers to drive list rows, dialogs and activity results. Each backend helper
 * goes through data(), which adds the token and fails fast on any response whose message is not
 * "success". login and next catch the intents that Robolectric records and build activities from
 * them, keeping their controllers. Those controllers are how tests later pause and resume the tabs
 * (back) or switch tabs (personal).
 */
package com.belbelor.flowerkindergarten.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.LauncherActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Fixtures of the personal area: users and children made through the backend, the tabs kept to resume them. */
public class PersonalFixture {
	/**
	 * Every account made here uses this password, and token() and login() depend on it.
	 */
	public static final String PW = "pw123456";

	/** A parent signed up at the backend; returns the phone number. */
	public static String parent() {
		// Signs up a new mobile with the parent role. Logging in is left to the caller.
		String m = Backend.newMobile();
		Backend.signUp(m, PW, MyApplication.ROLE_PARENT);
		return m;
	}

	public static String token(String mobile) {
		return Backend.token(mobile, PW);
	}

	/** data of a backend call made with that token. */
	public static Object data(String path, String token, String... kv) {
		// Puts the token first, ahead of the caller's key/value pairs. For example, kv =
		// {"stid","5"} gives a = {"token", token, "stid", "5"}.
		String[] a = new String[kv.length + 2];
		a[0] = "token";
		a[1] = token;
		System.arraycopy(kv, 0, a, 2, kv.length);
		JSONObject r = Backend.post(path, a);
		// Any message other than "success" throws with the path and the full response, so a failed
		// setup step stops the test right there.
		if (!"success".equals(r.optString("message"))) {
			throw new IllegalStateException(path + ": " + r);
		}
		// Returns the raw "data" value, which can be an object, an array or null. Callers cast it
		// to the shape that path returns.
		return r.opt("data");
	}

	/** A child the token's user adds as guardian; returns its stid. */
	public static int child(String token, String name) {
		// stid "0" with action "add" creates a new child with a fixed birthday, gender and
		// guardian title. The stid comes from the response, and optInt gives 0 if it is missing.
		return ((JSONObject) data("/v1.7/student/create", token, "action", "add", "stid", "0", "name", name,
				"birthday", "2021-03-04", "gender", "1", "title", "妈妈", "nickname", "")).optInt("stid");
	}

	/** The family invite code of that child. */
	public static String code(String token, int stid) {
		return ((JSONObject) data("/v1.7/student/code", token, "stid", "" + stid, "update", "0")).optString("code");
	}

	public static JSONArray kids(String token) {
		return (JSONArray) data("/v1.7/student/listStudents", token);
	}

	public static JSONObject kid(String token, int stid) {
		return (JSONObject) data("/v1.7/student/get", token, "stid", "" + stid);
	}

	public static JSONObject user(String token) {
		return (JSONObject) data("/v1.7/user/get", token);
	}

	/** A school with one class; returns {leader mobile, scid, cid}; teacher (if not null) signs up and teaches it. */
	public static String[] school(String teacher) {
		String leader = Backend.newMobile();
		// The school's name is "花园" plus the leader's mobile from index 7 onward.
		int scid = Backend.school("花园" + leader.substring(7), leader, PW);
		String lt = token(leader);
		// uid stays "0" when no teacher is given, so the class is created with uids[0] = 0.
		String uid = "0";
		if (teacher != null) {
			Backend.signUp(teacher, PW, MyApplication.ROLE_TEACHER);
			// The leader imports the teacher by mobile. The teacher's uid is then read from the
			// teacher's own user record.
			data("/v1.7/user/import", lt, "role", "8", "users", "{\"0\":{\"mobile\":\"" + teacher + "\",\"name\":\"王老师\"}}");
			uid = "" + user(token(teacher)).optInt("uid");
		}
		int cid = ((JSONObject) data("/v1.7/clasx/create", lt, "name", "大一班", "uids[0]", uid)).optInt("cid");
		// All three values are returned as strings. join() reads index 0 as the leader and index 2
		// as the class.
		return new String[] { leader, "" + scid, "" + cid };
	}

	/** The child joins the class: the parent asks, the leader passes it. */
	public static void join(String parentToken, int stid, String[] school) {
		// The parent's request returns a cgid, and the leader's token passes it. The two calls
		// must run in this order.
		int cgid = ((JSONObject) data("/v1.7/gate/create", parentToken, "stid", "" + stid, "cid", school[2])).optInt("cgid");
		data("/v1.7/gate/pass", token(school[0]), "cgid", "" + cgid);
	}

	/** Logs in on the login screen as Host.login does, keeping the tabs' controller to resume them later. */
	public static ActivityController<MainActivity> login(String mobile) {
		// Drains pending work first, so intents left over from earlier steps don't count as the
		// login screen.
		Host.drain();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Activity login = Host.shown(Host.next(15000));
		((EditText) login.findViewById(R.id.username)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(PW);
		Host.click(login, "登录");
		// A one-element array lets the lambda keep the intent it popped. Robolectric's queue hands
		// each started intent out only once.
		final Intent[] next = new Intent[1];
		Host.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000);
		return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
	}

	/** Waits until an activity of that class is started and creates it, keeping its controller. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> next(Class<T> wanted) {
		final Intent[] i = new Intent[1];
		// Each poll pops one started intent, and any intent for a different class is dropped. The
		// wait ends on the first intent for the wanted class, or after 15 s.
		Host.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& i[0].getComponent().getClassName().equals(wanted.getName()), 15000);
		return Robolectric.buildActivity(wanted, i[0]).setup();
	}

	/** The personal tab's screen. */
	public static ChildListActivity personal(ActivityController<MainActivity> main) {
		// Switches by the tag "personal". The screen is returned only once the tab shows a
		// ChildListActivity.
		main.get().getTabHost().setCurrentTabByTag("personal");
		Host.until(() -> Host.shown(main.get()) instanceof ChildListActivity, 5000);
		return (ChildListActivity) Host.shown(main.get());
	}

	/** The user comes back to the tabs from a screen that finished. */
	public static void back(ActivityController<MainActivity> main) {
		// Pausing and then resuming runs the tabs' resume logic again, the way returning from a
		// finished screen would.
		main.pause().resume();
	}

	public static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	public static String row(ListView l, int i, int id) {
		// Builds a fresh row with a null convertView and reads that TextView's text.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString();
	}

	public static void tap(ListView l, int i) {
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	public static void longPress(ListView l, int i) {
		// Calls the list's long-click listener directly. The list must already have one set.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, i);
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void ok() {
		// Presses the positive button of the latest AlertDialog, which must be showing.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A photo in the gallery, as the picker hands it over. */
	public static Intent photo() throws Exception {
		// Writes a 64x64 JPEG to a temporary file and returns an intent whose data is that file's
		// uri.
		File f = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new Intent().setData(android.net.Uri.fromFile(f));
	}

	/** What the crop screen returns ("return-data"). */
	public static Intent cropped() {
		// A 48x48 bitmap under the "data" extra.
		return new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
	}

	/** Answers the activity's last startActivityForResult as the started screen would. */
	public static Intent answer(Activity a, Intent data) {
		// Pops the activity's next startActivityForResult request and feeds RESULT_OK with the
		// given data back to it. The request intent is returned so the caller can check what was
		// asked for.
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
		return r.intent;
	}
}
