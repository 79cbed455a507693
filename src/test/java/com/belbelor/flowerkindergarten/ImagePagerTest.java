/*
 * Drives ImagePagerActivity, the full-size picture pager. It is opened either from a timeline
 * photo or with a JSON images extra and a starting filePath. page waits until the current page's
 * ImageView holds a decoded bitmap. The tests check the n/m title as the page changes, the saving
 * of a picture into the Gallery provider after a long press, and the closing of the pager on a
 * tap.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerTest {

	@Before
	public void setUp() {
		// Both tests upload pictures to the backend.
		Backend.ensureUp();
	}

	/** The page the pager shows, once its image has arrived. */
	static ImageView page(Activity pager) {
		final ViewPager vp = (ViewPager) pager.findViewById(R.id.picturePager);
		// A lambda can capture only effectively final locals, so the match is written into a
		// one-element array.
		final ImageView[] shown = new ImageView[1];
		Host.until(() -> {
			for (int i = 0; i < vp.getChildCount(); i++) {
				View v = vp.getChildAt(i);
				// Each page view's tag is an ImageItem whose position names its page. Matching it
				// with getCurrentItem skips the neighbour pages the pager keeps attached.
				if (((ImagePagerActivity.ImagePagerAdapter.ImageItem) v.getTag()).position == vp.getCurrentItem()) {
					shown[0] = (ImageView) v.findViewById(R.id.imageItem);
				}
			}
			// Done only when the image is a BitmapDrawable, so a placeholder or an empty view
			// keeps the wait going.
			return shown[0] != null && shown[0].getDrawable() instanceof BitmapDrawable;
		}, 10000);
		return shown[0];
	}

	@Test
	public void photoOfTheTimelineOpensThePagerThereAndLongPressSavesIt() {
		String mobile = Backend.newMobile();
		String t = Media.parentWithChild(mobile, "pw123456");
		// Two pictures of different colours, so the pages differ.
		JSONObject a = Media.image(t, 0xff0000), b = Media.image(t, 0x0000ff);
		Backend.post("/v1.7/note/publish", "token", t, "description", "公园", "photos[0]", a.optString("url"),
				"photos[1]", b.optString("url"));
		Activity home = Media.home(mobile, "pw123456", "公园");

		// Opening through the second photo must start the pager on that photo.
		home.findViewById(R.id.photo_02).performClick();
		Activity pager = Host.next(ImagePagerActivity.class, 5000);
		TextView title = (TextView) pager.findViewById(R.id.title);
		// The title is the 1-based page and the count: the second of two is 2/2.
		assertEquals("2/2", title.getText().toString());
		ImageView second = page(pager);
		assertEquals(64, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
		// The view stored as the image's tag must be hidden once the picture is in.
		assertEquals(View.GONE, ((View) second.getTag()).getVisibility());

		((ViewPager) pager.findViewById(R.id.picturePager)).setCurrentItem(0);
		// The title follows page changes.
		assertEquals("1/2", title.getText().toString());
		ImageView first = page(pager);

		// Installed just before the save, so the insert made by the long-press menu reaches this
		// provider.
		Gallery gallery = Gallery.install();
		first.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the long-press menu is 保存图片.
		assertEquals("保存图片", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
		// Exactly one row was inserted for the saved picture.
		assertEquals(1, gallery.rows.size());
		// The stream registered for that row wrote real bytes into its cache file.
		assertTrue(gallery.files.values().iterator().next().length() > 0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan the saved file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());

		first.performClick();
		// A single tap on a page closes the pager.
		assertTrue(pager.isFinishing());
	}

	@Test
	public void relativePathsLoadFromTheAppsHostAndLocalFilesFromDisk() throws Exception {
		String t = Media.parentWithChild(Backend.newMobile(), "pw123456");
		String url = Media.image(t, 0x00ff00).optString("url");
		// The server path cut from /files/ on, which the pager must resolve against the app's
		// host.
		String relative = url.substring(url.indexOf("/files/"));
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		Files.write(local.toPath(), Media.fetch(url));
		// A relative entry first and a local file second, which fixes the page order.
		JSONArray images = new JSONArray().put(new JSONObject().put("filePath", relative))
				.put(new JSONObject().put("filePath", local.getPath()));

		// The filePath extra matches the first entry, so the pager opens on page one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
				.putExtra("filePath", relative).putExtra("images", images.toString());
		Activity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		assertEquals("1/2", ((TextView) pager.findViewById(R.id.title)).getText().toString());
		// The relative path was resolved and downloaded.
		assertEquals(64, ((BitmapDrawable) page(pager).getDrawable()).getBitmap().getWidth());

		((ViewPager) pager.findViewById(R.id.picturePager)).setCurrentItem(1);
		// Moving to the local file's page updates the title.
		assertEquals("2/2", ((TextView) pager.findViewById(R.id.title)).getText().toString());
		// The local file decodes too. Only its arrival is checked, not its width.
		page(pager);

		// The 返回 button closes the pager.
		Host.click(pager, "返回");
		assertTrue(pager.isFinishing());
	}
}
