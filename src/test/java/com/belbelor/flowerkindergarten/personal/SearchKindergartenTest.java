/*
 * Robolectric tests of the school search screen against the backend process. Schools, classes and
 * parents come from KindergartenFixture's statics. A test then types a keyword, or picks a
 * province, city and county, runs the search, and acts on a result row. The screen switches
 * between a search layout and an apply layout, so the tests wait on visibility. The backend is
 * then asked directly whether an application exists. list, schools and pullUp reach into the
 * pull-to-refresh widget to count results and to trigger paging.
 */
package com.belbelor.flowerkindergarten.personal;

import static com.belbelor.flowerkindergarten.personal.KindergartenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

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

/** A parent finds a school (keyword or district, paging) and applies for a class, or revokes. */
@RunWith(RobolectricTestRunner.class)
public class SearchKindergartenTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void parentFindsSchoolFromTimelineAppliesAndRevokes() {
		// Putting a fresh phone number into the name keeps this school unique, so the keyword
		// search matches only it.
		School s = school("晨光" + Backend.newMobile() + "幼儿园", "小一班");
		String parent = Backend.newMobile();
		parent(parent, "小明");
		Activity main = Host.login(parent, PW);
		// The new parent's empty-timeline hint shows the main screen has finished loading before
		// the kindergarten entry is tapped.
		Host.until(() -> Host.screen(main).contains("还没有成长记录，点击右上角发布"), 15000);
		Host.shown(main).findViewById(R.id.kindergarten_layout).performClick();
		// With no school joined, tapping the entry asks first; confirming opens the search screen.
		assertEquals("您还没有加入学校，需要现在加入吗？", shadowOf(dialog()).getTitle());
		ok();
		Activity search = Host.next(SearchKindergartenActivity.class, 10000);
		Host.until(() -> search.findViewById(R.id.search_layout).getVisibility() == View.VISIBLE, 10000);
		assertEquals("搜索幼儿园", text(search, R.id.title));

		EditText keyWord = search.findViewById(R.id.keyWord);
		keyWord.setText(s.name);
		// The keyboard's search action starts the search the same way the button does.
		keyWord.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		row(list(search), s.name).findViewById(R.id.request).performClick();
		assertEquals("请选择班级", shadowOf(dialog()).getTitle());
		pick("小一班");
		toast("申请成功");
		// A successful application switches the screen from the search layout to the apply layout,
		// which shows the pending request.
		Host.until(() -> search.findViewById(R.id.apply_layout).getVisibility() == View.VISIBLE, 10000);
		assertEquals("我的申请", text(search, R.id.title));
		assertEquals("申请学校：" + s.name, text(search, R.id.school));
		assertEquals("申请班级：小一班", text(search, R.id.class_of_school));
		assertEquals("申请孩子：小明", text(search, R.id.child));
		assertEquals("申请状态：审核中", text(search, R.id.status));
		String token = Backend.token(parent, PW);
		// Checks from another device that the backend recorded the application against the chosen
		// class id.
		JSONObject gate = Backend.post("/v1.7/gate/getByStudent", "token", token).optJSONObject("data");
		assertEquals(s.cid, gate.optJSONObject("class").optInt("cid"));

		search.findViewById(R.id.revoke).performClick();
		assertEquals("确定撤销申请吗？", shadowOf(dialog()).getTitle());
		ok();
		Host.until(() -> search.findViewById(R.id.search_layout).getVisibility() == View.VISIBLE, 10000);
		// After revoking, the backend answers with null data, and the screen is back on the search
		// layout.
		assertTrue(Backend.post("/v1.7/gate/getByStudent", "token", token).isNull("data"));
	}

	@Test
	public void searchByDistrictPagesOnPullUp() {
		// Every school is created in the same county, so this district holds at least eleven
		// schools, more than one page of ten.
		for (int i = 0; i < 11; i++) {
			school("海淀" + i + "号幼儿园", "大班");
		}
		String parent = Backend.newMobile();
		parent(parent, "小红");
		Host.login(parent, PW);
		Activity search = Robolectric.buildActivity(SearchKindergartenActivity.class).setup().get();
		Host.until(() -> search.findViewById(R.id.search).getVisibility() == View.VISIBLE, 10000);
		// The click is repeated on each poll until a dialog shows, because clicks that come before
		// the picker is ready open nothing.
		Host.until(() -> search.findViewById(R.id.province).performClick() && shownDialog() != null, 10000);
		pick("北京市");
		search.findViewById(R.id.city).performClick();
		pick("北京市");
		search.findViewById(R.id.county).performClick();
		pick("海淀区");
		assertEquals("海淀区", text(search, R.id.county));
		Host.click(search, "搜索");
		// The first page holds exactly ten schools.
		Host.until(() -> schools(search) == 10, 10000);

		// Dragging up past the end of the list asks for the next page; more than ten rows
		// afterwards shows that the page was appended.
		pullUp((PullToRefreshListView) search.findViewById(R.id.pullToRefreshListView));
		Host.until(() -> schools(search) > 10, 10000);
	}

	@Test
	public void emptySearchIsRefusedAndAChildInAClassCannotApply() {
		School s = school("启明" + Backend.newMobile() + "幼儿园", "中一班");
		String parent = Backend.newMobile();
		joined(s, parent, parent(parent, "小刚"));
		Host.login(parent, PW);
		Activity search = Robolectric.buildActivity(SearchKindergartenActivity.class).setup().get();
		Host.until(() -> search.findViewById(R.id.search_layout).getVisibility() == View.VISIBLE, 10000);
		EditText keyWord = search.findViewById(R.id.keyWord);
		// A search with neither a keyword nor a district is refused with a toast and leaves the
		// list empty.
		keyWord.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		toast("请至少输入一项信息");
		assertEquals(0, schools(search));

		keyWord.setText(s.name);
		keyWord.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		row(list(search), s.name).findViewById(R.id.request).performClick();
		pick("中一班");
		// For a child already in a class, the application is refused with a toast and the apply
		// layout stays hidden.
		toast("孩子已经加入班级");
		assertEquals(View.GONE, search.findViewById(R.id.apply_layout).getVisibility());
	}

	static ListView list(Activity search) {
		// The pull-to-refresh widget wraps a plain ListView, and the result rows live in that
		// ListView.
		return ((PullToRefreshListView) search.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
	}

	static int schools(Activity search) {
		// The ListView wraps its adapter in a HeaderViewListAdapter for the header and footer, so
		// the wrapped count is the number of schools alone.
		return ((HeaderViewListAdapter) list(search).getAdapter()).getWrappedAdapter().getCount();
	}

	/** Scrolls to the end of the list and drags it up past the footer, then lets go. */
	static void pullUp(PullToRefreshListView p) {
		ListView l = p.getRefreshableView();
		// Selects the second-to-last position, then measures and lays the list out at its current
		// size, so its end is visible and the widget treats the drag as a pull from the bottom.
		l.setSelection(l.getAdapter().getCount() - 2);
		l.measure(MeasureSpec.makeMeasureSpec(l.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(l.getHeight(), MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		assertTrue(l.getLastVisiblePosition() >= l.getAdapter().getCount() - 2);
		long t = SystemClock.uptimeMillis();
		// The drag starts in the middle, 10 pixels above the bottom edge.
		float x = p.getWidth() / 2f, y = p.getHeight() - 10;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 40 pixels, 10 ms apart, lift the finger 400 pixels in all. The last move is
		// at y - 400, the same point as the up event at t + 120.
		for (int i = 1; i <= 10; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
	}
}
