// Stand-in for ShareSDK's WeChat platform (cn.sharesdk.wechat), which can't be had here.
package cn.sharesdk.wechat.utils;

import cn.sharesdk.framework.Platform;

public class WechatHelper {

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String text;
		public String imagePath;
		public String imageUrl;
		public String url;
		public int shareType;

		public void setShareType(int type) {
			shareType = type;
		}
	}
}
