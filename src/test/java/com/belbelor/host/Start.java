/*
 * A single test used as a launch tool: it brings the backend up, starts the app from
 * LauncherActivity and prints what is on screen. When start.login is given as mobile:password, it
 * signs that parent up, logs in on the login screen and prints the main screen. It then launches
 * again to show a start that uses the remembered login.
 */
package com.belbelor.host;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.EditText;

import com.belbelor.flowerkindergarten.LauncherActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.tordara.yey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app from its launcher against the backend replacement and prints the
 * screen. With -Dstart.login=mobile:password it signs that parent up at the backend, logs in on the login screen,
 * then starts the app again, which logs in with the remembered token.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Backend.ensureUp();
		Activity shown = launch();
		String login = System.getProperty("start.login");
		if (login == null || login.isEmpty()) {
			return;
		}
		// Splits at the first colon only, so the password may contain colons.
		String[] mp = login.split(":", 2);
		Backend.signUp(mp[0], mp[1], MyApplication.ROLE_PARENT);
		Activity screen = Host.shown(shown);
		((EditText) screen.findViewById(R.id.username)).setText(mp[0]);
		((EditText) screen.findViewById(R.id.password)).setText(mp[1]);
		Host.click(screen, "登录");
		print(Host.next(15000));
		System.out.println("== start again (remembered login)");
		launch();
	}

	private static Activity launch() {
		Host.drain();
		// The launcher itself is not printed; the activity it starts is.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		return print(Host.next(15000));
	}

	private static Activity print(Activity a) {
		if (a instanceof TabActivity) {
			TabHost tabs = ((TabActivity) a).getTabHost();
			// Tabs are selected from last to first, with one idle each, so every tab's activity
			// gets created; the first tab ends up current.
			for (int i = tabs.getTabWidget().getTabCount() - 1; i >= 0; i--) {
				tabs.setCurrentTab(i);
				Host.until(() -> true, 0);
				System.out.println("tab " + tabs.getCurrentTabTag() + ": " + Host.shown(a).getClass().getName());
			}
		}
		System.out.println(Host.screen(a));
		return a;
	}
}
