/*
 * Tests that the chat screen refuses some input on the device itself. For each case the message
 * list stays empty, and the other parent's fetch of the parents' group (type 1) returns nothing.
 * Both tests use a fresh ChatSchool, log in the first parent and open the class's group through
 * ChatTest's helpers.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.flowerkindergarten.classOfSchool.ChatSchool.PW;
import static com.belbelor.flowerkindergarten.classOfSchool.ChatTest.adapter;
import static com.belbelor.flowerkindergarten.classOfSchool.ChatTest.edit;
import static com.belbelor.flowerkindergarten.classOfSchool.ChatTest.parentsGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the chat's code refuses or drops: nothing of it reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void parentsGetNoMentionNorGuideAndEmptyTextOrAShortHoldSendNothing() throws Exception {
		ChatSchool s = new ChatSchool();
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		// Parents get no guide button; staff do (see ChatTest's guide test).
		assertEquals(View.GONE, chat.findViewById(R.id.show_guide).getVisibility());
		// Empties the queue of started-for-result intents, so the null checked after typing "@"
		// comes from that keystroke alone.
		while (shadowOf(chat).getNextStartedActivityForResult() != null) {
		}
		edit(chat).append("@");
		// For staff, "@" starts the member picker with request code 5; for a parent it starts
		// nothing.
		assertNull(shadowOf(chat).getNextStartedActivityForResult());

		edit(chat).setText("");
		edit(chat).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Sending an empty box from the keyboard adds no row.
		assertEquals(0, adapter(chat).getCount());

		Host.click(chat, "语音");
		View hold = chat.findViewById(R.id.voiceRecordButton);
		long t = SystemClock.uptimeMillis();
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// what the recorder would have written (Robolectric's recorder writes nothing)
		File amr = ChatTest.recorderOutput(chat);
		// Writes a short file at the recorder's output path.
		Files.write(amr.toPath(), "#!AMR\n".getBytes("ISO-8859-1"));
		// Let go 300 ms after the press; a hold of 1200 ms in ChatTest does send. A hold this
		// short deletes the file and sends nothing.
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(amr.exists());
		assertEquals(0, adapter(chat).getCount());
		assertEquals(0, ChatSchool.fetch(s.parent2Token, 1).length());
	}

	@Test
	public void aCancelledOrUnreadablePickAndACameraWithoutStorageSendNothing() throws Exception {
		ChatSchool s = new ChatSchool();
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		Host.click(chat, "更多");
		Host.until(() -> chat.findViewById(R.id.shareMoreMenuView).getVisibility() == View.VISIBLE, 5000);

		Host.click(chat, "图片");
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// A cancelled gallery pick is dropped without a toast.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		Host.click(chat, "图片");
		pick = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
				new android.content.Intent().setData(Uri.parse("content://com.example.gallery/photos/404")));
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());

		// the camera left without a photo; then a photo taken while the screen was made anew
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.click(chat, "拍照");
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A new screen with the same intent has never started the camera itself. A camera result
		// delivered to it with request code 1 must not add a row.
		MessageListActivity again = Robolectric.buildActivity(MessageListActivity.class, chat.getIntent()).setup().get();
		shadowOf(again).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(0, adapter(again).getCount());

		// With storage unmounted, a camera result gives the no-SD-card toast instead of a row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Host.click(chat, "拍照");
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("找不到SD卡", ShadowToast.getTextOfLatestToast());
		assertEquals(0, adapter(chat).getCount());
		assertEquals(0, ChatSchool.fetch(s.parent2Token, 1).length());
	}
}
