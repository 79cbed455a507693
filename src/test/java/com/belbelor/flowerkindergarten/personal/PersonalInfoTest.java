/*
 * Robolectric tests of the profile screen against the backend process. Each test logs a fresh
 * parent in, opens the profile from the personal tab with open, and works through the dialogs the
 * profile rows raise. Each change is then checked twice: on the screen, and in what the backend
 * stored, read back with a token from another device. toast and Host.until idle the main looper
 * while polling, because every result arrives later through posted callbacks. PersonalFixture
 * supplies the users, tokens, dialogs and activity results.
 */
package com.belbelor.flowerkindergarten.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.growUp.FamilyMemberDetailActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tordara.yey.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My profile (PersonalInfoActivity) and another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test starts with MyApplication's static fields reset and
		// the backend accepting connections.
		Backend.ensureUp();
	}

	private static Activity open(String mobile) {
		ChildListActivity tab = PersonalFixture.personal(PersonalFixture.login(mobile));
		// Forgets activities that the login started, so the wait below only looks at starts caused
		// by the tap on the profile entry.
		Host.drain();
		tab.findViewById(R.id.personal_info).performClick();
		// Waits up to five seconds for a start of the profile activity, drops any other starts on
		// the way, and creates the profile activity.
		return Host.next(PersonalInfoActivity.class, 5000);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void toast(Activity a, int id) {
		// Compares the latest toast with the string resource until they match or ten seconds pass.
		// Resetting afterwards keeps a later call from matching this toast again.
		Host.until(() -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()), 10000);
		ShadowToast.reset();
	}

	@Test
	public void ownProfileNameGenderAvatarCacheAndAbout() throws Exception {
		String p = PersonalFixture.parent(), pt = PersonalFixture.token(p);
		Activity me = open(p);
		// A fresh user's name is the fixed prefix plus the phone number from index 7 on. For the
		// 11-digit number 13912340005 that is the last four digits, 0005.
		assertEquals("用户" + p.substring(7), text(me, R.id.text_name));
		assertEquals(p, text(me, R.id.text_phone));
		assertEquals("1.7", text(me, R.id.text_version));

		me.findViewById(R.id.line_2).performClick();
		AlertDialog rename = PersonalFixture.dialog();
		((EditText) rename.findViewById(R.id.edit_one)).setText("李四");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(me, R.string.modify_success);
		// The toast can come before the name label is refreshed, so the label is polled
		// separately.
		Host.until(() -> text(me, R.id.text_name).equals("李四"), 10000);

		me.findViewById(R.id.line_5).performClick();
		PersonalFixture.dialog().findViewById(R.id.radio_gril).performClick();
		Host.until(() -> text(me, R.id.text_sex).equals("女"), 10000);
		// Reads the user back from the backend, which shows both edits were saved there and not
		// only displayed; the choice made with that radio button is stored as gender 2.
		JSONObject user = PersonalFixture.user(pt);
		assertEquals("李四", user.getString("name"));
		assertEquals(2, user.getInt("gender"));

		me.findViewById(R.id.line_1).performClick();
		// Chooses the first item of the avatar dialog, then answers the two activity requests that
		// follow, in order: the photo first, then the cropped image.
		shadowOf(PersonalFixture.dialog()).clickOnItem(0);
		PersonalFixture.answer(me, PersonalFixture.photo());
		PersonalFixture.answer(me, PersonalFixture.cropped());
		// The upload counts as done once the backend's avatar field holds a path containing
		// /files/.
		Host.until(() -> PersonalFixture.user(pt).optString("avatar").contains("/files/"), 10000);

		// clear the image cache after the confirmation
		File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cached.jpg");
		// The cache directory may not exist yet in a fresh run, so it is created before three
		// dummy bytes are written into it.
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		me.findViewById(R.id.line_6).performClick();
		PersonalFixture.ok();
		// The dummy file disappearing is the sign that the confirmed cache clear ran.
		Host.until(() -> !cached.exists(), 5000);

		Host.drain();
		me.findViewById(R.id.line_10).performClick();
		Host.next(AboutUsViewActivity.class, 5000);
	}

	@Test
	public void passwordChangeChecksTheOldOneFirst() throws Exception {
		String p = PersonalFixture.parent();
		Activity me = open(p);
		// The first dialog from this row asks for the old password; a wrong one must end in the
		// failure toast.
		me.findViewById(R.id.line_4).performClick();
		((EditText) PersonalFixture.dialog().findViewById(R.id.edit_one)).setText("wrong");
		PersonalFixture.ok();
		toast(me, R.string.check_password_fail);

		me.findViewById(R.id.line_4).performClick();
		((EditText) PersonalFixture.dialog().findViewById(R.id.edit_one)).setText(PersonalFixture.PW);
		PersonalFixture.ok();
		// The second dialog is recognised by its second field; until it appears, dialog() still
		// finds the old-password dialog.
		Host.until(() -> PersonalFixture.dialog().findViewById(R.id.edit_two) != null, 5000);
		AlertDialog change = PersonalFixture.dialog();
		((EditText) change.findViewById(R.id.edit_one)).setText("new12345");
		((EditText) change.findViewById(R.id.edit_two)).setText("new54321");
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two new passwords that differ are refused with a toast.
		toast(me, R.string.password_not_consistent);

		((EditText) change.findViewById(R.id.edit_two)).setText("new12345");
		// The dialog is shown again so that its positive button can be clicked a second time.
		change.show();
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(me, R.string.modify_success);
		// A token issued for the new password proves the backend changed it; the app also keeps
		// the new password in its default preferences.
		assertFalse(Backend.token(p, "new12345").isEmpty());
		assertEquals("new12345", android.preference.PreferenceManager.getDefaultSharedPreferences(me).getString("password", ""));
	}

	@Test
	public void oldPasswordIsTypedHidden() {
		Activity me = open(PersonalFixture.parent());
		me.findViewById(R.id.line_4).performClick();
		EditText old = PersonalFixture.dialog().findViewById(R.id.edit_one);
		assertTrue(old.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void familyMemberOpensAnotherUsersProfile() throws Exception {
		// q owns the child and hands out the binding code; p is the second parent, who binds to
		// that child with the code.
		String q = PersonalFixture.parent(), qt = PersonalFixture.token(q);
		int stid = PersonalFixture.child(qt, "小红");
		String p = PersonalFixture.parent();
		// Binding p to q's child gives them a shared relation, so the child's member list seen by
		// p holds q.
		PersonalFixture.data("/v1.7/relation/bind", PersonalFixture.token(p), "code", PersonalFixture.code(qt, stid), "title", "姑姑", "nickname", "");
		PersonalFixture.login(p);
		JSONArray members = (JSONArray) PersonalFixture.data("/v1.7/relation/listUsers", PersonalFixture.token(p), "stid", "" + stid);
		JSONObject member = members.getJSONObject(0);
		assertEquals(q, member.getString("mobile"));

		// The family member detail screen is built directly from the member's JSON text, in the
		// same extra the screen reads it from.
		Activity detail = Robolectric.buildActivity(FamilyMemberDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FamilyMemberDetailActivity.class).putExtra("member", member.toString()))
				.setup().get();
		Host.drain();
		// Row 1 of the detail list opens that member's profile.
		PersonalFixture.tap((ListView) detail.findViewById(R.id.unScrollableListView), 1);
		Activity other = Host.next(PersonalInfoActivity.class, 5000);
		// Another user's profile loads asynchronously, so the phone label is polled before the
		// name is compared.
		Host.until(() -> text(other, R.id.text_phone).equals(q), 10000);
		assertEquals("用户" + q.substring(7), text(other, R.id.text_name));
		// On someone else's profile the block of rows for one's own profile is gone.
		assertEquals(View.GONE, other.findViewById(R.id.myself_lines).getVisibility());
	}
}
