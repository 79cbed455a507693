/*
 * Checks two read-only screens fed by the backend: the cookbook opened from the class hub, and the
 * class lessons reached through the class list with type 4. Content is first published by direct
 * backend calls. The app is then logged in as a teacher or a parent, and the tests wait for
 * badges, list counts and texts. The teacher test proves that opening the cookbook clears its
 * unread badge. The parent test proves that an empty cookbook shows a message, and that lessons
 * from both teacher and leader reach the parent.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.flowerkindergarten.classOfSchool.ClassFixture.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.view.BadgeView;
import com.tordara.yey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cookbook (the hub's 食谱 tile) and the class lessons (the class list's type 4), as the school's office published them. */
@RunWith(RobolectricTestRunner.class)
public class MealLessonTest {

	@Test
	public void teacherReadsTheCookbookAndItsBadgeClears() {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		f.cls("一班", t);
		ok(Backend.post("/v1.7/cookbook/publish", "token", f.leaderToken, "date", "2026-12-15", "content", "面条 青菜"));
		ok(Backend.post("/v1.7/cookbook/publish", "token", f.leaderToken, "date", "2026-12-14", "content", "米饭 番茄炒蛋"));

		Activity hub = ClassHubTest.classTab(Host.login(t, PW));
		BadgeView badge = ClassHubTest.badge(hub, R.id.teacher_layout_cookbook);
		// Both published entries count as unread, so the badge must show 2 before the tile is
		// tapped.
		Host.until(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()), 15000);
		Host.drain();
		hub.findViewById(R.id.teacher_cookbook).performClick();
		Activity meal = Host.next(MealActivity.class, 15000);
		shows(meal, "每周食谱");
		ListView lv = meal.findViewById(R.id.listView);
		Host.until(() -> lv.getAdapter().getCount() == 2, 15000);
		// Both entries are listed: the earlier one's date and the later one's content each appear.
		shows(meal, "2026-12-14");
		shows(meal, "面条 青菜");
		// Reading the cookbook must hide the hub badge; it is polled because the clear can happen
		// after the list loads.
		Host.until(() -> badge.getVisibility() != View.VISIBLE, 15000);
	}

	@Test
	public void parentReadsTheClassLessonsAndAnEmptyCookbook() throws Exception {
		ClassFixture f = new ClassFixture();
		String t = f.teacher();
		int cid = f.cls("一班", t);
		String p = f.parentIn(cid, "小明");
		ok(Backend.post("/v1.7/lesson/publish", "token", Backend.token(t, PW), "cid", "" + cid, "date", "2026-12-14", "content", "美术：画雪人"));
		ok(Backend.post("/v1.7/lesson/publish", "token", f.leaderToken, "cid", "" + cid, "date", "2026-12-15", "content", "音乐：唱儿歌"));

		Activity hub = ClassHubTest.classTab(Host.login(user(p, "mobile"), PW));
		Host.drain();
		hub.findViewById(R.id.teacher_cookbook).performClick();
		// Only lessons were published, so the parent's cookbook shows the not-yet-published
		// message.
		shows(Host.next(MealActivity.class, 15000), "本周食谱还没有发布");

		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassListActivity.class).putExtra("type", 4)
				.putExtra("title", "班级课程").putExtra("classArray", ChatSchool.classes(p).toString());
		Activity list = Robolectric.buildActivity(ClassListActivity.class, i).setup().get();
		ListView lv = list.findViewById(R.id.listView);
		View row = row(lv, shows(list, "一班"));
		// The same row view is passed back as convertView on each poll, so the adapter rebinds it
		// with fresh counts. The loop ends once its badge reads 2, one for each lesson.
		Host.until(() -> {
			lv.getAdapter().getView(0, row, lv);
			return "2".contentEquals(ClassManagerTest.badge(row).getText());
		}, 15000);
		Host.drain();
		ClassManagerTest.tap(lv, row);
		Activity lessons = Host.next(LessonActivity.class, 15000);
		shows(lessons, "美术：画雪人");
		shows(lessons, "音乐：唱儿歌");
	}
}
