/*
 * Tests the count badge MainActivity shows beside its tab host for a school leader. Pending join
 * requests are created through the backend with apply. mDataSyncManager.reloadHintData is then
 * called, and the test polls the badge until it changes. The second test does not read the badge.
 * It waits for the per-class message count that feeds it to reach one after a parent's chat
 * message.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;

import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.view.BadgeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainBadgeTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	/** The badge MainActivity puts beside its TabHost. */
	private static BadgeView badge(Activity main) {
		// The badge is a sibling of the TabHost in its parent frame, so the frame's children are
		// scanned. This returns null when no BadgeView is there, and the tests would then fail
		// with a NullPointerException.
		ViewGroup frame = (ViewGroup) ((TabActivity) main).getTabHost().getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) frame.getChildAt(i);
			}
		}
		return null;
	}

	/** A parent's child applies to join the class: one pending request for the school's staff. */
	private static int apply(String parentToken, int cid, int n) {
		// First creates a child (stid 0, action add), then asks the gate endpoint to place that
		// child's stid in the class. n keeps each child's name distinct across the 100 calls. The
		// returned cgid identifies the request, and the second test passes it.
		JSONObject kid = Backend.post("/v1.7/student/create", "token", parentToken, "deviceId", "d", "action", "add",
				"stid", "0", "name", "小明" + n, "birthday", "2020-01-01", "gender", "1", "title", "妈妈", "nickname", "");
		return Backend.post("/v1.7/gate/create", "token", parentToken, "deviceId", "d", "cid", "" + cid,
				"stid", "" + kid.optJSONObject("data").optInt("stid")).optJSONObject("data").optInt("cgid");
	}

	@Test
	public void tabBadgeCountsHintsHiddenAtZeroAndCappedAt99() {
		String leader = Backend.newMobile(), parent = Backend.newMobile();
		Backend.school("花园幼儿园", leader, "pw");
		String lt = Backend.token(leader, "pw");
		int cid = Backend.post("/v1.7/clasx/create", "token", lt, "deviceId", "d", "name", "小一班")
				.optJSONObject("data").optInt("cid");
		Backend.signUp(parent, "pw", MyApplication.ROLE_PARENT);
		String pt = Backend.token(parent, "pw");

		Activity main = Host.login(leader, "pw");
		Host.until(() -> true, 0);
		BadgeView badge = badge(main);
		// With no request pending, the badge is hidden or gone rather than showing zero.
		assertNotEquals(View.VISIBLE, badge.getVisibility());

		apply(pt, cid, 0);
		MyApplication.mDataSyncManager.reloadHintData();
		Host.until(() -> badge.getVisibility() == View.VISIBLE, 15000);
		assertEquals("1", badge.getText().toString());

		// Requests 1 to 99 join the first one, 100 pending in all. That is over 99, so the text
		// must become 99+.
		for (int i = 1; i < 100; i++) {
			apply(pt, cid, i);
		}
		MyApplication.mDataSyncManager.reloadHintData();
		Host.until(() -> "99+".equals(badge.getText().toString()), 15000);
	}

	@Test
	public void aClassMessageFromAnotherClientWithoutDurationIsCounted() {
		String leader = Backend.newMobile(), parent = Backend.newMobile();
		Backend.school("月亮幼儿园", leader, "pw");
		String lt = Backend.token(leader, "pw");
		int cid = Backend.post("/v1.7/clasx/create", "token", lt, "deviceId", "d", "name", "小二班")
				.optJSONObject("data").optInt("cid");
		Backend.signUp(parent, "pw", MyApplication.ROLE_PARENT);
		String pt = Backend.token(parent, "pw");
		// Passing the request puts the parent's child in the class, so the message below is
		// counted for this class's parents group.
		Backend.post("/v1.7/gate/pass", "token", lt, "deviceId", "d", "cgid", "" + apply(pt, cid, 0));
		// Sent with the parent's own token, outside the app's session, and with no duration field.
		Backend.post("/v1.7/chat/send", "token", pt, "deviceId", "d", "type", "1", "text", "你好", "external", "{}");

		// The parents-group count the tab badge adds up (the class list shows it per class).
		Host.login(leader, "pw");
		// Exactly one unread message must be counted for the parents group of cid.
		Host.until(() -> MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, cid) == 1, 15000);
	}
}
