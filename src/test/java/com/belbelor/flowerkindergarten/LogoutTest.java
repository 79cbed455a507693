/*
 * Checks that logging out from the personal-info screen ends the session on every side. The UI
 * returns to LoginActivity and the stored token preference is empty. The backend refuses the old
 * token, and a newly built LoginManager reports no login. The path to the logout button goes
 * through the personal tab, the personal_info row and its confirmation dialog.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.belbelor.flowerkindergarten.personal.PersonalInfoActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.LoginManager;
import com.tordara.yey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void logoutDestroysTheTokenAndShowsTheLoginScreen() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "pw", MyApplication.ROLE_PARENT);
		Activity main = Host.login(mobile, "pw");
		// Kept before logout so the server can be asked about this exact token afterwards.
		String token = MyApplication.mLoginManager.getRememberToken();
		((TabActivity) main).getTabHost().setCurrentTabByTag("personal");
		Host.shown(main).findViewById(R.id.personal_info).performClick();
		Activity info = Host.next(PersonalInfoActivity.class, 5000);
		info.findViewById(R.id.logout_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = Host.shown(Host.next(NormalActivityGroup.class, 15000));
		assertTrue(login instanceof LoginActivity);
		// The empty string is both the default and the expected value, so this passes whether the
		// key was removed or set to empty.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", ""));
		// The old token must be refused, which is checked by the message field of the backend's
		// JSON reply.
		assertEquals("token无效", Backend.post("/v1.7/user/get", "token", token, "deviceId", "d").optString("message"));
		// The next start of the app (MyApplication makes a new LoginManager) finds no one logged in.
		assertFalse(new LoginManager(RuntimeEnvironment.getApplication()).isLogin());
	}
}
