package com.belbelor.flowerkindergarten.growUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

		CreateGrowActivity c = (CreateGrowActivity) Host.next(CreateGrowActivity.class, 30000);
		assertTrue(((TextView) c.findViewById(R.id.photo_count)).getText().toString().contains("2"));
		((EditText) c.findViewById(R.id.content)).setText("第一次去公园");
		((Switch) c.findViewById(R.id.switch_01)).setChecked(false);
		assertEquals(View.GONE, c.findViewById(R.id.grow_public_hint).getVisibility());
		c.findViewById(R.id.complete_text).performClick();
		Host.until(c::isFinishing, 15000);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		JSONObject note = f.get("/v1.7/note/listNotes", "page", "1").optJSONArray("data").optJSONObject(0);
		assertEquals("第一次去公园", note.optString("description"));
		assertEquals(2, note.optJSONArray("photos").length());
		assertEquals(2, note.optInt("status"));

		f.backToTabs();
		Host.until(() -> Family.shows(g, "第一次去公园"), 15000);
	}
}
