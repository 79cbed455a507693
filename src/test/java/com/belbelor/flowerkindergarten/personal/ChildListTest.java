/*
 * Robolectric tests of the personal tab, ChildListActivity, for a parent, a teacher and a school
 * leader. Accounts, children, bindings and schools are made through PersonalFixture, and the tab
 * is reached with login then personal. Each check waits on the tab's lists or switches, then reads
 * the backend to confirm what the tap changed. Starts of other screens are read from the
 * application's started-activity queue, so they are checked by their intent without running those
 * screens.
 */
package com.belbelor.flowerkindergarten.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The personal tab (ChildListActivity in PersonalActivityGroup). */
@RunWith(RobolectricTestRunner.class)
public class ChildListTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void parentSeesOwnAndFamilyChildrenOpensAndUnbinds() throws Exception {
		String p = PersonalFixture.parent(), q = PersonalFixture.parent();
		String pt = PersonalFixture.token(p), qt = PersonalFixture.token(q);
		PersonalFixture.child(pt, "小明");
		int other = PersonalFixture.child(qt, "小红");
		// p binds q's child with a code that q issues, which makes it a family child of p.
		PersonalFixture.data("/v1.7/relation/bind", pt, "code", PersonalFixture.code(qt, other), "title", "姑姑", "nickname", "");

		ActivityController<MainActivity> main = PersonalFixture.login(p);
		ChildListActivity tab = PersonalFixture.personal(main);
		// The header shows the fixed prefix followed by the phone number from index 7 on.
		assertEquals("用户" + p.substring(7), ((android.widget.TextView) tab.findViewById(R.id.child_name)).getText().toString());
		ListView mine = PersonalFixture.list(tab, R.id.primary_listView), family = PersonalFixture.list(tab, R.id.secondary_listView);
		// Own children go to the primary list and bound ones to the secondary list, one in each
		// here.
		Host.until(() -> mine.getAdapter().getCount() == 1 && family.getAdapter().getCount() == 1, 10000);
		assertEquals("小明", PersonalFixture.row(mine, 0, R.id.child_name));
		assertEquals("小红", PersonalFixture.row(family, 0, R.id.child_name));
		// The detail line ends with a record count, zero for a new child.
		assertTrue(PersonalFixture.row(mine, 0, R.id.detail).endsWith("共0条记录"));
		assertEquals(View.GONE, tab.findViewById(R.id.kindergarten_info).getVisibility());

