/*
 * Hosts child screens in one window with ActivityGroup and LocalActivityManager, starting with the
 * login screen that matches MyApplication.ROLE. startSubActivity launches a child under an id,
 * shows its window and pushes the id onto mIdList. finishFromSubActivity pops the top id and
 * re-shows the one below, or finishes the group when one or none is left. The static myGroup gives
 * children access to the running group, and back presses are handed to the current child, which
 * usually calls back into the group to pop itself.
 */
package com.belbelor.flowerkindergarten;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tordara.yey.R;

import java.util.ArrayList;

public class NormalActivityGroup extends ActivityGroup {

	//子activity
	private ArrayList<String> mIdList;
	/**
	 * Set to the instance in onCreate. RegisterActivity uses it to pop itself or to close the
	 * whole group after login.
	 */
	static public NormalActivityGroup myGroup;
	public AlertDialog alertDialog = null;

	public NormalActivityGroup() {
		mIdList = new ArrayList<String>();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resize lets the soft keyboard shrink the layout instead of covering form fields, and the
		// keyboard starts hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		myGroup = this;
		
		alertDialog = alertDialogCreate();
		if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
			Intent intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startSubActivity("LoginActivity",intent);
		} else {
			Intent intent = new Intent(this, LoginTeacherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startSubActivity("LoginTeacherActivity",intent);
		}
		
		// A non-empty updateUrl extra wins: it is opened with ACTION_VIEW on top of the login
		// child, and any message extra is then ignored. Without it, a non-empty message extra is
		// shown as a long toast.
		String url = getIntent().getStringExtra("updateUrl");
		if (url != null && url.length() > 0) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else {
			
			String message = getIntent().getStringExtra("message");
			if (message != null && message.length() > 0) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	@Override
	public void onBackPressed() {
			// The group never closes itself on back. The current child decides, for example
			// RegisterActivity calls finishFromSubActivity.
			if (getLocalActivityManager().getCurrentActivity() != null) {
				getLocalActivityManager().getCurrentActivity().onBackPressed();
			}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//开始一个子Activity
	public void startSubActivity(String Id, Intent intent) { 
		// The id is pushed only when a window comes back. Starting an id that is already listed
		// appends it again.
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); 
		if (window != null) { 
			mIdList.add(Id); 
			setContentView(window.getDecorView());
		} 
	}
	//结束当前已即将打开的Activity
	public void finishFromSubActivity() {
		LocalActivityManager manager = getLocalActivityManager();
		int cntActivity = mIdList.size();
		// Example: with ids [LoginActivity, RegisterActivity], the register child is destroyed,
		// the list becomes [LoginActivity], and that id is restarted with SINGLE_TOP so the
		// existing instance is shown again rather than recreated.
		if (cntActivity <= 1) {
			finish();
		} else {
			manager.destroyActivity(mIdList.get(cntActivity - 1), true);
			mIdList.remove(cntActivity - 1);
			String lastId = mIdList.get(mIdList.size() - 1);
			Activity lastActivity = manager.getActivity(lastId);
			if (lastActivity != null) {
			    Window newWindow = manager.startActivity(lastId, lastActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			    setContentView(newWindow.getDecorView()); 
			}
		}
	}
	
	public interface DialogListener {
        public void callback(int item);
    }

	private DialogListener dialogListener;
    public void setDialogListener(DialogListener l) {
        this.dialogListener = l;
    }
    
    public AlertDialog alertDialogCreate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle("更改头像");  
            
        LayoutInflater inflater = getLayoutInflater();  
        View iconDialogView = inflater.inflate(R.layout.dialog_icon, (ViewGroup) findViewById(R.id.dialog_content));         
        RelativeLayout cameraLayout = (RelativeLayout) iconDialogView.findViewById(R.id.camera_layout);
        RelativeLayout pictureLayout = (RelativeLayout) iconDialogView.findViewById(R.id.picture_layout);
        
      
        // The camera row reports item 0 and the picture row reports item 1. The dialog is
        // cancelled first, and setDialogListener must have been called before either row is
        // tapped.
        cameraLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.cancel();
				dialogListener.callback(0);
			}
		});
        pictureLayout.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				alertDialog.cancel();
  				dialogListener.callback(1);
  			}
  		});
        builder.setView(iconDialogView); 
    	
    	return builder.create();
    }
    
    
    /**
     * Goes through the static myGroup, so it acts on the most recently created group, not
     * necessarily this instance.
     */
    public void back(){
    	myGroup.finishFromSubActivity();
    }

}
