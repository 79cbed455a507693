/*
 * Holds the signed-in user's session. It restores cached user details at construction, then signs
 * in, signs out, registers and resets passwords over HTTP, reporting each outcome to a listener;
 * null means the request itself failed. State is shared through static fields of MyApplication
 * (userInfo, ROLE, token and the reload flags) and through the default SharedPreferences keys
 * "token", "password", "username" and "userInfo". Sign-in takes two requests in a row: doLogin
 * exchanges credentials for a token, then doLoginUserInformation fetches the user record with that
 * token and only then calls the login listener. isLogin rests solely on the stored phone number
 * being positive.
 */
package com.belbelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.MyApplication;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

	private Context mContext = null;	
	
	/**
	 * A value of 0 means signed out. It is set from cached or fetched user info, or parsed from
	 * the login name.
	 */
	private long userPhoneNumber = 0;
	private Bitmap avatarMaskImage = null;
	
    private OnLoginListener loginListener;
    private OnLogoutListener logoutListener;
    private OnRegisterListener registerListener;
    
	public LoginManager(Context c) {
		mContext = c;
		// Decoded once here and handed out by getAvatarMaskImage.
		avatarMaskImage= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_mask);
		MyApplication.userInfo = API.stringToJSONObject(PreferenceManager.getDefaultSharedPreferences(mContext).getString("userInfo", ""));
		// A non-null cached record makes isLogin true without any request. The role is read first,
		// so a missing "role" throws before the phone number is set, and the user stays signed
		// out.
		if(MyApplication.userInfo != null){
			try {
				MyApplication.ROLE  = MyApplication.userInfo.getInt("role");
				setUserPhoneNumber(MyApplication.userInfo.getLong("mobile"));
			} catch (JSONException e1) {
			}
		}
	}
	
	public Bitmap getAvatarMaskImage() {
		return avatarMaskImage;
	}
	
	public void doAutoLogin(){
		String token = getRememberToken();
		// Skipped when no token is stored, since getRememberToken then returns "".
		if(token.length() > 0)
        {
			// This flag block is repeated in doLogin. Both paths must set the same values so
			// screens reload the same data after either kind of sign-in.
			MyApplication.mDataSyncManager.initData();
			MyApplication.reloadGrowData = false;
			MyApplication.reloadUserInfo = true;
			MyApplication.reloadChildInfo = true;
			MyApplication.reloadChildList = false;						
			MyApplication.reloadClassList = true;	
			MyApplication.reloadTeacherList = true;
			MyApplication.reloadClassInfo = true;
			MyApplication.reloadMealList = true;
			MyApplication.reloadNoticeList = false;
			MyApplication.reloadPhotoList = false;
			MyApplication.reloadNoticeInfo = false;
			MyApplication.reloadKindergartenInfo = false;
			MyApplication.reloadModifyKindergartenInfo = false;
			MyApplication.reloadFamilyMemberList = true;
			doLoginUserInformation();       	
        }
	}
	public void doLogin(final String username, final String password){
		// Login waits for app initialisation. doInit runs first, and its completion calls doLogin
		// again with the same arguments, which then takes the else branch; an init error is
		// reported as login(null).
		if(!MyApplication.mAppInitManager.isAppInitComplete()){
			MyApplication.mAppInitManager.doInit(false, new AppInitManager.OnAppInitListener(){
				@Override
				public void onInitComplete(int ret) {
					doLogin(username,password);
				}
				@Override
				public void onInitError(String message) {
					if (loginListener != null)
						loginListener.login(null);
				}            	
            });
		}else{
	        RequestParams params = new RequestParams();
	        params.put("appId", MyApplication.APPID);	        
			params.put("mobile", username);
			params.put("password", password);
			// The push registration ID is sent with the credentials; doLogout and
			// doLoginUserInformation send it too.
			params.put("deviceId", JPushInterface.getRegistrationID(mContext));
			AsyncHttpClient client = new AsyncHttpClient();
		    client.post("https://api.app.example/v1.7/token/get", params, new AsyncHttpResponseHandler() {    	
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	            	if(statusCode == 200) {
	                        String str = new String(responseBody);
	                        JSONObject obj = API.stringToJSONObject(str);
	                        try {
								// Handling proceeds only when API.dueWithResponse accepts the
								// response.
								if(API.dueWithResponse(mContext, obj)){
									if(obj.getString("message").equals("success")){
										// The name is parsed before anything is stored. A
										// non-numeric name throws NumberFormatException, which is
										// caught below, and the listener gets the raw response
										// with no credentials saved.
										userPhoneNumber = Long.parseLong(username);
										setUserName(username);
										setPassword(password);
										// The token must be stored before doLoginUserInformation
										// runs, because that method reads it back through
										// getRememberToken.
										setRememberToken(obj.getJSONObject("data").getString("token"));										
										MyApplication.mDataSyncManager.initData();
										MyApplication.reloadGrowData = false;
										MyApplication.reloadUserInfo = true;
										MyApplication.reloadChildInfo = true;
										MyApplication.reloadChildList = false;						
										MyApplication.reloadClassList = true;	
										MyApplication.reloadTeacherList = true;
										MyApplication.reloadClassInfo = true;
										MyApplication.reloadMealList = true;
										MyApplication.reloadNoticeList = false;
										MyApplication.reloadPhotoList = false;
										MyApplication.reloadNoticeInfo = false;
										MyApplication.reloadKindergartenInfo = false;
										MyApplication.reloadModifyKindergartenInfo = false;
										MyApplication.reloadFamilyMemberList = true;
										doLoginUserInformation();  
										// Returning here leaves the listener call to
										// doLoginUserInformation, so the listener is told once,
										// after the user record arrives.
										return;
									}else {
										userPhoneNumber = 0;
									}
								}
							} catch (Exception e) {
							}
	                        // Reached for a rejected response or a parse error; the listener gets
	                        // the server's JSON so it can show the message.
	                        if (loginListener != null)
	                        	loginListener.login(obj);
	                
	                }
	             }	            
	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
	                    Throwable error) {
	            	if(loginListener != null)
                        loginListener.login(null);
	            }	            
	        });	
		}
	}
	public void doLogout() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://api.app.example/v1.7/token/destroy", params, new AsyncHttpResponseHandler() {	        	
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	if(statusCode == 200) {
                        String str = new String(responseBody);
                        JSONObject obj = API.stringToJSONObject(str);
                        if(API.dueWithResponse(mContext, obj)){
							// Cleared only when the server accepts the logout; the stored username
							// stays.
							userPhoneNumber = 0;
							setRememberToken("");
							setPassword("");
							// The next start must not restore the user's number; the role stays for the login screen.
							if(MyApplication.userInfo != null) {
								MyApplication.userInfo.remove("mobile");
								saveUserInfo();
							}
						}
                        // The listener runs even when the response was not accepted, and receives
                        // that response.
                        if (logoutListener != null)
                            logoutListener.logout(obj);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
            	if(logoutListener != null)
                    logoutListener.logout(null);
            }
            
        });
	}
	public void doRegister(final String username, final String password, final String smscode, final int gender, final String name){		
        RequestParams params = new RequestParams();
        // Sends the current MyApplication.ROLE, so the role must be chosen before registering.
        params.put("role", MyApplication.ROLE);
		params.put("mobile", username);
		params.put("password", password);
		params.put("smsCode", smscode);
		params.put("gender", gender);
		params.put("name", name);
		AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://api.app.example/v1.7/user/signin", params, new AsyncHttpResponseHandler() {	        	
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	if(statusCode == 200) {
                        String str = new String(responseBody);
                        JSONObject obj = API.stringToJSONObject(str);
                        if(API.dueWithResponse(mContext, obj)){
                        	
                        }
                        // Registration stores nothing locally; the listener decides what to do
                        // with the response.
                        if (registerListener != null)                        	
                        	registerListener.register(obj);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
            	if(registerListener != null)
            		registerListener.register(null);
            }            
        });		
	}
	public void doResetPassword(final String username, final String password, final String smscode){		
        RequestParams params = new RequestParams();
        params.put("appId", MyApplication.APPID);
		params.put("mobile", username);
		params.put("password", password);
		params.put("smsCode", smscode);
		AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://api.app.example/v1.7/user/resetPasswd", params, new AsyncHttpResponseHandler() {	        	
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	if(statusCode == 200) {
                        String str = new String(responseBody);
                        JSONObject obj = API.stringToJSONObject(str);
                        if(API.dueWithResponse(mContext, obj)){
                        	try {
								// The stored password changes only when the server reports
								// success.
								if(obj.getString("message").equals("success")){
									setPassword(password);
								}
							} catch (JSONException e) {
							}
                        }
                        // Reset results go through the register listener's resetPassword, so one
                        // listener serves both flows.
                        if (registerListener != null)                        	
                        	registerListener.resetPassword(obj);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
            	if(registerListener != null)
            		registerListener.resetPassword(null);
            }            
        });		
	}
	
	public boolean isLogin() {
		return userPhoneNumber > 0 ? true : false;
	}
	public long getUserPhoneNumber() {
		return userPhoneNumber;
	}
	public void setUserPhoneNumber(long phoneNumber) {
		userPhoneNumber = phoneNumber;
	}
	
    public void setLoginListener(OnLoginListener lis) {
        loginListener = lis;
    }
    public void setLogoutListener(OnLogoutListener lis) {
        logoutListener = lis;
    }
    public void setRegisterListener(OnRegisterListener lis) {
        registerListener = lis;
    }
	
    public interface OnLoginListener {
        public void login(JSONObject obj);
    }
    public interface OnLogoutListener {
        public void logout(JSONObject obj);
    }
    public interface OnRegisterListener {
        public void register(JSONObject obj);
        public void resetPassword(JSONObject obj);
    }
    
    /**
     * Fetches the user record with the stored token and finishes both doLogin and doAutoLogin.
     */
    private void doLoginUserInformation() {
    	RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://api.app.example/v1.7/user/get", params, new AsyncHttpResponseHandler() {	        	
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	if(statusCode == 200) {
                        String str = new String(responseBody);
                        JSONObject obj = API.stringToJSONObject(str);
                        if(API.dueWithResponse(mContext, obj)){
	                        try {
								if(obj.getString("message").equals("success")){
									// userInfo and ROLE are replaced before the phone number is
									// read. If "mobile" is missing, the exception is caught, the
									// listener gets null, and the new userInfo stays in memory
									// unsaved.
									MyApplication.userInfo = obj.getJSONObject("data");
									MyApplication.ROLE  = MyApplication.userInfo.getInt("role");
									setUserPhoneNumber(MyApplication.userInfo.getLong("mobile"));
									// The listener is called before saveUserInfo, so it already
									// sees the new userInfo, ROLE and number in memory.
									if(loginListener != null)
		                        		loginListener.login(obj);
									saveUserInfo();
									return;
								}
							} catch (Exception e) {
							}	                        
						}
                        // Reached for a rejected response, a message other than "success", or
                        // missing fields.
                        if(loginListener != null)
                        	loginListener.login(null);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
            	if(loginListener != null)
                    loginListener.login(null);
            }            
        });		
    }
    
    /**
     * Returns "" when no token was ever stored or after logout cleared it; doAutoLogin relies on
     * that.
     */
    public String getRememberToken() {
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(mContext);		
		return appSettings.getString("token", "");
	}
	/**
	 * commit writes synchronously and returns whether it succeeded. MyApplication.token is kept
	 * equal to the stored value.
	 */
	public boolean setRememberToken(String token) {
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor settingsEdit = appSettings.edit();
		settingsEdit.putString("token", token);
		MyApplication.token = token;
		return settingsEdit.commit();
	}
	public boolean setPassword(String password) {
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor settingsEdit = appSettings.edit();
		settingsEdit.putString("password", password);
		return settingsEdit.commit();		
	}
	public boolean setUserName(String userName) {
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor settingsEdit = appSettings.edit();
		settingsEdit.putString("username", userName);		
		return settingsEdit.commit();	
	}
	/**
	 * Stores userInfo as a JSON string under "userInfo", the same key the constructor reads back.
	 * Does nothing when userInfo is null.
	 */
	public void saveUserInfo() {
		if(MyApplication.userInfo != null) {
			SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor settingsEdit = appSettings.edit();
			settingsEdit.putString("userInfo", MyApplication.userInfo.toString());
			settingsEdit.commit();	
		}
	}
}
