/*
 * Checks that each tile on the study tab opens a web page screen that loads the expected address.
 * A new parent signs up and logs in, the tab tagged study is selected, and each tile is clicked by
 * its visible text. open waits for the started web page activity and creates it; loaded reads the
 * URL its WebView shadow last loaded.
 */
package com.belbelor.flowerkindergarten.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	static Activity open(Activity study, String tile) {
		Host.click(study, tile);
		return Host.next(WebViewActivity.class, 5000);
	}

	static String loaded(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.study_webView)).getLastLoadedUrl();
	}

	@Test
	public void studyTilesOpenTheirPages() {
		String mobile = Backend.newMobile();
		Backend.signUp(mobile, "pw123456", MyApplication.ROLE_PARENT);
		// Login returns the tab activity; waiting until the study tab's embedded activity is shown
		// makes sure the tiles are on screen.
		TabActivity main = (TabActivity) Host.login(mobile, "pw123456");
		main.getTabHost().setCurrentTabByTag("study");
		Host.until(() -> Host.shown(main) instanceof StudyMainActivity, 5000);
		Activity study = Host.shown(main);

		Activity poem = open(study, "古诗");
		assertEquals("古诗", ((TextView) poem.findViewById(R.id.title)).getText().toString());
		// A plain tile keeps its text as the page title, loads a fixed list page and hides the
		// share button.
		assertEquals("http://www.tuxiaobei.com/list/9", loaded(poem));
		assertEquals(View.GONE, poem.findViewById(R.id.share_imageView).getVisibility());
		assertEquals("http://www.tuxiaobei.com/list/2", loaded(open(study, "儿歌")));
		assertEquals("http://www.tuxiaobei.com/list/3", loaded(open(study, "故事")));

		Activity tagged = open(study, "睡前故事");
		// This tile opens with an empty title and a percent-encoded tag in its address; only that
		// prefix is compared.
		assertEquals("", ((TextView) tagged.findViewById(R.id.title)).getText().toString());
		assertTrue(loaded(tagged).startsWith("http://m.ximalaya.com/album-quan/kid-%E7%9D%A1%E5%89%8D%E6%95%85%E4%BA%8B"));
		assertEquals(View.GONE, tagged.findViewById(R.id.share_imageView).getVisibility());
		assertEquals("http://www.tuxiaobei.com/list/9/", loaded(open(study, "动画古诗")));

		// Pressing back finishes the page screen.
		tagged.onBackPressed();
		assertTrue(tagged.isFinishing());
	}
}
