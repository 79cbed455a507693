/*
 * Tests the class album screens under Robolectric against a live backend. Each test seeds posts or
 * comments through the album endpoints as a fresh School's teacher or leader. It then drives
 * ClassPhotoActivity, ClassPhotoCreateActivity and ClassPhotoDetailActivity, and checks both the
 * views and what the backend lists afterwards. post, newest, list and choose wrap the publish
 * call, the list call, the album's list view and the latest dialog's items. clip and pickVideo
 * make a file of a set size in the emulated DCIM folder and hand its uri back as the video
 * chooser's result.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import static com.belbelor.flowerkindergarten.classOfSchool.PostsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.VideoPlayerViewActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	/**
	 * Recreated before every test, so each test starts from a school with no album posts; the
	 * later checks that listAlbums returns zero rows rely on that.
	 */
	School s;

	@Before
	public void setUp() throws Exception {
		Backend.ensureUp();
		s = new School();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.unScrollableListView);
	}

	/**
	 * Publishes a post as the token's user and returns its paid. The params are name and value in
	 * turn, so post(t, "description", "x") sends token=t and description=x; an odd count leaves
	 * the last name without a value.
	 */
	int post(String token, String... params) throws Exception {
		// Two slots longer than params so the token pair fills slots 0 and 1 and the caller's
		// pairs are copied in from slot 2.
		String[] kv = new String[params.length + 2];
		kv[0] = "token";
		kv[1] = token;
		System.arraycopy(params, 0, kv, 2, params.length);
		return Backend.post("/v1.7/album/publish", kv).getJSONObject("data").getInt("paid");
	}

	JSONObject newest() throws Exception {
		// Takes item 0 of the first page (index 0, lastPaid 0); the tests read it right after a
		// publish to see the post just saved.
		return Backend.post("/v1.7/album/listAlbums", "token", s.teacherToken, "index", "0", "lastPaid", "0").getJSONArray("data").getJSONObject(0);
	}

	static void choose(int item) {
		// On the album's publish dialog, item 0 leads to the photo picker and item 1 to the video
		// chooser, as the tests using it show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void albumListPagesAndOpensPhotosAndVideos() throws Exception {
		String photo = upload(s.teacherToken, "images", jpeg(), "image/jpeg");
		String video = upload(s.teacherToken, "videos", new byte[2048], "video/mp4");
		post(s.teacherToken, "description", "第一篇");
		for (int i = 2; i <= 10; i++) {
			post(s.teacherToken, "description", "第" + i + "篇", "photos[0]", photo);
		}
		int last = post(s.teacherToken, "description", "视频", "video", video);
		Activity album = open(teacherHome(s.teacher), R.id.teacher_photo, ClassPhotoActivity.class);
		// a pull up before the first page has come: that page still fills the list
		pull(album, false);
		Host.until(() -> list(album).getAdapter().getCount() == 10, 10000);

		View row0 = list(album).getAdapter().getView(0, null, list(album)), row1 = list(album).getAdapter().getView(1, null, list(album));
		assertEquals("视频", ((TextView) in(row0, R.id.text)).getText().toString());
		assertEquals(View.VISIBLE, in(row0, R.id.video_layout).getVisibility());
		Host.drain();
		in(row0, R.id.play_button).performClick();
		// The player gets a JSON string extra; its url must be the uploaded video's url.
		assertEquals(video, new JSONObject(started(VideoPlayerViewActivity.class).getStringExtra("video")).getString("url"));
		in(row1, R.id.photo_01).performClick();
		assertEquals(photo, started(ImagePagerActivity.class).getStringExtra("filePath"));
		tapRow(list(album), 0);
		// Row 0 is the newest post, so the detail screen must be opened with the paid returned by
		// the last publish.
		assertEquals(last, started(ClassPhotoDetailActivity.class).getIntExtra("paid", 0));

		// The second page adds the one remaining post (10 + 1 = 11). The next pull up finds
		// nothing and only toasts. A pull down reloads just the first ten.
		pull(album, false);
		Host.until(() -> list(album).getAdapter().getCount() == 11, 10000);
		pull(album, false);
		Host.until(() -> "已加载全部".equals(ShadowToast.getTextOfLatestToast()), 10000);
		pull(album, true);
		Host.until(() -> list(album).getAdapter().getCount() == 10, 10000);
	}

	@Test
	public void teacherPostsPhotos() throws Exception {
		takePhotos(3);
		Activity album = open(teacherHome(s.teacher), R.id.teacher_photo, ClassPhotoActivity.class);
		Host.click(album, "发布");
		choose(0);
		// The photo picker is asked for at most 30 photos.
		assertEquals(30, pick(3).getIntent().getIntExtra("maxCount", 0));
		Activity create = Host.next(ClassPhotoCreateActivity.class, 30000);
		GridView grid = create.findViewById(R.id.gridView);
		// Three photos give four cells: the grid always shows one cell more than the photos
		// picked.
		assertEquals(4, grid.getAdapter().getCount());
		EditText text = create.findViewById(R.id.content1);
		// A string of 300 '乐' (300 NUL chars, each replaced); the box keeps only the first 256 and
		// toasts the limit.
		text.setText(new String(new char[300]).replace('\0', '乐'));
		assertEquals(256, text.length());
		assertEquals("内容不能超过256字", ShadowToast.getTextOfLatestToast());
		text.setText("今天的手工课");
		Host.click(create, "完成");
		Host.until(create::isFinishing, 10000);
		JSONObject p = newest();
		// The saved post carries the typed text and all three photos.
		assertEquals("今天的手工课", p.getString("description"));
		assertEquals(3, p.getJSONArray("photos").length());
	}

	@Test
	public void postWithoutPhotosIsRefused() throws Exception {
		takePhotos(1);
		Activity album = open(teacherHome(s.teacher), R.id.teacher_photo, ClassPhotoActivity.class);
		Host.click(album, "发布");
		choose(0);
		pick(1);
		Activity create = Host.next(ClassPhotoCreateActivity.class, 30000);
		GridView grid = create.findViewById(R.id.gridView);
		// Deleting the only photo leaves the grid's one extra cell, so "完成" has nothing to
		// publish.
		in(grid.getAdapter().getView(0, null, grid), R.id.delete).performClick();
		assertEquals(1, grid.getAdapter().getCount());
		Host.click(create, "完成");
		assertEquals("请先添加照片或视频", ShadowToast.getTextOfLatestToast());
		// Nothing was published: listAlbums, called here without paging params, returns no posts.
		assertEquals(0, Backend.post("/v1.7/album/listAlbums", "token", s.teacherToken).getJSONArray("data").length());
	}

	@Test
	public void teacherPostsAVideo() throws Exception {
		File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
		clip.getParentFile().mkdirs();
		// 100 * 1024 bytes; the dialog shows this as 0.1M (102400 / 1048576 ≈ 0.098, rounded to
		// one place).
		Files.write(clip.toPath(), new byte[100 * 1024]);
		Activity album = open(teacherHome(s.teacher), R.id.teacher_photo, ClassPhotoActivity.class);
		Host.click(album, "发布");
		choose(1);
		Intent get = shadowOf(album).getNextStartedActivityForResult().intent;
		// The video is requested through a chooser, not a direct picker.
		assertEquals(Intent.ACTION_CHOOSER, get.getAction());
		Host.drain();
		shadowOf(album).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		// Off WiFi the screen asks before uploading; the positive button goes on with the upload.
		Host.dialog("当前不是WiFi网络，视频大小0.1M").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity create = Host.next(ClassPhotoCreateActivity.class, 30000);
		assertEquals(View.VISIBLE, create.findViewById(R.id.video_layout).getVisibility());
		Host.drain();
		create.findViewById(R.id.play_button).performClick();
		// The url the preview plays is the uploaded one, and it must be the url the saved post
		// carries.
		String url = new JSONObject(started(VideoPlayerViewActivity.class).getStringExtra("video")).getString("url");
		((EditText) create.findViewById(R.id.content1)).setText("做操");
		Host.click(create, "完成");
		Host.until(create::isFinishing, 10000);
		assertEquals(url, newest().getJSONObject("video").getString("url"));
	}

	/** Picks that video in the chooser the screen started. */
	static void pickVideo(Activity a, File clip) {
		// Assumes the publish dialog is showing. Its item 1 starts the chooser, whose intent is
		// taken back and answered with the file's uri.
		choose(1);
		Intent get = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
	}

	static File clip(String name, long size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// setLength gives the file that exact size without writing content, so a 31 MB file
			// costs nothing to make; an existing file of that name is cut or grown to the size.
			r.setLength(size);
		}
		return f;
	}

	@Test
	public void aVideoTooBigOrNotUploadedReleasesTheWakeLock() throws Exception {
		Activity album = open(teacherHome(s.teacher), R.id.teacher_photo, ClassPhotoActivity.class);
		releasesTheWakeLock(album, () -> Host.click(album, "发布"));
		// The create screen is built directly from a plain intent rather than reached through the
		// album; cell 0 of its grid is what the test taps to add a video.
		Activity create = Robolectric.buildActivity(ClassPhotoCreateActivity.class, new Intent(album, ClassPhotoCreateActivity.class)).setup().get();
		GridView grid = create.findViewById(R.id.gridView);
		releasesTheWakeLock(create, () -> in(grid.getAdapter().getView(0, null, grid), R.id.smartImageView).performClick());
	}

	/** On that screen, a video still over 30 MB once compressed, then one whose upload the user cancels: no wake lock stays held. */
	static void releasesTheWakeLock(Activity a, Runnable add) throws Exception {
		// The lock is read before add runs, so the screen must already have made one (otherwise
		// this is null); both asserts check this same object.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Cleared so the wait below can only match a toast shown in this round.
		ShadowToast.reset();
		add.run();
		// 31 << 20 is 32,505,856 bytes, 31 MB, above the 30 MB limit.
		pickVideo(a, clip("big.mp4", 31 << 20));
		Host.until(() -> a.getString(R.string.video_file_too_big).equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertFalse(lock.isHeld());
		add.run();
		pickVideo(a, clip("small.mp4", 1024));
		// The negative button refuses the non-WiFi upload, which is the cancelled upload.
		Host.dialog("当前不是WiFi网络").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the main looper still holds, so any release posted after the cancel has run
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lock.isHeld());
	}

	@Test
	public void albumDetailCommentsLikesModifiesAndDeletes() throws Exception {
		String photo = upload(s.teacherToken, "images", jpeg(), "image/jpeg");
		int paid = post(s.teacherToken, "description", "春游", "photos[0]", photo, "photos[1]", photo);
		for (int i = 1; i <= 11; i++) {
			Backend.post("/v1.7/album/comment", "token", s.leaderToken, "paid", "" + paid, "content", "评论" + i);
		}
		Activity album = open(teacherHome(s.teacher), R.id.teacher_photo, ClassPhotoActivity.class);
		Host.until(() -> list(album).getAdapter().getCount() == 1, 10000);
		Host.drain();
		tapRow(list(album), 0);
		Activity detail = Host.next(ClassPhotoDetailActivity.class, 5000);
		ListView comments = detail.findViewById(R.id.unScrollableListView);
		Host.until(() -> "春游".equals(((TextView) detail.findViewById(R.id.text)).getText().toString())
				&& comments.getAdapter().getCount() == 10, 10000);
		assertEquals(2, ((GridView) detail.findViewById(R.id.unScrollableGridView)).getAdapter().getCount());
		// a pull down, then a pull up before the replies: the first page replaces the list, it is not added to it
		pull(detail, true);
		pull(detail, false);
		// Waits 1.5 s of real time for the replies. If the refreshed first page had been appended
		// to the ten rows, the count would reach 20; at most 11 means it replaced them.
		long t = System.currentTimeMillis();
		Host.until(() -> System.currentTimeMillis() - t > 1500, 5000);
		assertTrue(comments.getAdapter().getCount() <= 11);
		pull(detail, false);
		Host.until(() -> comments.getAdapter().getCount() == 11, 10000);

		// The comment bar may start hidden; tapping the comment area shows it with its "发送"
		// button.
		if (detail.findViewById(R.id.bottom_layout).getVisibility() != View.VISIBLE) {
			detail.findViewById(R.id.comment_layout).performClick();
		}
		Host.click(detail, "发送");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.comment_edit)).setText("真开心");
		Host.click(detail, "发送");
		// After a send the list drops back to the first page of ten, while the server now counts
		// 11 + 1 = 12 comments.
		Host.until(() -> comments.getAdapter().getCount() == 10, 10000);
		assertEquals(12, Backend.post("/v1.7/album/get", "token", s.teacherToken, "paid", "" + paid).getJSONObject("data").getInt("commentCount"));

		detail.findViewById(R.id.like_layout).performClick();
		Host.until(() -> "赞(1)".equals(((TextView) detail.findViewById(R.id.like)).getText().toString()), 10000);
		// Taps again until the screen refuses with the already-liked toast, since the first like
		// may still be in flight.
		Host.until(() -> {
			detail.findViewById(R.id.like_layout).performClick();
			return "您已经赞过了".equals(ShadowToast.getTextOfLatestToast());
		}, 10000);

		Host.click(detail, "更多");
		Host.click(detail, "修改");
		Activity modify = Host.next(ClassPhotoCreateActivity.class, 5000);
		EditText text = modify.findViewById(R.id.content1);
		assertEquals("春游", text.getText().toString());
		text.setText("春游 公园");
		Host.click(modify, "完成");
		Host.until(modify::isFinishing, 10000);
		JSONObject p = Backend.post("/v1.7/album/get", "token", s.teacherToken, "paid", "" + paid).getJSONObject("data");
		assertEquals("春游 公园", p.getString("description"));
		// Modifying the text keeps both photos of the post.
		assertEquals(2, p.getJSONArray("photos").length());

		Host.click(detail, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(detail::isFinishing, 10000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Backend.post("/v1.7/album/listAlbums", "token", s.teacherToken).getJSONArray("data").length());
	}
}
