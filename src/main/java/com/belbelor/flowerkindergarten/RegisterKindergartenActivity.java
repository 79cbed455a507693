/*
 * Runs the sign-up form for a new school and its leader. It loads a district tree for the
 * province, city and county pickers and can send an SMS code, which starts a 60-second button
 * countdown. On submit it checks the fields, posts them to the school-create endpoint, and on
 * success logs in with the new phone and password. The login result comes back through
 * loginListener, which is attached only while the screen is resumed. When that result is
 * "success", MainActivity opens and this screen leaves its activity group.
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入驻申请 - 填写基本信息
 *
 */
public class RegisterKindergartenActivity extends BaseActivity implements OnClickListener{

	/**
	 * Form inputs and pickers, bound in onCreate; the pickers and the SMS button get their own
	 * click handlers.
	 */
	private EditText schoolNameEditText = null;
	private EditText leaderNameEditText = null;
	private EditText phoneEditText = null;
	private EditText passwordEditText = null;
	private EditText passwordConfirmEditText = null;
	private EditText registerCodeEditText = null;
	private EditText smsCodeEditText = null;
	private TextView provinceTextView = null;
	private TextView cityTextView = null;
	private TextView countyTextView = null;
	private TextView schoolTypeTextView = null;
	private Button getSmsCodeButton = null;
	
	/**
	 * Filled only after the server accepts the school, then passed to the login manager.
	 */
	private String username = "";
	private String password = "";

	/**
	 * Server district and type ids, with -1 meaning not yet chosen; the picker dialogs set them
	 * and doCreateSchool sends them as they are.
	 */
	private int provinceId = -1;
	private int cityId = -1;
	private int countyId = -1;
	private int typeId = -1;
	
