/*
 * Drives ClassEditActivity under Robolectric against the backend reached through Backend, then
 * checks what the backend stored. The editor is reached either from the class hub (mode 0, create)
 * or from LeaderClassManagerActivity (mode 1, edit). The name is set through the "班级名称" dialog,
 * and teachers are added through addTeacher and type. After "保存", teachers and classNamed read the
 * leader's classes back, so the assertions see saved state rather than the screen. Each test
 * builds its own ClassFixture school.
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

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.view.CopyContactsListMultiple;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Create a class (mode 0) and edit one (mode 1). */
@RunWith(RobolectricTestRunner.class)
public class ClassEditTest {

	/** Taps the teachers' 添加 and picks 0 contacts, 1 by hand or 2 the school's teachers; returns the next dialog. */
	static AlertDialog addTeacher(Activity edit, int how) {
		Host.click(edit, "添加");
		shadowOf(dialog("添加老师")).clickOnItem(how);
		// Choice 0 starts the contact picker activity for a result instead of a dialog, so there
		// is nothing to return. Choices 1 and 2 replace the menu with another dialog titled
		// "添加老师": the entry form or the school's teacher list.
		return how == 0 ? null : dialog("添加老师");
	}

	/**
	 * Same taps as addTeacher(edit, 2) but returns nothing, for a school with no teachers, where
	 * the editor answers with a toast instead of a list.
	 */
	static void pickFromEmptyTeacherList(Activity edit) {
		Host.click(edit, "添加");
		shadowOf(dialog("添加老师")).clickOnItem(2);
	}

