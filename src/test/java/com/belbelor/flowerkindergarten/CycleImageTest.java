/*
 * Drives CycleImageActivity, the slideshow, in two ways: from a timeline row's play button, and
 * with an images JSON extra built by hand. The helpers read the on-screen bitmap width and,
 * through reflection, the activity's private player and its Robolectric state. The tests wait for
 * pictures to decode, for the age label to switch as slides advance, and for the music to play,
 * loop and be released on destroy.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CycleImageTest {

	@Before
	public void setUp() {
		// Both tests upload pictures and publish notes to the backend.
		Backend.ensureUp();
		// The sound file as the device's decoder would report it (Robolectric plays no media itself).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
				+ "/" + R.raw.background), new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	static int shownWidth(Activity show) {
		// Reads the view by its R.id.image id, so both tests depend on the activity's layout using
		// that id.
		ImageView image = (ImageView) show.findViewById(R.id.image);
		// Returns 0 while no BitmapDrawable is set, whether the view is empty or showing a
		// placeholder, so callers can poll without a cast failing.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
	}

	static MediaPlayer sound(Activity show) throws Exception {
		// Reads the private field player by reflection. Renaming that field in CycleImageActivity
		// makes these helpers throw NoSuchFieldException.
		Field f = CycleImageActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(show);
	}

	static ShadowMediaPlayer.State state(MediaPlayer p) {
		// The shadow tracks the MediaPlayer lifecycle state, which a real MediaPlayer does not
		// expose.
		return ((ShadowMediaPlayer) Shadow.extract(p)).getState();
	}

	@Test
	public void playOfATimelineRowShowsItsPhotosInTurnWithTheAgeAndMusic() throws Exception {
		String mobile = Backend.newMobile();
		String t = Media.parentWithChild(mobile, "pw123456");
		// Two photos of different colours in a single note, so the slideshow has one record with
		// more than one photo.
		Backend.post("/v1.7/note/publish", "token", t, "description", "郊游", "photos[0]", Media.image(t, 0xff0000).optString("url"),
				"photos[1]", Media.image(t, 0x00ff00).optString("url"));
		Activity home = Media.home(mobile, "pw123456", "郊游");

		home.findViewById(R.id.play).performClick();
		ActivityController<CycleImageActivity> screen = Media.follow(CycleImageActivity.class, 5000);
		Activity show = screen.get();
		TextView age = (TextView) show.findViewById(R.id.age);
		assertEquals(View.VISIBLE, age.getVisibility());
		// The age text must be one or more digits followed by 岁, with anything after it.
		assertTrue(age.getText().toString().matches("\\d+岁.*"));
		// Waiting for width 64 means a downloaded picture, not a placeholder or nothing, is on
		// screen.
		Host.until(() -> shownWidth(show) == 64, 10000);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(sound(show)));
		// The music must loop, not stop after one play.
		assertTrue(sound(show).isLooping());

		// The next photo comes after one slide (5 s); the age is told only with a record's first photo.
		Host.until(() -> age.getVisibility() == View.GONE, 15000);
		Host.click(show, "返回");
		assertTrue(show.isFinishing());
		// The player is taken before teardown, so the same object can be checked after destroy.
		MediaPlayer music = sound(show);
		screen.pause().stop().destroy();
		// END is the state MediaPlayer.release() leaves, so destroying the activity must release
		// the player.
		assertEquals(ShadowMediaPlayer.State.END, state(music));
	}

	@Test
	public void relativePathsLoadFromTheServerAndLocalFilesFromDisk() throws Exception {
		String t = Media.parentWithChild(Backend.newMobile(), "pw123456");
		String url = Media.image(t, 0x0000ff).optString("url");
		// Writes the downloaded bytes to a file in the cache dir, giving a real local path for the
		// second slide.
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slide.jpg");
		Files.write(local.toPath(), Media.fetch(url));
		// The first entry is a path relative to the server, cut from /files/ on, with no age. The
		// second is the local file's absolute path with the age 3岁.
		JSONArray images = new JSONArray().put(new JSONObject().put("filePath", url.substring(url.indexOf("/files/"))))
				.put(new JSONObject().put("filePath", local.getPath()).put("age", "3岁"));

		// Starts the activity directly, with the array passed as a string extra.
		Activity show = Robolectric.buildActivity(CycleImageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CycleImageActivity.class).putExtra("images", images.toString())).setup().get();
		// The first slide has no age key, so the label starts hidden.
		assertEquals(View.GONE, show.findViewById(R.id.age).getVisibility());
		Host.until(() -> shownWidth(show) == 64, 10000);
		// The label appears only with the second slide, at least one slide interval later, hence
		// the 15 s wait.
		Host.until(() -> show.findViewById(R.id.age).getVisibility() == View.VISIBLE, 15000);
		assertEquals("3岁", ((TextView) show.findViewById(R.id.age)).getText().toString());
		// By now the local file has been decoded and shown as well.
		assertTrue(shownWidth(show) > 0);
	}
}
