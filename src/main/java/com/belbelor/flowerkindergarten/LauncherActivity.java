/*
 * Hands control from start-up to the first real screen. doInit reports either a type or an error:
 * type 2 opens MainActivity and any other type opens the login group. An error opens the login
 * group with the text as the "message" extra, and the launcher then finishes itself.
 */
package com.belbelor.flowerkindergarten;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belbelor.util.AppInitManager;

/**
 * Start screen: runs the app's start-up (device registration, optional auto-login) and hands on to
 * the tabs or the login group.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mAppInitManager.doInit(true, new AppInitManager.OnAppInitListener() {
			@Override
			public void onInitComplete(int type) {
				startActivity(new Intent(LauncherActivity.this, type == 2 ? MainActivity.class : NormalActivityGroup.class));
				finish();
			}

			@Override
			public void onInitError(String msg) {
				startActivity(new Intent(LauncherActivity.this, NormalActivityGroup.class).putExtra("message", msg));
				finish();
			}
		});
	}
}
