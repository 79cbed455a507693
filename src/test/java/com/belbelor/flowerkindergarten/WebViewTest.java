/*
 * Checks the parent's school page. The leader creates a class and passes the parent's join
 * request, and the timeline then shows the school entry. That entry opens WebViewActivity on a
 * page whose served content includes the school name. Sharing hands the share library a webpage
 * share with that title and url, read back from Platform.lastShared. The back control finishes the
 * screen.
 */
package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.belbelor.host.Backend;
import com.belbelor.host.Host;
import com.tordara.yey.R;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatHelper;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	@Before
	public void setUp() {
		Backend.ensureUp();
	}

	@Test
	public void mySchoolOpensTheSchoolsPageWhichCanBeShared() {
		String leader = Backend.newMobile(), parent = Backend.newMobile();
		Backend.school("向日葵幼儿园", leader, "pw123456");
		String lt = Backend.token(leader, "pw123456");
		int cid = Backend.post("/v1.7/clasx/create", "token", lt, "name", "小一班").optJSONObject("data").optInt("cid");
		String pt = Media.parentWithChild(parent, "pw123456");
		// The parent's join request for this class; the leader passes it on the next line.
		int cgid = Backend.post("/v1.7/gate/create", "token", pt, "cid", "" + cid).optJSONObject("data").optInt("cgid");
		Backend.post("/v1.7/gate/pass", "token", lt, "cgid", "" + cgid);
		// The passed request is what makes the school entry appear on the parent's timeline.
		Activity home = Media.home(parent, "pw123456", "我的学校");

		home.findViewById(R.id.kindergarten_layout).performClick();
		Activity page = Host.next(WebViewActivity.class, 15000);
		assertEquals("我的学校", ((TextView) page.findViewById(R.id.title)).getText().toString());
		// The url the WebView last loaded is fetched directly and checked for the school name,
		// since Robolectric renders no web content.
		String url = shadowOf((WebView) page.findViewById(R.id.study_webView)).getLastLoadedUrl();
		assertTrue(new String(Media.fetch(url), StandardCharsets.UTF_8).contains("向日葵幼儿园"));

		Host.click(page, "分享");
		// Platform.lastShared holds the parameters of the most recent share. The cast fails if
		// anything other than a WechatHelper.ShareParams was sent.
		WechatHelper.ShareParams sent = (WechatHelper.ShareParams) Platform.lastShared;
		assertEquals("向日葵幼儿园", sent.title);
		assertEquals(url, sent.url);
		assertEquals(Platform.SHARE_WEBPAGE, sent.shareType);

		Host.click(page, "返回");
		assertTrue(page.isFinishing());
	}
}
