/*
 * Keeps a stack of child activities inside one host window and shows only the newest. onCreate
 * starts the study main screen as the first child. startSubActivity runs each later child through
 * the LocalActivityManager, makes its window the content view and records its id in mIdList.
 * finishFromSubActivity pops the top id and brings back the one below it. Back presses go to
 * whichever child is current.
 */
package com.belbelor.flowerkindergarten.study;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

public class StudyActivityGroup extends ActivityGroup{
	/**
	 * Child ids in start order, and the last entry is the one on screen; starting the same id
	 * again appends it a second time.
	 */
	private ArrayList<String> mIdList;
	public StudyActivityGroup() {
		mIdList = new ArrayList<String>();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent studyMainIntent = new Intent(this,StudyMainActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startSubActivity("StudyMainActivity", studyMainIntent);
	}

	@Override
	public void onBackPressed() {
	if(getLocalActivityManager().getCurrentActivity()!=null)
		getLocalActivityManager().getCurrentActivity().onBackPressed();
	}
	@Override
	    protected void onResume(){
	        super.onResume();
	        
	    }
	/**
	 * The id is recorded only when the manager returns a window, so a failed start leaves the
	 * stack unchanged.
	 */
	public void startSubActivity(String Id,Intent intent){
		Window window = getLocalActivityManager().startActivity(Id, intent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if(window!=null){
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}
	    
	// Destroys the topmost sub-activity and shows the one below it, or finishes the group if none is left
	public void finishFromSubActivity(){
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size()-1;
		if(index<=0){
			finish();
		}else{
			manager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			// Example: ids [A, B, C] give index 2, so C is destroyed and removed, then index drops
			// to 1 and B is shown again.
			String lastId = mIdList.get(--index);
			Activity lastActivity = manager.getActivity(lastId);
			if(lastActivity!=null){
				 Window newWindow = manager.startActivity(lastId,
	                        lastActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	                setContentView(newWindow.getDecorView());
			}
		}
	}
}
