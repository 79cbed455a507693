/*
 * Robolectric tests that drive the growth-record flows end to end against the backend that setUp
 * brings up. A guardian opens the timeline, picks photos or a video, fills the create screen and
 * publishes. Each result is then read back through the listNotes endpoint. Each test builds its
 * own Family. pickedVideo writes a file into the public DCIM directory and returns the result
 * intent that is fed back to the activity that started the picker. Several tests also check that
 * the latest wake lock is no longer held after a video is declined or rejected.
 */
package com.belbelor.flowerkindergarten.growUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class GrowRecordTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void photosBecomeAPrivateRecordOnTheTimeline() {
		Family f = new Family("小红");
		GrowUpActivity g = f.guardianHome();
		Family.gallery(3);
		g.findViewById(R.id.edit).performClick();
		Family.choose("选择图片");
		Family.pick(2);

		// Picking two photos leads to CreateGrowActivity, whose photo counter must mention 2.
		CreateGrowActivity c = (CreateGrowActivity) Host.next(CreateGrowActivity.class, 30000);
		assertTrue(((TextView) c.findViewById(R.id.photo_count)).getText().toString().contains("2"));
		((EditText) c.findViewById(R.id.content)).setText("第一次去公园");
		((Switch) c.findViewById(R.id.switch_01)).setChecked(false);
		// With the public switch turned off, the public hint must stay GONE.
		assertEquals(View.GONE, c.findViewById(R.id.grow_public_hint).getVisibility());
		c.findViewById(R.id.complete_text).performClick();
		// Wait for the create screen to finish before reading the latest toast, so the check sees
		// the publish result and not an earlier toast.
		Host.until(c::isFinishing, 15000);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		// The newest note is at index 0 of the first page, and both photos belong to this one
		// note; with the switch off the test expects status 2.
		JSONObject note = f.get("/v1.7/note/listNotes", "page", "1").optJSONArray("data").optJSONObject(0);
		assertEquals("第一次去公园", note.optString("description"));
		assertEquals(2, note.optJSONArray("photos").length());
		assertEquals(2, note.optInt("status"));

		// After the main activity resumes, the timeline must come to show the new note.
		Family.resume(f.main);
		Host.until(() -> Family.shows(g, "第一次去公园"), 15000);
	}

	/** A video file on the device of that size (sparse, so a big one costs nothing). */
	private static Intent pickedVideo(String name, long size) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The result of mkdirs is ignored; only the directory's existence matters for the file
		// below.
		dir.mkdirs();
		File f = new File(dir, name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// The MP4 ftyp marker goes at the start, then setLength extends the file to exactly
			// size bytes, so 200 * 1024 gives 204800 bytes.
			r.write("....ftypmp42".getBytes());
			r.setLength(size);
		}
		return new Intent().setData(Uri.fromFile(f));
	}

	@Test
	public void aVideoIsCompressedUploadedAndPublished() throws Exception {
		Family f = new Family("小华");
		GrowUpActivity g = f.guardianHome();
		g.findViewById(R.id.edit).performClick();
		Family.choose("选择视频");
		// The video picker is started for result by the parent activity group, with request code
		// 1.
		ShadowActivity.IntentForResult picker = shadowOf(g.getParent()).getNextStartedActivityForResult();
		assertEquals(1, picker.requestCode);
		Host.drain(); // the chooser is not an activity of the app
		// The same picker intent is answered twice. 200 KiB is about 0.195 MiB, which the expected
		// mobile-data dialog shows as 0.2M.
		shadowOf(g.getParent()).receiveResult(picker.intent, Activity.RESULT_OK, pickedVideo("clip.mp4", 200 * 1024));
		// Declined on mobile data first: the screen may turn off again.
		Host.dialog("当前不是WiFi网络，视频大小0.2M").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button must release the wake lock within 5 s before the same video is
		// offered again.
		Host.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000);
		shadowOf(g.getParent()).receiveResult(picker.intent, Activity.RESULT_OK, pickedVideo("clip.mp4", 200 * 1024));
		// This time the positive button accepts, and the flow goes on to the create screen.
		Host.dialog("当前不是WiFi网络，视频大小0.2M").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		CreateGrowActivity c = (CreateGrowActivity) Host.next(CreateGrowActivity.class, 15000);
		// A visible video_layout shows that the clip was taken as the record's media.
		assertEquals(View.VISIBLE, c.findViewById(R.id.video_layout).getVisibility());
		((EditText) c.findViewById(R.id.content)).setText("第一次游泳");
		c.findViewById(R.id.complete_text).performClick();
		Host.until(c::isFinishing, 15000);
		JSONObject note = f.get("/v1.7/note/listNotes", "page", "1").optJSONArray("data").optJSONObject(0);
		assertEquals("第一次游泳", note.optString("description"));
		// The stored note has a video url ending in .mp4 and no photos.
		assertTrue(note.optJSONObject("video").optString("url").endsWith(".mp4"));
		assertEquals(0, note.optJSONArray("photos").length());
	}

	@Test
	public void bulkImportMakesOneRecordPerPhoto() {
		Family f = new Family("小兰");
		GrowUpActivity g = f.guardianHome();
		// Three pictures are in the gallery, and the bulk import picks all three.
		Family.gallery(3);
		g.findViewById(R.id.edit).performClick();
		Family.choose("批量导入照片");
		Family.pick(3);
		// Bulk import does not open the create screen; it ends with a toast counting the uploaded
		// records, here 3.
		Host.until(() -> "成功上传3条成长录".equals(ShadowToast.getTextOfLatestToast()), 30000);
		JSONArray notes = f.get("/v1.7/note/listNotes", "page", "1").optJSONArray("data");
		assertEquals(3, notes.length());
		// Each photo became its own note, with exactly one photo.
		for (int i = 0; i < 3; i++) {
			assertEquals(1, notes.optJSONObject(i).optJSONArray("photos").length());
		}
		ExpandableListView list = (ExpandableListView) g.findViewById(R.id.unScrollableListView);
		// After the reload the timeline has one group per note, 3 in all, and the wake lock is
		// free afterwards.
		Host.until(() -> list.getExpandableListAdapter().getGroupCount() == 3, 15000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void createScreenCapsTextAndNeedsAPhotoOrASmallVideo() throws Exception {
		// With isModify false the create screen opens for a new record without going through the
		// timeline.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateGrowActivity.class).putExtra("isModify", false);
		CreateGrowActivity c = Robolectric.buildActivity(CreateGrowActivity.class, intent).setup().get();
		EditText content = (EditText) c.findViewById(R.id.content);
		// 300 copies of one character go in; the field keeps 256 and shows the limit toast.
		content.setText(new String(new char[300]).replace('\0', '字'));
		assertEquals(256, content.getText().length());
		assertEquals("内容不能超过256字", ShadowToast.getTextOfLatestToast());

		// Publishing with neither photos nor a video only shows a toast asking for media.
		c.findViewById(R.id.complete_text).performClick();
		Host.until(() -> "请先添加照片或视频".equals(ShadowToast.getTextOfLatestToast()), 5000);

		// The first photo slot opens the same chooser as the timeline's edit button.
		c.findViewById(R.id.photo_include_01).findViewById(R.id.photo).performClick();
		Family.choose("选择视频");
		ShadowActivity.IntentForResult picker = shadowOf(c).getNextStartedActivityForResult();
		// 301 MiB is rejected with the too-big toast within 5 s.
		shadowOf(c).receiveResult(picker.intent, Activity.RESULT_OK, pickedVideo("big.mp4", 301L * 1024 * 1024));
		Host.until(() -> "视频文件太大了".equals(ShadowToast.getTextOfLatestToast()), 5000);

		// Too big once compressed, or declined on mobile data: the screen may turn off again.
		ShadowToast.reset();
		// 31 MiB gets past the first size check but still ends in the too-big toast, allowed up to
		// 15 s.
		shadowOf(c).receiveResult(picker.intent, Activity.RESULT_OK, pickedVideo("long.mp4", 31L * 1024 * 1024));
		Host.until(() -> "视频文件太大了".equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A 200 KiB clip reaches the mobile-data dialog, and declining it must release the wake
		// lock as well.
		shadowOf(c).receiveResult(picker.intent, Activity.RESULT_OK, pickedVideo("short.mp4", 200 * 1024));
		Host.dialog("当前不是WiFi网络，视频大小0.2M").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000);
	}
}
