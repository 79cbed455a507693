package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		System.out.println(Host.screen(next));
		assertEquals(NormalActivityGroup.class, next.getClass());
		assertTrue(Host.shown(next) instanceof LoginActivity);
		assertTrue(MyApplication.mAppInitManager.isAppInitComplete());
	}

	@Test
	public void rememberedLoginOpensTheTabs() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "pw123456", 16);
		assertEquals(MainActivity.class, Host.login(mobile, "pw123456").getClass());
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Host.next(MainActivity.class, 10000);
	}
}
