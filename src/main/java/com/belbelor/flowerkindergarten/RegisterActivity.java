/*
 * Runs one screen that either registers a parent account or resets a password, chosen by the mode
 * extra, as a child of NormalActivityGroup. The get-code button posts the phone number for an SMS
 * code, and success starts a 60-second countdown on that button. The form buttons validate the
 * input and pass it to the shared MyApplication.mLoginManager. Results come back through register
 * and login listeners that are installed in onResume and removed in onPause. A successful
 * registration logs in with the same phone and password, and a successful login opens
 * MyChildActivity and finishes the whole group.
 */
package com.belbelor.flowerkindergarten;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.personal.MyChildActivity;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private EditText nicknameEditText = null;
	private EditText smsCodeEditText = null;
	private EditText phoneEditText = null;
	private EditText passwordEditText = null;	
	private EditText passwordConfirmEditText = null;
	private Button getSmsCodeButton = null;
	private TextView resetButton = null;
	private RadioButton radioButtonBoy = null;
	private RadioButton radioButtonGirl  = null;
	private TextView title = null;
	private RadioGroup radioGroup = null;
	private LinearLayout registerInfo = null;
	
	/**
	 * Kept in fields because the register callback later reuses them for the automatic login after
	 * the request completes.
	 */
	private String username = "";
	private String password = "";
	/**
	 * Stays 0 unless a radio button is tapped (boy 1, girl 2), so registering without choosing
	 * sends 0.
	 */
	private int gender = 0;
	/**
	 * The SMS template id sent with the code request. Modes 1 and 2 switch it from "3" to "4".
	 */
	private String template = "3";
	private String smsCode = "";
	private int mode = -1;   // -1 注册 1 找回密码  2 修改密码
	
	private TimeCount time = null;
	
	private LoginManager.OnRegisterListener registerListener = null;
	private LoginManager.OnLoginListener loginListener = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		nicknameEditText = (EditText) findViewById(R.id.nice_name);
		smsCodeEditText = (EditText) findViewById(R.id.smsCode);
		phoneEditText = (EditText) findViewById(R.id.phone);
		passwordEditText = (EditText) findViewById(R.id.password);
		passwordConfirmEditText = (EditText) findViewById(R.id.password_confirm);
		radioButtonBoy = (RadioButton) findViewById(R.id.radioButton_boy);
		radioButtonGirl = (RadioButton) findViewById(R.id.radioButton_girl);
		getSmsCodeButton = (Button) findViewById(R.id.getSmsCode);
		title = (TextView) findViewById(R.id.title);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		registerInfo = (LinearLayout) findViewById(R.id.info);
		resetButton = (TextView) findViewById(R.id.reset_button);
		
		// 60,000 ms total with 1,000 ms ticks. The button text is millisUntilFinished/1000, so
		// 42,500 ms left shows "42s".
		time = new TimeCount(60000, 1000);
		
		mode = getIntent().getIntExtra("mode", -1);
		// Modes 1 and 2 differ only in title. Both hide the nickname, gender and register parts
		// and show the reset button. Any other value, including a missing extra (-1), keeps the
		// full registration form.
		if (mode == 1)
		{
			nicknameEditText.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			registerInfo.setVisibility(View.GONE);
			findViewById(R.id.do_button).setVisibility(View.GONE);
			resetButton.setVisibility(View.VISIBLE);
			passwordEditText.setHint(getString(R.string.new_password));
			template = "4";
			title.setText(getString(R.string.find_password));
		} else if (mode == 2) {
			nicknameEditText.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			registerInfo.setVisibility(View.GONE);
			findViewById(R.id.do_button).setVisibility(View.GONE);
			resetButton.setVisibility(View.VISIBLE);
			passwordEditText.setHint(getString(R.string.new_password));
			template = "4";
			title.setText(getString(R.string.modify_password));
		}
		
		radioButtonBoy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				gender = 1;
			}
		});
		
		
		radioButtonGirl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				gender = 2;
			}
		});
		
		getSmsCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only emptiness is checked here, and the number is sent as typed.
				if (phoneEditText.getText().toString().length() != 0) {
					doSendSmsCode(phoneEditText.getText().toString(), template);
				} else {
					ToastShow(getString(R.string.enter_phone_number));
				}
				
				
			}
		});
		
		findViewById(R.id.deal).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.do_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				username = phoneEditText.getText().toString();
				password = passwordEditText.getText().toString();
				smsCode = smsCodeEditText.getText().toString();
				// Checks run in order: empty phone or password, then empty code, then mismatched
				// confirmation. A request starts only when all three pass.
				if (username.length() == 0 || password.length() == 0) {
					ToastShow(getString(R.string.please_write_full));
				} else if (smsCode.length() == 0) {
					ToastShow(getString(R.string.enter_sms_code));
				} else if (!password.equals(passwordConfirmEditText.getText().toString())) {
					ToastShow("两次密码输入不一致");
				} else {
					showProgress(null);
					MyApplication.mLoginManager.doRegister(username, password, smsCode, gender, nicknameEditText.getText().toString());
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
							0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				username = phoneEditText.getText().toString();
				password = passwordEditText.getText().toString();
				smsCode = smsCodeEditText.getText().toString();
				if (username.length() == 0 || password.length() == 0) {
					ToastShow(getString(R.string.please_write_full));
				} else if (!password.equals(passwordConfirmEditText.getText().toString())) {
					ToastShow("两次密码输入不一致");
				} else if (smsCode.length() == 0) {
					ToastShow(getString(R.string.enter_sms_code));
				} else {
					showProgress(null);
					MyApplication.mLoginManager.doResetPassword(phoneEditText.getText().toString(), 
							passwordEditText.getText().toString(), smsCodeEditText.getText().toString());
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
							0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		
		registerListener = new LoginManager.OnRegisterListener() {
			
			@Override
			public void resetPassword(final JSONObject obj) {
				hideProgressAfter(1000);
				if (obj != null) {
					try {
						// A message equal to "success" means the reset worked, and any other
						// message is shown to the user as is.
						if (obj.getString("message").equals("success")) {
							ToastShow(getString(R.string.reset_success));
							// Pops this screen so the group shows the previous child again.
							NormalActivityGroup.myGroup.finishFromSubActivity();
							
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastShow("error");
				}
			}
			
			@Override
			public void register(JSONObject obj) {
				hideProgressAfter(1000);
				if (obj != null) {
					try {
						if (obj.getString("message").equals("success")) {
							// Progress is shown again because the login started next finishes
							// asynchronously. Its callback hides it.
							showProgress(null);
							MyApplication.mLoginManager.doLogin(username, password);
							HashMap<String, String> map = new HashMap<String, String>();  
						    map.put("name", nicknameEditText.getText().toString());

							// Records an analytics event for a new parent account, tagged with the
							// nickname entered.
							MobclickAgent.onEvent(RegisterActivity.this, "PARENT_COUNT", map);  
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		};
		
		
		loginListener = new LoginManager.OnLoginListener() {
			
			@Override
			public void login(JSONObject obj) {
				hideProgressAfter(1000);
				if (obj != null) {
					try {
						if (obj.getString("message").equals("success")) {
							Intent intent = new Intent(RegisterActivity.this, MyChildActivity.class);
							// Mode 1 is passed to MyChildActivity. Finishing the group afterwards
							// removes the whole login stack behind it.
							intent.putExtra("mode", 1);
							startActivity(intent);
							NormalActivityGroup.myGroup.finish();

						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null login result also clears the password field so it has to be typed
					// again.
					ToastShow("error");
					passwordEditText.setText("");
				}
			}
		};
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		
		// Installed on resume and cleared on pause, so LoginManager results only reach this screen
		// while it is in front.
		MyApplication.mLoginManager.setRegisterListener(registerListener);
		MyApplication.mLoginManager.setLoginListener(loginListener);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.mLoginManager.setRegisterListener(null);
		MyApplication.mLoginManager.setLoginListener(null);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no further ticks touch the button after the activity is gone.
		time.cancel();
	}
	
	public void back(View v)
	{
		NormalActivityGroup.myGroup.finishFromSubActivity();
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed to the group, because this activity lives inside the group's
		// LocalActivityManager and finishing it directly would not re-show the previous child.
		back(null);
	}
	
	
	/**
	 * 发送短信模板
	 * 3  注册
	 * 4  修改密码
	 */
	public void doSendSmsCode(String mobile, String template) {
		// Progress is shown at once and hidden in both success and failure callbacks.
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		
		params.put("template", template);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.kindergarten.example/v1.7/token/sendSMSCode", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	hideProgressAfter(1000);
		    	
		    	// The countdown starts only on status 200, when API.dueWithResponse accepts the
		    	// response and the message is "success". Otherwise the server message is toasted,
		    	// and a parse or missing-field exception toasts "error".
		    	if (statusCode == 200) {
		    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
		    		try {
		    			if (API.dueWithResponse(RegisterActivity.this, obj)) {
		    				if (obj.getString("message").equals("success")) {
		    					time.start();
		    					
		    				} else {
		    					ToastShow(obj.getString("message"));
		    				}
		    			} else {
		    				ToastShow(obj.getString("message"));
		    			}
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			ToastShow("error");
		    		}
			    	
		    	}
		    	
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		    	hideProgressAfter(1000);
		    }

		});
			
	}
	
	/*定义一个倒计时的内部类*/ 
	class TimeCount extends CountDownTimer {
	    public TimeCount(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
	    }
	 
	    @Override
	    public void onFinish() {//计时完毕时触发  
	        // Restores the normal label, clickability and background once the 60 seconds are up.
	        getSmsCodeButton.setText(getString(R.string.get_sms_code));
	        getSmsCodeButton.setClickable(true);
	        getSmsCodeButton.setBackgroundResource(R.drawable.button_bg);
	    }
	    
	    @Override
	    public void onTick(long millisUntilFinished) {//计时过程显示  
	    	// Keeps the button unclickable for the whole countdown so a second code cannot be
	    	// requested before it ends.
	    	getSmsCodeButton.setClickable(false);
	    	getSmsCodeButton.setText(millisUntilFinished /1000 +"s");
	    	getSmsCodeButton.setBackgroundResource(R.drawable.button_disable_bg);
	    
	    }
	}
	

}
