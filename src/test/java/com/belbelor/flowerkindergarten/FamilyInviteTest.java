/*
 * Runs the invite-acceptance flow against the backend. A first parent creates a child and an
 * invite code, and a second parent enters that code on CreateFamilyActivity, reached through open
 * from the personal tab. The tests then check the relation stored on the server and the family
 * list on the tab. Other tests submit an empty code and an invalid one and check that the screen
 * stays open and no child is added.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

/** Accept a family invite (CreateFamilyActivity mode 3 from the personal tab). */
@RunWith(RobolectricTestRunner.class)
public class FamilyInviteTest {

	@Before
	public void setUp() {
		// Both tests create parents and children on the backend.
		Backend.ensureUp();
	}

	private static Activity open(ActivityController<MainActivity> main) {
		Activity tab = PersonalFixture.personal(main);
		// Lets pending work on the tab settle before the click looks for its label.
		Host.drain();
		Host.click(tab, "通过邀请添加孩子");
		Activity accept = Host.next(CreateFamilyActivity.class, 5000);
		// The title tells this screen apart from other modes of the same activity.
		assertEquals(accept.getString(R.string.accept_invite), ((TextView) accept.findViewById(R.id.title)).getText().toString());
		return accept;
	}

	@Test
	public void acceptedInviteShowsTheChild() throws Exception {
		// q owns the child and issues the code, and p is the parent who accepts it.
		String q = PersonalFixture.parent(), qt = PersonalFixture.token(q);
		int stid = PersonalFixture.child(qt, "小红");
		String p = PersonalFixture.parent();
		ActivityController<MainActivity> main = PersonalFixture.login(p);
		Activity accept = open(main);
		((EditText) accept.findViewById(R.id.invite_code_edit)).setText(PersonalFixture.code(qt, stid));
		((EditText) accept.findViewById(R.id.invite_nickname_edit)).setText("红红爷爷");
		// 选择 opens the relationship chooser dialog.
		Host.click(accept, "选择");
		// The item at index 2 of the chooser fills in 爷爷, as asserted on the next line.
		shadowOf(PersonalFixture.dialog()).clickOnItem(2);
		assertEquals("爷爷", ((EditText) accept.findViewById(R.id.invite_relationship_edit)).getText().toString());
		Host.click(accept, "完成");
		// Acceptance works asynchronously, so the test waits up to 10 s for the screen to finish.
		Host.until(accept::isFinishing, 10000);

		// The relation is read as p, which confirms that the invite linked p to q's child.
		JSONObject rel = (JSONObject) PersonalFixture.data("/v1.7/relation/get", PersonalFixture.token(p), "stid", "" + stid);
		assertEquals("爷爷", rel.getString("title"));
		assertEquals("红红爷爷", rel.getString("nickname"));
		// A relation made through an invite carries role 2, while a child created directly carries
		// role 1.
		assertEquals(2, rel.getInt("role"));

		PersonalFixture.back(main);
		// A child joined through an invite shows in the secondary list, not in the primary list
		// used for children the parent created.
		ListView family = (ListView) Host.shown(main.get()).findViewById(R.id.secondary_listView);
		Host.until(() -> family.getAdapter().getCount() == 1, 10000);
		// The row shows the name q gave the child, not the nickname p entered.
		assertEquals("小红", PersonalFixture.row(family, 0, R.id.child_name));
	}

	@Test
	public void emptyOrWrongCodeIsRefused() {
		String p = PersonalFixture.parent();
		Activity accept = open(PersonalFixture.login(p));
		Host.click(accept, "完成");
		Host.until(() -> true, 0);
		// An empty code must not finish the screen. No toast text is checked in this case.
		assertFalse(accept.isFinishing());
		((EditText) accept.findViewById(R.id.invite_code_edit)).setText("000000x");
		Host.click(accept, "完成");
		// A wrong code is refused by the server, whose message is shown as the toast.
		Host.until(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(accept.isFinishing());
		// Neither attempt gave p a child.
		assertEquals(0, PersonalFixture.kids(PersonalFixture.token(p)).length());
	}
}
