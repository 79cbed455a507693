/*
 * Tests MyChildActivity, the screen where a parent picks which child is current. It covers two
 * entry modes: the first-login flow, which ends by starting the tabs, and the home tab's children
 * button, which simply finishes. Users and children are created through PersonalFixture. Each
 * screen is then built from the intent the previous one started, using PersonalFixture.next, and
 * the outcome is read from MyApplication.currentChild, the backend and the next started intent.
 */
package com.belbelor.flowerkindergarten.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choose the current child (MyChildActivity). */
@RunWith(RobolectricTestRunner.class)
public class MyChildTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void parentWithoutChildAddsOneAndPicksItForTheTabs() throws Exception {
		String p = PersonalFixture.parent();
		PersonalFixture.login(p);
		// the home tab finds no child and sends the parent here (mode 0)
		ActivityController<MyChildActivity> pick = PersonalFixture.next(MyChildActivity.class);
		ListView list = pick.get().findViewById(R.id.listView);
		// The list shows its empty view once loading finds no children. That empty view is the
		// precondition for the "添加" path.
		Host.until(() -> list.getEmptyView().getVisibility() == View.VISIBLE, 10000);

		Host.click(pick.get(), "添加");
		ActivityController<CreateChildActivity> add = PersonalFixture.next(CreateChildActivity.class);
		((EditText) add.get().findViewById(R.id.child_name_edit)).setText("豆豆");
		add.get().findViewById(R.id.child_birthday_edit).performClick();
		// Confirms the date dialog with its default date, so the birthday field is filled before
		// "完成".
		PersonalFixture.dialog().findViewById(R.id.button_ok).performClick();
		Host.click(add.get(), "完成");
		Host.until(add.get()::isFinishing, 10000);

		// Pausing and resuming makes the screen reload, so the newly added child appears as the
		// single row.
		pick.pause().resume();
		Host.until(() -> list.getAdapter().getCount() == 1, 10000);
		Host.drain();
		PersonalFixture.tap(list, 0);
		Host.until(pick.get()::isFinishing, 10000);
		// Tapping the row sets the app-wide current child and finishes the screen.
		assertEquals("豆豆", MyApplication.currentChild.getString("name"));
		// In mode 0 the tap goes on to start MainActivity, the tabs.
		Intent tabs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tabs.getComponent().getClassName());
	}

	@Test
	public void pickingAnotherChildFromHomeMakesItCurrent() throws Exception {
		String p = PersonalFixture.parent(), pt = PersonalFixture.token(p);
		PersonalFixture.child(pt, "大宝");
		int second = PersonalFixture.child(pt, "二宝");
		ActivityController<MainActivity> main = PersonalFixture.login(p);
		// Host.shown gives the activity the tabs currently display, which is the home tab that has
		// the my_children button.
		Activity home = Host.shown(main.get());
		Host.drain();
		home.findViewById(R.id.my_children).performClick();
		ActivityController<MyChildActivity> pick = PersonalFixture.next(MyChildActivity.class);
		ListView list = pick.get().findViewById(R.id.listView);
		Host.until(() -> list.getAdapter().getCount() == 2, 10000);
		assertEquals("大宝", PersonalFixture.row(list, 0, R.id.child_name));
		// Only the first child shows the check mark, because it is the current child when the
		// screen opens. Each view is built fresh with a null convertView.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.check).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());

		Host.click(pick.get(), "通过邀请添加孩子");
		Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CreateFamilyActivity.class.getName(), invite.getComponent().getClassName());
		// The invite entry opens CreateFamilyActivity with mode 3.
		assertEquals(3, invite.getIntExtra("mode", 0));

		PersonalFixture.tap(list, 1);
		Host.until(pick.get()::isFinishing, 10000);
		assertEquals(second, MyApplication.currentChild.getInt("stid"));
		JSONArray kids = PersonalFixture.kids(pt);
		// The pick is also saved at the backend: the second child in the list becomes the active
		// one.
		assertTrue(kids.getJSONObject(1).getBoolean("isActive"));
		// mode 2 goes back where it came from, not to new tabs
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