	/**
	 * Fills the name and phone fields of the entry form that addTeacher(edit, 1) returns, then
	 * confirms; a null dialog from choice 0 would throw here.
	 */
	static void type(AlertDialog d, String name, String phone) {
		((EditText) d.findViewById(R.id.title)).setText(name);
		((EditText) d.findViewById(R.id.phone)).setText(phone);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The mobiles of a class's teachers, as the backend holds them. */
	static Set<String> teachers(ClassFixture f, int cid) throws Exception {
		// listTeachers answers with data keyed by the cid as a string, one array per requested
		// class; only cids[0] is sent, so only that key is read.
		JSONArray a = Backend.post("/v1.7/user/listTeachers", "token", f.leaderToken, "cids[0]", "" + cid)
				.getJSONObject("data").getJSONArray("" + cid);
		// A set, so the tests compare teachers regardless of order or repeats.
		Set<String> s = new HashSet<>();
		for (int i = 0; i < a.length(); i++) {
			s.add(a.getJSONObject(i).getString("mobile"));
		}
		return s;
	}

	/**
	 * Linear scan of the leader's classes for the first exact name match; null when there is none,
	 * which the rename test uses to prove the old name is gone.
	 */
	static JSONObject classNamed(ClassFixture f, String name) throws Exception {
		JSONArray a = Backend.post("/v1.7/clasx/listClasses", "token", f.leaderToken).getJSONArray("data");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString("name").equals(name)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void leaderCreatesAClassWithTeachersFromEachSource() throws Exception {
		ClassFixture f = new ClassFixture();
		// t1 is imported and signed up, so it appears in the school's teacher list; t2 and t3 are
		// fresh mobiles, entered by hand and by contact pick.
		String t1 = f.teacher(), t2 = Backend.newMobile(), t3 = Backend.newMobile();
		Activity hub = ClassHubTest.classTab(Host.login(f.leader, PW));
		hub.findViewById(R.id.teacher_class).performClick();
		// A leader without classes gets the "您还没有班级" dialog, and its positive button opens the
		// editor in mode 0.
		dialog("您还没有班级").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity edit = Host.next(ClassEditActivity.class, 15000);

		Host.click(edit, "修改");
		AlertDialog d = dialog("班级名称");
		((EditText) d.findViewById(R.id.edit_one)).setText("小一班");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shows(edit, "小一班");

		type(addTeacher(edit, 1), "王老师", t2);
		toast("创建成功");
		shows(edit, t2);

		d = addTeacher(edit, 2);
		CharSequence[] items = shadowOf(d).getItems();
		// School teachers are listed as the display name, two spaces, then the mobile; name(t1)
		// builds the expected display name.
		int i = Arrays.asList(items).indexOf(name(t1) + "  " + t1);
		shadowOf(d).clickOnItem(i);
		shows(edit, t1);

		addTeacher(edit, 0);
		// Choice 0 opens CopyContactsListMultiple for a result; the test answers that request
		// itself instead of running the screen.
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(CopyContactsListMultiple.class.getName(), picker.intent.getComponent().getClassName());
		// Each picked contact is one string: the mobile with a "+86 " prefix and a space after its
		// third digit, a newline, then the name. The editor must turn it back into plain t3, as
		// the check below shows.
		ArrayList<String> picked = new ArrayList<>(Arrays.asList("+86 " + t3.substring(0, 3) + " " + t3.substring(3) + "\n李老师"));
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("GET_CONTACT", picked));
		shows(edit, "李老师");
		shows(edit, t3);

		Host.click(edit, "保存");
		// Saving finishes the editor once it is done, and the class list is flagged for reload.
		Host.until(edit::isFinishing, 15000);
		assertTrue(MyApplication.reloadClassList);
		JSONObject c = classNamed(f, "小一班");
		// All three sources must end up as the class's teachers.
		assertEquals(new HashSet<>(Arrays.asList(t1, t2, t3)), teachers(f, c.getInt("cid")));
	}

	@Test
	public void leaderRenamesAClassAndChangesItsTeachers() throws Exception {
		ClassFixture f = new ClassFixture();
		String t1 = f.teacher(), t2 = f.teacher();
		int c = f.cls("一班", t1);
		Host.login(f.leader, PW);
		Activity lcm = Host.start(new Intent(RuntimeEnvironment.getApplication(), LeaderClassManagerActivity.class));
		Host.click(lcm, "班级");
		shows(lcm, "编辑").performClick();
		Activity edit = Host.next(ClassEditActivity.class, 15000);
		// The manager's edit button opens the editor in mode 1.
		assertEquals(1, edit.getIntent().getIntExtra("mode", -1));

		View first = shows(edit, t1);
		Host.click(edit, "修改");
		AlertDialog d = dialog("班级名称");
		EditText nameEdit = d.findViewById(R.id.edit_one);
		// In mode 1 the name dialog starts with the class's current name.
		assertEquals("一班", nameEdit.getText().toString());
		nameEdit.setText("大一班");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shows(edit, "大一班");

		// The delete button sits in the same list row as t1's mobile; row climbs from that text
		// view up to the row.
		row(edit.findViewById(R.id.expandableListView), first).findViewById(R.id.delete).performClick();
		dialog("确定删除" + name(t1) + "吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> find(edit.getWindow().getDecorView(), t1) == null, 15000);
		type(addTeacher(edit, 1), name(t2), t2);
		shows(edit, t2);

		Host.click(edit, "保存");
		toast("修改成功");
		Host.until(edit::isFinishing, 15000);
		assertNull(classNamed(f, "一班"));
		// Renaming keeps the cid, while the old name no longer lists.
		assertEquals(c, classNamed(f, "大一班").getInt("cid"));
		// Only the added teacher remains, so t1's removal was saved too.
		assertEquals(new HashSet<>(Arrays.asList(t2)), teachers(f, c));
	}

	@Test
	public void editorRefusesWhatItCannotSave() throws Exception {
		ClassFixture f = new ClassFixture();
		String parent = Backend.newMobile();
		// A mobile already signed up as a parent must be refused as a teacher of this school.
		Backend.signUp(parent, PW, MyApplication.ROLE_PARENT);
		Host.login(f.leader, PW);
		Activity edit = Host.start(new Intent(RuntimeEnvironment.getApplication(), ClassEditActivity.class).putExtra("mode", 0));

		// Saving with an empty name is refused before anything else is checked.
		Host.click(edit, "保存");
		toast("请输入班级名称");
		pickFromEmptyTeacherList(edit);
		toast("老师列表为空");
		type(addTeacher(edit, 1), "张三", parent);
		toast("没有可导入的成员（手机号无效或已属于其他学校）");
		// showing looks once without waiting, since the refused row is never expected to appear.
		assertFalse(ClassFixture.showing(edit, parent));

		Host.click(edit, "返回");
		dialog("确定放弃编辑吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(edit::isFinishing, 5000);
		// Discarding after confirmation must leave the new school with no class.
		assertEquals(0, Backend.post("/v1.7/clasx/listClasses", "token", f.leaderToken).getJSONArray("data").length());
	}
}
