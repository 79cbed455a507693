/*
 * Robolectric tests of a growth record's detail screen and its timeline row, run against the
 * backend. Each test makes a Family with a photo record, logs in as its guardian and waits for the
 * record on the timeline. It then likes, comments, shares, edits or deletes the record, and checks
 * the change through note, which reads the record back with the parent's token. The third test
 * seeds a comment from a bound member and follows the new-comment banner to the record.
 */
package com.belbelor.flowerkindergarten.growUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GrowDetailTest {

	@Before
	public void setUp() {
		// These tests create accounts and records at the backend, so it must be reachable first.
		Backend.ensureUp();
	}

	private static JSONObject note(Family f, int nid) {
		// Reads the record with f's token. The response's message tells whether it still exists.
		return f.get("/v1.7/note/get", "nid", "" + nid);
	}

	@Test
	public void detailLikesCommentsWithEmojiSharesModifiesAndDeletes() {
		Family f = new Family("小刚");
		// A record with one photo, so the photo count can be checked after the edit below.
		int nid = f.photoNote("看大象", "2025-03-01 10:00:00");
		GrowUpActivity g = f.guardianHome();
		Host.until(() -> Family.shows(g, "看大象"), 15000);
		Family.tapRecord(g, "看大象");
		GrowDetailActivity d = (GrowDetailActivity) Host.next(GrowDetailActivity.class, 10000);
		// Share and modify tapped before the record has loaded do nothing.
		for (int button : new int[] { R.id.share, R.id.modify }) {
			// Each button is reached through the setting menu. Tapped before the record loads,
			// neither starts a screen, which the next check confirms.
			d.findViewById(R.id.setting).performClick();
			d.findViewById(button).performClick();
		}
		assertEquals(null, shadowOf(d).getNextStartedActivity());
		TextView like = (TextView) d.findViewById(R.id.like);
		// The record counts as loaded once its text shows and the like label is back to its
		// unliked text.
		Host.until(() -> Family.shows(d, "看大象") && "赞".contentEquals(like.getText()), 10000);

		d.findViewById(R.id.like_layout).performClick();
		// A like flips the view's selected state. The backend count goes to 1, and the second tap
		// takes it back to 0.
		Host.until(like::isSelected, 10000);
		assertEquals(1, note(f, nid).optJSONObject("data").optInt("favourCount"));
		d.findViewById(R.id.like_layout).performClick();
		Host.until(() -> !like.isSelected(), 10000);
		assertEquals(0, note(f, nid).optJSONObject("data").optInt("favourCount"));

		d.findViewById(R.id.comment_layout).performClick();
		EditText edit = (EditText) d.findViewById(R.id.comment_edit);
		edit.setText("真可爱");
		// The cursor is put after the three typed characters, so the emoji is inserted at the end
		// of the text.
		edit.setSelection(3);
		d.findViewById(R.id.emoji_button).performClick();
		ViewPager pager = (ViewPager) d.findViewById(R.id.emojiViewPager);
		// The emoji pager appears through work posted on the main looper, so this wait has to let
		// the looper's clock run.
		Family.until(() -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0, 5000);
		// Taps the first emoji on the pager's first page.
		shadowOf((GridView) pager.getChildAt(0).findViewById(R.id.emojiGrid)).performItemClick(0);
		assertTrue(edit.getText().length() > 3);
		d.findViewById(R.id.comment_button).performClick();
		ListView comments = (ListView) d.findViewById(R.id.unScrollableListView);
		Host.until(() -> comments.getAdapter().getCount() == 1, 10000);
		String sent = note(f, nid).optJSONObject("data").optJSONArray("comments").optJSONObject(0).optString("content");
		// The emoji is sent as a bracketed code after the typed text.
		assertTrue(sent, sent.startsWith("真可爱[") && sent.endsWith("]"));

		d.findViewById(R.id.setting).performClick();
		d.findViewById(R.id.share).performClick();
		assertTrue(((Wechat.ShareParams) Platform.lastShared).url.endsWith("/web/note/" + nid));

		d.findViewById(R.id.setting).performClick();
		d.findViewById(R.id.modify).performClick();
		CreateGrowActivity c = (CreateGrowActivity) Host.next(CreateGrowActivity.class, 10000);
		EditText content = (EditText) c.findViewById(R.id.content);
		assertEquals("看大象", content.getText().toString());
		content.setText("看大象和长颈鹿");
		c.findViewById(R.id.complete_text).performClick();
		Host.until(c::isFinishing, 10000);
		assertEquals("看大象和长颈鹿", note(f, nid).optJSONObject("data").optString("description"));
		// Editing the text keeps the record's single photo.
		assertEquals(1, note(f, nid).optJSONObject("data").optJSONArray("photos").length());

		d.findViewById(R.id.setting).performClick();
		d.findViewById(R.id.delete).performClick();
		Family.answer(DialogInterface.BUTTON_POSITIVE);
		Host.until(d::isFinishing, 10000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// After the delete, reading the record no longer returns success.
		assertFalse("success".equals(note(f, nid).optString("message")));
	}

	@Test
	public void timelineRowLikesCommentsAndShares() {
		Family f = new Family("小丽");
		int nid = f.photoNote("学骑车", "2025-04-01 10:00:00");
		GrowUpActivity g = f.guardianHome();
		Host.until(() -> Family.shows(g, "学骑车"), 15000);

		((View) Host.find(g.getWindow().getDecorView(), "赞").getParent()).performClick();
		// Once the like is sent, the row's label switches to the cancel text.
		Host.until(() -> Family.shows(g, "取消"), 10000);
		assertEquals(1, note(f, nid).optJSONObject("data").optInt("favourCount"));

		((View) Host.find(g.getWindow().getDecorView(), "评论").getParent()).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.comment_edit)).setText("加油");
		popup.getContentView().findViewById(R.id.comment_button).performClick();
		Host.until(() -> Family.shows(g, "加油"), 10000);
		// The new comment is read from index 1 of the record's comments.
		assertEquals("加油", note(f, nid).optJSONObject("data").optJSONArray("comments").optJSONObject(1).optString("content"));

		((View) Host.find(g.getWindow().getDecorView(), "分享").getParent()).performClick();
		assertTrue(((Wechat.ShareParams) Platform.lastShared).url.endsWith("/web/note/" + nid));
	}

	@Test
	public void newCommentsOfFamilyShowOnTheTimelineAndOpenTheRecord() {
		Family f = new Family("小东");
		int nid = f.photoNote("堆雪人", "2025-01-20 10:00:00");
		Family grandma = f.kinsman("奶奶", "东东奶奶");
		// The bound member comments before the parent logs in, so the home screen's first load
		// counts it as new.
		Backend.post("/v1.7/note/comment", "token", grandma.token, "nid", "" + nid, "content", "真棒");
		GrowUpActivity g = f.guardianHome();
		Host.until(() -> Family.shows(g, "1条新评论"), 15000);

		g.findViewById(R.id.new_comment_layout).performClick();
		NewCommentListActivity list = (NewCommentListActivity) Host.next(NewCommentListActivity.class, 10000);
		Host.until(() -> Family.shows(list, "真棒") && Family.shows(list, "东东奶奶"), 10000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
		// Opening the list stores an empty string under the child's new-comment key.
		assertEquals("", prefs.getString("new_comment_" + f.stid, null));

		ListView lv = (ListView) list.findViewById(R.id.listView);
		shadowOf(lv).performItemClick(0);
		GrowDetailActivity d = (GrowDetailActivity) Host.next(GrowDetailActivity.class, 10000);
		// The row opens the detail screen with the record's nid as an intent extra.
		assertEquals(nid, d.getIntent().getIntExtra("nid", 0));
		Host.until(() -> Family.shows(d, "堆雪人"), 10000);
	}
}
