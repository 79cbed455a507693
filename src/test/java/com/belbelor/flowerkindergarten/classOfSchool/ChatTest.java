/*
 * Tests of the two chats under Robolectric against a live backend. A test reaches
 * MessageListActivity either from a staff home's group tile (the teachers' group) or from a
 * ClassListActivity fed the backend's class list (the parents' group). follow builds whichever
 * activity was started. list, adapter and row unwrap the pull-to-refresh list down to the
 * MessageListAdapter, whose items are JSONObjects; a negative index counts from the end. A test
 * acts through the screen, then checks what a second member receives by ChatSchool.fetch, with
 * contents turning that reply into one line per message.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.flowerkindergarten.classOfSchool.ChatSchool.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The chats: the parents' group of a class and the school's teachers' group. */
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
		// The home loads its school on its own; the tile is tapped only once
		// MyApplication.currentSchool carries this fixture's scid.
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
		// type 1 with the backend's own class list is what the parents' group list is opened with.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassListActivity.class).putExtra("type", 1)
				.putExtra("title", "家园互动").putExtra("classArray", ChatSchool.classes(token).toString());
		Activity list = Robolectric.buildActivity(ClassListActivity.class, i).setup().get();
		ListView lv = list.findViewById(R.id.listView);
		// Row 0 is the fixture's only class.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return follow(MessageListActivity.class);
	}

	/** Creates the next started activity of that class, keeping its controller for its later lifecycle. */
	static <T extends Activity> ActivityController<T> follow(Class<T> c) {
		// A one-element array so the lambda can store the intent it found. Each poll removes one
		// started intent, so intents for other activities are thrown away while waiting.
		Intent[] in = new Intent[1];
		Host.until(() -> (in[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& in[0].getComponent().getClassName().equals(c.getName()), 10000);
		// setup runs the activity through create, start and resume; the controller is returned so
		// a test can tear it down later.
		return Robolectric.buildActivity(c, in[0]).setup();
	}

	static ListView list(Activity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.messageList)).getRefreshableView();
	}

	static MessageListAdapter adapter(Activity chat) {
		// The pull-to-refresh list wraps its adapter with header views; the wrapped adapter counts
		// messages alone, from 0.
		return (MessageListAdapter) ((HeaderViewListAdapter) list(chat).getAdapter()).getWrappedAdapter();
	}

	static JSONObject row(Activity chat, int i) {
		// i = -1 gives getCount() - 1, the newest row.
		return (JSONObject) adapter(chat).getItem(i < 0 ? adapter(chat).getCount() + i : i);
	}

	/** The row's view as the list shows it. */
	static View rowView(Activity chat, int i) {
		// A null convertView builds a fresh view each call, so a test fetches the row again after
		// its state changes.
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
			// Each message becomes one line, e.g. a sent picture gives "SEND:[image]" and a revoke
			// of message 42 with no text gives "DELETE:#42".
			sb.append(o.optString("action")).append(':').append(o.optString("text")).append(o.has("image") ? "[image]" : "")
					.append(o.has("voice") ? "[voice]" : "").append(o.has("forId") ? "#" + o.optString("forId") : "").append('\n');
		}
		return sb.toString();
	}

	/** A JPEG as a camera or the gallery would hold it. */
	static File picture(File f, int w, int h) throws Exception {
		// Written as a real JPEG of the given size, so the chat can decode it like a camera or
		// gallery file.
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(10, 10, w / 2, h / 2);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	// ---- open a group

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
		// Opening the group clears its unread count.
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
		// The first screen goes through its whole teardown, so the draft is read back by a new
		// instance.
		c.pause().stop().destroy();
		MessageListActivity again = teachersGroup(home).get();
		assertEquals("明天开会", edit(again).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.chatMessageSend).getVisibility());
		// the teachers' draft is not the parents' group's
		assertEquals("", edit(parentsGroup(s.teacherToken).get()).getText().toString());
	}

	@Test
	public void aVoiceMessageOnTheOlderPageIsDownloadedWhenPulledDown() throws Exception {
		ChatSchool s = new ChatSchool();
		Activity home = staffHome(s, s.teacher);
		String url = uploadVoice(s.leaderToken);
		ChatSchool.ok(Backend.post("/v1.7/chat/send", "token", s.leaderToken, "type", "2", "voice", url, "external", "{\"duration\":1}"));
		for (int i = 1; i <= 20; i++) {
			s.send(s.leaderToken, 2, "通知" + i);
		}
		MessageListActivity chat = teachersGroup(home).get();
		Host.until(() -> adapter(chat).getCount() == 20, 10000);
		list(chat).setSelection(0);
		Host.until(() -> list(chat).getFirstVisiblePosition() <= 1, 5000);
		pullDown(chat);
		Host.until(() -> adapter(chat).getCount() == 21, 10000);
		assertEquals(2, row(chat, 0).optInt("mediaType"));
		// The cache file is <app_name>/Sound/<MD5 of the url>.amr on external storage.
		File cached = new File(Environment.getExternalStorageDirectory(),
				chat.getString(R.string.app_name) + "/Sound/" + MD5.getMD5(url) + ".amr");
		Host.until(cached::exists, 10000);
	}

	/** Uploads a voice recording as another member's device does; returns its url. */
	static String uploadVoice(String token) throws Exception {
		// A multipart body built by hand with boundary "b": a token field and one voices[0] part
		// named v.amr.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://res.example/v1.7/voice/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		c.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
				+ "\r\n--b\r\nContent-Disposition: form-data; name=\"voices[0]\"; filename=\"v.amr\"\r\nContent-Type: audio/amr\r\n\r\n"
				+ "#!AMR\n\r\n--b--\r\n").getBytes("UTF-8"));
		JSONObject d = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data");
		// The reply's data is keyed per upload; the url of its first entry is returned.
		return d.getJSONObject(d.keys().next()).getString("url");
	}

	/** A finger pulls the list down and lets go. */
	static void pullDown(Activity chat) {
		View v = chat.findViewById(R.id.messageList);
		long t = SystemClock.uptimeMillis();
		// Down at y = 50, then moves from y = 60 to 600 in 30 px steps, then up at 600 after 700
		// ms.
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
		// The sender shows as the child's name followed by the title, from parent2's ChatSchool
		// setup.
		assertEquals("小红爸爸", row(chat, 0).optString("userFrom"));
		assertEquals(0, MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, s.cid));
	}

	// ---- send text

	@Test
	public void sendTextByButtonAndEmojiByImeSendReachesTheOtherMembers() throws Exception {
		ChatSchool s = new ChatSchool();
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		edit(chat).setText("今天几点接孩子？");
		Host.click(chat, "发送");
		assertEquals("今天几点接孩子？", row(chat, -1).optString("content"));
		// The row is added at once as sending and the box is cleared; only later does it reach the
		// complete status.
		assertEquals(MessageListActivity.MESSAGE_STATUS_SENDING, row(chat, -1).optInt("status"));
		assertEquals("", edit(chat).getText().toString());
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		assertTrue(contents(ChatSchool.fetch(s.parent2Token, 1)).contains("SEND:今天几点接孩子？"));

		// an emoji from the emoji pager, sent with the keyboard's send key
		Host.click(chat, "表情");
		ViewGroup pager = chat.findViewById(R.id.emojiViewPager);
		Host.until(() -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0, 5000);
		GridView grid = (GridView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.emojiGrid);
		// Item 0 of the first emoji page inserts a code in square brackets into the box.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		String emoji = edit(chat).getText().toString();
		assertTrue(emoji, emoji.startsWith("[") && emoji.endsWith("]"));
		edit(chat).onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(emoji, row(chat, -1).optString("content"));
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		assertTrue(contents(ChatSchool.fetch(s.parent2Token, 1)).contains("SEND:" + emoji));
	}

	// ---- send a picture

	@Test
	public void sendPicturesFromGalleryAndCameraThenOpenThePager() throws Exception {
		ChatSchool s = new ChatSchool();
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		Host.click(chat, "更多");
		Host.until(() -> chat.findViewById(R.id.shareMoreMenuView).getVisibility() == View.VISIBLE, 5000);

		Host.click(chat, "图片");
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// The gallery pick uses request code 0.
		assertEquals(0, pick.requestCode);
		File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/park.jpg"), 1600, 1200);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(1, row(chat, -1).optInt("mediaType"));
		// The gallery picture's row carries duration 1; the camera shot's row checked below
		// carries 0.
		assertEquals(1, row(chat, -1).optInt("duration"));
		assertEquals(MessageListActivity.MESSAGE_STATUS_UPLOADING, row(chat, -1).optInt("status"));
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.click(chat, "拍照");
		IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The camera is given an output uri; no camera runs, so the test writes the JPEG there and
		// returns no data.
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()), 600, 800);
		shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		assertEquals(0, row(chat, -1).optInt("duration"));
		// Once sent, the row's filePath is the uploaded https url rather than the local file.
		assertTrue(row(chat, -1).optString("filePath").startsWith("https://"));
		assertEquals("SEND:[image]\nSEND:[image]\n", contents(ChatSchool.fetch(s.parent2Token, 1)));

		rowView(chat, -1).findViewById(R.id.messageToContentLayout).performClick();
		Activity pager = Host.next(ImagePagerActivity.class, 5000);
		// Tapping the newest of the two pictures opens the pager at the second of two.
		assertEquals("2/2", text(pager, R.id.title));
	}

	// ---- send a voice message

	@Test
	public void holdToRecordSendsAVoiceMessageThatPlaysOnTap() throws Exception {
		ChatSchool s = new ChatSchool();
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		Host.click(chat, "语音");
		View hold = chat.findViewById(R.id.voiceRecordButton);
		long t = SystemClock.uptimeMillis();
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_layout).getVisibility());
		// Robolectric's recorder writes nothing: the test puts what the recorder would have written at its output path
		File amr = recorderOutput(chat);
		// Writes a short file at the recorder's output path.
		Files.write(amr.toPath(), "#!AMR\n\u003c\u0091\u0017\u0016\u00be\u0066".getBytes("ISO-8859-1"));
		long held = System.currentTimeMillis();
		// Real time must pass as well as the event timestamps: the up comes after more than 1.1 s
		// of waiting and 1200 ms of event time, and the row gets duration 1.
		Host.until(() -> System.currentTimeMillis() - held > 1100, 3000);
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(2, row(chat, -1).optInt("mediaType"));
		assertEquals(1, row(chat, -1).optInt("duration"));
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		assertEquals("SEND:[voice]\n", contents(ChatSchool.fetch(s.parent2Token, 1)));
		// The local recording is deleted once the voice message is sent.
		assertFalse(amr.exists());

		// the voice is downloaded into the sound cache; a tap plays the cached file
		String url = row(chat, -1).optString("filePath");
		File cached = new File(Environment.getExternalStorageDirectory(),
				chat.getString(R.string.app_name) + "/Sound/" + MD5.getMD5(url) + ".amr");
		Host.until(cached::exists, 10000);
		// Every source reports 1000 ms and no delay to prepare, so the shadow player can reach
		// STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		rowView(chat, -1).findViewById(R.id.messageToContentLayout).performClick();
		ShadowMediaPlayer player = shadowOf(adapter(chat).mediaPlayer);
		Host.until(() -> player.getState() == ShadowMediaPlayer.State.STARTED, 5000);
		assertEquals(DataSource.toDataSource(cached.getPath()), player.getDataSource());
	}

	/** The file the recorder was told to write (MessageListActivity.voiceFile). */
	static File recorderOutput(MessageListActivity chat) throws Exception {
		// voiceFile is read by reflection from the screen's field.
		Field f = MessageListActivity.class.getDeclaredField("voiceFile");
		f.setAccessible(true);
		return (File) f.get(chat);
	}

	// ---- mention someone

	@Test
	public void teacherMentionsAParentAndAColleague() throws Exception {
		ChatSchool s = new ChatSchool();
		Activity home = staffHome(s, s.teacher);

		MessageListActivity parents = parentsGroup(s.teacherToken).get();
		// In the parents' group the picker lists the two parents; picking index 1 puts "@" and the
		// second parent's name, plus a space, into the box.
		assertEquals("@" + ChatSchool.nameOf(s.parent2) + " ", mention(parents, 1, ChatSchool.nameOf(s.parent), ChatSchool.nameOf(s.parent2)));
		edit(parents).append("请回个电话");
		Host.click(parents, "发送");
		int uid2 = ChatSchool.ok(Backend.post("/v1.7/user/get", "token", s.parent2Token)).getJSONObject("data").getInt("uid");
		// userTo holds the mentioned uids as a JSON array string, e.g. "[57]".
		assertEquals("[" + uid2 + "]", row(parents, -1).optString("userTo"));
		untilLast(parents, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		assertTrue(contents(ChatSchool.fetch(s.parent2Token, 1)).contains("@" + ChatSchool.nameOf(s.parent2) + " 请回个电话"));

		MessageListActivity teachers = teachersGroup(home).get();
		// The leader is listed under "园长" and the leader's mobile from index 7; in the teachers'
		// group the leader comes first and is picked.
		String leaderName = "园长" + s.leader.substring(7);
		assertEquals("@" + leaderName + " ", mention(teachers, 0, leaderName, ChatSchool.nameOf(s.teacher)));
	}

	/** Types "@", checks the names the picker lists and picks the one at that place; returns the box's text. */
	static String mention(MessageListActivity chat, int pickAt, String... names) throws Exception {
		edit(chat).setText("");
		edit(chat).append("@");
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(5, pick.requestCode);
		Activity picker = Robolectric.buildActivity(MessageMemberListActivity.class, pick.intent).setup().get();
		ListView lv = picker.findViewById(R.id.listView);
		Host.until(() -> lv.getAdapter().getCount() == names.length, 5000);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.leader_name)).getText().toString());
		}
		lv.performItemClick(lv.getAdapter().getView(pickAt, null, lv), pickAt, pickAt);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed back to the chat as the answer to its
		// request.
		shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return edit(chat).getText().toString();
	}

	// ---- revoke, delete, resend

	@Test
	public void revokeASentMessageDeleteAnUnsentOneAndResendAFailedOne() throws Exception {
		ChatSchool s = new ChatSchool();
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		edit(chat).setText("一会儿见");
		Host.click(chat, "发送");
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		String id = row(chat, -1).optString("JPushMsgID");
		assertEquals("SEND:一会儿见\n", contents(ChatSchool.fetch(s.parent2Token, 1)));
		// Long-clicking a sent message and choosing item 0 revokes it: the row goes, and the other
		// member receives a DELETE for its JPushMsgID.
		rowView(chat, -1).findViewById(R.id.messageToContentLayout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.until(() -> adapter(chat).getCount() == 0, 10000);
		assertEquals("DELETE:#" + id + "\n", contents(ChatSchool.fetch(s.parent2Token, 1)));

		// while the child is out of the class the server refuses: the rows stay unsent with the resend button
		s.leaveClass(s.parentToken);
		edit(chat).setText("还在吗");
		Host.click(chat, "发送");
		// While the child is out of the class the send fails, and the row falls back to the
		// default status with its resend button enabled.
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_DEFAULT);
		edit(chat).setText("不用了");
		Host.click(chat, "发送");
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_DEFAULT);
		View status = rowView(chat, -1).findViewById(R.id.messageToStatus);
		assertTrue(status.getVisibility() == View.VISIBLE && status.isEnabled());
		// On an unsent row item 0 deletes it on the device only: one row is left, and nothing
		// about it reaches the other member.
		rowView(chat, -1).findViewById(R.id.messageToContentLayout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, adapter(chat).getCount());

		s.joinClass(s.parentToken);
		// After the child rejoins, the resend button with its confirmation sends the remaining
		// row; the other member receives only "还在吗".
		rowView(chat, 0).findViewById(R.id.messageToStatus).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilLast(chat, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE);
		assertEquals("SEND:还在吗\n", contents(ChatSchool.fetch(s.parent2Token, 1)));
	}

	// ---- copy, open a link

	@Test
	public void copyAMessageAndOpenALink() throws Exception {
		ChatSchool s = new ChatSchool();
		s.send(s.parent2Token, 1, " 早上好 ");
		s.send(s.parent2Token, 1, "https://www.example.com/notice");
		Host.login(s.parent, PW);
		MessageListActivity chat = parentsGroup(s.parentToken).get();
		Host.until(() -> adapter(chat).getCount() == 2, 10000);
		rowView(chat, 0).findViewById(R.id.messageFromContentLayout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying trims the spaces: " 早上好 " reaches the clipboard as "早上好".
		assertEquals("早上好", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());

		// Tapping a message that is a url opens it in WebViewActivity, both as the webUrl extra
		// and as the page the WebView loads.
		rowView(chat, 1).findViewById(R.id.messageFromContentLayout).performClick();
		Activity web = Host.next(WebViewActivity.class, 5000);
		assertEquals("https://www.example.com/notice", web.getIntent().getStringExtra("webUrl"));
		assertEquals("https://www.example.com/notice", shadowOf((android.webkit.WebView) web.findViewById(R.id.study_webView)).getLastLoadedUrl());
	}

	// ---- members

	@Test
	public void membersOfTheParentsGroupAndOfTheTeachersGroup() throws Exception {
		ChatSchool s = new ChatSchool();
		Activity home = staffHome(s, s.teacher);
		Host.click(parentsGroup(s.teacherToken).get(), "成员");
		Activity classMembers = Host.next(ClassMemberActivity.class, 5000);
		GridView grid = classMembers.findViewById(R.id.member_grid);
		// The class's member grid lists the two children, with the first parent's child first.
		Host.until(() -> grid.getAdapter().getCount() == 2, 5000);
		assertEquals("小明", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_text)).getText().toString());

		Host.click(teachersGroup(home).get(), "成员");
		Activity staff = Host.next(MessageMemberActivity.class, 5000);
		ListView lv = staff.findViewById(R.id.listView);
		Host.until(() -> lv.getAdapter().getCount() == 2, 5000);
		// The staff list holds the leader and the teacher; row 1 shows the teacher's name and
		// mobile.
		View teacherRow = lv.getAdapter().getView(1, null, lv);
		assertEquals(ChatSchool.nameOf(s.teacher), ((TextView) teacherRow.findViewById(R.id.leader_name)).getText().toString());
		assertEquals(s.teacher, ((TextView) teacherRow.findViewById(R.id.leader_phone)).getText().toString());
	}

	// ---- the guide

	@Test
	public void staffOpenTheGuideAndTapItAway() throws Exception {
		ChatSchool s = new ChatSchool();
		MessageListActivity chat = teachersGroup(staffHome(s, s.teacher)).get();
		// The guide is the view of the CycleViewPager fragment; it is hidden until the guide
		// button is tapped, and a tap on any page hides it again.
		View guide = ((CycleViewPager) chat.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content)).getView();
		assertEquals(View.GONE, guide.getVisibility());
		chat.findViewById(R.id.show_guide).performClick();
		assertEquals(View.VISIBLE, guide.getVisibility());
		ViewGroup pages = (ViewGroup) ((ViewGroup) guide).getChildAt(0);
		Host.until(() -> pages.getChildCount() > 0, 5000);
		pages.getChildAt(0).performClick();
		assertEquals(View.GONE, guide.getVisibility());
	}
}
