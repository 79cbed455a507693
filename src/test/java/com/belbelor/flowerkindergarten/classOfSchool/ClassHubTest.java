/*
 * Checks the class tab's hub for each role and class count. With one class a tile opens its screen
 * directly. With several classes it opens ClassListActivity, carrying the class array. With none,
 * the "您还没有班级" dialog appears, and its positive button differs by role: the leader creates, a
 * parent joins, and a teacher only acknowledges. ClassEditTest and ClassManagerTest also use
 * classTab and badge.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.host.Host.dialog;
import static com.belbelor.flowerkindergarten.classOfSchool.ClassFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.view.BadgeView;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The class hub and its cookbook tile. */
@RunWith(RobolectricTestRunner.class)
public class ClassHubTest {

	/** The hub of the class tab (every role). */
	static Activity classTab(Activity main) {
		((TabActivity) main).getTabHost().setCurrentTab(1);
		// Selecting tab 1 swaps the shown content, and the hub counts as ready only once
		// Host.shown reports a TeacherHomeActivity.
		Host.until(() -> Host.shown(main) instanceof TeacherHomeActivity, 15000);
		return Host.shown(main);
	}

	/** The badge BadgeView put next to a tile. */
	static BadgeView badge(Activity hub, int tile) {
		// Badges sit as siblings of the tile inside the tile's parent, so the search scans that
		// parent's children.
		ViewGroup box = (ViewGroup) hub.findViewById(tile).getParent();
		for (int i = 0; i < box.getChildCount(); i++) {
			if (box.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) box.getChildAt(i);
			}
		}
		// Fails the test when the tile's parent holds no BadgeView.
		throw new AssertionError("no badge");
	}

	@Test
	public void teacherWithOneClassOpensEachTileStraightIn() {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		int cid = f.cls("一班", t);
		// One pending join request, which the class tile's badge must count as 1.
		ClassFixture.parentAsking(cid, "小明");

		// A teacher lands on the hub without switching tabs, unlike classTab.
		Activity hub = Host.shown(Host.login(t, PW));
		assertTrue(hub instanceof TeacherHomeActivity);
		TextView title = hub.findViewById(R.id.title);
		// The title arrives later, hence the wait; it must equal the school name ClassFixture
		// built.
		Host.until(() -> ("花园" + f.leader.substring(7)).contentEquals(title.getText()), 15000);
		assertEquals(ClassFixture.name(t), ((TextView) hub.findViewById(R.id.name)).getText().toString());
		BadgeView badge = badge(hub, R.id.teacher_layout_class);
		Host.until(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()), 15000);
		// Nothing is pending for notices, so that badge stays hidden.
		assertEquals(View.GONE, badge(hub, R.id.teacher_layout_notice).getVisibility());

		hub.findViewById(R.id.teacher_class).performClick();
		Activity manager = Host.next(TeacherClassManagerActivity.class, 15000);
		ClassFixture.shows(manager, "小明");
		hub.findViewById(R.id.teacher_photo).performClick();
		started(ClassPhotoActivity.class);
		hub.findViewById(R.id.teacher_notice).performClick();
		// The default of true makes a missing isSchool extra fail; class notices must pass false.
		assertFalse(started(ClassNoticeActivity.class).getBooleanExtra("isSchool", true));
		hub.findViewById(R.id.teacher_group).performClick();
		assertEquals(MessageListActivity.MESSAGE_TO_TYPE_TEACHERS, started(MessageListActivity.class).getIntExtra("messageToType", 0));

		// the cookbook tile
		hub.findViewById(R.id.teacher_cookbook).performClick();
		// The cookbook tile opens MealActivity, which must show "每周食谱".
		ClassFixture.shows(Host.next(MealActivity.class, 15000), "每周食谱");
	}

	@Test
	public void teacherWithSeveralClassesPicksThroughTheClassList() throws Exception {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		f.cls("一班", t);
		f.cls("二班", t);

		Activity hub = classTab(Host.login(t, PW));
		// Each tile is paired with the type extra the list must receive; the titles follow in the
		// same order.
		int[][] tiles = { { R.id.teacher_class, 6 }, { R.id.teacher_photo, 2 }, { R.id.teacher_notice, 3 } };
		String[] titles = { "班级管理", "班级相册", "公告&作业" };
		for (int i = 0; i < tiles.length; i++) {
			hub.findViewById(tiles[i][0]).performClick();
			// With two classes, every one of these tiles goes through ClassListActivity instead of
			// its own screen.
			Intent list = started(ClassListActivity.class);
			assertEquals(tiles[i][1], list.getIntExtra("type", 0));
			assertEquals(titles[i], list.getStringExtra("title"));
			JSONArray classes = new JSONArray(list.getStringExtra("classArray"));
			// The array must hold both classes, with "一班" first.
			assertEquals(2, classes.length());
			assertEquals("一班", classes.getJSONObject(0).getString("name"));
		}
	}

	@Test
	public void leaderWithoutAClassIsOfferedToCreateOne() {
		ClassFixture f = new ClassFixture();
		Activity hub = classTab(Host.login(f.leader, PW));
		hub.findViewById(R.id.teacher_class).performClick();
		AlertDialog d = dialog("您还没有班级");
		// For a leader the positive button offers to create a class and starts the editor in mode
		// 0.
		assertEquals("立即创建班级", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, started(ClassEditActivity.class).getIntExtra("mode", -1));
	}

	@Test
	public void parentWithoutAClassIsOfferedToJoinOne() {
		Backend.ensureUp();
		String p = Backend.newMobile();
		Backend.signUp(p, PW, MyApplication.ROLE_PARENT);
		Activity hub = classTab(Host.login(p, PW));
		// A parent with no child in a class gets the dialog from the photo tile, and its button
		// leads to SearchKindergartenActivity.
		hub.findViewById(R.id.teacher_photo).performClick();
		AlertDialog d = dialog("您还没有班级");
		assertEquals("立即加入班级", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(SearchKindergartenActivity.class);
	}

	@Test
	public void teacherWithoutAClassIsOnlyTold() {
		Activity hub = classTab(Host.login(new ClassFixture().teacher(), PW));
		hub.findViewById(R.id.teacher_notice).performClick();
		AlertDialog d = dialog("您还没有班级");
		assertEquals("知道了", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Host.drain();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> !d.isShowing(), 5000);
		// For a teacher the button only closes the dialog, and no activity start is queued
		// afterwards.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
