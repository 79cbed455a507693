// Stand-in for the JPush Android client (cn.jpush.android), which can't be had here.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	// Registers the install: a stable id, made once and kept in the "jpush" preferences.
	public static synchronized void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		if (prefs.getString("registrationId", "").length() == 0) {
			// The id is made locally and at once here, where JPush's client gets it from its
			// servers.
			prefs.edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	// The install's id, empty while it is not registered.
	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registrationId", "");
	}
}
