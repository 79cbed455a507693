/*
 * Hosts one embedded screen, picked by MyApplication.ROLE: the parent role gets GrowUpActivity
 * with isMyChild true, the teacher role gets TeacherHomeActivity, and any other role gets
 * NewLeaderHomeActivity. All three are started under the id "GrowUpActivity" through the
 * LocalActivityManager. mIdList records the id of each started sub-activity, so
 * finishFromSubActivity can destroy the top one and show the one below, or finish the group when
 * one or none remain. Back presses and activity results are handed to whichever embedded activity
 * is current.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.belbelor.flowerkindergarten.MyApplication;

import java.util.ArrayList;

public class GrowUpActivityGroup extends ActivityGroup{
	
	/**
	 * Ids in start order, so the last entry is the top screen; a repeated id is appended again.
	 */
	private ArrayList<String> mIdList;
	public GrowUpActivityGroup() {
		mIdList = new ArrayList<String>();
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (MyApplication.ROLE == MyApplication.ROLE_PARENT){
			Intent intent = new Intent(GrowUpActivityGroup.this, GrowUpActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isMyChild", true);
			startSubActivity("GrowUpActivity", intent);
		}else if (MyApplication.ROLE == MyApplication.ROLE_TEACHER){
			Intent intent = new Intent(GrowUpActivityGroup.this, TeacherHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startSubActivity("GrowUpActivity", intent);
		}else{
			Intent intent = new Intent(GrowUpActivityGroup.this, NewLeaderHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startSubActivity("GrowUpActivity", intent);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The result goes to the current embedded activity through its onSubActivityResult.
	    GrowUpActivity subInstance = (GrowUpActivity) getLocalActivityManager().getCurrentActivity();
	    subInstance.onSubActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// With no embedded activity, the back press is ignored.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }

    public void startSubActivity(String Id, Intent intent){
        final Window window = getLocalActivityManager().startActivity(
                Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // The id is recorded and the content swapped only when a window came back.
        if (window != null) {
            mIdList.add(Id);
            setContentView(window.getDecorView());
        }
    }
    
    public void finishFromSubActivity() {
        final LocalActivityManager activityManager = getLocalActivityManager();
        int size = mIdList.size();
        int last = size - 1;
        // For example, size 1 gives last 0 and finishes the group; an empty list gives -1 and also
        // finishes.
        if(last <= 0) {
            finish();
        } else {
            activityManager.destroyActivity(mIdList.get(last),true);
            mIdList.remove(last);
            // For example, with 3 ids, index 2 is destroyed and removed, and index 1 is shown
            // again.
            last--;
            String Id = mIdList.get(last);
            Activity activity = activityManager.getActivity(Id);
            if(activity != null) {
                final Window newWindow = activityManager.startActivity(
                        Id,activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                setContentView(newWindow.getDecorView());
            }
        }
    }
	
}
