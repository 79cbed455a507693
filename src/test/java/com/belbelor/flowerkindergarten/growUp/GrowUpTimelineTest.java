/*
 * Robolectric tests of the growth timeline screen, GrowUpActivity, run against the backend that
 * setUp brings up. Each test builds a Family and seeds notes or school data through the backend.
 * It then opens the timeline and checks either what the list shows or which activity and request
 * the screen starts next. Pulls go through Family.pull on the PullToRefreshScrollView: the
 * assertions show that false loads older records and true reloads from the top. The private
 * started helper reads the application's next started intent, so launches can be checked without
 * running them.
 */
package com.belbelor.flowerkindergarten.growUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.personal.ChildListActivity;
import com.belbelor.flowerkindergarten.personal.MyChildActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GrowUpTimelineTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void timelineShowsTheChildAndPagesThroughItsRecords() {
		Family f = new Family("小明");
		// Twelve notes are dated 2025-01-01 to 2025-01-12, with %02d padding the day.
		for (int i = 1; i <= 12; i++) {
			f.note("记录" + i, String.format("2025-01-%02d 10:00:00", i));
		}
		GrowUpActivity g = f.home();
		// The first page holds the ten newest, records 12 down to 3, so record 2 is absent until
		// more are loaded.
		Host.until(() -> Family.shows(g, "记录3"), 15000);
		assertTrue(((TextView) g.findViewById(R.id.age)).getText().toString().contains("小明"));
		// star_1 must have been set from the star_on drawable.
		assertEquals(R.drawable.star_on, shadowOf(((ImageView) g.findViewById(R.id.star_1)).getDrawable()).getCreatedFromResId());
		assertTrue(Family.shows(g, "记录12"));
		assertFalse(Family.shows(g, "记录2"));

		PullToRefreshScrollView p = (PullToRefreshScrollView) g.findViewById(R.id.pullToRefreshScrollView);
		// A pull with false loads the next page, records 2 and 1.
		Family.pull(p, false);
		Host.until(() -> Family.shows(g, "记录1"), 15000);
		assertTrue(Family.shows(g, "记录2"));
		// A second pull with false finds nothing left and shows the all-loaded toast.
		Family.pull(p, false);
		Host.until(() -> "已加载全部".equals(ShadowToast.getTextOfLatestToast()), 15000);

		f.note("记录13", "2025-02-01 10:00:00");
		// A pull with true reloads the first page, now records 13 down to 4, so record 2 drops out
		// again.
		Family.pull(p, true);
		Host.until(() -> Family.shows(g, "记录13"), 15000);
		assertFalse(Family.shows(g, "记录2"));
	}

	@Test
	public void withoutAChildTheTimelineSendsToMyChild() {
		Family f = new Family(null);
		f.home();
		Activity next = Host.next(MyChildActivity.class, 15000);
		// The -1 default makes a missing mode extra fail, so the check proves mode 0 was sent.
		assertEquals(0, next.getIntent().getIntExtra("mode", -1));
	}

	@Test
	public void guardianChangesTheAvatarThroughAlbumAndCrop() {
		Family f = new Family("小安");
		GrowUpActivity g = f.guardianHome();
		// The album item of the avatar chooser starts a picker with request code 10.
		g.findViewById(R.id.icon).performClick();
		Family.choose("相册");
		Activity group = g.getParent();
		ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
		assertEquals(10, pick.requestCode);
		shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Family.picture(1))));
		// The picked file leads to a crop request with code 12 and the camera crop action.
		ShadowActivity.IntentForResult crop = shadowOf(group).getNextStartedActivityForResult();
		assertEquals(12, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Host.drain();
		// The crop result carries a bitmap in the data extra, decoded from a second test picture.
		// The upload counts as done once the student's avatar on the backend ends in .jpg.
		Bitmap cropped = BitmapFactory.decodeFile(Family.picture(2).getPath());
		shadowOf(group).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Host.until(() -> f.get("/v1.7/student/get").optJSONObject("data").optString("avatar").endsWith(".jpg"), 15000);
	}

	@Test
	public void mySchoolOffersToJoinThenOpensTheSchoolPage() {
		Family f = new Family("小校");
		GrowUpActivity g = f.guardianHome();
		// With no school, the tap asks whether to join, and accepting must launch
		// SearchKindergartenActivity.
		g.findViewById(R.id.kindergarten_layout).performClick();
		Host.dialog("您还没有加入学校，需要现在加入吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> SearchKindergartenActivity.class.getName().equals(started()), 5000);

		// A leader now makes a school and a class; the family applies for the child, and the
		// leader passes the application.
		String leader = Backend.newMobile();
		Backend.school("阳光幼儿园", leader, Family.PW);
		String lt = Backend.token(leader, Family.PW);
		int cid = Backend.post("/v1.7/clasx/create", "token", lt, "name", "大一班").optJSONObject("data").optInt("cid");
		int cgid = f.get("/v1.7/gate/create", "cid", "" + cid, "stid", "" + f.stid).optJSONObject("data").optInt("cgid");
		Backend.post("/v1.7/gate/pass", "token", lt, "cgid", "" + cgid);

		// With the child in a class, the same tap opens WebViewActivity, whose title and share
		// text name the school.
		g.findViewById(R.id.kindergarten_layout).performClick();
		Activity web = Host.next(WebViewActivity.class, 10000);
		assertEquals("我的学校", web.getIntent().getStringExtra("title"));
		assertTrue(web.getIntent().getStringExtra("share").contains("阳光幼儿园"));
	}

	private static String started() {
		// Returns null when nothing was started or the intent has no component;
		// getNextStartedActivity also takes the intent off the queue.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void anotherChildsTimelineIsReadOnly() {
		Family f = new Family("小邻");
		f.note("搭积木", "2025-06-01 10:00:00");
		Family grandpa = f.kinsman("爷爷", "邻邻爷爷");
		// Grandpa's home is opened first; his ChildListActivity then lists the neighbour's child
		// as one secondary entry.
		grandpa.home();
		ChildListActivity children = Robolectric.buildActivity(ChildListActivity.class).setup().get();
		ListView secondary = (ListView) children.findViewById(R.id.secondary_listView);
		Host.until(() -> secondary.getAdapter().getCount() == 1, 10000);
		shadowOf(secondary).performItemClick(0);
		// Tapping that entry opens GrowUpActivity with the child's stid.
		GrowUpActivity other = (GrowUpActivity) Host.next(GrowUpActivity.class, 10000);
		assertEquals(f.stid, other.getIntent().getIntExtra("stid", 0));
		Host.until(() -> Family.shows(other, "搭积木"), 15000);
		assertTrue(((TextView) other.findViewById(R.id.age)).getText().toString().contains("小邻"));
		// Editing and the children switcher are GONE and back is shown; the caller and
		// kindergarten areas are INVISIBLE, so they keep their space.
		assertEquals(View.GONE, other.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.my_children).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.back).getVisibility());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.caller_layout).getVisibility());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.kindergarten_layout).getVisibility());
	}
}
