// Stand-in for ShareSDK (cn.sharesdk), which can't be had here.
package cn.sharesdk.framework;

import android.util.Log;

public class Platform {

	public static final int SHARE_WEBPAGE = 4;

	// What the last share call would have sent, and to which platform.
	public static ShareParams lastShared;
	public static String lastPlatform;

	private String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only records and logs, where ShareSDK's share sends the content out to the platform.
	 */
	public void share(ShareParams sp) {
		lastShared = sp;
		lastPlatform = name;
		Log.d("ShareSDK", "share to " + name);
	}

	public static class ShareParams {
	}
}
