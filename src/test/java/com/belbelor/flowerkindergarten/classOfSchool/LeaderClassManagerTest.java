/*
 * Exercises the leader's class and staff manager, which is started directly after logging in as
 * the fixture's leader. Helpers find a row by the text it shows and long-press it through
 * showContextMenuForChild to reach the delete confirmation. They also tap a group's 添加 button and
 * choose either the contacts picker (item 0) or a by-hand name and mobile form (item 1). Each
 * change is checked on screen, through toasts, and against the backend's manager and class lists.
 * Class deletion also checks that the local chat stored for that class is gone.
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
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.view.CopyContactsListMultiple;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** The school's classes and staff (LeaderClassManagerActivity, which nothing starts: started directly). */
@RunWith(RobolectricTestRunner.class)
public class LeaderClassManagerTest {

	static Activity open(ClassFixture f) {
		Host.login(f.leader, PW);
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), LeaderClassManagerActivity.class));
	}

	/** Long-presses the list row holding this view, as a user's long press reaches the list. */
	static void longPress(ExpandableListView list, View inside) {
		// showContextMenuForChild is called on the list row, not on the inner view, which matches
		// the path a real long press takes. This way the list's context-menu handling opens the
		// confirmation dialog.
		list.showContextMenuForChild(row(list, inside));
	}

	/** Taps 添加 of a member group (园长管理 / 老师管理) and picks 0 contacts or 1 by hand. */
	static void add(Activity lcm, String group, String title, int how) {
		row(lcm.findViewById(R.id.memberlistView), shows(lcm, group)).findViewById(R.id.add).performClick();
		// The how argument is the dialog item index: 0 starts the contacts picker, and 1 opens the
		// by-hand form that the callers fill in next.
		shadowOf(dialog(title)).clickOnItem(how);
	}

	static String staff(ClassFixture f, String role) throws Exception {
		// Returns one role's array from the data object as JSON text, so callers can check with
		// contains whether a mobile appears.
		return Backend.post("/v1.7/user/listManagers", "token", f.leaderToken).getJSONObject("data").getJSONArray(role).toString();
	}

	@Test
	public void leaderAddsAndDismissesStaff() throws Exception {
		ClassFixture f = new ClassFixture();
		// t2 and l2 are fresh mobiles not yet in the school, so both additions create new members.
		String t1 = f.teacher(), t2 = Backend.newMobile(), l2 = Backend.newMobile();
		Activity lcm = open(f);
		ExpandableListView members = lcm.findViewById(R.id.memberlistView);
		shows(lcm, f.leader);
		View t1row = row(members, shows(lcm, t1));
		// The existing teacher's row hides leader_active, while the teacher added by hand below
		// shows it.
		assertEquals(View.GONE, t1row.findViewById(R.id.leader_active).getVisibility());

		add(lcm, "老师管理", "添加老师", 1);
		AlertDialog d = dialog("添加老师");
		((EditText) d.findViewById(R.id.title)).setText("赵老师");
		((EditText) d.findViewById(R.id.phone)).setText(t2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("创建成功");
		assertEquals(View.VISIBLE, row(members, shows(lcm, t2)).findViewById(R.id.leader_active).getVisibility());

		add(lcm, "园长管理", "添加园长", 0);
		ShadowActivity.IntentForResult picker = shadowOf(lcm).getNextStartedActivityForResult();
		assertEquals(CopyContactsListMultiple.class.getName(), picker.intent.getComponent().getClassName());
		// The test delivers the picker's result itself. Each GET_CONTACT entry is a mobile, a
		// newline, then a name, so this one adds l2 as 钱园长.
		shadowOf(lcm).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("GET_CONTACT", new ArrayList<>(Arrays.asList(l2 + "\n钱园长"))));
		shows(lcm, "钱园长");
		assertTrue(staff(f, "4").contains(l2));
		assertTrue(staff(f, "8").contains(t2));

		longPress(members, shows(lcm, t1));
		// The dialog is looked up by its exact title, which embeds the member's display name, so
		// long-pressing the wrong row would leave no such dialog.
		dialog("确定删除" + name(t1) + "吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Removal happens asynchronously, so the test polls until no row shows t1 before asking
		// the backend.
		Host.until(() -> find(members, t1) == null, 15000);
		assertFalse(staff(f, "8").contains(t1));
	}

	@Test
	public void leaderAddsEditsAndStopsClasses() throws Exception {
		ClassFixture f = new ClassFixture();
		String t1 = f.teacher(), t2 = f.teacher();
		int c1 = f.cls("一班", t1), c2 = f.cls("二班", t2);
		// t2 posts into 二班 so that the app stores a chat for c2. Waiting for that record below
		// gives meaning to the later check that deleting the class removes it.
		ok(Backend.post("/v1.7/chat/send", "token", Backend.token(t2, PW), "type", "1", "text", "二班的消息"));
		Activity lcm = open(f);
		Host.until(() -> MyApplication.mDbManager.findChat(c2, MessageListActivity.MESSAGE_TO_TYPE_PARENTS) != null, 15000);
		ExpandableListView classes = lcm.findViewById(R.id.classListView);

		Host.click(lcm, "班级");
		shows(lcm, name(t1));
		shows(lcm, name(t2));

		row(classes, shows(lcm, "一班")).findViewById(R.id.class_edit).performClick();
		// Editing an existing class opens the edit screen with mode 1, its id and its name; a new
		// class further down is opened the same way.
		Intent edit = started(ClassEditActivity.class);
		assertEquals(1, edit.getIntExtra("mode", -1));
		assertEquals(c1, edit.getIntExtra("classId", 0));
		assertEquals("一班", edit.getStringExtra("className"));

		Host.click(lcm, "添加");
		AlertDialog d = dialog("班级名称");
		((EditText) d.findViewById(R.id.edit_one)).setText("三班");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		edit = started(ClassEditActivity.class);
		assertEquals(1, edit.getIntExtra("mode", -1));
		assertEquals("三班", edit.getStringExtra("className"));
		JSONArray all = Backend.post("/v1.7/clasx/listClasses", "token", f.leaderToken).getJSONArray("data");
		// The new class is third in the backend list (index 2, after 一班 and 二班), and the edit
		// screen must be opened with its id.
		assertEquals(all.getJSONObject(2).getInt("cid"), edit.getIntExtra("classId", 0));

		longPress(classes, shows(lcm, "二班"));
		dialog("确定删除班级二班吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> find(classes, "二班") == null, 15000);
		// Deleting a class must also drop its local parents chat.
		assertNull(MyApplication.mDbManager.findChat(c2, MessageListActivity.MESSAGE_TO_TYPE_PARENTS));
		assertFalse(Backend.post("/v1.7/clasx/listClasses", "token", f.leaderToken).toString().contains("二班"));
	}

	@Test
	public void stoppingTheLastClassEmptiesTheList() {
		ClassFixture f = new ClassFixture();
		Host.login(f.leader, PW);
		// Right after login the app reports that the leader has no class yet; 三班 is created only
		// after that.
		toast("还没有加入班级");
		f.cls("三班");
		Activity lcm = Host.start(new Intent(RuntimeEnvironment.getApplication(), LeaderClassManagerActivity.class));
		Host.click(lcm, "班级");
		ExpandableListView classes = lcm.findViewById(R.id.classListView);
		longPress(classes, shows(lcm, "三班"));
		dialog("确定删除班级三班吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the only class leaves the empty-list message in place of rows.
		shows(lcm, "暂时还没有班级");
		assertNull(find(classes, "三班"));
	}

	@Test
	public void leaderCannotStopTheCurrentClassDismissHimselfOrImportABadNumber() throws Exception {
		ClassFixture f = new ClassFixture();
		int c1 = f.cls("一班");
		Activity lcm = open(f);
		// The app must have taken 一班 as its current class before the deletion attempt at the end,
		// which is refused for the current class.
		Host.until(() -> MyApplication.currentClass != null && MyApplication.currentClass.optInt("cid") == c1, 15000);

		longPress(lcm.findViewById(R.id.memberlistView), shows(lcm, f.leader));
		// For the leader's own row, the dialog title uses 园长 where the display name has 用户.
		// Deleting oneself must end in 删除失败.
		dialog("确定删除" + name(f.leader).replace("用户", "园长") + "吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("删除失败");

		add(lcm, "老师管理", "添加老师", 1);
		AlertDialog d = dialog("添加老师");
		((EditText) d.findViewById(R.id.title)).setText("孙老师");
		((EditText) d.findViewById(R.id.phone)).setText("123");
		// 123 is not a usable mobile, so nothing is imported and the toast gives the reason.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("没有可导入的成员（手机号无效或已属于其他学校）");

		Host.click(lcm, "班级");
		longPress(lcm.findViewById(R.id.classListView), shows(lcm, "一班"));
		dialog("确定删除班级一班吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The current class cannot be deleted, and the backend still lists it afterwards.
		toast("不能删除当前班级");
		assertTrue(Backend.post("/v1.7/clasx/listClasses", "token", f.leaderToken).toString().contains("一班"));
	}
}
