package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.flowerkindergarten.classOfSchool.ChatSchool.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.MD5;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lib.CycleViewPager;
import com.tordara.yey.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The chat jobs: the parents' group of a class and the school's teachers' group. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	// ---- driving the screens

	/** The staff member logs in and waits for the home's school (its group tile opens the teachers' group). */
	static Activity staffHome(ChatSchool s, String mobile) {
		Activity home = Host.shown(Host.login(mobile, PW));
		Host.until(() -> MyApplication.currentSchool != null && MyApplication.currentSchool.optInt("scid") == s.scid, 10000);
		return home;
	}

	/** Taps the home's group tile. */
	static ActivityController<MessageListActivity> teachersGroup(Activity home) {
		home.findViewById(R.id.teacher_group).performClick();
		return follow(MessageListActivity.class);
	}

	/** The class list of the parents' groups (the classes the backend lists for this user), then a tap on the class. */
	static ActivityController<MessageListActivity> parentsGroup(String token) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassListActivity.class).putExtra("type", 1)
				.putExtra("title", "家园互动").putExtra("classArray", ChatSchool.classes(token).toString());
		Activity list = Robolectric.buildActivity(ClassListActivity.class, i).setup().get();
		ListView lv = list.findViewById(R.id.listView);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return follow(MessageListActivity.class);
	}

	/** Creates the next started activity of that class, keeping its controller for its later lifecycle. */
	static <T extends Activity> ActivityController<T> follow(Class<T> c) {
		Intent[] in = new Intent[1];
		Host.until(() -> (in[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& in[0].getComponent().getClassName().equals(c.getName()), 10000);
		return Robolectric.buildActivity(c, in[0]).setup();
	}

	static ListView list(Activity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.messageList)).getRefreshableView();
	}

	static MessageListAdapter adapter(Activity chat) {
		return (MessageListAdapter) ((HeaderViewListAdapter) list(chat).getAdapter()).getWrappedAdapter();
	}

	static JSONObject row(Activity chat, int i) {
		return (JSONObject) adapter(chat).getItem(i < 0 ? adapter(chat).getCount() + i : i);
	}

	/** The row's view as the list shows it. */
	static View rowView(Activity chat, int i) {
		return adapter(chat).getView(i < 0 ? adapter(chat).getCount() + i : i, null, list(chat));
	}

	static EditText edit(Activity chat) {
		return chat.findViewById(R.id.chatMessageEditText);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the newest row has reached that send status. */
	static void untilLast(Activity chat, int status) {
		Host.until(() -> row(chat, -1).optInt("status") == status, 10000);
	}

	static String contents(JSONArray fetched) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fetched.length(); i++) {
			JSONObject o = fetched.optJSONObject(i);
			sb.append(o.optString("action")).append(':').append(o.optString("text")).append(o.has("image") ? "[image]" : "")
					.append(o.has("voice") ? "[voice]" : "").append(o.has("forId") ? "#" + o.optString("forId") : "").append('\n');
		}
		return sb.toString();
	}

	/** A JPEG as a camera or the gallery would hold it. */
	static File picture(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(10, 10, w / 2, h / 2);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	// ---- 1. open a group

	@Test
	public void openTeachersGroupShowsNewestPageOlderOnPullDownAndKeepsTheDraft() throws Exception {
		ChatSchool s = new ChatSchool();
		Activity home = staffHome(s, s.teacher);
		for (int i = 1; i <= 22; i++) {
			s.send(s.leaderToken, 2, "通知" + i);
		}
		ActivityController<MessageListActivity> c = teachersGroup(home);
		MessageListActivity chat = c.get();
		assertEquals(s.name + "(1)", text(chat, R.id.title));
		Host.until(() -> adapter(chat).getCount() == 20 && row(chat, -1).optString("content").equals("通知22"), 10000);
		assertEquals("通知3", row(chat, 0).optString("content"));
		assertEquals(0, MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_TEACHERS, 0));

		// pull the list down from its top
		list(chat).setSelection(0);
		Host.until(() -> list(chat).getFirstVisiblePosition() <= 1, 5000);
		pullDown(chat);
		Host.until(() -> adapter(chat).getCount() == 22, 10000);
		assertEquals("通知1", row(chat, 0).optString("content"));

		// a draft left in the box comes back when the group is opened again
		edit(chat).setText("明天开会");
		Host.click(chat, "返回");
		assertTrue(chat.isFinishing());
		c.pause().stop().destroy();
		MessageListActivity again = teachersGroup(home).get();
		assertEquals("明天开会", edit(again).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.chatMessageSend).getVisibility());
	}

	/** A finger pulls the list down and lets go. */
	static void pullDown(Activity chat) {
		View v = chat.findViewById(R.id.messageList);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 600; y += 30) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	@Test
	public void openParentsGroupFromTheClassList() throws Exception {
		ChatSchool s = new ChatSchool();
		s.send(s.parent2Token, 1, "大家好");
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		assertEquals("大一班(2)", text(chat, R.id.title));
		Host.until(() -> adapter(chat).getCount() == 1, 10000);
		assertEquals("大家好", row(chat, 0).optString("content"));
		assertEquals("小红爸爸", row(chat, 0).optString("userFrom"));
		assertEquals(0, MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, s.cid));
	}
}