		Host.drain();
		PersonalFixture.tap(mine, 0);
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChildInfoActivity.class.getName(), info.getComponent().getClassName());
		// Tapping an own child starts ChildInfoActivity with the child as JSON in obj.
		assertEquals("小明", new JSONObject(info.getStringExtra("obj")).getString("name"));
		PersonalFixture.tap(family, 0);
		Intent timeline = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GrowUpActivity.class.getName(), timeline.getComponent().getClassName());
		// A family child opens its timeline; the true default makes a missing isMyChild extra
		// fail.
		assertFalse(timeline.getBooleanExtra("isMyChild", true));
		assertEquals(other, timeline.getIntExtra("stid", 0));

		// long press: unbind the family child after the confirmation
		PersonalFixture.longPress(family, 0);
		PersonalFixture.ok();
		Host.until(() -> family.getAdapter().getCount() == 0, 10000);
		// Unbinding removes only the link, so each parent still has their own child.
		assertEquals(1, PersonalFixture.kids(pt).length());
		assertEquals(1, PersonalFixture.kids(qt).length());
	}

	@Test
	public void pullDownShowsAChildAddedElsewhere() {
		String p = PersonalFixture.parent();
		ChildListActivity tab = PersonalFixture.personal(PersonalFixture.login(p));
		ListView mine = PersonalFixture.list(tab, R.id.primary_listView);
		Host.until(() -> true, 0);
		assertEquals(0, mine.getAdapter().getCount());
		// The child is made after the list loaded empty, so only a refresh can show it.
		PersonalFixture.child(PersonalFixture.token(p), "小刚");
		// the user drags the page down and lets go
		View scroll = tab.findViewById(R.id.myScrollView);
		// idleFor lets 100 ms of main-looper time pass before the gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t0 = SystemClock.uptimeMillis();
		// One DOWN at y 0, then MOVEs every 20 px up to 800, which is 41 events 20 ms apart, and
		// the UP at 900 ms.
		for (int y = 0; y <= 800; y += 20) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 900, MotionEvent.ACTION_UP, 100, 800, 0));
		// After the release, the list must refresh to show the new child.
		Host.until(() -> mine.getAdapter().getCount() == 1, 10000);
		assertEquals("小刚", PersonalFixture.row(mine, 0, R.id.child_name));
	}

	@Test
	public void notificationSwitchesAreKeptByTheServer() throws Exception {
		String p = PersonalFixture.parent(), pt = PersonalFixture.token(p);
		ChildListActivity tab = PersonalFixture.personal(PersonalFixture.login(p));
		Switch cls = tab.findViewById(R.id.switch_notice);
		// The parent's notice switch starts on, and the teacher notice row is hidden.
		Host.until(() -> cls.isChecked(), 10000);
		assertEquals(View.GONE, tab.findViewById(R.id.line_notice_set2).getVisibility());
		// Turning the switch off stores [1] in banNotify; turning it on again empties banNotify,
		// and the switch reads back as checked.
		cls.performClick();
		Host.until(() -> PersonalFixture.user(pt).optJSONArray("banNotify").toString().equals("[1]"), 10000);
		cls.performClick();
		Host.until(() -> PersonalFixture.user(pt).optJSONArray("banNotify").length() == 0, 10000);
		Host.until(() -> cls.isChecked(), 10000);
	}

	@Test
	public void teacherSwitchesNoticesOfEachClass() throws Exception {
		String t = Backend.newMobile();
		String[] school = PersonalFixture.school(t);
		String tt = PersonalFixture.token(t);
		ChildListActivity tab = PersonalFixture.personal(PersonalFixture.login(t));
		// A teacher has no own-children block; the teacher notice row is shown and the leader row
		// is not.
		assertEquals(View.GONE, tab.findViewById(R.id.primary_child).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.line_notice_set2).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.line_notice_set3).getVisibility());
		ListView classes = PersonalFixture.list(tab, R.id.class_listView);
		Host.until(() -> classes.getAdapter().getCount() == 1, 10000);
		// The row is built from the adapter rather than taken from the screen, so its title and
		// switch reflect the adapter's data.
		View row = classes.getAdapter().getView(0, null, classes);
		assertEquals("(大一班)班级群家长仅收老师消息", ((android.widget.TextView) row.findViewById(R.id.title)).getText().toString());
		Switch sw = row.findViewById(R.id.notice);
		assertFalse(sw.isChecked());
		// Turning the class switch on sets the first actionFlag of the teacher's class to 1.
		sw.performClick();
		Host.until(() -> ((JSONArray) PersonalFixture.data("/v1.7/clasx/listClasses", tt)).optJSONObject(0).optJSONArray("actionFlag").optInt(0) == 1, 10000);

		// the teachers' notice switch
		Switch teacher = tab.findViewById(R.id.switch_notice2);
		// The teacher switch starts on, and turning it off stores [2] in banNotify.
		Host.until(() -> teacher.isChecked(), 10000);
		teacher.performClick();
		Host.until(() -> PersonalFixture.user(tt).optJSONArray("banNotify").toString().equals("[2]"), 10000);
	}

	@Test
	public void leaderSwitchesTheSchoolAndOpensItsPage() throws Exception {
		String[] school = PersonalFixture.school(null);
		String lt = PersonalFixture.token(school[0]);
		// school[0] is the leader's phone, and the leader sees the school notice row.
		ChildListActivity tab = PersonalFixture.personal(PersonalFixture.login(school[0]));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.line_notice_set3).getVisibility());
		// The school switch sets the school's first actionFlag to 1.
		tab.findViewById(R.id.switch_notice3).performClick();
		Host.until(() -> ((JSONObject) PersonalFixture.data("/v1.7/school/get", lt)).optJSONArray("actionFlag").optInt(0) == 1, 10000);

		Host.drain();
		Host.click(tab, "我的学校");
		Activity page = Host.next(WebViewActivity.class, 10000);
		JSONObject share = new JSONObject(page.getIntent().getStringExtra("share"));
		// The page URL ends with school[1], the school part of the fixture's result.
		assertTrue(share.getString("url").endsWith("/web/school/" + school[1]));
		assertEquals("我的学校", page.getIntent().getStringExtra("title"));

		Host.drain();
		// personal_info opens PersonalInfoActivity.
		tab.findViewById(R.id.personal_info).performClick();
		Host.next(PersonalInfoActivity.class, 5000);
	}
}
