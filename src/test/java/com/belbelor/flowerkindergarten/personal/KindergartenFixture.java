/*
 * Builds school-side test data through Backend calls and offers waiting helpers for dialogs,
 * toasts, list rows and started activities. school makes a leader account, the school and one
 * class with no teacher, and keeps the leader's token. teacher, newClass and joined therefore all
 * need a School made by it. Every account uses the shared password PW, so student and joined can
 * get a token from the phone alone. The waiting helpers put their result in a one-element array,
 * since the polled lambda cannot assign a local variable.
 */
package com.belbelor.flowerkindergarten.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Data made through the backend (school, class, teacher, parent and child) and small screen helpers for the school screens' tests. */
class KindergartenFixture {
	/**
	 * Shared by every account that this fixture creates.
	 */
	static final String PW = "pw123456";

	/** A school with one class; the leader's and the class's data. */
	static class School {
		String name, leader, leaderToken;
		int scid, cid;
	}

	static School school(String name, String className) {
		School s = new School();
		s.name = name;
		s.leader = Backend.newMobile();
		s.scid = Backend.school(name, s.leader, PW);
		s.leaderToken = Backend.token(s.leader, PW);
		// An empty teacher uid makes the class without a teacher.
		s.cid = newClass(s, className, "");
		return s;
	}

	/** A class of the school, taught by teacher uid (or no one). */
	static int newClass(School s, String name, String teacherUid) {
		return Backend.post("/v1.7/clasx/create", "token", s.leaderToken, "name", name, "uids[0]", teacherUid)
				.optJSONObject("data").optInt("cid");
	}

	/** A teacher imported by the school who then signs up; returns the phone, its uid after "/". */
	static String teacher(School s, String name) {
		String m = Backend.newMobile();
		// The leader imports the teacher by phone and name first; the teacher then signs up with
		// that same phone.
		Backend.post("/v1.7/user/import", "token", s.leaderToken, "role", "8",
				"users", "{\"0\":{\"mobile\":\"" + m + "\",\"name\":\"" + name + "\"}}");
		Backend.signUp(m, PW, MyApplication.ROLE_TEACHER);
		// The result is the phone and the uid joined by a slash, so callers split it on /.
		return m + "/" + Backend.post("/v1.7/user/get", "token", Backend.token(m, PW)).optJSONObject("data").optInt("uid");
	}

	/** A parent with one child; returns the child's stid. */
	static int parent(String mobile, String child) {
		Backend.signUp(mobile, PW, MyApplication.ROLE_PARENT);
		// The child always gets birthday 2020-03-04 and gender 1.
		return Backend.post("/v1.7/student/create", "token", Backend.token(mobile, PW), "name", child,
				"birthday", "2020-03-04", "gender", "1").optJSONObject("data").optInt("stid");
	}

	/** The parent applies to the class and the leader lets the child in. */
	static void joined(School s, String parent, int stid) {
		// gate/create by the parent returns a cgid, which the leader's gate/pass then accepts.
		JSONObject g = Backend.post("/v1.7/gate/create", "token", Backend.token(parent, PW), "cid", "" + s.cid, "stid", "" + stid);
		Backend.post("/v1.7/gate/pass", "token", s.leaderToken, "cgid", "" + g.optJSONObject("data").optInt("cgid"));
	}

	static JSONObject student(String parent, int stid) {
		return Backend.post("/v1.7/student/get", "token", Backend.token(parent, PW), "stid", "" + stid).optJSONObject("data");
	}

	/** Waits for a shown dialog (not a progress one) and returns it. */
	static AlertDialog dialog() {
		final AlertDialog[] d = new AlertDialog[1];
		Host.until(() -> (d[0] = shownDialog()) != null, 10000);
		return d[0];
	}

	static AlertDialog shownDialog() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		// Walks back from the newest shown dialog, skipping ProgressDialog (itself an AlertDialog)
		// and dialogs no longer showing.
		for (int i = l.size() - 1; i >= 0; i--) {
			if (l.get(i) instanceof AlertDialog && !(l.get(i) instanceof ProgressDialog) && l.get(i).isShowing()) {
				return (AlertDialog) l.get(i);
			}
		}
		return null;
	}

	/** Taps OK on the shown dialog. */
	static void ok() {
		// dialog waits up to 10 s, so this fails if no plain dialog shows within that time.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Picks the item showing this text in the shown list dialog. */
	static void pick(String text) {
		AlertDialog d = dialog();
		ListView l = d.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Items are compared through String.valueOf; with no match, an AssertionError fails
			// the test.
			if (text.equals(String.valueOf(l.getAdapter().getItem(i)))) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	static void toast(String text) {
		// Only the latest toast counts, so an earlier toast with the same text makes this return
		// at once.
		Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the row of a list showing this text (as the list's adapter makes it). */
	static View row(ListView list, String text) {
		final View[] row = new View[1];
		Host.until(() -> (row[0] = shows(list, text)) != null, 10000);
		return row[0];
	}

	/** The row of a list showing this text now, or null. */
	static View shows(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built anew with no convert view, so the returned view is not the one on
			// screen.
			View v = list.getAdapter().getView(i, null, list);
			if (has(v, text)) {
				return v;
			}
		}
		return null;
	}

	/** Waits until the screen shows no progress ("Loading") dialog. */
	static void loaded(Activity a) {
		Host.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only progress dialogs whose base context is this activity hold up the wait.
				if (d instanceof ProgressDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a) {
					return false;
				}
			}
			return true;
		}, 10000);
	}

	static boolean has(View v, String text) {
		// contentEquals compares against any CharSequence, styled or not; the search then goes
		// depth first through the child views.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The next activity started, without creating it. */
	static Intent started(long ms) {
		final Intent[] i = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		Host.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
		return i[0];
	}
}
