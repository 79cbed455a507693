/*
 * Runs the school home screen (KindergartenActivity), its section and contact screens, and
 * KindergartenEditActivity against the running backend. Each test builds its data through
 * KindergartenFixture and Backend, logs in through Host, and then drives the real screens. Results
 * are checked in two places: the stored school, which is read back with the leader's token, and
 * the next intent that Robolectric records. Every school name carries a fresh mobile number, so
 * tests never share a school. A test pauses KindergartenActivity before an edit screen opens and
 * resumes it afterwards, so the home reloads what was saved.
 */
package com.belbelor.flowerkindergarten.personal;

import static com.belbelor.flowerkindergarten.personal.KindergartenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The school home and its sections (KindergartenActivity), and KindergartenEditActivity. */
@RunWith(RobolectricTestRunner.class)
public class KindergartenTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test can assume the backend is reachable before it posts
		// anything.
		Backend.ensureUp();
	}

	/** Logs the staff member in and waits until the home has loaded the school. */
	static ActivityController<KindergartenActivity> home(String mobile, School s) {
		Activity main = Host.login(mobile, PW);
		// Waits up to 15 s until the main screen text contains the school name.
		// KindergartenActivity is built only after that, so its title can be asserted straight
		// away.
		Host.until(() -> Host.screen(main).contains(s.name), 15000);
		ActivityController<KindergartenActivity> c = Robolectric.buildActivity(KindergartenActivity.class).setup();
		assertEquals(s.name, text(c.get(), R.id.title));
		return c;
	}

	static void tapRow(Activity a, String label) {
		// Finds the row view by its label, then clicks each adapter position whose item has a
		// "key" equal to that label. If two items share the key, each of them is clicked with the
		// same view. If none matches, nothing is clicked.
		ListView l = a.findViewById(R.id.listView);
		View row = row(l, label);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (label.equals(((JSONObject) l.getAdapter().getItem(i)).optString("key"))) {
				l.performItemClick(row, i, i);
			}
		}
	}

	static JSONObject stored(School s) {
		// Returns the backend's "data" object for the school, read with the leader's token. It is
		// null when the response has no such object.
		return Backend.post("/v1.7/school/get", "token", s.leaderToken).optJSONObject("data");
	}

	@Test
	public void leaderEditsSectionWithTextAndPhoto() throws Exception {
		School s = school("春苗" + Backend.newMobile() + "幼儿园", "小一班");
		// Writes a 64x48 JPEG into the app cache. Setting Gallery.path before the provider is
		// registered under MediaStore.AUTHORITY makes every media query the album picker runs
		// return this one file.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "garden.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = photo.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ActivityController<KindergartenActivity> ka = home(s.leader, s);
		// The fixture school has exactly one class, so the home shows "1个".
		assertEquals("1个", text(ka.get(), R.id.class_count_textView));

		tapRow(ka.get(), "学校简介");
		// Pausing here lets ka.resume() later re-run the home's resume logic after the edit has
		// been saved.
		ka.pause();
		Activity edit = Host.next(KindergartenInfoModifyActivity.class, 5000);
		assertEquals("学校简介", text(edit, R.id.title));
		EditText content = edit.findViewById(R.id.content);
		// 300 characters are typed, the screen shows the 256-character toast, and the field keeps
		// only 256 characters.
		content.setText("x".repeat(300));
		toast("内容不能超过256字");
		assertEquals(256, content.length());
		content.setText("我们的幼儿园有大操场");
		edit.findViewById(R.id.photo_include_01).findViewById(R.id.photo).performClick();
		Activity album = Host.next(com.belbelor.util.choosePhoto.ChooseAlbumActivity.class, 5000);
		ListView photos = findList(album.getWindow().getDecorView());
		// The row view comes from getView with no convertView and is clicked at position 0, which
		// selects the only photo.
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		// The button label counts the selection: one photo picked out of a limit of nine.
		Host.click(album, "OK (1/9)");
		Host.until(() -> "共1张".equals(text(edit, R.id.photo_count)), 15000);
		Host.click(edit, "完成");
		Host.until(edit::isFinishing, 10000);

		ka.resume();
		// The first entry in the stored "photos" array is the section that was just saved, holding
		// its category, text and one image.
		JSONObject section = stored(s).getJSONArray("photos").getJSONObject(0);
		assertEquals("学校简介", section.getString("category"));
		assertEquals("我们的幼儿园有大操场", section.getString("text"));
		assertEquals(1, section.getJSONArray("images").length());
		Host.drain();
		// Each pass taps the row again and pops one started intent, until an intent's "obj" extra
		// carries the saved text, which shows the home has reloaded the section.
		Host.until(() -> {
			tapRow(ka.get(), "学校简介");
			Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return again.getStringExtra("obj") != null && again.getStringExtra("obj").contains("我们的幼儿园有大操场");
		}, 10000);
	}

	static ListView findList(View v) {
		// Searches depth-first and returns the first ListView in view order, or null when the tree
		// has none.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	@Test
	public void teacherReadsSectionsContactsSharesAndOpensThePage() throws Exception {
		School s = school("向阳" + Backend.newMobile() + "幼儿园", "大二班");
		// Gives the school a section through the backend with an empty image list, which is why
		// the info screen below shows "共0张".
		Backend.post("/v1.7/school/modify", "token", s.leaderToken, "photos",
				"{\"text\":\"园内有种植园\",\"category\":\"办学特色\",\"images\":[]}");
		// The name is sent again together with tel on the same modify call.
		Backend.post("/v1.7/school/modify", "token", s.leaderToken, "name", s.name, "tel", "010-62345678");
		String teacher = teacher(s, "李老师").split("/")[0];
		ActivityController<KindergartenActivity> ka = home(teacher, s);
		// A teacher's home hides the class-count block that the leader's home shows as "1个".
		assertEquals(View.GONE, ka.get().findViewById(R.id.school_count_layout).getVisibility());

		tapRow(ka.get(), "办学特色");
		Activity info = Host.next(KindergartenInfoActivity.class, 5000);
		assertEquals("办学特色", text(info, R.id.title));
		assertEquals("园内有种植园", text(info, R.id.content));
		assertEquals("共0张", text(info, R.id.photo_count));

		tapRow(ka.get(), "联系我们");
		Activity contacts = Host.next(KindergartenModifyActivity.class, 5000);
		assertEquals("010-62345678", text(contacts, R.id.phone));
		// A teacher gets the contact screen read-only: the save button is GONE.
		assertEquals(View.GONE, contacts.findViewById(R.id.do_button).getVisibility());

		ka.get().findViewById(R.id.setting).performClick();
		Host.click(ka.get(), "分享");
		// Platform.lastPlatform and Platform.lastShared record the last share, so the test can
		// check which platform was used and the title that was shared.
		assertEquals(Wechat.NAME, Platform.lastPlatform);
		assertEquals(s.name, ((Wechat.ShareParams) Platform.lastShared).title);
		ka.get().findViewById(R.id.setting).performClick();
		Host.click(ka.get(), "查看");
		Intent page = started(5000);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The "share" extra is a JSON string, and its url must end with the school's page path
		// built from scid.
		assertTrue(new JSONObject(page.getStringExtra("share")).getString("url").endsWith("/web/school/" + s.scid));
	}

	/** A leader taps 联系我们 on the school home; returns the basic-info screen once it shows the stored address. */
	private static Activity basicInfo(ActivityController<KindergartenActivity> ka) {
		tapRow(ka.get(), "联系我们");
		// Pauses the home before the modify screen opens. The screen is returned only once the
		// county shows "海淀区", so the stored info has loaded before the test edits it.
		ka.pause();
		Activity modify = Host.next(KindergartenModifyActivity.class, 5000);
		Host.until(() -> "海淀区".equals(text(modify, R.id.county)), 10000);
		return modify;
	}

	@Test
	public void leaderEditsBasicInfoAndNeedsAName() throws Exception {
		School s = school("育才" + Backend.newMobile() + "幼儿园", "中一班");
		ActivityController<KindergartenActivity> ka = home(s.leader, s);
		Activity modify = basicInfo(ka);
		EditText name = modify.findViewById(R.id.school_name);
		// With an empty name, saving shows a toast and leaves no dialog showing.
		name.setText("");
		Host.click(modify, "保存");
		toast("名称不能为空");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		name.setText(s.name + "二园");
		((EditText) modify.findViewById(R.id.phone)).setText("010-88886666");
		modify.findViewById(R.id.school_type).performClick();
		pick("小学");
		modify.findViewById(R.id.county).performClick();
		pick("朝阳区");
		Host.click(modify, "保存");
		Host.until(modify::isFinishing, 10000);
		JSONObject school = stored(s);
		assertEquals(s.name + "二园", school.getString("name"));
		assertEquals("010-88886666", school.getString("tel"));
		// Picking "小学" stores type 2, and picking "朝阳区" stores county 110105.
		assertEquals(2, school.getInt("type"));
		assertEquals(110105, school.getInt("county"));

		// After the resume, the home reloads and its title switches to the new name.
		ka.resume();
		Host.until(() -> (s.name + "二园").equals(text(ka.get(), R.id.title)), 10000);
	}

	@Test
	public void pageIsNotOpenedBeforeTheSchoolIsKnown() {
		String parent = Backend.newMobile();
		parent(parent, "小云");
		Host.login(parent, PW);
		Activity ka = Robolectric.buildActivity(KindergartenActivity.class).setup().get();
		// The parent has no school. After pending work drains, "查看" must start no activity at all.
		Host.drain();
		ka.findViewById(R.id.setting).performClick();
		Host.click(ka, "查看");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void leaderSavesNoCountyOfAnotherCity() throws Exception {
		School s = school("博雅" + Backend.newMobile() + "幼儿园", "中二班");
		Activity modify = basicInfo(home(s.leader, s));
		modify.findViewById(R.id.province).performClick();
		pick("浙江省");
		modify.findViewById(R.id.city).performClick();
		pick("杭州市");
		modify.findViewById(R.id.county).performClick();
		pick("西湖区");
		// The city is changed after a county was picked under the first city. The save must keep
		// the new city (330200) and must not keep the county chosen under the first city (330106).
		modify.findViewById(R.id.city).performClick();
		pick("宁波市");
		Host.click(modify, "保存");
		Host.until(modify::isFinishing, 10000);
		JSONObject school = stored(s);
		assertEquals(330200, school.getInt("city"));
		assertNotEquals(330106, school.getInt("county"));
	}

	@Test
	public void parentSeesSchoolAndLeavesTheClass() throws Exception {
		School s = school("红星" + Backend.newMobile() + "幼儿园", "小二班");
		// Sets tel and description, which KindergartenEditActivity shows below the name.
		Backend.post("/v1.7/school/modify", "token", s.leaderToken, "name", s.name, "tel", "010-61112222", "description", "公办幼儿园");
		String parent = Backend.newMobile();
		int stid = parent(parent, "小丽");
		joined(s, parent, stid);
		Host.login(parent, PW);
		Activity edit = Robolectric.buildActivity(KindergartenEditActivity.class).setup().get();
		Host.until(() -> s.name.equals(text(edit, R.id.title)), 10000);
		assertEquals(s.name, text(edit, R.id.garden_name));
		assertEquals("010-61112222", text(edit, R.id.phone));
		assertEquals("公办幼儿园", text(edit, R.id.garden_description));

		// On this screen the setting button starts leaving the class. It asks for confirmation
		// first, and ok() presses the positive button.
		edit.findViewById(R.id.setting).performClick();
		assertEquals("确定退出班级吗？", shadowOf(dialog()).getTitle());
		ok();
		Intent next = started(10000);
		assertEquals(SearchKindergartenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(edit.isFinishing());
		// After leaving, the backend reports the child with cid 0.
		assertEquals(0, student(parent, stid).getInt("cid"));
	}

	@Test
	public void parentOutsideAClassCannotLeave() {
		String parent = Backend.newMobile();
		parent(parent, "小军");
		Host.login(parent, PW);
		Activity edit = Robolectric.buildActivity(KindergartenEditActivity.class).setup().get();
		edit.findViewById(R.id.setting).performClick();
		ok();
		// A child that is in no class gets this toast, and the screen stays open.
		toast("孩子还没有加入班级");
		assertFalse(edit.isFinishing());
	}

	/** The device's photo gallery (MediaStore) holding one picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so it is shared by every provider instance. It must be set before the provider
		 * is created and queried; if it is null, the row holds null.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri reports the type "image/jpeg". insert, delete and update below change
			// nothing: they return null or 0.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
