/*
 * Runs the add-child flow end to end against the running backend. open takes a logged-in
 * MainActivity to the personal tab and clicks through to CreateChildActivity. The first test fills
 * the form, picks a birthday in the dialog, submits, and then checks the toast, the child record
 * on the server and the list row on the personal tab. The second test submits forms that are not
 * complete and checks that nothing is created.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.personal.ChildListActivity;
import com.belbelor.flowerkindergarten.personal.PersonalFixture;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Add a child (CreateChildActivity in PERSONAL_MODE, from the personal tab). */
@RunWith(RobolectricTestRunner.class)
public class CreateChildTest {

	@Before
	public void setUp() {
		// Each test needs the backend reachable, since both create accounts and read records back.
		Backend.ensureUp();
	}

	private static Activity open(ActivityController<MainActivity> main) {
		ChildListActivity tab = PersonalFixture.personal(main);
		// Lets pending work on the tab settle before the click looks for its label.
		Host.drain();
		Host.click(tab, "添加孩子");
		Activity add = Host.next(CreateChildActivity.class, 5000);
		// The segment is hidden on this entry path, which confirms the activity opened in the mode
		// this path uses.
		assertEquals(View.GONE, add.findViewById(R.id.child_segment).getVisibility());
		return add;
	}

	@Test
	public void addedChildShowsInTheList() throws Exception {
		// A fresh parent for each test, so the server-side child list starts empty and index 0 is
		// the child added here.
		String p = PersonalFixture.parent();
		ActivityController<MainActivity> main = PersonalFixture.login(p);
		Activity add = open(main);
		((EditText) add.findViewById(R.id.child_name_edit)).setText("小美");
		((EditText) add.findViewById(R.id.nickname_edit)).setText("美美爸");
		((EditText) add.findViewById(R.id.relationship_edit)).setText("爸爸");
		add.findViewById(R.id.child_birthday_edit).performClick();
		AlertDialog picker = PersonalFixture.dialog();
		assertTrue(picker.isShowing());
		((NumberPicker) picker.findViewById(R.id.numberpicker_year)).setValue(2020);
		((NumberPicker) picker.findViewById(R.id.numberpicker_month)).setValue(5);
		((NumberPicker) picker.findViewById(R.id.numberpicker_day)).setValue(9);
		picker.findViewById(R.id.button_ok).performClick();
		// The picker values 2020, 5 and 9 must come back zero-padded as 2020-05-09, the same text
		// the server then stores.
		assertEquals("2020-05-09", ((TextView) add.findViewById(R.id.child_birthday_edit)).getText().toString());
		// Choosing 女 must reach the server as gender 2, as asserted below.
		Host.click(add, "女");
		Host.click(add, "完成");
		// Submission works asynchronously, so the test waits up to 10 s for the screen to finish
		// before it reads the toast.
		Host.until(add::isFinishing, 10000);
		assertEquals(add.getString(R.string.create_success), ShadowToast.getTextOfLatestToast());

		JSONObject kid = PersonalFixture.kids(PersonalFixture.token(p)).getJSONObject(0);
		assertEquals("2020-05-09", kid.getString("birthday"));
		assertEquals(2, kid.getInt("gender"));
		assertEquals("爸爸", kid.getString("title"));
		// A child created from this screen carries role 1, while one taken through an invite in
		// FamilyInviteTest carries role 2.
		assertEquals(1, kid.getInt("role"));

		// Back on the personal tab the list reloads asynchronously, so the row count is polled
		// rather than read once.
		PersonalFixture.back(main);
		ListView mine = (ListView) Host.shown(main.get()).findViewById(R.id.primary_listView);
		Host.until(() -> mine.getAdapter().getCount() == 1, 10000);
		assertEquals("小美", PersonalFixture.row(mine, 0, R.id.child_name));
	}

	@Test
	public void incompleteFormIsRefused() {
		String p = PersonalFixture.parent();
		Activity add = open(PersonalFixture.login(p));
		Host.click(add, "完成");
		// With nothing filled in, the refusal is local: the toast is read at once after the click,
		// without waiting.
		assertEquals(add.getString(R.string.please_write_full), ShadowToast.getTextOfLatestToast());

		// a birthday but no name: the server's answer is shown
		add.findViewById(R.id.child_birthday_edit).performClick();
		// Pressing OK without touching the wheels still fills a date, which is enough to get past
		// the local check.
		PersonalFixture.dialog().findViewById(R.id.button_ok).performClick();
		Host.click(add, "完成");
		Host.until(() -> "请输入孩子姓名".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// After the refusal the screen stays open and the form can be fixed.
		assertFalse(add.isFinishing());
		// Neither refused attempt left a child on the server.
		assertEquals(0, PersonalFixture.kids(PersonalFixture.token(p)).length());
	}
}
