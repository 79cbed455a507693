/*
 * Robolectric tests of ChildInfoActivity, reached as a user would: log in, open the personal tab,
 * then tap the only child in the primary list. Children and schools are made through
 * PersonalFixture. Each edit is checked on screen and again on the backend record that kid
 * fetches. open waits for the list to hold exactly one row before tapping, so it only works for a
 * parent with one own child.
 */
package com.belbelor.flowerkindergarten.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberListActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The child's profile (ChildInfoActivity from the personal tab). */
@RunWith(RobolectricTestRunner.class)
public class ChildInfoTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	/** Logs the parent in and opens the child's profile from the personal tab. */
	private static Activity open(String parent) {
		ChildListActivity tab = PersonalFixture.personal(PersonalFixture.login(parent));
		android.widget.ListView mine = PersonalFixture.list(tab, R.id.primary_listView);
		Host.until(() -> mine.getAdapter().getCount() == 1, 10000);
		Host.drain();
		PersonalFixture.tap(mine, 0);
		return Host.next(ChildInfoActivity.class, 5000);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void guardianEditsAvatarNameBirthdayAndGender() throws Exception {
		String p = PersonalFixture.parent(), pt = PersonalFixture.token(p);
		int stid = PersonalFixture.child(pt, "小明");
		Activity info = open(p);
		// The fixture child starts with birthday 2021-03-04 and gender male.
		assertEquals("小明", text(info, R.id.text_child));
		assertEquals("2021-03-04", text(info, R.id.text_birthday));
		assertEquals("男", text(info, R.id.text_sex));

		info.findViewById(R.id.line_2).performClick();
		AlertDialog rename = PersonalFixture.dialog();
		// Confirming the rename with nothing entered shows the name_error toast, and the same
		// dialog is then used again.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> info.getString(R.string.name_error).equals(ShadowToast.getTextOfLatestToast()), 5000);
		((EditText) rename.findViewById(R.id.edit_one)).setText("小明明");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> text(info, R.id.text_child).equals("小明明"), 10000);

		info.findViewById(R.id.line_4).performClick();
		// Choosing the girl radio sets the shown gender to female; the backend then stores gender
		// 2.
		PersonalFixture.dialog().findViewById(R.id.radio_gril).performClick();
		Host.until(() -> text(info, R.id.text_sex).equals("女"), 10000);

		info.findViewById(R.id.line_3).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 0 is January and the screen shows 2020-01-15.
		date.updateDate(2020, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> text(info, R.id.text_birthday).equals("2020-01-15"), 5000);
		// The screen updates first, so the backend is polled on its own before the name and gender
		// are read.
		Host.until(() -> PersonalFixture.kid(pt, stid).optString("birthday").equals("2020-01-15"), 10000);
		JSONObject kid = PersonalFixture.kid(pt, stid);
		assertEquals("小明明", kid.getString("name"));
		assertEquals(2, kid.getInt("gender"));

		// avatar: album, crop, upload
		info.findViewById(R.id.line_1).performClick();
		// The first dialog item starts the album path. answer gives a photo result and must see
		// the chooser, then gives a cropped result and must see the crop action.
		shadowOf(PersonalFixture.dialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_CHOOSER, PersonalFixture.answer(info, PersonalFixture.photo()).getAction());
		assertEquals("com.android.camera.action.CROP", PersonalFixture.answer(info, PersonalFixture.cropped()).getAction());
		// The upload is done once the backend avatar path contains /files/.
		Host.until(() -> PersonalFixture.kid(pt, stid).optString("avatar").contains("/files/"), 10000);

		Host.drain();
		info.findViewById(R.id.line_5).performClick();
		// line_5 opens the family member list for this child's stid.
		Activity members = Host.next(FamilyMemberListActivity.class, 5000);
		assertEquals(stid, members.getIntent().getIntExtra("stid", 0));
	}

	@Test
	public void classSchoolPageLeaveJoinAndDelete() throws Exception {
		String p = PersonalFixture.parent(), pt = PersonalFixture.token(p);
		int stid = PersonalFixture.child(pt, "小刚");
		String[] school = PersonalFixture.school(null);
		PersonalFixture.join(pt, stid, school);
		Activity info = open(p);
		// For a child in a class, line_6 is hidden and the exit button is shown.
		assertEquals(View.GONE, info.findViewById(R.id.line_6).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.exit_class_button).getVisibility());

		Host.drain();
		Host.click(info, "我的学校");
		Activity page = Host.next(WebViewActivity.class, 10000);
		// The url in the share JSON of the school page ends with school[1], the school part of the
		// fixture's result.
		assertTrue(new JSONObject(page.getIntent().getStringExtra("share")).getString("url").endsWith("/web/school/" + school[1]));

		// After confirming, leaving the class brings back line_6 and hides line_7, and the backend
		// sets cid to 0.
		info.findViewById(R.id.exit_class_button).performClick();
		PersonalFixture.ok();
		Host.until(() -> info.findViewById(R.id.line_6).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, info.findViewById(R.id.line_7).getVisibility());
		assertEquals(0, PersonalFixture.kid(pt, stid).getInt("cid"));

		Host.drain();
		Host.click(info, "加入班级");
		// Join starts SearchKindergartenActivity with the child's stid inside the obj JSON.
		Intent join = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SearchKindergartenActivity.class.getName(), join.getComponent().getClassName());
		assertEquals(stid, new JSONObject(join.getStringExtra("obj")).getInt("stid"));

		// Deleting the child after confirming finishes the screen and leaves the parent with no
		// children.
		Host.click(info, "删除孩子");
		PersonalFixture.ok();
		Host.until(info::isFinishing, 10000);
		assertEquals(0, PersonalFixture.kids(pt).length());
	}
}
