package com.belbelor.flowerkindergarten.growUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.personal.MyChildActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowUpTimelineTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void timelineShowsTheChildAndPagesThroughItsRecords() {
		Family f = new Family("小明");
		for (int i = 1; i <= 12; i++) {
			f.note("记录" + i, String.format("2025-01-%02d 10:00:00", i));
		}
		GrowUpActivity g = f.home();
		Host.until(() -> Family.shows(g, "记录3"), 15000);
		assertTrue(((TextView) g.findViewById(R.id.age)).getText().toString().contains("小明"));
		assertEquals(R.drawable.star_on, shadowOf(((ImageView) g.findViewById(R.id.star_1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_off, shadowOf(((ImageView) g.findViewById(R.id.star_2)).getDrawable()).getCreatedFromResId());
		assertTrue(Family.shows(g, "记录12"));
		assertFalse(Family.shows(g, "记录2"));

		PullToRefreshScrollView p = (PullToRefreshScrollView) g.findViewById(R.id.pullToRefreshScrollView);
		Family.pull(p, false);
		Host.until(() -> Family.shows(g, "记录1"), 15000);
		assertTrue(Family.shows(g, "记录2"));

		f.note("记录13", "2025-02-01 10:00:00");
		Family.pull(p, true);
		Host.until(() -> Family.shows(g, "记录13"), 15000);
		assertFalse(Family.shows(g, "记录2"));
	}

	@Test
	public void withoutAChildTheTimelineSendsToMyChild() {
		Family f = new Family(null);
		f.home();
		Activity next = Host.next(MyChildActivity.class, 15000);
		assertEquals(0, next.getIntent().getIntExtra("mode", -1));
	}
}
