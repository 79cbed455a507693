/*
 * Settings screen with two notification switches, a cache label and the app version. onCreate
 * wires the switches, hides the second switch's row for parents, then calls doGetSetting, which
 * reads the user's banNotify list and turns a switch off when its key is listed. Flipping a switch
 * sends both current states through MyApplication.mAppInitManager and, once that completes,
 * reloads the settings, so the switches end up matching the server. The reloadClass and
 * reloadTeacher flags pair each programmatic setChecked with the listener call it triggers, so
 * server updates are not sent back.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.AppInitManager;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureSetActivity extends BaseActivity {
	private TextView cacheNameTextView = null;
	private TextView versionTextView = null;
	private Switch noticeSwitchClass = null;
	private Switch noticeSwitchTeacher = null;
	private ProgressDialog mpDialog = null;
    // Set while a switch is updated from server data, so its listener skips sending the change back
    private boolean reloadClass=false;
    private boolean reloadTeacher=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature_set);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		cacheNameTextView = (TextView) findViewById(R.id.text_cache);
		versionTextView = (TextView) findViewById(R.id.text_version);
		noticeSwitchClass = (Switch) findViewById(R.id.switch_notice);
		noticeSwitchTeacher = (Switch) findViewById(R.id.switch_notice2);
		noticeSwitchClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 // The flag is consumed here: the first change after it was set is skipped and the
                 // flag cleared, so the next user tap sends again. This relies on doGetSetting
                 // setting it only when setChecked really changes the state, since an unchanged
                 // setChecked does not fire the listener.
                 if(!reloadClass){
                     JSONObject obj=new JSONObject();
                     try {
						// Keys 1 and 2 carry both switches in one object, the other switch read as
						// it is now; e.g. turning this one off while the other is on sends 1 false
						// and 2 true.
						obj.put("1",isChecked);
						obj.put("2",noticeSwitchTeacher.isChecked());
					} catch (JSONException e) { 
						e.printStackTrace();
					}
                    setNotice(obj);
                 }else{
                	 reloadClass=false;
                 }
			}
		});
		noticeSwitchTeacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!reloadTeacher){
	                 JSONObject obj=new JSONObject();
	                 try {
						obj.put("1",noticeSwitchClass.isChecked());
						obj.put("2",isChecked);
					} catch (JSONException e) { 
						e.printStackTrace();
					}
	                setNotice(obj);
				}else{
					reloadTeacher=false;
				}
			}
		});
		// Parents see only the first switch, though the second switch and its listener still
		// exist.
		if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
			findViewById(R.id.line_notice_set2).setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
		}
		doGetSetting();
		cacheNameTextView.setText("");
		versionTextView.setText(getVersion());
	}
    /**
     * Passes the object to the app's init manager; an error only shows a toast and leaves the
     * switch where the user put it, while completion reloads settings from the server.
     */
    public void setNotice(JSONObject notifyObj){  
		
		
		MyApplication.mAppInitManager.switchAppNotification(notifyObj, new AppInitManager.OnAppInitListener() {
			
			
			@Override
			public void onInitError(String errorMessage) {

				ToastShow(getString(R.string.setting_error));
			}
			
			@Override
			public void onInitComplete(int type) { 
				
				doGetSetting();
			}
		});
    }
	public void doGetSetting() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post("https://api.sample-school.example/v1.0/user/get", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try {
							if (obj.getString("message").equals("success")) {
								// A key in banNotify turns its switch off and both default to on,
								// so an empty list means both are on; e.g. a banNotify of ["2"]
								// gives class on and teacher off.
								JSONArray array = obj.getJSONObject("data").getJSONArray("banNotify");
								boolean noticeStatusClass = true;
								boolean noticeStatusTeacher = true;
								for (int index = 0; index < array.length(); index++) {
									if (array.getString(index).equals("1")) {
										noticeStatusClass = false;
									}
									if (array.getString(index).equals("2")) {
										noticeStatusTeacher = false;
									}
								}
								 // Only touched when the value differs; the flag is set just
								 // before setChecked so the listener call it fires consumes the
								 // flag instead of sending a new request.
								 if(noticeStatusClass!=noticeSwitchClass.isChecked()){
                                  reloadClass=true;
                                  noticeSwitchClass.setChecked(noticeStatusClass);
								 }
								 if(noticeStatusTeacher!=noticeSwitchTeacher.isChecked()){
	                                  reloadTeacher=true;
	                                  noticeSwitchTeacher.setChecked(noticeStatusTeacher);
	                                 }
					
								 // Both states are written to preferences as "1" or "0" each time
								 // settings load.
								 setPreferencesValue("ClassNotification", noticeStatusClass?"1":"0");
								 setPreferencesValue("TeacherNotification", noticeStatusTeacher?"1":"0"); 
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
		});
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * Falls back to the get_error string when the package info can't be read.
	 */
	public String getVersion() {
		String version = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			version = getString(R.string.get_error);
		}
		return version;
	}
}
