/*
 * Exercises screens that nothing else in the app starts (PersonalActivity, MyFamilyActivity,
 * ApplyActivity and FeatureSetActivity), so each test builds them directly after logging in. Data
 * is set up through KindergartenFixture and Backend, including schools, classes, parents with
 * children, and join requests. The tests then check text on screen, the next started intent,
 * toasts, dialogs, and the user and student records read back from the backend.
 */
package com.belbelor.flowerkindergarten.personal;

import static com.belbelor.flowerkindergarten.personal.KindergartenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older-version screens (v1.0, over https), started directly as nothing in this version starts them. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test can assume the backend is reachable before it posts
		// anything.
		Backend.ensureUp();
	}

	/** PersonalActivity lives in the personal tab's group (its dialogs take the group's window). */
	static Activity personal() {
		// PersonalActivity is started through the group's startSubActivity with the id
		// "PersonalActivity". After draining, the group's LocalActivityManager holds it as the
		// current activity.
		PersonalActivityGroup group = Robolectric.buildActivity(PersonalActivityGroup.class).setup().get();
		group.startSubActivity("PersonalActivity", new Intent(group, PersonalActivity.class));
		Host.drain();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void personalShowsTheUserAndPreviewsTheSchool() {
		School s = school("阳光" + Backend.newMobile() + "幼儿园", "小一班");
		String parent = Backend.newMobile();
		joined(s, parent, parent(parent, "小明"));
		Host.login(parent, PW);
		Activity me = personal();
		// The shown name is "用户" followed by the mobile from index 7 onward; for example,
		// 13800001234 gives "用户1234".
		Host.until(() -> ("用户" + parent.substring(7)).equals(text(me, R.id.text_line1_1)), 10000);
		// A parent whose child is in a class sees "我的家庭" in this slot.
		assertEquals("我的家庭", text(me, R.id.familyOrApply));
		Host.click(me, "幼儿园预览");
		Intent page = started(10000);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("幼儿园预览", page.getStringExtra("title"));
		assertTrue(page.getStringExtra("webUrl").endsWith("/web/school/" + s.scid));
	}

	@Test
	public void personalWithoutSchoolOpensTheSearchAndLogsOut() {
		String parent = Backend.newMobile();
		parent(parent, "小红");
		Host.login(parent, PW);
		// The token is kept before logging out, so the backend can be asked afterwards whether it
		// still works.
		String token = MyApplication.mLoginManager.getRememberToken();
		Activity me = personal();
		Host.click(me, "幼儿园预览");
		// Without a school, the preview entry opens the school search instead of the web page.
		assertEquals(SearchKindergartenActivity.class.getName(), started(10000).getComponent().getClassName());

		Host.click(me, "退出登录");
		assertEquals("确定退出登录吗？", shadowOf(dialog()).getTitle());
		ok();
		assertEquals(NormalActivityGroup.class.getName(), started(10000).getComponent().getClassName());
		// Logging out invalidates the token at the backend, so user/get answers "token无效".
		assertEquals("token无效", Backend.post("/v1.7/user/get", "token", token).optString("message"));
	}

	@Test
	public void familyListsMembersAndBuildsAFamily() {
		String parent = Backend.newMobile();
		parent(parent, "小刚");
		Host.login(parent, PW);
		Activity family = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
		ListView list = family.findViewById(R.id.listView);
		// The child's row carries the "孩子" label.
		assertTrue(has(row(list, "小刚"), "孩子"));
		row(list, "用户" + parent.substring(7));
		Host.click(family, "组建家庭");
		Intent build = started(5000);
		assertEquals(CreateFamilyActivity.class.getName(), build.getComponent().getClassName());
		// "组建家庭" opens CreateFamilyActivity with mode 2. The default of -1 makes a missing extra
		// fail the check.
		assertEquals(2, build.getIntExtra("mode", -1));
	}

	@Test
	public void familyWithoutAChildCannotBeBuilt() {
		String parent = Backend.newMobile();
		// The parent signs up but gets no child. With no child, building a family is refused and
		// the member list stays empty.
		Backend.signUp(parent, PW, MyApplication.ROLE_PARENT);
		Host.login(parent, PW);
		Activity family = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
		loaded(family);
		Host.click(family, "组建家庭");
		toast("当前用户不能组建家庭");
		assertEquals(0, ((ListView) family.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void teacherPassesAndRejectsRequestsAndSwitchesClass() throws Exception {
		School s = school("星星" + Backend.newMobile() + "幼儿园", "空班");
		// The first part of the split is the teacher's login mobile, and the second part is passed
		// to newClass. Class a (甲班) gets both join requests.
		String[] t = teacher(s, "王老师").split("/");
		int a = newClass(s, "甲班", t[1]);
		newClass(s, "乙班", t[1]);
		String p1 = Backend.newMobile(), p2 = Backend.newMobile();
		int kid1 = parent(p1, "小东"), kid2 = parent(p2, "小西");
		// Both parents ask to join class a through the backend before the teacher logs in, so
		// ApplyActivity finds two pending requests.
		Backend.post("/v1.7/gate/create", "token", Backend.token(p1, PW), "cid", "" + a, "stid", "" + kid1);
		Backend.post("/v1.7/gate/create", "token", Backend.token(p2, PW), "cid", "" + a, "stid", "" + kid2);
		Activity main = Host.login(t[0], PW);
		Host.until(() -> Host.screen(main).contains(s.name), 15000);
		Activity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		Host.until(() -> "甲班".equals(text(apply, R.id.title)), 10000);
		// The rows live in the refreshable ListView inside the PullToRefreshListView.
		ListView list = ((PullToRefreshListView) apply.findViewById(R.id.pullToRefreshListView)).getRefreshableView();

		row(list, "小东").findViewById(R.id.request).performClick();
		Host.until(() -> has(row(list, "小东"), "已通过"), 10000);
		row(list, "小西").findViewById(R.id.reject).performClick();
		Host.until(() -> has(row(list, "小西"), "已拒绝"), 10000);
		// Passing a request puts the child in class a. Rejecting one leaves the child with cid 0.
		assertEquals(a, student(p1, kid1).getInt("cid"));
		assertEquals(0, student(p2, kid2).getInt("cid"));

		Host.click(apply, "切换");
		assertEquals("请选择班级", shadowOf(dialog()).getTitle());
		pick("乙班");
		Host.until(() -> "乙班".equals(text(apply, R.id.title)), 10000);
		// After switching to 乙班, the list reloads for that class, and the row of the child
		// admitted to 甲班 disappears.
		Host.until(() -> shows(list, "小东") == null, 10000);
	}

	@Test
	public void teacherWithoutClassesCannotSwitch() {
		School s = school("新苗" + Backend.newMobile() + "幼儿园", "小班");
		String teacher = teacher(s, "赵老师").split("/")[0];
		Activity main = Host.login(teacher, PW);
		Host.until(() -> Host.screen(main).contains(s.name), 15000);
		Activity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		Host.click(apply, "切换");
		// This teacher has no class to switch to, so "切换" shows a toast instead of the class
		// dialog.
		toast("没有可切换的班级");
	}

	@Test
	public void featureSetSwitchesClassNotificationsOff() throws Exception {
		String parent = Backend.newMobile();
		parent(parent, "小北");
		Host.login(parent, PW);
		Activity set = Robolectric.buildActivity(FeatureSetActivity.class).setup().get();
		Switch classNotice = set.findViewById(R.id.switch_notice);
		// Class notifications start switched on, and the second notice line stays GONE.
		Host.until(classNotice::isChecked, 10000);
		assertEquals(View.GONE, set.findViewById(R.id.line_notice_set2).getVisibility());
		classNotice.performClick();
		String token = Backend.token(parent, PW);
		// Polls the backend until banNotify holds one entry, since the switch change is sent
		// asynchronously.
		Host.until(() -> Backend.post("/v1.7/user/get", "token", token).optJSONObject("data").optJSONArray("banNotify").length() == 1, 10000);
		JSONObject user = Backend.post("/v1.7/user/get", "token", token).optJSONObject("data");
		// Turning the switch off stores 1 in banNotify, and the switch ends up unchecked.
		assertEquals(1, user.getJSONArray("banNotify").getInt(0));
		assertFalse(classNotice.isChecked());
	}
}
