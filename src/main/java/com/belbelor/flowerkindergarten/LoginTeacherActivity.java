package com.belbelor.flowerkindergarten;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordara.yey.R;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTeacherActivity extends BaseActivity {
	 
	private EditText usernameEditText = null;
	private EditText passwordEditText = null;
	
	private TextView registerView = null;
	private TextView forgetView = null;
	
	private String username = "";
	private String password = "";
	
	private LoginManager.OnLoginListener loginListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_login_teacher);
	    
	    usernameEditText = (EditText) findViewById(R.id.username);
	    passwordEditText = (EditText) findViewById(R.id.password);
	    
	    registerView = (TextView) findViewById(R.id.register);
	    forgetView = (TextView) findViewById(R.id.forget);
	 
	    
	    username = PreferenceManager.getDefaultSharedPreferences(mContext).getString("username","");
	    password = PreferenceManager.getDefaultSharedPreferences(mContext).getString("password", "");
	    
	    usernameEditText.setText(username);
	    passwordEditText.setText(password);
	    
		registerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginTeacherActivity.this, RegisterKindergartenActivity.class);
				intent.putExtra("mode", 0);
				
				NormalActivityGroup.myGroup.startSubActivity("RegisterKindergartenActivity", intent);
			}
		});
		
		forgetView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginTeacherActivity.this, RegisterActivity.class);
				intent.putExtra("mode", 1);
				
				NormalActivityGroup.myGroup.startSubActivity("ResetActivity", intent);
			}
		});
		
    	loginListener = new LoginManager.OnLoginListener() {
			
			@Override
			public void login(JSONObject obj) {
				hideProgressAfter(1000L);
				
				try {
					if (obj != null) {
						if (obj.getString("message").equals("success")) {
							Intent intent = new Intent(LoginTeacherActivity.this, MainActivity.class);
							startActivity(intent);
							NormalActivityGroup.myGroup.finishFromSubActivity();
						} else {
							ToastShow(obj.getString("message"));
						}
					} 
				} catch (JSONException e) {
					ToastShow(getString(R.string.init_failed));
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MyApplication.isInLoginView = true;
		MyApplication.mLoginManager.setLoginListener(loginListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MyApplication.isInLoginView = false;
		MyApplication.mLoginManager.setLoginListener(null);
	}
	
	/**
	 * 登录后台
	 * */
	public void doLogin() {
		
		if (API.getNetworkType(this) == -1) {
			ToastShow(getString(R.string.network_no_hint));
		} else {
		
			showProgress(null);
			
			MyApplication.mLoginManager.doLogin(username, password);
		}
	}
	

	/**
	 * 登录响应方法
	 * */
	public void loginClick(View view) {
	    // Validate the sign in data
		username = usernameEditText.getText().toString();
		password = passwordEditText.getText().toString();
	    
	    if (username.length() == 0 || password.length() == 0) {
			ToastShow(getString(R.string.enter_username_and_password));
	    } else {

	    	doLogin();
	    }
	}
	
	@Override
	public void onBackPressed() {
	   	System.exit(0);
	}
}
