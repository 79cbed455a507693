// Stand-in for Umeng analytics (com.umeng.analytics), which can't be had here.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		// Only logs, where Umeng's onEvent records the event for its analytics.
		Log.d("MobclickAgent", eventId + " " + map);
	}
}