	/**
	 * School type labels; the chosen index plus one becomes typeId, so picking "小学" at index 1
	 * gives typeId 2.
	 */
	private final CharSequence[] types = { "幼儿园", "小学", "中学", "培训机构" };
	/**
	 * District tree from listDistricts. Each key is a parent id ("0" for provinces) mapping to an
	 * array of {did, dName}. It stays null until that request succeeds.
	 */
	private JSONObject addressData = null;
	private TimeCount time = null;
	/**
	 * Created in onCreate; MyApplication.mLoginManager holds it only between onResume and onPause.
	 */
	private LoginManager.OnLoginListener loginListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_register);
		
		schoolNameEditText = (EditText) findViewById(R.id.school_name);
		schoolTypeTextView = (TextView) findViewById(R.id.school_type);
		schoolTypeTextView.setOnClickListener(this);
		registerCodeEditText = (EditText) findViewById(R.id.register_code);
		leaderNameEditText = (EditText) findViewById(R.id.leader_name);
		smsCodeEditText = (EditText) findViewById(R.id.smsCode);
		phoneEditText = (EditText) findViewById(R.id.phone);
		passwordEditText = (EditText) findViewById(R.id.password);
		passwordConfirmEditText = (EditText) findViewById(R.id.password_confirm);
		getSmsCodeButton = (Button) findViewById(R.id.getSmsCode);
		provinceTextView = (TextView) findViewById(R.id.province);
		provinceTextView.setOnClickListener(this);
		cityTextView = (TextView) findViewById(R.id.city);
		cityTextView.setOnClickListener(this);
		countyTextView = (TextView) findViewById(R.id.county);
		countyTextView.setOnClickListener(this);

		// Runs 60 000 ms in total and ticks every 1 000 ms; it starts only after an SMS code is
		// sent successfully.
		time = new TimeCount( 60000, 1000);
		
		findViewById(R.id.deal).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterKindergartenActivity.this, AgreementActivity.class);
		    	startActivity(intent);
			}
		});
		
		getSmsCodeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only checks that the phone field is not empty; the format is left to the server.
				if ( phoneEditText.getText().toString().length() != 0 ) {
					doSendSmsCode(phoneEditText.getText().toString());
				} else {
					ToastShow(getString(R.string.enter_phone_number));
				}
			}
		});

		findViewById(R.id.do_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in this order and only the first failure is toasted. Pickers are
				// checked by their visible text, not by their ids.
				if (leaderNameEditText.getText().toString().length() == 0) {
					ToastShow("请输入姓名");
				} else if (phoneEditText.getText().toString().length() == 0) {
					ToastShow("请输入手机号");
				} else if (smsCodeEditText.getText().toString().length() == 0) {
					ToastShow("请输入验证码");
				} else if (passwordEditText.getText().toString().length() == 0) {
					ToastShow("请输入密码");
				} else if (!passwordConfirmEditText.getText().toString().equals(passwordEditText.getText().toString())) {
					ToastShow("两次密码输入不一致");
				} else if (schoolNameEditText.getText().toString().length() == 0) {
					ToastShow("请输入学校名称");
				} else if (schoolTypeTextView.getText().toString().length() == 0) {
					ToastShow("请选择学校类型");
				} else if (provinceTextView.getText().toString().length() == 0
						|| cityTextView.getText().toString().length() == 0 || countyTextView.getText().toString().length() == 0) {
					ToastShow("请输入学校所在省市区");
				} else if (registerCodeEditText.getText().toString().length() == 0) {
					ToastShow("请输入学校注册邀请码");
				} else {
					doCreateSchool();
				}
			}
		});
		
		// Receives the outcome of the doLogin call made after the school is created; a null result
		// clears the password field.
		loginListener = new LoginManager.OnLoginListener() {
			@Override
			public void login(JSONObject data) {
				hideProgressAfter(1000);
				if (data != null) {
					try {
						if (data.getString("message").equals("success")) {
							Intent intent = new Intent(RegisterKindergartenActivity.this, MainActivity.class);
							startActivity(intent);
							// Opens the main screen first, then removes this sub-activity from its
							// group.
							NormalActivityGroup.myGroup.finishFromSubActivity();
						} else {
							ToastShow(data.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastShow("error");
					passwordEditText.setText("");
				}
			}
		};
		
		// Districts load at startup, so the address pickers stay silent until this request
		// succeeds.
		doGetAddress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Attached here and detached in onPause, so a login finishing in the background does not
		// drive this screen.
		MyApplication.mLoginManager.setLoginListener(loginListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MyApplication.mLoginManager.setLoginListener(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the countdown so no tick updates the button after the activity is gone.
		time.cancel();
	}
	
	public void back(View view) {
		NormalActivityGroup.myGroup.finishFromSubActivity();
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	/**
	 * Fetches the full district tree with an empty POST; on failure addressData stays null and the
	 * pickers show nothing.
	 */
	public void doGetAddress() {
		showProgress(null);
		
		RequestParams params = new RequestParams();
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/client/listDistricts", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] errorResponse, Throwable e) {
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				// Only a 200 body is parsed; any other code just hides the progress.
				if (stateCode == 200) {
					JSONObject jso = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(RegisterKindergartenActivity.this, jso)) {
							if (jso.getString("message").equals("success")) {
								addressData = jso.getJSONObject("data");
							} else {
								ToastShow(jso.getString("message"));
							}
						} else {
							ToastShow(jso.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				hideProgressAfter(1000);
			}
		});
	}
	
	/**
	 * Sends every form field plus the chosen ids. On success it saves the phone and password as
	 * login credentials and records two analytics events.
	 */
	public void doCreateSchool() {
		showProgress(null);

		RequestParams params = new RequestParams();
		params.put("name", schoolNameEditText.getText().toString());
		params.put("type", typeId);
		params.put("province", provinceId);
		params.put("city", cityId);
		params.put("county", countyId);
		params.put("uName", leaderNameEditText.getText().toString());
		params.put("mobile", phoneEditText.getText().toString());
		params.put("smsCode", smsCodeEditText.getText().toString());
		params.put("regCode", registerCodeEditText.getText().toString());
		params.put("password", passwordEditText.getText().toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/school/create", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] errorResponse, Throwable e) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				hideProgressAfter(1000);
				
				if (stateCode == 200) {
					JSONObject jso = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(RegisterKindergartenActivity.this, jso)) {
							if (jso.getString("message").equals("success")) {
								// The phone number doubles as the username for the automatic
								// login.
								username = phoneEditText.getText().toString();
								password = passwordEditText.getText().toString();
								MyApplication.mLoginManager.doLogin(username, password);
								
								HashMap<String, String> value = new HashMap<String, String>();
								value.put("name", schoolNameEditText.getText().toString());
								value.put("province", provinceTextView.getText().toString());
								value.put("city", cityTextView.getText().toString());
								value.put("county", countyTextView.getText().toString());
								// Reports the school name and its district names, then the leader
								// name, as separate events.
								MobclickAgent.onEvent(RegisterKindergartenActivity.this, "SCHOOL_COUNT", value);
								HashMap<String, String> leaderMap = new HashMap<String, String>();
								leaderMap.put("name", leaderNameEditText.getText().toString());
								MobclickAgent.onEvent(RegisterKindergartenActivity.this, "LEADER_COUNT", leaderMap);
							} else {
								ToastShow(jso.getString("message"));
							}
						} else {
							ToastShow(jso.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Requests an SMS code for the given phone; the button is disabled only once the server
	 * answers "success".
	 */
	public void doSendSmsCode(String phone) {
		showProgress(null);
		
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		params.put("template", "2");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/token/sendSMSCode", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] errorResponse, Throwable e) {
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				hideProgressAfter(1000);
				
				if (stateCode == 200) {
					JSONObject jso = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(RegisterKindergartenActivity.this, jso)) {
							if (jso.getString("message").equals("success")) {
								// The countdown disables the button and shows the remaining
								// seconds until it finishes.
								time.start();
							} else {
								ToastShow(jso.getString("message"));
							}
						} else {
							ToastShow(jso.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
		});
	}
	
	/**
	 * Builds a single-choice list for one address level: 0 lists provinces under key "0", 1 lists
	 * cities under provinceId, and 2 lists counties under cityId.
	 */
	public void DialogShow(final int index) {
		if (addressData == null) {
			return;
		}
		String names[] = null;
		
		try {
			JSONArray ja = null;
			if (index == 0) {
				ja = addressData.getJSONArray("0");
			} else if (index == 1) {
				// With no province chosen the key is "-1". getJSONArray throws, the exception is
				// caught, names stays null and no dialog appears; choosing a county before a city
				// fails the same way.
				ja = addressData.getJSONArray(String.valueOf(provinceId));
			} else {
				ja = addressData.getJSONArray(String.valueOf(cityId));
			}

			if (ja != null) {
				names = new String[ja.length()];
				for (int i = 0; i < ja.length(); i++) {
					names[i] = ja.getJSONObject(i).getString("dName");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (names == null) {
			return;
		}

		// The dialog is built on the parent activity of this embedded screen. Item 0 is
		// pre-marked, but only a tap runs the handler below.
		AlertDialog myDialog = new AlertDialog.Builder(getParent())
				.setTitle(getString(R.string.please_choose))
				.setSingleChoiceItems(names, 0, // 设置默认选中的选项
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									// A new province clears the city and county choices, so both
									// must be picked again.
									if (index == 0) {
										cityId = -1;
										countyId = -1;
										provinceId = addressData.getJSONArray("0").getJSONObject(which).getInt("did");
										provinceTextView.setText(addressData.getJSONArray("0").getJSONObject(which).getString("dName"));
										cityTextView.setText("");
										countyTextView.setText("");
									} else if (index == 1) {
										cityId = addressData.getJSONArray(String.valueOf(provinceId)).getJSONObject(which)
												.getInt("did");
										cityTextView.setText(addressData.getJSONArray(String.valueOf(provinceId)).getJSONObject(which)
												.getString("dName"));
										// A new city blanks the county text, so validation demands
										// a new county choice.
										countyTextView.setText("");
									} else {
										countyId = addressData.getJSONArray(String.valueOf(cityId)).getJSONObject(which)
												.getInt("did");
										countyTextView.setText(addressData.getJSONArray(String.valueOf(cityId)).getJSONObject(which)
												.getString("dName"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).create();
		myDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.province:
			DialogShow(0);
			break;
		case R.id.city:
			DialogShow(1);
			break;
		case R.id.county:
			DialogShow(2);
			break;
		case R.id.school_type:
			// School type uses the fixed labels in types rather than server data.
			AlertDialog myDialog = new AlertDialog.Builder(getParent())
			.setTitle(getString(R.string.please_choose))
			.setSingleChoiceItems(types, 0, // 设置默认选中的选项
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							dialog.dismiss();
							typeId = which + 1;
							schoolTypeTextView.setText(types[which]);
						}
					}).create();
	myDialog.show();
			break;
		default:
			break;
		}
	}
	
	/*定义一个倒计时的内部类*/
	class TimeCount extends CountDownTimer
	{
		/**
		 * Countdown driving the SMS button: each tick disables it, and onFinish restores its
		 * label, clickability and background.
		 */
		public TimeCount(long millisInFuture, long countDownInterval)
	    {
	        super(millisInFuture, countDownInterval);
	    }
	    
	    @Override
	    public void onFinish()
	    {
	    	getSmsCodeButton.setText(getString(R.string.get_sms_code));
	    	getSmsCodeButton.setClickable(true);
	    	getSmsCodeButton.setBackgroundResource(R.drawable.button_bg);
	    }
	    
	    @Override
	    public void onTick(long millisUntilFinished)
	    {
	    	getSmsCodeButton.setClickable(false);
	    	// Integer division truncates, so 59 500 ms remaining shows as "59s".
	    	getSmsCodeButton.setText(millisUntilFinished / 1000+"s");
	    	getSmsCodeButton.setBackgroundResource(R.drawable.button_disable_bg);
	    }
	}	
	
}
