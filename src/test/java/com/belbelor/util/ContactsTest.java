/*
 * Runs the app under Robolectric against the Backend helper: a new school leader logs in, waits
 * until the address book has been read, opens class editing from the no-class prompt, picks one of
 * two contacts as a teacher, and checks through the server that only that contact became staff.
 */
package com.belbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.classOfSchool.ClassEditActivity;
import com.belbelor.flowerkindergarten.Media;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.view.CopyContactsListMultiple;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = AddressBook.App.class)
public class ContactsTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void contactsReadAtStartAreOfferedWhenALeaderAddsTeachersToANewClass() {
		String leader = Backend.newMobile();
		Backend.school("阳光幼儿园", leader, "pw123456");
		Activity main = Host.login(leader, "pw123456");
		// The picker offers only contacts already read, so nothing goes on until a broadcast whose
		// notificationType extra is contacts_loadad has been sent.
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "contacts_loadad".equals(i.getStringExtra("notificationType"))), 10000);

		Activity home = Host.shown(main);
		home.findViewById(R.id.teacher_class).performClick();
		Host.dialog("您还没有班级").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity edit = Host.next(ClassEditActivity.class, 5000);
		Host.click(edit, "添加");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// Robolectric records a started activity instead of launching it, so the picker is built
		// by hand from that intent and its result is later handed back with receiveResult.
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(CopyContactsListMultiple.class, pick.intent).setup().get();
		// Content view, then its first child, then that child's first child: this path follows the
		// picker's layout.
		ListView list = (ListView) ((LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		String zhang = AddressBook.contacts[0][1], li = AddressBook.contacts[1][1];
		// Each row reads number, newline, name, so column 1 of AddressBook.contacts holds the
		// number.
		assertEquals(zhang + "\n张老师", list.getAdapter().getItem(0));
		assertEquals(li + "\n李老师", list.getAdapter().getItem(1));
		// Only row 0 is selected, so the last check can show that row 1's number was not sent.
		list.performItemClick(null, 0, 0);
		Host.click(picker, picker.getString(android.R.string.ok));
		assertTrue(picker.isFinishing());
		shadowOf(edit).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		Host.until(() -> Host.screen(edit).contains("张老师"), 15000);
		// The staff list is searched for the number as formatPhoneNumber gives it.
		String mobile = API.formatPhoneNumber(zhang);
		JSONObject staff = Backend.post("/v1.7/user/listManagers", "token", Backend.token(leader, "pw123456"));
		assertTrue(staff.toString(), staff.toString().contains(mobile));
		assertTrue(!staff.toString().contains(li));
	}
}
