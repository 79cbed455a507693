/*
 * Covers parent sign-up, password reset and kindergarten sign-up, all reached from a login group.
 * Each test starts from loginGroup or a fresh NormalActivityGroup and switches screens by clicking
 * visible text. It fills the EditTexts and obtains a real SMS code through smsCode. The outcome is
 * checked by toast, by the next started activity, or by querying the backend with the new
 * credentials.
 */
package com.belbelor.flowerkindergarten;

import static com.belbelor.flowerkindergarten.LoginTest.loginGroup;
import static com.belbelor.flowerkindergarten.LoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.personal.MyChildActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	/**
	 * The id must name an EditText on that screen, or the cast throws.
	 */
	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps "get code", waits for the countdown, and types the code the phone received. */
	private static void smsCode(Activity a, String mobile) {
		fill(a, R.id.phone, mobile);
		a.findViewById(R.id.getSmsCode).performClick();
		// The button stops being clickable once the countdown runs, which shows the request went
		// out before the backend is asked for the code.
		Host.until(() -> !a.findViewById(R.id.getSmsCode).isClickable(), 15000);
		fill(a, R.id.smsCode, Backend.smsCode(mobile));
	}

	@Test
	public void parentSignsUpWithAnSmsCodeAndIsLoggedIn() {
		Activity group = loginGroup();
		Host.click(Host.shown(group), "注册");
		Activity register = Host.shown(group);
		assertTrue(register instanceof RegisterActivity);
		// The agreement link opens AgreementActivity while the register screen stays in the group.
		register.findViewById(R.id.deal).performClick();
		assertEquals(AgreementActivity.class, Host.next(5000).getClass());

		String mobile = Backend.newMobile();
		smsCode(register, mobile);
		fill(register, R.id.nice_name, "豆豆妈");
		fill(register, R.id.password, "pw1");
		// The confirmation is deliberately different, so the first submit is refused by a toast.
		// The second submit, after fixing it, goes through.
		fill(register, R.id.password_confirm, "pw2");
		register.findViewById(R.id.radioButton_girl).performClick();
		register.findViewById(R.id.do_button).performClick();
		toast("两次密码输入不一致");
		fill(register, R.id.password_confirm, "pw1");
		register.findViewById(R.id.do_button).performClick();
		Activity child = Host.next(MyChildActivity.class, 15000);
		// Sign-up opens the child screen with mode 1.
		assertEquals(1, child.getIntent().getIntExtra("mode", -1));
		// The nickname is stored as the user's name, read back with a token for the new password
		// pw1.
		assertEquals("豆豆妈", Backend.post("/v1.7/user/get", "token", Backend.token(mobile, "pw1"), "deviceId", "d")
				.optJSONObject("data").optString("name"));
	}

	@Test
	public void signUpRefusesMissingFieldsAndAWrongCode() {
		Activity group = loginGroup();
		Host.click(Host.shown(group), "注册");
		Activity register = Host.shown(group);
		// Get code with no phone gives the phone prompt. Submit with nothing filled gives the
		// fill-all prompt.
		register.findViewById(R.id.getSmsCode).performClick();
		toast(register.getString(R.string.enter_phone_number));
		register.findViewById(R.id.do_button).performClick();
		toast(register.getString(R.string.please_write_full));
		String mobile = Backend.newMobile();
		smsCode(register, mobile);
		// smsCode filled the real code, and clearing it isolates the missing-code check.
		fill(register, R.id.smsCode, "");
		fill(register, R.id.password, "pw1");
		register.findViewById(R.id.do_button).performClick();
		toast(register.getString(R.string.enter_sms_code));
		// Picks a code sure to differ from the real one: 1111 when the real code is 0000,
		// otherwise 0000.
		fill(register, R.id.smsCode, "0000".equals(Backend.smsCode(mobile)) ? "1111" : "0000");
		fill(register, R.id.password_confirm, "pw1");
		register.findViewById(R.id.do_button).performClick();
		toast("验证码错误");
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "old", MyApplication.ROLE_PARENT);
		Activity group = loginGroup();
		Host.click(Host.shown(group), "忘记密码");
		Activity reset = Host.shown(group);
		// The shared reset screen is recognised by its title.
		assertEquals(reset.getString(R.string.find_password), ((TextView) reset.findViewById(R.id.title)).getText().toString());
		smsCode(reset, mobile);
		fill(reset, R.id.password, "new");
		fill(reset, R.id.password_confirm, "new");
		reset.findViewById(R.id.reset_button).performClick();
		toast(reset.getString(R.string.reset_success));
		// After a successful reset the group shows LoginActivity again, where the new password
		// must log in.
		Activity login = Host.shown(group);
		assertTrue(login instanceof LoginActivity);
		LoginTest.type(login, mobile, "new");
		Host.click(login, "登录");
		Host.next(MainActivity.class, 15000);
	}

	@Test
	public void leaderSignsTheSchoolUpAndLandsOnTheTabs() {
		String first = Backend.newMobile(), leader = Backend.newMobile();
		// A staff login first makes the new group open on the staff screen, whose register link
		// leads to the kindergarten form.
		Backend.school("第一幼儿园", first, "pw");
		Host.login(first, "pw");
		Activity group = Robolectric.buildActivity(NormalActivityGroup.class).setup().get();
		Activity staff = Host.shown(group);
		Host.click(staff, "注册");
		Activity school = Host.shown(group);
		assertTrue(school instanceof RegisterKindergartenActivity);
		// Each district field opens a list dialog once its data has loaded. The click is repeated
		// on every poll until a showing AlertDialog that is not a ProgressDialog appears. Then the
		// first item is chosen, and the field must show a value.
		for (int id : new int[] {R.id.province, R.id.city, R.id.county}) {
			// the districts arrive from the server after the screen opens
			Host.until(() -> {
				school.findViewById(id).performClick();
				// a progress dialog (the next list loading) is an AlertDialog too
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			}, 15000);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertFalse(((TextView) school.findViewById(id)).getText().toString().isEmpty());
		}
		// No wait here, because the school type dialog is expected right after the click.
		school.findViewById(R.id.school_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fill(school, R.id.school_name, "星星幼儿园");
		fill(school, R.id.leader_name, "李园长");
		fill(school, R.id.register_code, "code");
		fill(school, R.id.password, "lead");
		fill(school, R.id.password_confirm, "lead");
		// smsCode also fills the phone field, here with the new leader's mobile.
		smsCode(school, leader);
		school.findViewById(R.id.do_button).performClick();
		Host.next(MainActivity.class, 15000);
		// The school name is read back through the new leader's token and password lead.
		assertEquals("星星幼儿园", Backend.post("/v1.7/school/get", "token", Backend.token(leader, "lead"), "deviceId", "d")
				.optJSONObject("data").optString("name"));
		school.findViewById(R.id.deal).performClick();
		assertEquals(AgreementActivity.class, Host.next(5000).getClass());
	}
}
