/*
 * Sets up one school per instance through backend calls and offers the polling helpers that the
 * screen tests share. The constructor makes the leader and the school and keeps the leader's
 * token, which teacher, cls and parentIn then use; parentAsking and the read helpers need only
 * mobiles or parent tokens. Every backend write goes through ok, so a failed setup stops the test
 * at once with the backend's answer. The wait helpers poll through Host.until with a limit of
 * 15000 and return what they found.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.host.Host.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A school made through the backend (its leader, teachers, classes, parents), and waits on what the screens show. */
class ClassFixture {
	/**
	 * Every account the fixture signs up uses this password, and uid and the tests' logins rely on
	 * that.
	 */
	static final String PW = "pw123456";

	final String leader = Backend.newMobile();
	final String leaderToken;

	ClassFixture() {
		Backend.ensureUp();
		// The school name is "花园" followed by the leader's mobile from its eighth character on;
		// ClassHubTest rebuilds it the same way to check the hub title.
		Backend.school("花园" + leader.substring(7), leader, PW);
		leaderToken = Backend.token(leader, PW);
	}

	/**
	 * Expected display name: "用户" plus the mobile's last four characters, so a mobile ending in
	 * 0427 gives "用户0427"; the mobile needs at least four characters.
	 */
	static String name(String mobile) {
		return "用户" + mobile.substring(mobile.length() - 4);
	}

	/** A teacher the leader imported, who then signed up. */
	String teacher() {
		// The mobile is imported with the leader's token under role 8 before it signs up as a
		// teacher.
		String m = Backend.newMobile();
		ok(Backend.post("/v1.7/user/import", "token", leaderToken, "role", "8", "users",
				"{\"0\":{\"name\":\"老师\",\"mobile\":\"" + m + "\"}}"));
		Backend.signUp(m, PW, MyApplication.ROLE_TEACHER);
		return m;
	}

	static int uid(String mobile) {
		// Logs in with PW, so it only works for accounts made with that password; the uid comes
		// from the token response.
		return Backend.post("/v1.7/token/get", "mobile", mobile, "password", PW).optJSONObject("data").optInt("uid");
	}

	/** A class the leader created with these teachers; returns its cid. */
	int cls(String name, String... teachers) {
		// Key/value pairs for Backend.post: token, name, then uids[i] for each teacher. With two
		// teachers the array has 8 slots, and slots 4 to 7 hold uids[0], its uid, uids[1] and its
		// uid.
		String[] kv = new String[4 + 2 * teachers.length];
		kv[0] = "token"; kv[1] = leaderToken; kv[2] = "name"; kv[3] = name;
		for (int i = 0; i < teachers.length; i++) {
			kv[4 + 2 * i] = "uids[" + i + "]";
			kv[5 + 2 * i] = "" + uid(teachers[i]);
		}
		return ok(Backend.post("/v1.7/clasx/create", kv)).optJSONObject("data").optInt("cid");
	}

	/** A parent whose child asked to join the class; returns the parent's token. */
	static String parentAsking(int cid, String child) {
		String m = Backend.newMobile();
		Backend.signUp(m, PW, MyApplication.ROLE_PARENT);
		String t = Backend.token(m, PW);
		// The parent needs a child before a gate request to the class can be made.
		ok(Backend.post("/v1.7/student/create", "token", t, "name", child, "birthday", "2021-03-04", "gender", "1"));
		ok(Backend.post("/v1.7/gate/create", "token", t, "cid", "" + cid));
		return t;
	}

	/** A parent whose child is in the class (the leader passed the request); returns the parent's token. */
	String parentIn(int cid, String child) {
		String t = parentAsking(cid, child);
		// The child's pending request is looked up with the parent's token and passed with the
		// leader's token.
		int cgid = Backend.post("/v1.7/gate/getByStudent", "token", t).optJSONObject("data").optInt("cgid");
		ok(Backend.post("/v1.7/gate/pass", "token", leaderToken, "cgid", "" + cgid));
		return t;
	}

	/** A field of what the backend answers to this token's user/get or student/get. */
	static String user(String token, String field) {
		return Backend.post("/v1.7/user/get", "token", token).optJSONObject("data").optString(field);
	}

	static int child(String token) {
		return Backend.post("/v1.7/student/get", "token", token).optJSONObject("data").optInt("stid");
	}

	/**
	 * Throws with the whole response unless message is "success", and returns the response so
	 * calls can chain.
	 */
	static JSONObject ok(JSONObject r) {
		if (!"success".equals(r.optString("message"))) {
			throw new IllegalStateException(r.toString());
		}
		return r;
	}

	/** Waits for the next started activity of that class (or with that action) and returns its intent (not created). */
	static Intent started(Object wanted) {
		final Intent[] i = new Intent[1];
		// Each poll takes the next started intent off the application's queue, so intents that
		// don't match are dropped. A String matches the action; a Class matches the component's
		// class name.
		Host.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& (wanted.equals(i[0].getAction()) || i[0].getComponent() != null
						&& wanted instanceof Class && i[0].getComponent().getClassName().equals(((Class<?>) wanted).getName())), 15000);
		return i[0];
	}

	static void toast(String text) {
		// Compares only the latest toast, so a later toast hides an earlier one.
		Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
	}

	/** Waits until a visible view of the activity shows this text. */
	static View shows(Activity a, String text) {
		final View[] v = new View[1];
		Host.until(() -> (v[0] = find(a.getWindow().getDecorView(), text)) != null, 15000);
		return v[0];
	}

	/**
	 * Runs Host.until with a condition that already holds and no wait, then looks once, unlike
	 * shows, so a test can assert that a text is absent.
	 */
	static boolean showing(Activity a, String text) {
		Host.until(() -> true, 0);
		return find(a.getWindow().getDecorView(), text) != null;
	}

	/** The row of a list (a direct child of it) that holds this view. */
	static View row(View list, View inside) {
		// Climbs parents until the next one is the list; inside must lie within list.
		while (inside.getParent() != list) {
			inside = (View) inside.getParent();
		}
		return inside;
	}
}
