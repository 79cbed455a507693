/*
 * Drives the teacher's homework flow end to end under Robolectric against a running backend. Each
 * test reaches the template list through the class list, then publishes a template, confirms an
 * empty publish, or shares a template. templates() opens the list and waits until all three
 * templates have loaded. row() builds a fresh row view from the adapter, so assertions read
 * current data rather than a stale view. Results are checked both on screen and by asking the
 * backend's bulletin list directly.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.flowerkindergarten.classOfSchool.PostsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeWorkTest {

	School s;

	@Before
	public void setUp() throws Exception {
		Backend.ensureUp();
		s = new School();
	}

	/** The teacher's homework templates: the class list's homework type (5), then her class. */
	ActivityController<HomeWorkActivity> templates() throws Exception {
		teacherHome(s.teacher);
		// Type 5 selects the homework list, and classArray carries the teacher's classes as JSON
		// text; tapping row 0 below opens the homework activity for her first class.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassListActivity.class).putExtra("type", 5)
				.putExtra("title", "作业").putExtra("classArray", ChatSchool.classes(s.teacherToken).toString());
		ListView lv = Robolectric.buildActivity(ClassListActivity.class, i).setup().get().findViewById(R.id.listView);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityController<HomeWorkActivity> c = ChatTest.follow(HomeWorkActivity.class);
		// Waiting for a count of exactly 3 means callers can index rows 0 to 2 without racing the
		// template load.
		Host.until(() -> ((ListView) c.get().findViewById(R.id.listView)).getAdapter().getCount() == 3, 10000);
		return c;
	}

	/**
	 * Each call asks the adapter for a brand-new view (convertView null), so the view reflects the
	 * adapter's data at that moment. The publish test relies on this to see the button text change
	 * after the resume.
	 */
	static View row(Activity a, int i) {
		ListView l = a.findViewById(R.id.listView);
		return l.getAdapter().getView(i, null, l);
	}

	@Test
	public void teacherPublishesAHomeworkTemplate() throws Exception {
		ActivityController<HomeWorkActivity> c = templates();
		View row = row(c.get(), 0);
		assertEquals("亲子阅读", ((TextView) in(row, R.id.title)).getText().toString());
		assertEquals("去发布", ((TextView) in(row, R.id.publish_button)).getText().toString());
		Host.drain();
		in(row, R.id.publish_button).performClick();
		Activity detail = Host.next(HomeWorkDetailActivity.class, 5000);
		assertEquals("亲子阅读", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		// The detail shows 用户 followed by the teacher's mobile from index 7 on.
		assertEquals("用户" + s.teacher.substring(7), ((TextView) detail.findViewById(R.id.name)).getText().toString());
		// The detail's web view loads the page of template 1, the same number the published
		// bulletin later reports as its taid.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/web/task/1"));

		((EditText) detail.findViewById(R.id.content)).setText("今晚读《猜猜我有多爱你》");
		Host.click(detail, "发布");
		// The detail finishing marks the end of the publish request; only then are the toast and
		// the backend's newest bulletin checked.
		Host.until(detail::isFinishing, 10000);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		JSONObject n = Backend.post("/v1.7/bulletin/listBulletins", "token", s.teacherToken, "page", "1", "forSchool", "0")
				.getJSONArray("data").getJSONObject(0);
		assertEquals(1, n.getInt("taid"));
		assertEquals("今晚读《猜猜我有多爱你》", n.getString("content"));

		// Pausing and resuming the list makes it reload its templates. Once that is done, row 0's
		// button reads 再次发布 and its time line starts with 上次发布:.
		c.pause().resume();
		Host.until(() -> "再次发布".equals(((TextView) in(row(c.get(), 0), R.id.publish_button)).getText().toString()), 10000);
		assertTrue(((TextView) in(row(c.get(), 0), R.id.time)).getText().toString().startsWith("上次发布:"));
	}

	@Test
	public void emptyRequirementsAskFirst() throws Exception {
		ActivityController<HomeWorkActivity> c = templates();
		Host.drain();
		((ListView) c.get().findViewById(R.id.listView)).performItemClick(row(c.get(), 1), 1, 1);
		Activity detail = Host.next(HomeWorkDetailActivity.class, 5000);
		Host.click(detail, "发布");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您未填写作业要求，确定发布吗？", shadowOf(d).getTitle().toString());
		// The negative button cancels the publish, so the backend list must still be empty.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.until(() -> !d.isShowing(), 5000);
		assertEquals(0, Backend.post("/v1.7/bulletin/listBulletins", "token", s.teacherToken, "page", "1", "forSchool", "0")
				.getJSONArray("data").length());
		// Publishing again and confirming with the positive button sends the empty requirement;
		// the newest bulletin then carries template 2.
		Host.click(detail, "发布");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(detail::isFinishing, 10000);
		assertEquals(2, Backend.post("/v1.7/bulletin/listBulletins", "token", s.teacherToken, "page", "1", "forSchool", "0")
				.getJSONArray("data").getJSONObject(0).getInt("taid"));
	}

	@Test
	public void templateIsSharedToWechat() throws Exception {
		ActivityController<HomeWorkActivity> c = templates();
		// lastShared is cleared first, so the assertions can only see what this tap shares.
		Platform.lastShared = null;
		in(row(c.get(), 2), R.id.share_layout).performClick();
		assertEquals(Wechat.NAME, Platform.lastPlatform);
		Wechat.ShareParams sp = (Wechat.ShareParams) Platform.lastShared;
		assertEquals("整理玩具", sp.title);
		assertTrue(sp.url.endsWith("/web/task/3"));
	}
}
