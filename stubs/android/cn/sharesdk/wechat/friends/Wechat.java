// Stand-in for ShareSDK's WeChat platform (cn.sharesdk.wechat), which can't be had here.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.wechat.utils.WechatHelper;

/**
 * Does not extend Platform, unlike ShareSDK's Wechat.
 */
public class Wechat {

	public static final String NAME = "Wechat";

	public static class ShareParams extends WechatHelper.ShareParams {
	}
}
