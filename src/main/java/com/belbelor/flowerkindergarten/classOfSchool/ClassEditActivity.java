/*
 * Lets a user create a class or edit an existing one, covering both its name and the teachers
 * assigned to it. The screen is a two-group expandable list: group 0 holds the class name and
 * group 1 the teachers in myTeacherArray, while allTeacherArray holds the kindergarten's full
 * teacher roster, used to look up and pick teachers. On start it loads the class's teachers and
 * then the roster; renames and teacher additions or removals change only local state until the
 * notice button sends them. In create mode one request carries the name and teacher uids; in
 * modify mode the name goes first and, only when teacherChanged is set, a second request replaces
 * the teacher set. Teachers missing from the roster are imported first, then the roster is
 * reloaded and the new entries are matched by mobile number.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.CopyContactsListMultiple;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassEditActivity extends BaseActivity{
	/**
	 * Callback that doGetKindergartenTeacherList runs at the end of its success handler, after
	 * allTeacherArray may have been replaced; it is not run when the request fails.
	 */
	public interface TeacherLoadListener{
		public void loadComplete();
	}
	
	private ExpandableListView classInfoListView = null;
	private ListAdapter adapter = null;
	private int classId = 0;
	private String className = "";
	/**
	 * Full teacher roster taken from the role-keyed listManagers response; getTeacherByMobile, the
	 * pick-from-list dialog, search and compare all read it.
	 */
	private JSONArray allTeacherArray = new JSONArray();
	/**
	 * Teachers shown in group 1 and sent to the server as uids; entries are read for uid, name,
	 * mobile and avatar.
	 */
	private JSONArray myTeacherArray = new JSONArray();

	/**
	 * The default -1, used when the intent has no extra, makes the notice button do nothing.
	 */
	private int mode = -1;	//0:创建班级 1:修改班级
	/**
	 * Set by addTeacherToClass and by the delete confirmation; doChangeClass reads it to decide
	 * whether to follow the rename with doChangeTeachers.
	 */
	private boolean teacherChanged = false;
	
	private String searchtext = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置点击EditText等控件时不自动弹出输入法
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setContentView(R.layout.activity_class_edit);
		
		this.mode = getIntent().getIntExtra("mode", -1);
		this.classId = getIntent().getIntExtra("classId", 0);
		// A missing extra becomes "" so the length checks and the name row never see null.
		this.className = getIntent().getStringExtra("className") != null ? getIntent().getStringExtra("className") : "";
		
		this.classInfoListView = (ExpandableListView)findViewById(R.id.expandableListView);

		this.adapter = new ListAdapter(this);
		this.classInfoListView.setAdapter(adapter);

		// Both modes apply the same empty-name check; an empty name only shows a toast and sends
		// nothing.
		findViewById(R.id.notice).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mode == 0){
					if(className == null || className.length() == 0){
						ToastShow(getString(R.string.please_class_name));
					}
					else{
						doCreateClass();
					}
				}
				else if(mode == 1){
					if(className == null || className.length() == 0){
						ToastShow(getString(R.string.please_class_name));
					}
					else{
						doChangeClass();
					}
				}
			}
		});
		
		// Returning true consumes every group click, so the user cannot collapse a group; the code
		// expands both groups itself after each data change.
		classInfoListView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		
		// Only the single child of group 0, the name row, opens the rename dialog; teacher rows
		// react only through their delete buttons.
		classInfoListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				if(groupPosition == 0){
					changeClassName();
				}
				return false;
			}
		});

		// Starts the load chain: this request's success handler is what fetches the roster, so the
		// roster is never loaded if this one fails.
		doGetClassTeacherList();
	}

	/**
	 * Shows a dialog prefilled with the current name; OK stores whatever was typed, including an
	 * empty string, which the notice button later rejects.
	 */
	private void changeClassName(){
		LayoutInflater inflater = LayoutInflater.from(ClassEditActivity.this);
		View dialogView = inflater.inflate(R.layout.dialog_edit_one, null);
		EditText content = (EditText) dialogView.findViewById(R.id.edit_one);
		content.setHint(getString(R.string.please_class_name));
		content.setText(this.className);
		AlertDialog myDialog = new AlertDialog.Builder(ClassEditActivity.this)
		.setTitle(R.string.class_name).setView(dialogView)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// 取消则直接关闭输入法
				EditText titleEditText = (EditText) ((AlertDialog) dialog)
						.getWindow().findViewById(R.id.edit_one);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(titleEditText.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText titleEditText = (EditText) ((AlertDialog) dialog)
						.getWindow().findViewById(R.id.edit_one);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(titleEditText.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				// Only the field (and the name row showing it) changes here. The new name reaches
				// the server when the notice button runs doCreateClass or doChangeClass.
				className = titleEditText.getText().toString();
				adapter.notifyDataSetChanged();
			}
		}).create();
		// Clearing these flags lets the EditText inside the AlertDialog take focus and receive the
		// soft keyboard, and STATE_VISIBLE opens the keyboard with the dialog, overriding the
		// hidden mode set on the activity window in onCreate.
		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		myDialog.show();
	}
	
	/**
	 * Asks for confirmation before finishing, because finishing drops every local edit that the
	 * notice button has not yet sent.
	 */
	public void back(View view){
		Dialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.warning)
	            .setTitle(getString(R.string.are_you_sure_exit_edit))
	            .setPositiveButton(getString(R.string.ok),
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(
	                                            DialogInterface dialog,
	                                            int whichButton) {
	                                        dialog.dismiss();
	                                        ClassEditActivity.this.finish();
	                                    }
	                                }).setNegativeButton(getString(R.string.cancel),
	                                        new DialogInterface.OnClickListener() {
	                                            public void onClick(
	                                                    DialogInterface dialog,
	                                                    int whichButton) {
	                                                //取消按钮事件
	                                                dialog.dismiss();
	                                            }
	                                        }).create();
	    alertDialog.show();
	}
	
	/**
	 * Registers new teachers with the server and then adds them to the class. The users parameter
	 * is one JSON object keyed by index, so two entries are sent as {"0":{...},"1":{...}}. After a
	 * successful import the roster is reloaded, and each imported mobile is looked up and passed
	 * to addTeacherToClass, which also sets teacherChanged.
	 */
	public void doImportTeacher(final JSONArray array){
		try {
			showProgress(null);
			
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.mLoginManager.getRememberToken());
			params.put("deviceId", JPushInterface.getRegistrationID(mContext));
			// The role parameter asks the server to create the imported users as teachers.
			params.put("role", MyApplication.ROLE_TEACHER);
			
			final JSONObject userObj = new JSONObject();
			for(int i=0;i<array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				userObj.put(String.format("%d", i), obj);
			}

			params.put("users", userObj.toString());

			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://api.school-app.example/v1.7/user/import", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
					// A network failure only hides the progress indicator; no teacher is added and
					// no message is shown.
					hideProgressAfter(1000);	
				}
	
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					hideProgressAfter(1000);
					if(stateCode == 200){
						final JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							// Each response handler in this class passes the parsed body through
							// API.dueWithResponse before it reads "message"; when it returns
							// false, the message is shown as a toast.
							if(API.dueWithResponse(ClassEditActivity.this, obj)){
								if(obj.getString("message").equals("success")){
									ToastShow(getString(R.string.create_success));

									// The imported entries hold only name and mobile, so the
									// roster has to be reloaded first; the matching roster entries
									// then supply the uid that later requests send.
									doGetKindergartenTeacherList(new TeacherLoadListener() {
										@Override
										public void loadComplete() {
											for(int i=0;i<array.length();i++){
												String mobile;
												try {
													mobile = array.getJSONObject(i).getString("mobile");
						
													JSONObject teacherObj = getTeacherByMobile(mobile);
													// A mobile with no match in the reloaded roster is
													// skipped without any message.
													if(teacherObj != null){
														addTeacherToClass(teacherObj);
													}
												} catch (JSONException e) {
													
												}
											}
										}
									});
									// App-wide flag that tells other screens to refetch the
									// teacher list.
									MyApplication.reloadTeacherList = true;
									
									HashMap<String, String> map = new HashMap<String, String>();
									for(int i=0;i<array.length();i++){
										map.put("name", array.getJSONObject(i).getString("name"));
									}
									MobclickAgent.onEvent(ClassEditActivity.this, "TEACHER_COUNT", map);
								}
								else{
									ToastShow(obj.getString("message"));
								}
							}
							else{
								ToastShow(obj.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();							
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create request: sends the name plus the uid of every teacher in myTeacherArray as indexed
	 * parameters, so uids 5 and 9 become uids[0]=5 and uids[1]=9. A teacher without an int uid
	 * throws before anything is sent.
	 */
	public void doCreateClass(){
		try {
			ArrayList<Integer> uidsList = new ArrayList<Integer>();
			for(int i=0;i<myTeacherArray.length();i++){
				uidsList.add(myTeacherArray.getJSONObject(i).getInt("uid"));
			}
			
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.mLoginManager.getRememberToken());
			params.put("deviceId", JPushInterface.getRegistrationID(mContext));
			params.put("name", this.className);
			for(int i=0;i<uidsList.size();i++){
				params.put(String.format("uids[%d]", i), uidsList.get(i));
			}
			
			// The progress indicator appears only after the parameters are built, so a
			// JSONException while reading uids leaves no indicator open.
			showProgress(null);
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://api.school-app.example/v1.7/clasx/create", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
					hideProgressAfter(1000);	
				}
	
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					hideProgressAfter(1000);
					if(stateCode == 200){
						final JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							if(API.dueWithResponse(ClassEditActivity.this, obj)){
								if(obj.getString("message").equals("success")){
									// On success the activity finishes and sets the reload flags
									// so the class list and class info screens refetch.
									ClassEditActivity.this.finish();
									MyApplication.reloadClassList = true;
									MyApplication.reloadClassInfo = true;
								}
								else{
									ToastShow(obj.getString("message"));
								}
							}
							else{
								ToastShow(obj.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the class's teacher set with myTeacherArray, reading uids as strings this time. It
	 * is called only from doChangeClass after a successful rename; with no teachers left, no uids
	 * parameters are sent.
	 */
	public void doChangeTeachers(){
		try {
			ArrayList<String> uidsList = new ArrayList<String>();
			for(int i=0;i<myTeacherArray.length();i++){
				uidsList.add(myTeacherArray.getJSONObject(i).getString("uid"));
			}
			
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.mLoginManager.getRememberToken());
			params.put("deviceId", JPushInterface.getRegistrationID(mContext));
			params.put("cid", this.classId);
			for(int i=0;i<uidsList.size();i++){
				params.put(String.format("uids[%d]", i), uidsList.get(i));
			}
			
			showProgress(null);
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://api.school-app.example/v1.7/clasx/authTeachers", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
					hideProgressAfter(1000);	
				}
	
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					hideProgressAfter(1000);
					if(stateCode == 200){
						final JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							if(API.dueWithResponse(ClassEditActivity.this, obj)){
								if(obj.getString("message").equals("success")){
									ToastShow(getString(R.string.modify_success));
									// The reload flags were already set by doChangeClass before
									// this request was made.
									ClassEditActivity.this.finish();
								}
								else{
									ToastShow(obj.getString("message"));
								}
							}
							else{
								ToastShow(obj.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * First modify step: sends only cid and name, and sends the name even when it is unchanged.
	 */
	public void doChangeClass(){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cid", this.classId);
		params.put("name", this.className);
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.school-app.example/v1.7/clasx/modify", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);	
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200){
					final JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ClassEditActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								MyApplication.reloadClassList = true;
								MyApplication.reloadClassInfo = true;

								// Teacher edits are sent only after the rename succeeds; if the
								// rename fails, they are not sent and the activity stays open.
								if(teacherChanged){
									doChangeTeachers();
								}
								else{
									ClassEditActivity.this.finish();
								}
							}
							else{
								ToastShow(obj.getString("message"));
							}
						}
						else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Loads the class's current teachers by sending classId as cids[]; in create mode classId
	 * stays at its default of 0 unless the intent supplies one.
	 */
	public void doGetClassTeacherList(){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cids[]", this.classId);
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.school-app.example/v1.7/user/listTeachers", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);	
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200){
					final JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ClassEditActivity.this, obj)){
							// A "message" other than success is dropped silently here, and then
							// neither the teacher list nor the roster is loaded.
							if(obj.getString("message").equals("success")){
								JSONObject dataObj = obj.getJSONObject("data");
								// The data object is turned into a map and only its first entry is
								// read. An empty map makes next() throw, the catch below prints
								// it, and both lists stay empty.
								Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
								Iterator i = mapobj.entrySet().iterator();
								Map.Entry<String, Object> entry = (Map.Entry<String, Object>) i.next();
								myTeacherArray = API.stringToJSONArray(entry.getValue().toString());

								adapter.notifyDataSetChanged();

								// Expanding in code is required because group clicks are consumed
								// in onCreate.
								classInfoListView.expandGroup(0);
								classInfoListView.expandGroup(1);

								// No listener is passed, since nothing has to wait for this first
								// roster load.
								doGetKindergartenTeacherList(null);
							}
						}
						else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Fetches all staff grouped by role and keeps only the array under the teacher role's key. If
	 * that key is absent, allTeacherArray keeps its earlier value.
	 */
	public void doGetKindergartenTeacherList(final TeacherLoadListener listener){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.school-app.example/v1.7/user/listManagers", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);	
			}
	
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200){
					final JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ClassEditActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								// The role keys are the role numbers written as strings, so
								// ROLE_TEACHER is looked up through String.valueOf.
								if(obj.getJSONObject("data").has(String.valueOf(MyApplication.ROLE_TEACHER))){
									allTeacherArray = obj.getJSONObject("data").getJSONArray(String.valueOf(MyApplication.ROLE_TEACHER));
								}
							}
						}
						else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Placed outside the checks, so the listener runs after any success callback, even
				// when the roster was not replaced or parsing threw.
				if(listener != null){
					listener.loadComplete();
				}
			}
		});
	}

	/**
	 * Adds a teacher unless an entry with the same uid is already there; a duplicate, or a
	 * JSONException from a missing uid, leaves the list and teacherChanged untouched.
	 */
	public void addTeacherToClass(JSONObject teacherObj){
		boolean exist = false;
		try {
			for(int i=0;i<myTeacherArray.length();i++){
				if(teacherObj.getInt("uid") == myTeacherArray.getJSONObject(i).getInt("uid")){
					exist = true;
					break;
				}
			}
			if(!exist){
				// JSONArray.put stores this object itself, so an entry taken from the roster is
				// shared between both arrays.
				myTeacherArray.put(teacherObj);
				teacherChanged = true;
				adapter.notifyDataSetChanged();
				classInfoListView.expandGroup(0);
				classInfoListView.expandGroup(1);
			}
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Linear scan that returns the first roster entry whose mobile equals the argument, ignoring
	 * case; null or empty input returns null, and entries without a mobile are skipped.
	 */
	public JSONObject getTeacherByMobile(String mobile){
		if(mobile == null || mobile.length() <= 0){
			return null;
		}
		
		for(int i=0;i<allTeacherArray.length();i++){
			try {
				JSONObject jsonObject = allTeacherArray.getJSONObject(i);
				if(jsonObject.getString("mobile").equalsIgnoreCase(mobile)){
					return jsonObject;
				}
			} catch (JSONException e) {
			}
		}
		
		return null;
	}
	
	/**
	 * A null or empty key points myTeacherArray at the roster array itself, without copying it.
	 * Any other key keeps the roster entries whose name or mobile contains it, matched
	 * case-sensitively, so "138" keeps a teacher with mobile 13800001111.
	 */
	public void search(String key){
		if(key == null || key.length() == 0){
			myTeacherArray = allTeacherArray;
		}
		else{
			myTeacherArray = new JSONArray();
			for(int i=0;i<allTeacherArray.length();i++){
				try {
					JSONObject teacherobj = allTeacherArray.getJSONObject(i);
					if(teacherobj.getString("name").indexOf(key) >= 0 ||
							teacherobj.getString("mobile").indexOf(key) >= 0){
						myTeacherArray.put(teacherobj);
					}
				} catch (JSONException e) {
					
				}
			}
		}
		adapter.notifyDataSetChanged();
		classInfoListView.expandGroup(0);
		classInfoListView.expandGroup(1);
	}
	
	/**
	 * Puts check=true on each roster entry whose uid appears in teacherArray, stopping the inner
	 * scan at the first match; the method returns false for every input.
	 */
	public boolean compare(JSONArray teacherArray){
		if(teacherArray == null){
			return false;
		}
		
		for(int i=0;i<teacherArray.length();i++){
			for(int j=0;j<allTeacherArray.length();j++){
				int existTeacherId;
				try {
					existTeacherId = teacherArray.getJSONObject(i).getInt("uid");
					int allTeacherId = allTeacherArray.getJSONObject(j).getInt("uid");
					if(existTeacherId == allTeacherId){
						allTeacherArray.getJSONObject(j).put("check", true);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
    /**
     * Handles the contacts picker started with request code 0. Each returned string is
     * "phone\nname": "138 0000 1111\nTeacher A" splits into that phone, which goes through
     * API.formatPhoneNumber, and the name "Teacher A". A string with no newline makes substring
     * throw, and that entry is skipped.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        switch(resultCode)  
        {  
        case Activity.RESULT_OK:  
        {  
            switch(requestCode)  
            {  
            case 0:  
            {  
                if(data != null)  
                {
                    ArrayList<String> contentList = data.getStringArrayListExtra("GET_CONTACT");
                    if(contentList == null || contentList.size() == 0){
                    	// These early returns also skip the call to super.onActivityResult at the
                    	// end.
                    	return;
                    }
                    JSONArray array = new JSONArray();
                    for(int i=0;i<contentList.size();i++){
                    	try{
	                    	String num = contentList.get(i);
	                    	String phone = num.substring(0, num.indexOf("\n"));
	                    	String name = num.substring(num.indexOf("\n") + 1);

	                    	String phoneNumber = API.formatPhoneNumber(phone);
	                    	JSONObject teacherObj = new JSONObject();
	                    	teacherObj.put("name", name);
	                    	teacherObj.put("mobile", phoneNumber);
	                    	array.put(teacherObj);
                    	}catch(Exception e){
                    		continue;
                    	}
                    }
                    
                    // All parsed contacts go out in one import request, which is sent even when
                    // every entry failed to parse.
                    doImportTeacher(array);
                }  
                else
                {
                    return;
                }
                break;  
            }  
  
            default:  
                break;  
            }  
            break;  
        }  
  
        default:  
            break;  
        }  
  
        super.onActivityResult(requestCode, resultCode, data); 
    }  
	
	/**
	 * 显示的Adapter
	 */
	public class ListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			// Always two groups: 0 for the class name and 1 for the teachers.
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Group 0 always has one row, the name; group 1 has one row per teacher.
			return groupPosition == 0 ? 1 : (myTeacherArray == null ? 0 : myTeacherArray.length());
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Group 0 returns null, which getChildView uses to leave the teacher fields alone.
			if(groupPosition == 1){
				try {
					return myTeacherArray.getJSONObject(childPosition);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			if(groupPosition == 1){
				try {
					// Reads the teacher's "id" field; any JSONException yields 0.
					return myTeacherArray.getJSONObject(childPosition).getInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			InnerGroup group;
			// Listeners are attached only when a view is first inflated; the group position
			// reaches them through the button tag, which is reset on every bind, so a recycled
			// view acts for its current group.
			if (convertView == null) {
				group = new InnerGroup();
				convertView = this.mInflater.inflate(R.layout.adapter_class_edit_group, null);
				
				group.title = (TextView) convertView.findViewById(R.id.title);
				group.searchEdit = (EditText) convertView.findViewById(R.id.search);
				group.addButton = (Button) convertView.findViewById(R.id.add);
				
				group.addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						
						if(position == 0){
							changeClassName();
						}
						else{	//	添加老师
						// Three ways to add teachers: phone contacts, whose result arrives in
						// onActivityResult; manual name and phone entry; or a pick from the loaded
						// roster.
						final CharSequence[] items = 
								 { getResources().getString(R.string.address_list), getResources().getString(R.string.address_input),getResources().getString(R.string.teacher_list_input) };

						 AlertDialog.Builder builder = new AlertDialog.Builder(
								 ClassEditActivity.this);
								 builder.setTitle(R.string.add_teacher);
								 builder.setItems(items, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int which) {
						                   switch(which){
						                   case 0:{	//	从通讯录获取
						                	   Intent intent = new Intent(mContext, CopyContactsListMultiple.class);
	                    					// Request code 0 is the case onActivityResult handles.
	                    					startActivityForResult(intent, 0);
						                   break;
						                   }
						                   case 1:{//	信息输入
						                	   // 弹出dialog
												LayoutInflater inflater = LayoutInflater.from(ClassEditActivity.this);
												View dialogView = inflater.inflate(R.layout.dialog_add_teacher, null);
												AlertDialog myDialog = new AlertDialog.Builder(ClassEditActivity.this)
												.setTitle(getString(R.string.add_teacher)).setView(dialogView)
												.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														// 取消则直接关闭输入法
														EditText titleEditText = (EditText) ((AlertDialog) dialog)
																.getWindow().findViewById(R.id.title);
														EditText phoneEditText = (EditText) ((AlertDialog) dialog)
																.getWindow().findViewById(R.id.phone);
														((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
																.hideSoftInputFromWindow(titleEditText.getWindowToken(),
																		InputMethodManager.HIDE_NOT_ALWAYS);
														((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
																.hideSoftInputFromWindow(phoneEditText.getWindowToken(),
																		InputMethodManager.HIDE_NOT_ALWAYS);
														dialog.dismiss();
													}
												}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														EditText titleEditText = (EditText) ((AlertDialog) dialog)
																.getWindow().findViewById(R.id.title);
														final String title = titleEditText.getText().toString();
														EditText phoneEditText = (EditText) ((AlertDialog) dialog)
																.getWindow().findViewById(R.id.phone);
														final String phone = phoneEditText.getText().toString();
														((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
																.hideSoftInputFromWindow(titleEditText.getWindowToken(),
																		InputMethodManager.HIDE_NOT_ALWAYS);
														((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
																.hideSoftInputFromWindow(phoneEditText.getWindowToken(),
																		InputMethodManager.HIDE_NOT_ALWAYS);
														// Both fields must be non-empty. A phone already in
														// the roster is added directly and the typed name is
														// ignored; otherwise the teacher is imported and
														// added after the roster reloads.
														if(title.length() > 0 && phone.length() > 0){
															try {
																JSONObject teacherObj = getTeacherByMobile(phone);
																if(teacherObj != null){
																	addTeacherToClass(teacherObj);
																}
																else{
																	JSONArray array = new JSONArray();
																	JSONObject newTeacherObj = new JSONObject();
																	newTeacherObj.put("name", title);
																	newTeacherObj.put("mobile", phone);
																	array.put(newTeacherObj);
																	
																	doImportTeacher(array);
																}

																dialog.dismiss();
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}
												}).create();
												myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
												myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
												myDialog.show();
						                   break;
						                   }
						                   case 2:{
						                	   // 从列表中读取
						                	   if(allTeacherArray.length() == 0){
						                		   ToastShow(getString(R.string.get_teacher_list_error));
						                	   }
						                	   else{
						                		try {
													CharSequence[] items = new CharSequence[allTeacherArray.length()];
													for(int i=0;i<allTeacherArray.length();i++){
														// Each row reads "name  mobile", and rows keep
														// roster order, so the clicked index `which` maps
														// straight to allTeacherArray.
														items[i] = String.format("%s  %s", allTeacherArray.getJSONObject(i).getString("name"), allTeacherArray.getJSONObject(i).getString("mobile"));
													}
						                        	AlertDialog.Builder builder = new AlertDialog.Builder(
						       								ClassEditActivity.this);
						       								builder.setTitle(R.string.add_teacher);
						       								builder.setItems(items, new DialogInterface.OnClickListener() {
						       						               public void onClick(DialogInterface dialog, int which) {
						       						            	   	try {
																			JSONObject teacherObj = allTeacherArray.getJSONObject(which);
						       						 						addTeacherToClass(teacherObj);
																		} catch (JSONException e) {
																		}
						       						            	   	
						       						                   }
						       						           });
						       						     Dialog dlg = builder.create();
						       							 dlg.setCanceledOnTouchOutside(true);
						       							 dlg.setCancelable(true);
						       							 dlg.show();
														} catch (JSONException e) {
														}
						                	   }
						                   }
						                   default:{
						                	   break;
						                   }
						                   }
						               }
						           });
						     Dialog dlg = builder.create();
							 dlg.setCanceledOnTouchOutside(true);
							 dlg.setCancelable(true);
						     dlg.show();
						}
					}
				});
				
				convertView.setTag(group);
			}
			else{
				group = (InnerGroup) convertView.getTag();
			}

			group.addButton.setTag(groupPosition);
			// The button labels are fixed text: the "modify" label for the name group and the
			// "add" label for the teacher group.
			group.addButton.setText(groupPosition == 0 ? "修改" : "添加");
			// The search field stays invisible, yet it is still filled from searchtext and given
			// focus on each bind.
			group.searchEdit.setVisibility(View.INVISIBLE);
			group.searchEdit.setText(searchtext);
			group.searchEdit.requestFocus();
			if(groupPosition == 0){
				group.title.setText(R.string.class_name);
			}
			else{
				group.title.setText(R.string.class_teachers);
			}
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			InnerItem item;
			if (convertView == null) {
				item = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_class_edit_item, null);

				item.title = (TextView) convertView.findViewById(R.id.title);
				item.detail = (TextView) convertView.findViewById(R.id.detail);
				item.delete = (ImageButton) convertView.findViewById(R.id.delete);
				// Reads the row index from the tag set on each bind, shows a confirmation naming
				// the teacher, and on OK removes that index through API.removeFromJsonArray,
				// assigns the result back and sets teacherChanged.
				item.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final int position = Integer.valueOf(v.getTag().toString());
							JSONObject teacherObj = myTeacherArray.getJSONObject(position);
							
							Dialog alertDialog = new AlertDialog.Builder(ClassEditActivity.this)
							.setIcon(R.drawable.warning)
							.setTitle(String.format(getString(R.string.delete_member_hint), teacherObj.getString("name")))
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									myTeacherArray = API.removeFromJsonArray(myTeacherArray, position);
									teacherChanged = true;
									adapter.notifyDataSetChanged();
									classInfoListView.expandGroup(0);
									classInfoListView.expandGroup(1);
								}
							}).setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											//取消按钮事件
											dialog.dismiss();
										}
									}).create();
							alertDialog.show();
						} catch (JSONException e) {
						}
					}
				});
				
				item.content = (TextView) convertView.findViewById(R.id.content);
				item.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				
				convertView.setTag(item);
			}
			else{
				item = (InnerItem) convertView.getTag();
			}
			// Both groups share one layout: these toggles show the content text for the name row
			// and the name, mobile, icon and delete button for teacher rows.
			item.title.setVisibility(groupPosition == 1 ? View.VISIBLE : View.GONE);
			item.detail.setVisibility(groupPosition == 1 ? View.VISIBLE : View.GONE);
			item.delete.setVisibility(groupPosition == 1 ? View.VISIBLE : View.GONE);
			item.delete.setTag(String.valueOf(childPosition));
			item.icon.setVisibility(groupPosition == 1 ? View.VISIBLE : View.GONE);
			item.content.setVisibility(groupPosition == 0 ? View.VISIBLE : View.GONE);
			item.content.setText(groupPosition == 0 ? className : "");
			
			try {
				// For a teacher without an avatar field, getString throws after name and mobile
				// are set; the exception is printed and the row is still returned.
				JSONObject teacherObj = (JSONObject) getChild(groupPosition, childPosition);
				if(teacherObj != null){
					item.title.setText(teacherObj.getString("name"));
					item.detail.setText(teacherObj.getString("mobile"));
					item.icon.setImageUrl(teacherObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					item.icon.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Only the name row is selectable, matching the child click listener in onCreate.
			return groupPosition == 0;
		}

		/**
		 * View holders stored in each row's tag so that a recycled row can reuse its looked-up
		 * child views.
		 */
		public final class InnerGroup {
			public TextView title;
			public EditText searchEdit;
			public Button addButton;
		}
		
		public final class InnerItem {
			public TextView title;
			public TextView detail;
			public ImageButton delete;
			public TextView content;
			private SmartImageView icon;
		}

	}
}
