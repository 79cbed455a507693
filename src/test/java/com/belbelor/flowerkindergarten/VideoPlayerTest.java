/*
 * Exercises VideoPlayerViewActivity. On a mobile network it asks before downloading; on Wi-Fi it
 * downloads at once; the downloaded file then plays through the app's Player. Each test sets the
 * active network with network() and reads player state from the Robolectric shadow. The helpers
 * reach the private player field by reflection and judge the thumbnail by its bitmap width.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.belbelor.util.API;
import com.belbelor.util.Player;
import com.belbelor.util.view.RoundProgressBar;
import com.tordara.yey.R;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	static void network(int type) {
		// Replaces the active network with a connected one of the given type. TYPE_MOBILE brings
		// up the confirm dialog, while TYPE_WIFI does not.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	static MediaPlayer player(Activity video) throws Exception {
		// Reflection reaches the private player field, so renaming that field breaks this helper
		// at run time, not at compile time.
		Field f = VideoPlayerViewActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		return ((Player) f.get(video)).mediaPlayer;
	}

	static ShadowMediaPlayer.State state(MediaPlayer p) {
		return ((ShadowMediaPlayer) Shadow.extract(p)).getState();
	}

	static boolean thumbnailShown(Activity video) {
		ImageView thumb = (ImageView) video.findViewById(R.id.video_thumbnail);
		// Counts as shown only for a bitmap 480 px wide. Any other drawable, or a bitmap of
		// another width, counts as not shown.
		return thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 480;
	}

	@Test
	public void videoOfTheTimelineDownloadsAfterConfirmThenPlaysPausesSeeksSavesAndStops() throws Exception {
		String mobile = Backend.newMobile();
		String t = Media.parentWithChild(mobile, "pw123456");
		String url = Media.video(t, 300000).optString("url");
		Backend.post("/v1.7/note/publish", "token", t, "description", "生日", "video", url);
		// The local path the app downloads this url to. It must still be absent while the confirm
		// dialog waits.
		File file = new File(API.getVideoPath(RuntimeEnvironment.getApplication(), url));
		// The downloaded file as the device's decoder would report it (Robolectric decodes no media itself).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
		Activity home = Media.home(mobile, "pw123456", "生日");
		network(ConnectivityManager.TYPE_MOBILE);

		home.findViewById(R.id.play_button).performClick();
		ActivityController<VideoPlayerViewActivity> screen = Media.follow(VideoPlayerViewActivity.class, 5000);
		Activity video = screen.get();
		// The dialog's title must have its placeholder filled in, so no percent sign may remain.
		AlertDialog confirm = Host.dialog("当前不是WiFi网络");
		assertFalse(shadowOf(confirm).getTitle().toString().contains("%"));
		// The thumbnail loads while the dialog waits, yet no file exists before confirming.
		Host.until(() -> thumbnailShown(video), 20000);
		assertFalse(file.exists());

		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> true, 0);
		MediaPlayer p = player(video);
		Host.until(() -> state(p) == ShadowMediaPlayer.State.STARTED, 20000);
		// All 300000 uploaded bytes arrived and the progress ring reads 100. The player layout has
		// replaced the video layout.
		assertEquals(300000, file.length());
		assertEquals(100, ((RoundProgressBar) video.findViewById(R.id.download_progress)).getProgress());
		assertEquals(View.VISIBLE, video.findViewById(R.id.player_layout).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.video_layout).getVisibility());
		// 00:08 comes from the 8000 ms duration registered for the file: 8000 / 1000 = 8 s. The
		// seek bar's max is that same 8000.
		Host.until(() -> ((TextView) video.findViewById(R.id.time_text)).getText().toString().endsWith("/00:08"), 5000);
		// playButton toggles, so the first click pauses and the second resumes.
		video.findViewById(R.id.playButton).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(p));
		video.findViewById(R.id.playButton).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, state(p));
		SeekBar seek = (SeekBar) video.findViewById(R.id.playprogress);
		assertEquals(8000, seek.getMax());
		// Calls the listener directly as if the user dragged to 6000 ms. fromUser is true, so the
		// app seeks.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 6000, true);
		Host.until(() -> p.getCurrentPosition() >= 6000, 5000);

		// After the save, the first row in gallery must hold the downloaded file's absolute path
		// in its DATA column.
		Gallery gallery = Gallery.install();
		Host.click(video, "保存");
		assertEquals("视频已保存", ShadowToast.getTextOfLatestToast());
		assertEquals(file.getAbsolutePath(), gallery.rows.values().iterator().next().getAsString(MediaStore.Video.Media.DATA));

		// Back finishes the screen and releases the player to END. The controller then runs the
		// remaining lifecycle steps.
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(video.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, state(p));
		screen.pause().stop().destroy();
	}

	@Test
	public void onWifiTheDownloadStartsAtOnceAndAFailureIsTold() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		String t = Media.parentWithChild(Backend.newMobile(), "pw123456");
		JSONObject up = Media.video(t, 1000);
		String thumb = up.optString("thumbnail");
		// Inserting 9 after /files/ points at a file the backend does not have, so the download
		// fails. The thumbnail is cut to a relative path starting at /files/.
		JSONObject gone = new JSONObject().put("url", up.optString("url").replace("/files/", "/files/9")).put("thumbnail",
				thumb.substring(thumb.indexOf("/files/")));

		Activity video = Robolectric.buildActivity(VideoPlayerViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VideoPlayerViewActivity.class).putExtra("video", gone.toString())).setup().get();
		// On Wi-Fi no confirm dialog appears at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Host.until(() -> "视频下载失败！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(View.VISIBLE, video.findViewById(R.id.player_layout).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.video_layout).getVisibility());
		// The thumbnail still loads after the failed download.
		Host.until(() -> thumbnailShown(video), 20000);
	}

	@Test
	public void cancellingTheConfirmClosesWithoutDownloading() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		String t = Media.parentWithChild(Backend.newMobile(), "pw123456");
		JSONObject up = Media.video(t, 1000);

		Activity video = Robolectric.buildActivity(VideoPlayerViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VideoPlayerViewActivity.class).putExtra("video", up.toString())).setup().get();
		// The negative button cancels, so the screen finishes and no video file is written.
		Host.dialog("当前不是WiFi网络").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.until(() -> true, 0);
		assertTrue(video.isFinishing());
		Host.until(() -> true, 0);
		assertFalse(new File(API.getVideoPath(video, up.optString("url"))).exists());
		assertEquals(View.GONE, video.findViewById(R.id.video_layout).getVisibility());
	}

	@Test
	public void theScreenStaysOnOnlyWhileThePlayerIsInFront() {
		// Built without a video extra, because only the wake lock is examined.
		ActivityController<VideoPlayerViewActivity> screen = Robolectric.buildActivity(VideoPlayerViewActivity.class).setup();
		// The latest wake lock is the one this screen took. It is held only between resume and
		// pause, and is released again on destroy.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		screen.pause();
		assertFalse(lock.isHeld());
		screen.resume();
		assertTrue(lock.isHeld());
		screen.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}
}
