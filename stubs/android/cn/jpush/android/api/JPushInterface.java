// Stand-in for the JPush Android client (cn.jpush.android), which can't be had here.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		getRegistrationID(context);
	}

	// A stable id per install, made on first use and kept in the "jpush" preferences.
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		String id = prefs.getString("registrationId", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("registrationId", id).commit();
		}
		return id;
	}
}
