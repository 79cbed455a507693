/*
 * Exercises the emoji keyboard of the comment popup, and the way emoji keys show in comments and
 * chat. Helpers open the popup through a timeline row, read the private commentPopup field, open
 * the emoji pager and tap cells of the grid currently on screen. Each grid has 21 cells, where
 * cell 20 deletes and the others insert a bracketed key at the cursor. The tests check the text
 * and cursor after each tap, and that keys stored on the server come back as ImageSpans when
 * shown.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

	@Before
	public void setUp() {
		// Each test publishes notes or sends chats to the backend and reads them back.
		Backend.ensureUp();
	}

	/** The comment box a timeline row's 评论 opens (a popup window). */
	static View commentBox(Activity home) throws Exception {
		home.findViewById(R.id.comment_layout).performClick();
		// Reads the private field commentPopup by reflection. Renaming it in GrowUpActivity breaks
		// every test here.
		Field f = GrowUpActivity.class.getDeclaredField("commentPopup");
		f.setAccessible(true);
		View box = ((PopupWindow) f.get(home)).getContentView();
		// The popup appears asynchronously, so the test waits up to 5 s for its content to be
		// shown.
		Host.until(() -> box.isShown(), 5000);
		return box;
	}

	/** Taps a cell of the emoji page on screen. */
	static void tap(ViewPager pager, int cell) {
		// All 21 cells must be laid out, so that child index cell is the same as adapter position
		// cell.
		Host.until(() -> grid(pager) != null && grid(pager).getChildCount() == 21, 5000);
		GridView g = grid(pager);
		// Passes cell as both position and id, so the click handler sees the tapped cell.
		g.performItemClick(g.getChildAt(cell), cell, cell);
	}

	static GridView grid(ViewPager pager) {
		// The pager keeps neighbour pages attached as well, so the one on screen has to be picked
		// out.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one on screen.
			// Offscreen pages sit one page width away from it.
			if (page.getLeft() == pager.getScrollX()) {
				return (GridView) page.findViewById(R.id.emojiGrid);
			}
		}
		// null while no page lines up, for example during a scroll, and tap keeps polling.
		return null;
	}

	static ViewPager openEmoji(View box) {
		ViewPager pager = (ViewPager) box.findViewById(R.id.emojiViewPager);
		box.findViewById(R.id.emoji_button).performClick();
		// The emoji pager becomes visible asynchronously after the emoji button is clicked.
		Host.until(() -> pager.getVisibility() == View.VISIBLE, 5000);
		return pager;
	}

	@Test
	public void emojiKeysGoIntoACommentAndShowAsImages() throws Exception {
		String mobile = Backend.newMobile();
		String t = Media.parentWithChild(mobile, "pw123456");
		// The note id is kept to read the stored comment back from the server.
		int nid = Backend.post("/v1.7/note/publish", "token", t, "description", "画画").optJSONObject("data").optInt("nid");
		Activity home = Media.home(mobile, "pw123456", "画画");
		View box = commentBox(home);
		EditText edit = (EditText) box.findViewById(R.id.comment_edit);
		edit.setText("好棒");
		// The cursor goes between 好 and 棒, so the insert lands mid-text.
		edit.setSelection(1);

		ViewPager pager = openEmoji(box);
		tap(pager, 0);
		// Cell 0 of page 0 inserts [微笑] at the cursor.
		assertEquals("好[微笑]棒", edit.getText().toString());
		// The cursor moves past the inserted key: 1 + 4 characters of [微笑] = 5.
		assertEquals(5, edit.getSelectionStart());
		// Switches without animation, so grid() finds page 1 lined up at once.
		pager.setCurrentItem(1, false);
		tap(pager, 3);
		// With 20 keys to a page, page 1 cell 3 is key index 1 × 20 + 3 = 23.
		String key = MyApplication.mEmojiExpressManager.getKeyByIndex(23);
		assertEquals("好[微笑]" + key + "棒", edit.getText().toString());
		tap(pager, 20);
		// Delete, with the cursor right after a key, removes the whole bracketed key, and the
		// cursor returns to 5.
		assertEquals("好[微笑]棒", edit.getText().toString());
		assertEquals(5, edit.getSelectionStart());

		box.findViewById(R.id.comment_button).performClick();
		// Polls the whole window until a TextView contains 棒, meaning the posted comment has been
		// drawn.
		Host.until(() -> find(home.getWindow().getDecorView(), "棒") != null, 15000);
		JSONObject note = Backend.post("/v1.7/note/get", "token", t, "nid", "" + nid).optJSONObject("data");
		// The server stores the key as plain text, not as an image.
		assertEquals("好[微笑]棒", note.optJSONArray("comments").optJSONObject(0).optString("content"));
		TextView shown = find(home.getWindow().getDecorView(), "棒");
		Spanned text = (Spanned) shown.getText();
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		// Exactly one key in the shown comment is replaced by an image.
		assertEquals(1, images.length);
		// The image starts right after 好, so only the key's characters are covered by the span.
		assertEquals("好", text.subSequence(0, text.getSpanStart(images[0])).toString());
	}

	@Test
	public void deleteTakesOneCharacterWithoutAnOpeningBracketAndNothingAtTheStart() throws Exception {
		String mobile = Backend.newMobile();
		String t = Media.parentWithChild(mobile, "pw123456");
		Backend.post("/v1.7/note/publish", "token", t, "description", "跳绳");
		View box = commentBox(Media.home(mobile, "pw123456", "跳绳"));
		EditText edit = (EditText) box.findViewById(R.id.comment_edit);
		ViewPager pager = openEmoji(box);
		// A closing bracket with no opening bracket before it does not count as a key.
		edit.setText("好]看");
		edit.setSelection(2);
		tap(pager, 20);
		// The cursor is after ], so only that one character goes.
		assertEquals("好看", edit.getText().toString());
		edit.setSelection(2);
		tap(pager, 20);
		// The cursor is after 看, and an ordinary character is deleted on its own.
		assertEquals("好", edit.getText().toString());
		edit.setSelection(0);
		tap(pager, 20);
		// With the cursor at 0 there is nothing before it, and delete changes nothing.
		assertEquals("好", edit.getText().toString());
	}

	@Test
	public void emojiKeysInAChatMessageShowAsImages() {
		String leader = Backend.newMobile(), teacher = Backend.newMobile();
		// A school with a leader account gives the chat a sender and a receiver.
		Backend.school("星星幼儿园", leader, "pw123456");
		// Imports the second number into the school with role 8.
		Backend.post("/v1.7/user/import", "token", Backend.token(leader, "pw123456"), "role", "8", "users",
				"{\"0\":{\"name\":\"王老师\",\"mobile\":\"" + teacher + "\"}}");
		// The imported account gets its password through an SMS code reset, so it can sign in with
		// a known password.
		Backend.post("/v1.7/token/sendSMSCode", "mobile", teacher, "template", "4");
		Backend.post("/v1.7/user/resetPasswd", "appId", "1", "mobile", teacher, "password", "pw123456", "smsCode", Backend.smsCode(teacher));
		// The chat text ends with a key, which must show as an image on the leader's side.
		Backend.post("/v1.7/chat/send", "token", Backend.token(teacher, "pw123456"), "type", "2", "text", "早上好[微笑]");
		Activity main = Host.login(leader, "pw123456");
		// The leader opens the chat from the teacher_group entry on the shown screen.
		Host.shown(main).findViewById(R.id.teacher_group).performClick();
		Activity chat = Host.next(com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity.class, 5000);
		Host.until(() -> find(chat.getWindow().getDecorView(), "早上好") != null, 15000);
		Spanned text = (Spanned) find(chat.getWindow().getDecorView(), "早上好").getText();
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, images.length);
		// The key follows 早上好, so the image span starts at index 3.
		assertEquals(3, text.getSpanStart(images[0]));
	}

	/**
	 * Depth-first search of the view tree. It returns the first TextView in tree order whose text
	 * contains part, or null.
	 */
	static TextView find(View v, String part) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
			return (TextView) v;
		}
		// The instanceof check inside the loop condition lets plain views end the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView f = find(((ViewGroup) v).getChildAt(i), part);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
