/*
 * Checks what the launcher decides on start. A first start registers the device and shows the
 * login group. A remembered login goes straight to MainActivity. A token the server has destroyed
 * falls back to LoginActivity, and a start without device id data shows an error.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void firstStartRegistersTheDeviceAndShowsLogin() {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Activity next = Host.next(10000);
		// Prints the screen's text to the test output, to help when the assertions below fail.
		System.out.println(Host.screen(next));
		assertEquals(NormalActivityGroup.class, next.getClass());
		assertTrue(Host.shown(next) instanceof LoginActivity);
		assertTrue(MyApplication.mAppInitManager.isAppInitComplete());
	}

	@Test
	public void rememberedLoginOpensTheTabs() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "pw123456", MyApplication.ROLE_PARENT);
		// Host.login leaves the login remembered, and the second launcher start must reuse it.
		assertEquals(MainActivity.class, Host.login(mobile, "pw123456").getClass());
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Host.next(MainActivity.class, 10000);
	}

	@Test
	public void aRememberedTokenTheServerNoLongerTakesShowsTheLoginScreen() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "pw123456", MyApplication.ROLE_PARENT);
		Host.login(mobile, "pw123456");
		// Destroying the remembered token on the server makes the next start's token check fail.
		Backend.post("/v1.7/token/destroy", "token", MyApplication.mLoginManager.getRememberToken(), "deviceId", "d");
		Robolectric.buildActivity(LauncherActivity.class).setup();
		assertTrue(Host.shown(Host.next(NormalActivityGroup.class, 10000)) instanceof LoginActivity);
	}

	@Test
	public void aStartWithoutDeviceIdShowsTheInitErrorOnTheLoginScreen() {
		// Emptying the jpush preference file before start is what leads to the device-id error
		// expected below.
		RuntimeEnvironment.getApplication().getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().clear().commit();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Activity next = Host.next(10000);
		// The error reaches the next screen as its message extra and is also shown as a toast.
		assertEquals("无法获取设备ID，请稍后重试！", next.getIntent().getStringExtra("message"));
		LoginTest.toast("无法获取设备ID，请稍后重试！");
	}
}
