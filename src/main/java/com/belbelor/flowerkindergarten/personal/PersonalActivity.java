/*
 * Builds the personal page, whose menu rows open the profile, the kindergarten preview, the
 * children list, apply-or-family and feature settings, while a confirmed logout goes through the
 * shared MyApplication.mLoginManager. MyApplication.ROLE decides which rows appear and where
 * line_5 leads. User data lives in MyApplication.userInfo. When MyApplication.reloadUserInfo is
 * set, onResume shows the cached copy at once, then fetches a fresh one from user/get and redraws.
 * Both network calls share one non-cancelable progress dialog, and every callback closes it.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {

	private TextView fatherNameTextView = null;
	private TextView familyOrApplyTextView = null;
	private SmartImageView fatherImageView = null;
	
	private LoginManager.OnLogoutListener logoutListener = null;
	
	private ProgressDialog mpDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		
		// dialog
		mpDialog = new ProgressDialog(getParent());
		// getParent() serves as the context for this dialog and for the logout confirmation, so
		// this activity needs a hosting parent activity to show them.
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		// 个人信息
		findViewById(R.id.line_1).setOnClickListener(this);
		// 幼儿园预览
		findViewById(R.id.line_2).setOnClickListener(this);
		//我的小孩
		findViewById(R.id.line_3).setOnClickListener(this);
		// 申请
	    findViewById(R.id.line_5).setOnClickListener(this);
	    // 功能设置
	    findViewById(R.id.line_6).setOnClickListener(this);
	    // 注销
	    findViewById(R.id.logout_button).setOnClickListener(this);
	    
		fatherNameTextView = (TextView)findViewById(R.id.text_line1_1);
		familyOrApplyTextView = (TextView)findViewById(R.id.familyOrApply);
		fatherImageView = (SmartImageView)findViewById(R.id.image_line1_1);
		
		
		// Non-parents see line_5 labelled as a class application and have the children row and its
		// divider hidden; onClick repeats the same role test for line_5, so the label and the
		// screen it opens stay matched.
		if (MyApplication.ROLE != MyApplication.ROLE_PARENT) {
			// 非家长
			familyOrApplyTextView.setText(R.string.class_apply);
			findViewById(R.id.line_3).setVisibility(View.GONE);
			findViewById(R.id.cut_line3).setVisibility(View.GONE);
		} else {
			// 家长
			familyOrApplyTextView.setText(R.string.my_family);
		}

		// Registered in onResume rather than here, so it is set on the login manager again each
		// time this screen comes back to the foreground.
		logoutListener = new LoginManager.OnLogoutListener() {
			
			@Override
			public void logout(JSONObject object) {
				if (object!=null) {
					try {
						// On success the saved preferences are cleared and NormalActivityGroup is
						// started before this activity finishes; any other message is shown as a
						// toast and the page stays open.
						if (object.getString("message").equals("success")) {
							cleanPreferences();
							Intent intent = new Intent(PersonalActivity.this, NormalActivityGroup.class);
							startActivity(intent);
							finish();
						} else {
							ToastShow(object.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Runs for every result, including a null object or a JSONException.
				mpDialog.cancel();
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MyApplication.mLoginManager.setLogoutListener(logoutListener);
		
		// The flag is cleared first so the reload runs once per request; initInformation paints
		// the cached userInfo at once, and doLoginUserInformation repaints it when fresh data
		// arrives.
		if (MyApplication.reloadUserInfo) {
			MyApplication.reloadUserInfo = false;
			initInformation();
			doLoginUserInformation();
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		// 个人信息
		case R.id.line_1:
			intent = new Intent(this, PersonalInfoActivity.class);
			startActivity(intent);
			break;
		// 幼儿园预览
		case R.id.line_2:
			// Opens nothing directly, because the page to show depends on the school/get response.
			doGetChildSchoolClassInformation();
			break;
		case R.id.line_3:
			intent = new Intent(this, MyChildActivity.class);
			startActivity(intent);
			break;
		/*
		 * 注销
		 */
		case R.id.logout_button:
			Dialog alertDialog = new AlertDialog.Builder(getParent()).
					setIcon(R.drawable.warning).
					setTitle(R.string.logout_confirm).
					setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// The logout result arrives later, through the logoutListener
							// registered in onResume.
							MyApplication.mLoginManager.doLogout();
						}
					}).
					setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).
					create();
			alertDialog.show();
			break;
	    /*
	     * 申请
	     */
		case R.id.line_5:
			// Same role test as in onCreate: non-parents go to ApplyActivity and parents go to
			// MyFamilyActivity.
			if (MyApplication.ROLE!=MyApplication.ROLE_PARENT) {
				// 申请
				intent = new Intent(this, ApplyActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, MyFamilyActivity.class);
				startActivity(intent);
			}
			break;
	   /*
		 * 功能设置
		 */
		case R.id.line_6:
			intent = new Intent(this, FeatureSetActivity.class);
			startActivity(intent);
		    break;
			
		default:
			break;
		}
	}
	
	/**
	 * 获取当前用户信息
	 */
	public void doLoginUserInformation() {
		
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.nursery.example/v1.0/user/get", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				
				if (stateCode == 200) {
					JSONObject object = API.stringToJSONObject(new String(data));
					if (object != null) {
						try {
							if (object.getString("message").equals("success")) {
								// Replaces the application-wide user object, so any other screen
								// that reads MyApplication.userInfo sees the new data as well.
								MyApplication.userInfo = object.getJSONObject("data");
								initInformation();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
		
	}
	
	/**
	 * 获取幼儿园信息
	 */
	public void doGetChildSchoolClassInformation() {
		
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.nursery.example/v1.0/school/get", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject object = API.stringToJSONObject(new String(data));
					if (object != null) {
						try {
							// A success message opens the school's shareUrl in WebViewActivity and
							// any other message opens SearchKindergartenActivity; a non-200
							// status, an unparsable body or a missing data or shareUrl opens
							// neither.
							if (object.getString("message").equals("success")) {
								Intent intent = new Intent(PersonalActivity.this, WebViewActivity.class);
								intent.putExtra("webUrl", object.getJSONObject("data").getString("shareUrl"));
								intent.putExtra("isStudy", false);
								intent.putExtra("title", "幼儿园预览");
								startActivity(intent);
							} else {
								Intent intent = new Intent(PersonalActivity.this, SearchKindergartenActivity.class);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
	}
	
	/**
	 * 初始化当前用户信息
	 */
	public void initInformation() {
		// Nothing changes while userInfo is null, for example before the first user/get response.
		if (MyApplication.userInfo != null)
			try {
				// 读取各字段，缺失时抛出 JSONException
				MyApplication.userInfo.getString("uid");
				MyApplication.userInfo.getString("gender");
				MyApplication.userInfo.getString("role");
				String avatar = MyApplication.userInfo.getString("avatar");
				MyApplication.userInfo.getString("nickname");
				String name = MyApplication.userInfo.getString("name");
				MyApplication.userInfo.getString("mobile");
				
				// Reached only if all seven fields exist: if mobile is missing, for example, the
				// JSONException skips both the avatar and the name update.
				fatherImageView.setImageUrl(avatar, new ImageUrlAsyncTask.OnImageLoadedListener() {
					
					@Override
					public void onImageLoaded(ImageView v, Bitmap bitmap) {
						if (bitmap != null) {
							// Only a decoded bitmap replaces the image, after rounding by
							// API.ImageToRoundCorner; a failed load keeps the current picture.
							v.setImageBitmap(API.ImageToRoundCorner(bitmap, 360));
						}
					}
				});
				fatherNameTextView.setText(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
}
