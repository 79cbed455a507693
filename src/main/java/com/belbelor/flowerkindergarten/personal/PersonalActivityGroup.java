/*
 * Hosts the personal tab's screens in one window, starting ChildListActivity as the first
 * sub-activity. startSubActivity puts the latest sub-activity's window into the group's content.
 * Back goes to that sub-activity, and the group ignores Back when none is current.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Container of the "personal" tab: shows the child list.
 */
public class PersonalActivityGroup extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startSubActivity("ChildListActivity", new Intent(this, ChildListActivity.class));
	}

	@Override
	public void onBackPressed() {
		// Back goes to the visible sub-activity.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
	}

	public void startSubActivity(String Id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}
}
