/*
 * Runs the app's startup handshake and reports the outcome through OnAppInitListener. doInit first
 * requires a JPush registration ID. If the "app_init" flag in default shared preferences is
 * already set, it skips the server call; otherwise doAppInit posts the device to the init endpoint
 * and sets the flag on success. Both paths then optionally run the shared login manager's
 * auto-login. switchAppNotification posts notification settings and reports through the same
 * listener field, so each call replaces the listener that pending responses will use.
 */
package com.belbelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.MyApplication;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppInitManager {
	
	private Context mContext = null;
	/**
	 * Read when a response arrives, not when the request was made, so the most recent doInit or
	 * switchAppNotification caller receives every later callback.
	 */
	private OnAppInitListener	   listener = null;
	
	/**
	 * Type values passed to onInitComplete here: 0 means initialization finished without a login,
	 * 2 means auto-login returned a user object, and 1 means notification settings were saved.
	 */
	public interface OnAppInitListener {
		void	onInitComplete(int type);
		void	onInitError(String msg);
	}
	
	public AppInitManager(Context context) {
		mContext = context;
	}
	
	public boolean	isAppInitComplete() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getBoolean("app_init", false);
	}
	
	/**
	 * commit writes synchronously and returns whether the value was stored. Passing false makes
	 * the next doInit register with the server again.
	 */
	public boolean	setAppInitComplete(boolean complete) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("app_init", complete);
		return editor.commit();
	}
	
	public void		doInit(boolean autologin, OnAppInitListener l) {
		listener = l;
		
		// A null or empty registration ID means push registration has not finished, so nothing is
		// sent and the caller gets onInitError.
		String deviceID = JPushInterface.getRegistrationID(mContext);
		if(deviceID != null && deviceID.length() > 0) {
			if(isAppInitComplete()) {
				// Auto-login needs both the caller's consent and a non-empty saved token;
				// otherwise completion is reported as type 0 at once. A login callback with a null
				// object also maps to 0, so a failed auto-login still counts as finished
				// initialization.
				if(autologin && MyApplication.mLoginManager.getRememberToken().length() > 0) {
					MyApplication.mLoginManager.setLoginListener(new LoginManager.OnLoginListener() {
						@Override
						public void login(JSONObject obj) {
							if(listener != null) {
								listener.onInitComplete(obj != null ? 2 : 0);
							}
						}
					});
					MyApplication.mLoginManager.doAutoLogin();
				} else {
					if(listener != null) {
						listener.onInitComplete(0);
					}
				}
			} else {
				doAppInit(autologin);
			}
		} else {		
			if(listener != null) {
				listener.onInitError("无法获取设备ID，请稍后重试！");
			}
		} 
	}
	
	private void 	doAppInit(final boolean autologin) {
		RequestParams params = new RequestParams();
		params.put("appId", MyApplication.APPID);
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("platform", "Android");
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Success means a 200 response that API.dueWithResponse accepts, with message "success".
		// Any other body, a parse exception or a transport failure ends in onInitError. A non-200
		// status delivered to onSuccess reports nothing.
		client.post("https://api.app.example/v1.7/client/init", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	if(statusCode == 200) {
		    		JSONObject retObj = API.stringToJSONObject(new String(responseBody));
		    		if(API.dueWithResponse(mContext, retObj)) {
		    			try {
							if(retObj.getString("message").equals("success")) {
								// Set before the login step, so a later launch skips registration
								// even if auto-login fails.
								setAppInitComplete(true);
								if(autologin && MyApplication.mLoginManager.getRememberToken().length() > 0) {
									MyApplication.mLoginManager.setLoginListener(new LoginManager.OnLoginListener() {
										@Override
										public void login(JSONObject obj) {
											if(listener != null) {
												listener.onInitComplete(obj != null ? 2 : 0);
											}
										}
									});
									MyApplication.mLoginManager.doAutoLogin();
								} else {
									if(listener != null) {
										listener.onInitComplete(0);
									}
								}
								// Returning here leaves the shared error report below for the
								// non-success cases only.
								return;
							}
		    			} catch (Exception e) {
		    				
		    			}
		    		}
		    		if(listener != null) {
						listener.onInitError("注册设备ID出错");
					}
		    	}
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		    	if(listener != null) {
					listener.onInitError("注册设备ID出错");
				}
		    }
		});
	}
	
	/**
	 * notifyObj is sent as the notify parameter along with the saved token and device ID. A
	 * non-success message is passed to onInitError as its text, and so is any exception's message.
	 */
	public void 	switchAppNotification(JSONObject notifyObj, OnAppInitListener l) {
		listener = l;
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("notify", notifyObj);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/user/setNotify", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	if(statusCode == 200) {
		    		JSONObject retObj = API.stringToJSONObject(new String(responseBody));
		    		if(API.dueWithResponse(mContext, retObj)) {
		    			try {
							if(retObj.getString("message").equals("success")) {
								if(listener != null) {
									listener.onInitComplete(1);
								}
							} else {
								if(listener != null) {
									listener.onInitError(retObj.getString("message"));
								}
							}
		    			} catch (Exception e) {
		    				if(listener != null) {
	    						listener.onInitError(e.getMessage());
	    					}
		    			}
		    		}
		    	}
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		    	if(listener != null) {
					listener.onInitError(error != null ? error.getMessage() : null);
				}
		    }
		});
	}
}
