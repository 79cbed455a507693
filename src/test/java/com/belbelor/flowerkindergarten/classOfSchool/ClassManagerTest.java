/*
 * Covers what follows a class tile. ClassListActivity shows rows with badges and last chat
 * messages and lets the teacher pick a class. TeacherClassManagerActivity handles join requests,
 * removals, calls and invitations, and ClassMemberActivity serves a parent. Setup goes through
 * ClassFixture's backend calls. Several tests change backend state after a screen has loaded, to
 * check that the app refuses stale actions with a toast. tap, badge and row find and drive list
 * rows as a user would; manager opens the manager for a teacher with one class.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.host.Host.dialog;
import static com.belbelor.host.Host.find;
import static com.belbelor.flowerkindergarten.classOfSchool.ClassFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.view.BadgeView;
import com.tordara.yey.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking a class, the teacher's class management and the parent's class members. */
@RunWith(RobolectricTestRunner.class)
public class ClassManagerTest {

	/**
	 * Assumes the row's badge is the second child of the icon's parent; any other layout fails the
	 * cast or returns the wrong view.
	 */
	static BadgeView badge(View row) {
		ViewGroup box = (ViewGroup) row.findViewById(R.id.icon).getParent();
		return (BadgeView) box.getChildAt(1);
	}

	/**
	 * performItemClick, given the row's position and item id, runs the list's item listener the
	 * way a real tap would.
	 */
	static void tap(AbsListView list, View inside) {
		View row = row(list, inside);
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	/** Teacher logs in and taps the class tile of the home tab; returns what it opened. */
	static Activity manager(String teacher) {
		// No tab switch here: the teacher lands on the hub, and with exactly one class the tile
		// opens the manager directly.
		Activity hub = Host.shown(Host.login(teacher, PW));
		hub.findViewById(R.id.teacher_class).performClick();
		return Host.next(TeacherClassManagerActivity.class, 15000);
	}

	@Test
	public void pickingAClassMakesItCurrentAndOpensItsScreen() throws Exception {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		f.cls("一班", t);
		int b = f.cls("二班", t);
		// The pending request in "二班" gives both its row and the hub tile a badge.
		ClassFixture.parentAsking(b, "小红");

		Activity hub = Host.shown(Host.login(t, PW));
		BadgeView tile = ClassHubTest.badge(hub, R.id.teacher_layout_class);
		Host.until(() -> tile.getVisibility() == View.VISIBLE, 15000);
		hub.findViewById(R.id.teacher_class).performClick();
		Activity list = Host.next(ClassListActivity.class, 15000);
		// The list title carries the class count.
		shows(list, "班级管理(2)");
		ListView lv = list.findViewById(R.id.listView);
		View row = row(lv, shows(list, "二班"));
		// Rows reached from the class tile show the member icon.
		assertEquals(R.drawable.member_icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals("1", badge(row).getText().toString());
		assertEquals(View.VISIBLE, badge(row).getVisibility());
		// "一班" has no request, so its badge is hidden.
		assertEquals(View.GONE, badge(row(lv, shows(list, "一班"))).getVisibility());

		tap(lv, row);
		shows(Host.next(TeacherClassManagerActivity.class, 15000), "小红");
		// Picking makes the class current both in MyApplication and on the backend, as clasx/get
		// with a fresh token shows.
		assertEquals(b, MyApplication.currentClass.getInt("cid"));
		assertEquals(b, Backend.post("/v1.7/clasx/get", "token", Backend.token(t, PW)).getJSONObject("data").getInt("cid"));
	}

	@Test
	public void chatRowsShowTheLastMessageOfTheClassChat() throws Exception {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		int a = f.cls("一班", t);
		f.cls("二班", t);
		// A parent in "一班" sends one chat message of type 1 before the teacher logs in.
		ok(Backend.post("/v1.7/chat/send", "token", f.parentIn(a, "小明"), "type", "1", "text", "明天见"));

		Host.login(t, PW);
		// Waits until the local database holds the parent chat of class a before the list is
		// opened.
		Host.until(() -> MyApplication.mDbManager.findChat(a, MessageListActivity.MESSAGE_TO_TYPE_PARENTS) != null, 15000);
		JSONArray classes = Backend.post("/v1.7/clasx/listClasses", "token", Backend.token(t, PW)).getJSONArray("data");
		// Started directly with type 1, whose title reads "我的班级", instead of through the hub.
		Activity list = Host.start(new Intent(RuntimeEnvironment.getApplication(), ClassListActivity.class)
				.putExtra("type", 1).putExtra("classArray", classes.toString()));
		shows(list, "我的班级(2)");
		// The row text is the child's name, "家人", a colon, then the message.
		View row = row(list.findViewById(R.id.listView), shows(list, "小明家人:明天见"));
		// The time must be two digits, a dash, two digits, a space, then hours and minutes.
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(R.drawable.chat_icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// One unread message gives a badge of 1.
		assertEquals("1", badge(row).getText().toString());
	}

	@Test
	public void aClassTheTeacherWasTakenOffMeanwhileIsRefused() {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		f.cls("一班", t);
		int b = f.cls("二班", t);
		Activity hub = Host.shown(Host.login(t, PW));
		hub.findViewById(R.id.teacher_class).performClick();
		Activity list = Host.next(ClassListActivity.class, 15000);
		View row = shows(list, "二班");
		// Posting authTeachers for "二班" with no uids after the list has loaded leaves a row for a
		// class the teacher no longer teaches.
		ok(Backend.post("/v1.7/clasx/authTeachers", "token", f.leaderToken, "cid", "" + b));

		Host.drain();
		// The tap must be refused with a toast and must start nothing.
		tap(list.findViewById(R.id.listView), row);
		toast("没有权限");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void teacherPassesRejectsAndRemovesChildren() throws Exception {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		int c = f.cls("一班", t);
		String p1 = f.parentIn(c, "小明");
		String p2 = ClassFixture.parentAsking(c, "小红");
		String p3 = ClassFixture.parentAsking(c, "小刚");

		Activity m = manager(t);
		ListView apply = m.findViewById(R.id.applylistView);
		ViewGroup members = m.findViewById(R.id.memberlistView);
		shows(m, "(小明 家人)");
		shows(m, user(p1, "mobile"));
		// Passing "小红" must move her into the member list.
		row(apply, shows(m, "小红")).findViewById(R.id.request).performClick();
		shows(m, "(小红 家人)");
		// find instead of shows, because "小刚" is already on screen.
		row(apply, find(apply, "小刚")).findViewById(R.id.reject).performClick();
		// Both requests are handled, so the request list empties.
		Host.until(() -> apply.getAdapter().getCount() == 0, 15000);

		// Removing a member is a long press on the icon area, confirmed through a dialog that
		// names the child.
		row(members, find(members, "小明")).findViewById(R.id.icon_layout).performLongClick();
		dialog("确定删除小明吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> find(members, "(小明 家人)") == null, 15000);
		shows(m, "(小红 家人)");

		// On the backend, the removed child and the rejected child have cid 0, the passed child
		// has the class, and the rejected child keeps no gate request.
		assertEquals(0, Backend.post("/v1.7/student/get", "token", p1).getJSONObject("data").getInt("cid"));
		assertEquals(c, Backend.post("/v1.7/student/get", "token", p2).getJSONObject("data").getInt("cid"));
		assertEquals(0, Backend.post("/v1.7/student/get", "token", p3).getJSONObject("data").getInt("cid"));
		assertTrue(Backend.post("/v1.7/gate/getByStudent", "token", p3).isNull("data"));
	}

	@Test
	public void teacherCallsAParentAndInvitesParents() throws Exception {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		String pm = user(f.parentIn(f.cls("一班", t), "小明"), "mobile");
		Activity m = manager(t);

		// The call button is in the member's row, and the confirmation dialog quotes the mobile.
		row(m.findViewById(R.id.memberlistView), shows(m, pm)).findViewById(R.id.call).performClick();
		dialog("拨打 " + pm + " ？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming must start ACTION_CALL with a tel: URI of that mobile.
		assertEquals("tel:" + pm, started(Intent.ACTION_CALL).getDataString());

		// The invitation texts come from the teacher_to_parent entry of client/share, so the test
		// compares against what the backend serves.
		JSONObject share = Backend.post("/v1.7/client/share").getJSONObject("data").getJSONObject("teacher_to_parent");
		Host.click(m, "邀请");
		// Item 0 shares to Wechat with the weixin title and content.
		shadowOf(dialog("邀请家长")).clickOnItem(0);
		assertEquals(Wechat.NAME, Platform.lastPlatform);
		Wechat.ShareParams sp = (Wechat.ShareParams) Platform.lastShared;
		assertEquals(share.getJSONObject("weixin").getString("title"), sp.title);
		assertEquals(share.getJSONObject("weixin").getString("content"), sp.text);

		Host.click(m, "邀请");
		shadowOf(dialog("邀请家长")).clickOnItem(1);
		// Item 1 starts ACTION_SENDTO.
		Intent sms = started(Intent.ACTION_SENDTO);
		String text = share.getJSONObject("sms").getString("content");
		// Only the text before the first "http" is compared; the sms content must contain "http",
		// or substring throws.
		assertTrue(sms.getStringExtra("sms_body").startsWith(text.substring(0, text.indexOf("http"))));
	}

	@Test
	public void aRequestHandledMeanwhileIsRefused() {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		String p = ClassFixture.parentAsking(f.cls("一班", t), "小红");
		Activity m = manager(t);
		View pass = row(m.findViewById(R.id.applylistView), shows(m, "小红")).findViewById(R.id.request);
		int cgid = Backend.post("/v1.7/gate/getByStudent", "token", p).optJSONObject("data").optInt("cgid");
		// The leader passes the request on the backend after the manager has shown it, so the pass
		// button on screen is stale.
		ok(Backend.post("/v1.7/gate/pass", "token", f.leaderToken, "cgid", "" + cgid));

		pass.performClick();
		// The app must report the request as already handled.
		toast("申请已处理");
	}

	@Test
	public void parentSeesTheClassChildrenAndOpensOnesTimeline() {
		ClassFixture f = new ClassFixture();
		int c = f.cls("一班", f.teacher());
		String p = f.parentIn(c, "小明");
		String q = f.parentIn(c, "小红");
		// q publishes one note with status 1 and one with status 2.
		ok(Backend.post("/v1.7/note/publish", "token", q, "description", "小红画了一朵花", "status", "1"));
		ok(Backend.post("/v1.7/note/publish", "token", q, "description", "小红的小秘密", "status", "2"));

		Activity hub = ClassHubTest.classTab(Host.login(user(p, "mobile"), PW));
		hub.findViewById(R.id.teacher_class).performClick();
		Activity members = Host.next(ClassMemberActivity.class, 15000);
		shows(members, "小明");
		// Tapping another child's cell opens that child's timeline.
		tap(members.findViewById(R.id.member_grid), shows(members, "小红"));
		Intent timeline = started(GrowUpActivity.class);
		// Not the parent's own child; the default of true makes a missing extra fail.
		assertFalse(timeline.getBooleanExtra("isMyChild", true));
		assertEquals(ClassFixture.child(q), timeline.getIntExtra("stid", 0));
		// The captured intent is launched to check what the timeline shows.
		Activity her = Host.start(timeline);
		shows(her, "小红画了一朵花");
		// Only the status-1 note is shown to another parent.
		assertFalse(showing(her, "小红的小秘密"));
	}
}
