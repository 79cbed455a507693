/*
 * Drives the login screens end to end under Robolectric against the backend that Backend.ensureUp
 * prepares before each test. Accounts are created directly through Backend. The launcher or a
 * NormalActivityGroup is then built, and Host follows the activities it starts. Each test types
 * into the real EditTexts, clicks by visible text and waits for the next screen or toast. The
 * static helpers loginGroup, type and toast are reused by RegisterTest and StartTest.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.flowerkindergarten.growUp.NewLeaderHomeActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	/**
	 * Returns the NormalActivityGroup that the launcher starts, waiting up to 15 s for it.
	 * Host.drain is called before the launcher is built, so only what this launch starts is
	 * awaited.
	 */
	static Activity loginGroup() {
		Host.drain();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		return Host.next(NormalActivityGroup.class, 15000);
	}

	static void type(Activity screen, String mobile, String password) {
		((EditText) screen.findViewById(R.id.username)).setText(mobile);
		((EditText) screen.findViewById(R.id.password)).setText(password);
	}

	/**
	 * Polls until the most recent toast's text equals text, failing after 15 s. Only the latest
	 * toast is compared, so an identical toast already on record satisfies the wait at once.
	 */
	static void toast(String text) {
		Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
	}

	@Test
	public void parentLogsInToTheTabsAndIsRememberedNextTime() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "pw123456", MyApplication.ROLE_PARENT);
		Activity group = loginGroup();
		// On this first launch the group shows the parent LoginActivity as its current child.
		Activity login = Host.shown(group);
		assertTrue(login instanceof LoginActivity);
		type(login, mobile, "pw123456");
		Host.click(login, "登录");
		Activity main = Host.next(MainActivity.class, 15000);
		// Reaching the tabs finishes the login group, and the parent role gets four tabs that open
		// on the grow-up timeline.
		assertTrue(group.isFinishing());
		assertEquals(4, ((TabActivity) main).getTabHost().getTabWidget().getTabCount());
		assertTrue(Host.shown(main) instanceof GrowUpActivity);

		// A brand-new group instance must prefill both fields with what the successful login
		// stored.
		Activity again = Host.shown(Robolectric.buildActivity(NormalActivityGroup.class).setup().get());
		assertEquals(mobile, ((EditText) again.findViewById(R.id.username)).getText().toString());
		assertEquals("pw123456", ((EditText) again.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void loginRefusesEmptyFieldsNoNetworkAndAWrongPassword() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "right", MyApplication.ROLE_PARENT);
		Activity login = Host.shown(loginGroup());
		// With both fields empty the click is refused by a toast.
		Host.click(login, "登录");
		toast(login.getString(R.string.enter_username_and_password));

		type(login, mobile, "wrong");
		// The active network is saved, then cleared so the next click sees no connection. It is
		// restored afterwards, so the third click reaches the server and gets the wrong-password
		// message instead.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.click(login, "登录");
		toast(login.getString(R.string.network_no_hint));

		shadowOf(cm).setActiveNetworkInfo(network);
		Host.click(login, "登录");
		toast("手机号或密码错误");
	}

	@Test
	public void leaderAndTeacherLogInOnTheStaffScreenToTheirHome() {
		String leader = Backend.newMobile(), teacher = Backend.newMobile();
		Backend.school("阳光幼儿园", leader, "lead1");
		// The leader logs in straight to the leader home, which shows the school account works
		// before a teacher is added.
		assertTrue(Host.shown(Host.login(leader, "lead1")) instanceof NewLeaderHomeActivity);

		// The teacher is created by the leader's import. The teacher then gets the password teach1
		// through an SMS code read back from the backend.
		Backend.post("/v1.7/user/import", "token", Backend.token(leader, "lead1"), "deviceId", "d", "role", "8",
				"users", "{\"0\":{\"mobile\":\"" + teacher + "\",\"name\":\"王老师\"}}");
		Backend.post("/v1.7/token/sendSMSCode", "mobile", teacher, "template", "4");
		Backend.post("/v1.7/user/resetPasswd", "appId", "1", "mobile", teacher, "password", "teach1", "smsCode", Backend.smsCode(teacher));

		// With a staff account logged in earlier, a fresh group opens on LoginTeacherActivity
		// rather than the parent screen.
		Activity staff = Host.shown(Robolectric.buildActivity(NormalActivityGroup.class).setup().get());
		assertTrue(staff instanceof LoginTeacherActivity);
		type(staff, teacher, "teach1");
		Host.click(staff, "登录");
		Activity main = Host.next(MainActivity.class, 15000);
		assertEquals(TeacherHomeActivity.class, Host.shown(main).getClass());
	}
}
