/*
 * Robolectric tests of the family-member screens, run against the backend. Each test builds a
 * Family, logs in, and walks from the grow-up home to the member list and then the detail, edit or
 * invite screen. Results are checked both on screen and at the backend through member. The first
 * test covers a guardian's edit and removal, the second shows a bound member without those
 * controls, and the third covers the invite code and its two share routes.
 */
package com.belbelor.flowerkindergarten.growUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {

	@Before
	public void setUp() {
		// Every test talks to the backend, so it must be reachable before each one.
		Backend.ensureUp();
	}

	private static FamilyMemberListActivity members(GrowUpActivity g, int count) {
		// caller_layout opens the member list. The wait then needs exactly count rows, because
		// rows loaded from the backend may still be missing when the screen starts.
		g.findViewById(R.id.caller_layout).performClick();
		FamilyMemberListActivity l = (FamilyMemberListActivity) Host.next(FamilyMemberListActivity.class, 10000);
		ListView list = (ListView) l.findViewById(R.id.unScrollableListView);
		Host.until(() -> list.getAdapter().getCount() == count, 10000);
		return l;
	}

	/** Taps the member row showing this nickname; returns the detail screen. */
	private static FamilyMemberDetailActivity open(FamilyMemberListActivity l, String nickname) {
		ListView list = (ListView) l.findViewById(R.id.unScrollableListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are JSONObjects, so a row is matched by its nickname field, not
			// by the text on screen.
			if (nickname.equals(((JSONObject) list.getAdapter().getItem(i)).optString("nickname"))) {
				shadowOf(list).performItemClick(i);
				return (FamilyMemberDetailActivity) Host.next(FamilyMemberDetailActivity.class, 10000);
			}
		}
		throw new AssertionError("no member " + nickname);
	}

	private static JSONObject member(Family f, String mobile) {
		// Lists the child's members with f's token and returns null when the mobile is not among
		// them; tests use that null to check a removal.
		JSONArray a = f.get("/v1.7/relation/listUsers", "stid", "" + f.stid).optJSONArray("data");
		for (int i = 0; i < a.length(); i++) {
			if (mobile.equals(a.optJSONObject(i).optString("mobile"))) {
				return a.optJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void guardianEditsAMemberThenRemovesIt() {
		Family f = new Family("小北");
		// The bound grandparent gives the list its second row.
		String grandma = f.kinsman("家人", "北北奶奶").mobile;
		GrowUpActivity g = f.guardianHome();
		// Two rows: the parent who created the child and the bound member.
		FamilyMemberListActivity l = members(g, 2);
		ImageView star2 = (ImageView) l.findViewById(R.id.star_2);
		// The list is not checked until star_2 shows the star_on drawable, loaded for the second
		// row.
		Host.until(() -> star2.getDrawable() != null && shadowOf(star2.getDrawable()).getCreatedFromResId() == R.drawable.star_on, 10000);

		FamilyMemberDetailActivity d = open(l, "北北奶奶");
		// A guardian sees the delete button on another member's detail screen.
		assertEquals(View.VISIBLE, d.findViewById(R.id.delete_button).getVisibility());
		Host.click(d, "编辑");
		FamilyMemberEditActivity e = (FamilyMemberEditActivity) Host.next(FamilyMemberEditActivity.class, 10000);
		Host.click(e, "选择");
		AlertDialog titles = ShadowAlertDialog.getLatestAlertDialog();
		// The title picker offers nine entries.
		assertEquals(9, titles.getListView().getAdapter().getCount());
		Family.choose("奶奶");
		assertEquals("奶奶", ((EditText) e.findViewById(R.id.relationship_button)).getText().toString());
		e.findViewById(R.id.role_button).performClick();
		Family.choose("管理员");
		// A title typed over the pick stays through the nickname dialog and a resume.
		((EditText) e.findViewById(R.id.relationship_button)).setText("姥姥");
		e.findViewById(R.id.nickname_button).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_one)).setText("东东奶奶");
		Family.answer(DialogInterface.BUTTON_POSITIVE);
		// The resume comes after the nickname dialog, so the typed title has to survive both for
		// the save below to send it.
		Family.resume(e);
		Host.click(e, "保存");
		Host.until(e::isFinishing, 10000);

		JSONObject m = member(f, grandma);
		assertEquals("姥姥", m.optString("title"));
		assertEquals("东东奶奶", m.optString("nickname"));
		// The role is checked against the value 1 after the pick made above.
		assertEquals(1, m.optInt("role"));
		// The edit screen was started for a result from d. Handing its result intent back makes d
		// react as it would on return.
		ShadowActivity.IntentForResult edit = shadowOf(d).getNextStartedActivityForResult();
		shadowOf(d).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		Host.until(() -> Family.shows(d, "姥姥"), 5000);

		Host.click(d, "返回");
		// Resuming the list is what makes it reload and show the new nickname.
		Family.resume(l);
		Host.until(() -> Family.shows(l, "东东奶奶"), 10000);

		FamilyMemberDetailActivity again = open(l, "东东奶奶");
		Host.click(again, "解除关系");
		Family.answer(DialogInterface.BUTTON_POSITIVE);
		Host.until(again::isFinishing, 10000);
		// The member is also gone at the backend, not only from the screen.
		assertEquals(null, member(f, grandma));
		Family.resume(l);
		ListView list = (ListView) l.findViewById(R.id.unScrollableListView);
		// After the resume only the child's creator is left.
		Host.until(() -> list.getAdapter().getCount() == 1, 10000);
	}

	@Test
	public void anOrdinaryMemberMayNotEditOrRemove() {
		Family f = new Family("小西");
		// The record is written before the member binds, so the member's timeline loads it.
		f.note("放风筝", "2025-05-01 10:00:00");
		Family grandpa = f.kinsman("爷爷", "西西爷爷");
		GrowUpActivity g = grandpa.home();
		// Waits both for the record and for the app's CHILD_ROLE to reach 2 before checking the
		// controls that depend on the role.
		Host.until(() -> Family.shows(g, "放风筝") && MyApplication.CHILD_ROLE == 2, 15000);
		assertEquals(View.GONE, g.findViewById(R.id.edit).getVisibility());
		// After the reset, any dialog found below can only come from the icon tap.
		ShadowAlertDialog.reset();
		g.findViewById(R.id.icon).performClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		FamilyMemberListActivity l = members(g, 2);
		// The creator's row is found by the name from that parent's own profile, which open
		// compares with the nickname field.
		FamilyMemberDetailActivity d = open(l, f.get("/v1.7/user/get").optJSONObject("data").optString("name"));
		// Both controls stay INVISIBLE rather than GONE, and the checks depend on that exact
		// value.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.edit).getVisibility());
		assertEquals(View.INVISIBLE, d.findViewById(R.id.delete_button).getVisibility());

		// The record is tapped on the home screen g, which stays open under the list and detail
		// screens.
		Family.tapRecord(g, "放风筝");
		GrowDetailActivity note = (GrowDetailActivity) Host.next(GrowDetailActivity.class, 10000);
		Host.until(() -> Family.shows(note, "放风筝"), 10000);
		assertEquals(View.GONE, note.findViewById(R.id.setting).getVisibility());
		note.findViewById(R.id.comment_layout).performClick();
		note.findViewById(R.id.comment_button).performClick();
		// Sending a comment with an empty edit box gives a toast instead of a request.
		Host.until(() -> "请输入内容".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void inviteShowsTheCodeAndSharesItBySmsOrWechat() {
		Family f = new Family("小南");
		GrowUpActivity g = f.guardianHome();
		FamilyMemberListActivity l = members(g, 1);
		Host.click(l, "邀请");
		CreateFamilyActivity c = (CreateFamilyActivity) Host.next(CreateFamilyActivity.class, 10000);
		TextView code = (TextView) c.findViewById(R.id.my_invite_code);
		// The label is a fixed six-character prefix followed by digits, so substring(6) leaves
		// just the code.
		Host.until(() -> code.getText().toString().matches("我的邀请码：\\d+"), 10000);
		String number = code.getText().toString().substring(6);

		c.findViewById(R.id.invite_msg).performClick();
		// The SMS route is an ACTION_SENDTO intent whose sms_body carries the code.
		Intent sms = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains(number));
		c.findViewById(R.id.invite_wechat).performClick();
		// Platform keeps the last platform and parameters shared, which lets the test read what
		// the share sent.
		assertEquals(Wechat.NAME, Platform.lastPlatform);
		assertTrue(((Wechat.ShareParams) Platform.lastShared).text.contains(number));

		String uncle = Backend.newMobile();
		Backend.signUp(uncle, Family.PW, MyApplication.ROLE_PARENT);
		// A new parent binds with the code read off the screen, which proves the shown code works
		// at the backend.
		JSONObject r = Backend.post("/v1.7/relation/bind", "token", Backend.token(uncle, Family.PW), "code", number, "title", "叔叔");
		assertEquals("success", r.optString("message"));
		assertTrue(member(f, uncle) != null);
	}
}
