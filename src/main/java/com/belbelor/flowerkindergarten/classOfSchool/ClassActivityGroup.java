/*
 * Hosts the class tab's screens inside one window. onCreate starts TeacherHomeActivity as a
 * sub-activity, and startSubActivity shows the window of whichever sub-activity started last. Back
 * is forwarded to that sub-activity.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;

/**
 * Container of the "class" tab: shows the teacher home with its class functions.
 */
public class ClassActivityGroup extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startSubActivity("TeacherHomeActivity", new Intent(this, TeacherHomeActivity.class));
	}

	@Override
	public void onBackPressed() {
		// Back goes to the visible sub-activity.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
	}

	public void startSubActivity(String Id, Intent intent) {
		// CLEAR_TOP makes the LocalActivityManager recreate a standard sub-activity already
		// started under the same Id, instead of just bringing the old one back.
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}
}
