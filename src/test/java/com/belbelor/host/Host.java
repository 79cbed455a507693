/*
 * Helpers that drive the app's activities under Robolectric the way a user would. Time passes only
 * when until idles the main looper, so every wait polls a condition between idles and short
 * sleeps. next follows the activity starts the app records and builds the started activity; a
 * started screen runs only if a test follows it. shown descends through tab and activity groups to
 * the visible inner activity, and find, click and screen walk its visible views by text.
 * freshProcess saves MyApplication's mutable statics on its first use and restores them on each
 * later call.
 */
package com.belbelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.LauncherActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.tordara.yey.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Host part: drives the app's screens as a user would (idles the main looper, follows started activities). */
public class Host {

	/**
	 * Field values saved by the first call and treated as the app's initial state; null until
	 * then.
	 */
	private static Map<Field, Object> pristine;

	/**
	 * Each test is a new start of the app, but the JVM keeps the app's static state from the test before:
	 * puts MyApplication's roles, current user/child/class/school and reload flags back to their first values.
	 */
	public static synchronized void freshProcess() {
		try {
			// The values are saved only once, so the first call must come before any test changes
			// these fields; later calls only restore them.
			if (pristine == null) {
				pristine = new HashMap<>();
				// getFields lists only public fields, and of those only static, non-final int,
				// boolean and JSONObject fields are kept. A public static String, for example,
				// keeps its value across tests.
				for (Field f : MyApplication.class.getFields()) {
					Class<?> t = f.getType();
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
							&& (t == int.class || t == boolean.class || t == JSONObject.class)) {
						pristine.put(f, f.get(null));
					}
				}
			}
			for (Map.Entry<Field, Object> e : pristine.entrySet()) {
				// The stored references are set back; a JSONObject value is the same object that
				// was saved.
				e.getKey().set(null, e.getValue());
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds; fails after the timeout. */
	public static void until(BooleanSupplier condition, long timeoutMs) {
		// The deadline is measured in wall-clock time. The condition is checked once even with a
		// zero timeout, so until(() -> true, 0) serves as a single idle.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs everything queued on the main looper, so posted work finishes before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short pause gives background threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next started activity and creates it. */
	public static Activity next(long timeoutMs) {
		final Intent[] intent = new Intent[1];
		// Takes one intent per poll, and the first one found is used whatever its target.
		until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return start(intent[0]);
	}

	/** Starts the app and logs in on its login screen; returns the MainActivity it opens. */
	public static Activity login(String mobile, String password) {
		drain();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// The launcher starts the login screen, which may be inside a group, so the visible
		// activity is used.
		Activity login = shown(next(15000));
		((EditText) login.findViewById(R.id.username)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, "登录");
		// The first activity started after the login click is returned as the main screen.
		return next(15000);
	}

	/** Forgets activities started so far that nobody followed. */
	public static void drain() {
		// Pops recorded starts until the queue is empty.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Waits until an activity of that class is started (others started meanwhile are passed over) and creates it. */
	public static Activity next(Class<? extends Activity> wanted, long timeoutMs) {
		final Intent[] intent = new Intent[1];
		// Each poll removes one intent from the queue; intents for other classes or with no
		// component are dropped for good.
		until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& intent[0].getComponent() != null && intent[0].getComponent().getClassName().equals(wanted.getName()), timeoutMs);
		return start(intent[0]);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup creates, starts and resumes the activity, so the one returned is live.
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity the user sees: through tab and activity groups to the embedded one. */
	public static Activity shown(Activity a) {
		// Stops at a group that has no current child and returns the group itself.
		while (a instanceof ActivityGroup && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null) {
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		}
		return a;
	}

	/** Which activity is on top and the texts visible on it. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("top: " + a.getClass().getName());
		if (shown(a) != a) {
			sb.append(" > ").append(shown(a).getClass().getName());
		}
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** Waits until a dialog whose title starts so shows (the newest such; progress dialogs may be above it). */
	public static AlertDialog dialog(String titleStart) {
		final AlertDialog[] found = new AlertDialog[1];
		until(() -> {
			// Scans every dialog shown so far and keeps the last match, so the newest matching
			// dialog wins even while older ones are still open.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith(titleStart)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}, 15000);
		return found[0];
	}

	/** Clicks the visible view showing this text, as a user taps it. */
	public static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) {
			// The failure message carries the screen dump, which shows what was visible.
			throw new AssertionError("no view shows " + text + " on " + screen(a));
		}
		v.performClick();
	}

	/** The visible view showing this text, under v. */
	public static View find(View v, String text) {
		// Hidden or gone subtrees are skipped, so a matching view under a hidden parent is never
		// found.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match exactly; the search is depth-first and returns the first match
		// in child order.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, and each text gets its own indented line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
