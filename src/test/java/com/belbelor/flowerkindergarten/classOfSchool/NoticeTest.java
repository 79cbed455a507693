/*
 * Tests the class notice screens against a backend whose state is set up by direct bulletin calls,
 * as a teacher, with a leader's notices, and as a parent. The list shows ten rows per page.
 * pull(a, false) loads the next page, and pull(a, true) reloads from the first. Plain notices open
 * ClassNoticeDetailActivity, while bulletins posted with a taid open the web detail. The create
 * screen enforces title and content limits, keeps a draft of a new notice when left, and is reused
 * to modify existing notices. Modify and delete sit under 更多, and their entry is hidden when the
 * teacher views the leader's notices.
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

import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	School s;

	@Before
	public void setUp() throws Exception {
		Backend.ensureUp();
		s = new School();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/**
	 * Lists the first page of class bulletins (forSchool 0) that the given token can see, straight
	 * from the backend.
	 */
	static JSONArray notices(String token) throws Exception {
		return Backend.post("/v1.7/bulletin/listBulletins", "token", token, "page", "1", "forSchool", "0").getJSONArray("data");
	}

	@Test
	public void noticeListPagesAndOpensRows() throws Exception {
		// The homework bulletin is published before the eleven plain notices. That makes it the
		// oldest of twelve rows, at index 11.
		int homework = Backend.post("/v1.7/bulletin/publish", "token", s.teacherToken, "title", "亲子阅读", "taid", "1", "content", "读一本书")
				.getJSONObject("data").getInt("bid");
		int newest = 0;
		for (int i = 1; i <= 11; i++) {
			newest = s.notice("公告" + i);
		}
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		// The first page shows 10 of the 12 rows.
		Host.until(() -> list(notices).getAdapter().getCount() == 10, 10000);
		assertEquals("班级公告", ((TextView) notices.findViewById(R.id.title)).getText().toString());

		pull(notices, false);
		// Loading the next page adds the last two: 10 + 2 = 12.
		Host.until(() -> list(notices).getAdapter().getCount() == 12, 10000);
		pull(notices, false);
		// A further load finds nothing more, reports 已加载全部, and leaves the count at 12.
		Host.until(() -> "已加载全部".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(12, list(notices).getAdapter().getCount());

		Host.drain();
		tapRow(list(notices), 11);
		Intent web = started(ClassNoticeWebDetailActivity.class);
		// The web detail receives the bulletin as JSON text in obj, and its url points at the
		// homework bulletin's page.
		assertTrue(new JSONObject(web.getStringExtra("obj")).getString("url").endsWith("/web/bulletin/" + homework));
		tapRow(list(notices), 0);
		// Row 0 is the newest notice, 公告11, opened in the plain detail by its bid.
		assertEquals(newest, started(ClassNoticeDetailActivity.class).getIntExtra("bid", 0));

		pull(notices, true);
		// Reloading from the first page drops the list back to 10 rows.
		Host.until(() -> list(notices).getAdapter().getCount() == 10, 10000);
	}

	@Test
	public void aListReplyKeepsItsRequestsModeAndAReloadAskedMeanwhileRuns() throws Exception {
		for (int i = 1; i <= 11; i++) {
			s.notice("公告" + i);
		}
		Host.drain();
		teacherHome(s.teacher).findViewById(R.id.teacher_notice).performClick();
		ActivityController<ClassNoticeActivity> c = Robolectric.buildActivity(ClassNoticeActivity.class,
				started(ClassNoticeActivity.class)).setup();
		Activity notices = c.get();
		Host.until(() -> list(notices).getAdapter().getCount() == 10, 10000);
		pull(notices, false);
		// The reload is asked while the load-more reply is still pending. That reply must still be
		// applied as a load-more, giving 10 + 1 = 11 rows.
		pull(notices, true);
		Host.until(() -> list(notices).getAdapter().getCount() == 11, 10000);

		Host.click(notices, "发布");
		Activity create = Host.next(ClassNoticeCreateActivity.class, 5000);
		((EditText) create.findViewById(R.id.content1)).setText("新公告");
		((EditText) create.findViewById(R.id.content2)).setText("新公告的内容");
		Host.click(create, "发送");
		Host.until(create::isFinishing, 10000);
		// A load-more is started and the resume asks for a reload in the meantime. The reload must
		// still run, and that is what puts the new notice at the top.
		pull(notices, false);
		c.pause().resume();
		Host.until(() -> "新公告".equals(((JSONObject) list(notices).getAdapter().getItem(0)).optString("title")), 10000);
	}

	@Test
	public void teacherWritesANoticeWithPhotos() throws Exception {
		takePhotos(2);
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		Host.click(notices, "发布");
		Activity create = Host.next(ClassNoticeCreateActivity.class, 5000);
		EditText title = create.findViewById(R.id.content1), content = create.findViewById(R.id.content2);
		title.setText("明天春游，请准备好水壶和帽子，八点在园门口集合");
		// The title typed above is 23 characters and is cut to 20; the title sent later matches
		// those first 20.
		assertEquals(20, title.length());
		assertEquals("内容不能超过256字", ShadowToast.getTextOfLatestToast());
		content.setText(new String(new char[300]).replace('\0', '好'));
		// 300 characters are typed and the field keeps 256.
		assertEquals(256, content.length());
		content.setText("请家长准时送孩子来园。");

		View slot1 = create.findViewById(R.id.photo_include_01), slot3 = create.findViewById(R.id.photo_include_03);
		in(slot1, R.id.photo).performClick();
		// Tapping slot 1 opens the picker with room for 9 photos. Picking 2 fills slots 1 and 2
		// and exposes the add photo in slot 3.
		assertEquals(9, pick(2).getIntent().getIntExtra("maxCount", 0));
		Host.until(() -> in(slot3, R.id.photo).getVisibility() == View.VISIBLE
				&& in(create.findViewById(R.id.photo_include_02), R.id.delete).getVisibility() == View.VISIBLE, 20000);
		Host.drain();
		in(slot1, R.id.photo).performClick();
		// Tapping a filled slot now previews the photo, from a path under /files/, instead of
		// opening the picker.
		assertTrue(started(ImagePagerActivity.class).getStringExtra("filePath").contains("/files/"));

		Host.click(create, "发送");
		Host.until(create::isFinishing, 10000);
		JSONObject n = notices(s.teacherToken).getJSONObject(0);
		assertEquals("明天春游，请准备好水壶和帽子，八点在园门", n.getString("title"));
		assertEquals(2, n.getJSONArray("images").length());
	}

	@Test
	public void noticeFormRulesAndDraft() throws Exception {
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		Host.click(notices, "发布");
		ActivityController<ClassNoticeCreateActivity> c = Robolectric.buildActivity(ClassNoticeCreateActivity.class,
				started(ClassNoticeCreateActivity.class)).setup();
		ClassNoticeCreateActivity create = c.get();
		Host.click(create, "发送");
		// Sending an empty form asks for the title first, then for the content once a title is
		// present.
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.content1)).setText("草稿标题");
		Host.click(create, "发送");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.content2)).setText("草稿内容");

		create.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the back dialog leaves with the draft kept. The controller is then torn down,
		// so the next 发布 starts a fresh screen.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(create::isFinishing, 5000);
		c.pause().stop().destroy();

		Host.click(notices, "发布");
		Activity again = Host.next(ClassNoticeCreateActivity.class, 5000);
		assertEquals("草稿标题", ((EditText) again.findViewById(R.id.content1)).getText().toString());
		assertEquals("草稿内容", ((EditText) again.findViewById(R.id.content2)).getText().toString());
		// The draft was kept only on the device: nothing was published.
		assertEquals(0, notices(s.teacherToken).length());
	}

	@Test
	public void modifyingANoticeLeavesTheNewNoticeDraft() throws Exception {
		s.notice("运动会");
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		Host.click(notices, "发布");
		ActivityController<ClassNoticeCreateActivity> c = Robolectric.buildActivity(ClassNoticeCreateActivity.class,
				started(ClassNoticeCreateActivity.class)).setup();
		((EditText) c.get().findViewById(R.id.content1)).setText("草稿标题");
		// Destroying the new-notice screen without going through the back dialog still keeps its
		// draft.
		c.pause().stop().destroy();

		Host.until(() -> list(notices).getAdapter().getCount() == 1, 10000);
		Host.drain();
		tapRow(list(notices), 0);
		Activity detail = Host.start(started(ClassNoticeDetailActivity.class));
		Host.until(() -> "运动会".equals(((TextView) detail.findViewById(R.id.title_view)).getText().toString()), 10000);
		Host.click(detail, "更多");
		Host.click(detail, "修改");
		// The modify screen is opened and destroyed without sending. Leaving it must not replace
		// the new-notice draft checked below.
		Robolectric.buildActivity(ClassNoticeCreateActivity.class, started(ClassNoticeCreateActivity.class)).setup().pause().stop().destroy();

		Host.click(notices, "发布");
		Activity again = Host.next(ClassNoticeCreateActivity.class, 5000);
		assertEquals("草稿标题", ((EditText) again.findViewById(R.id.content1)).getText().toString());
	}

	@Test
	public void noticeDetailShowsModifiesAndDeletes() throws Exception {
		// The photo is uploaded first and its url passed as images[0], so the detail has one photo
		// to show.
		String url = upload(s.teacherToken, "images", jpeg(), "image/jpeg");
		int bid = Backend.post("/v1.7/bulletin/publish", "token", s.teacherToken, "forSchool", "0", "title", "运动会",
				"content", "周五运动会", "images[0]", url).getJSONObject("data").getInt("bid");
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		Host.until(() -> list(notices).getAdapter().getCount() == 1, 10000);
		Host.drain();
		tapRow(list(notices), 0);
		ActivityController<ClassNoticeDetailActivity> dc = Robolectric.buildActivity(ClassNoticeDetailActivity.class,
				started(ClassNoticeDetailActivity.class)).setup();
		Activity detail = dc.get();
		Host.until(() -> "运动会".equals(((TextView) detail.findViewById(R.id.title_view)).getText().toString()), 10000);
		assertEquals("周五运动会", ((TextView) detail.findViewById(R.id.content_view)).getText().toString());
		assertEquals("大一班", ((TextView) detail.findViewById(R.id.name_button)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.photo_01).getVisibility());
		Host.drain();
		detail.findViewById(R.id.photo_01).performClick();
		// The photo preview receives the uploaded url itself.
		assertEquals(url, started(ImagePagerActivity.class).getStringExtra("filePath"));

		Host.click(detail, "更多");
		Host.click(detail, "修改");
		Activity modify = Host.next(ClassNoticeCreateActivity.class, 5000);
		assertEquals("运动会", ((EditText) modify.findViewById(R.id.content1)).getText().toString());
		((EditText) modify.findViewById(R.id.content1)).setText("亲子运动会");
		// Deleting the only photo, in slot 1, sends the notice with an empty images array.
		in(modify.findViewById(R.id.photo_include_01), R.id.delete).performClick();
		Host.click(modify, "发送");
		Host.until(modify::isFinishing, 10000);
		JSONObject n = Backend.post("/v1.7/bulletin/get", "token", s.teacherToken, "bid", "" + bid).getJSONObject("data");
		assertEquals("亲子运动会", n.getString("title"));
		assertEquals(0, n.getJSONArray("images").length());
		// The detail re-reads the notice on resume, showing the new title and hiding the photo.
		dc.pause().resume();
		Host.until(() -> "亲子运动会".equals(((TextView) detail.findViewById(R.id.title_view)).getText().toString()), 10000);
		assertEquals(View.GONE, detail.findViewById(R.id.photo_01).getVisibility());

		Host.click(detail, "更多");
		Host.click(detail, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(detail::isFinishing, 10000);
		assertEquals(0, notices(s.teacherToken).length());
	}

	@Test
	public void othersNoticeCannotBeChanged() throws Exception {
		Backend.post("/v1.7/bulletin/publish", "token", s.leaderToken, "forSchool", "0", "title", "园长通知", "content", "放假");
		Backend.post("/v1.7/bulletin/publish", "token", s.leaderToken, "title", "认识颜色", "taid", "2", "content", "找颜色");
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		Host.until(() -> list(notices).getAdapter().getCount() == 2, 10000);
		Host.drain();
		// Row 1 is the older, plain leader notice. Row 0 is the newer homework bulletin with taid
		// 2, which opens in the web detail.
		tapRow(list(notices), 1);
		Activity detail = Host.next(ClassNoticeDetailActivity.class, 5000);
		Host.until(() -> "园长通知".equals(((TextView) detail.findViewById(R.id.title_view)).getText().toString()), 10000);
		// setting is hidden on the teacher's view of a leader notice, on both detail kinds.
		assertEquals(View.GONE, detail.findViewById(R.id.setting).getVisibility());
		tapRow(list(notices), 0);
		Activity web = Host.next(ClassNoticeWebDetailActivity.class, 5000);
		assertEquals(View.GONE, web.findViewById(R.id.setting).getVisibility());
	}

	@Test
	public void parentReadsTheTeachersRequirementOnTheHomeworkPage() throws Exception {
		s.notice("春游");
		Backend.post("/v1.7/bulletin/publish", "token", s.teacherToken, "title", "亲子阅读", "taid", "1", "content", "读《小熊过河》");
		String p = ClassFixture.parentAsking(s.cid, "小明");
		int cgid = Backend.post("/v1.7/gate/getByStudent", "token", p).getJSONObject("data").getInt("cgid");
		// The parent asks to join the class, and the leader passes that request by its cgid, so
		// the parent can read the class's notices.
		Backend.post("/v1.7/gate/pass", "token", s.leaderToken, "cgid", "" + cgid);
		Activity hub = ClassHubTest.classTab(Host.login(ClassFixture.user(p, "mobile"), PW));
		Activity notices = open(hub, R.id.teacher_notice, ClassNoticeActivity.class);
		Host.until(() -> list(notices).getAdapter().getCount() == 2, 10000);
		Host.drain();
		// Row 0 is the homework, which is newer than 春游.
		tapRow(list(notices), 0);
		Activity web = Host.next(ClassNoticeWebDetailActivity.class, 5000);
		String page = new String(new java.net.URL(shadowOf((WebView) web.findViewById(R.id.notice_web_view)).getLastLoadedUrl())
				.openStream().readAllBytes(), "UTF-8");
		// The page is fetched from the web view's last url. It must show the teacher's
		// requirement, the template's text and the teacher's name.
		assertTrue(page, page.contains("读《小熊过河》") && page.contains("和孩子一起读一本绘本") && page.contains(ClassFixture.name(s.teacher)));
	}

	@Test
	public void webNoticeShowsItsPageAndModifiesOrDeletes() throws Exception {
		int bid = Backend.post("/v1.7/bulletin/publish", "token", s.teacherToken, "title", "整理玩具", "taid", "3", "content", "自己收拾")
				.getJSONObject("data").getInt("bid");
		Activity notices = open(teacherHome(s.teacher), R.id.teacher_notice, ClassNoticeActivity.class);
		Host.until(() -> list(notices).getAdapter().getCount() == 1, 10000);
		Host.drain();
		tapRow(list(notices), 0);
		Activity web = Host.next(ClassNoticeWebDetailActivity.class, 5000);
		assertEquals("作业详情", ((TextView) web.findViewById(R.id.title)).getText().toString());
		// Homework bulletins use the 作业详情 title and load the bulletin's own page.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.notice_web_view)).getLastLoadedUrl().endsWith("/web/bulletin/" + bid));

		Host.click(web, "更多");
		Host.click(web, "修改");
		// Modifying a homework bulletin opens the homework editor prefilled with its content, and
		// saving reports 修改成功.
		Activity homework = Host.next(HomeWorkDetailActivity.class, 5000);
		assertEquals("自己收拾", ((EditText) homework.findViewById(R.id.content)).getText().toString());
		((EditText) homework.findViewById(R.id.content)).setText("玩具分三类收好");
		Host.click(homework, "发布");
		Host.until(homework::isFinishing, 10000);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("玩具分三类收好", Backend.post("/v1.7/bulletin/get", "token", s.teacherToken, "bid", "" + bid)
				.getJSONObject("data").getString("content"));

		Host.click(web, "更多");
		Host.click(web, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming deletion closes the web detail and leaves the backend list empty.
		Host.until(web::isFinishing, 10000);
		assertEquals(0, notices(s.teacherToken).length());
	}
}
