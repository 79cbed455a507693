/*
 * Shows a notice as a web page. The notice arrives as a JSON string in the "obj" extra; its "url"
 * is loaded into a WebView and its "bid" is kept for deletion. onCreate sets the title by whether
 * the notice has a positive "taid" and shows the settings button only when "allowModify" is true.
 * Modify opens HomeWorkDetailActivity or ClassNoticeCreateActivity depending on taid. Delete posts
 * to the remove endpoint and, on success, raises MyApplication.reloadNoticeList and closes.
 * onResume reloads the page when the static reloadNoticeInfo flag is set.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassNoticeWebDetailActivity extends BaseActivity {


	private WebView noticeWebView = null;
	private JSONObject detailObj = null;
	/**
	 * Boxed, so it stays null until onCreate reads "bid" from the extra; doDeleteNotice sends
	 * whatever it holds.
	 */
	private Integer bid = null;
	private boolean isSchool = false;
	/**
	 * Empty until onCreate reads "url"; onResume reloads whatever it holds.
	 */
	private String noticeUrl = "";
	private TextView titleView = null;
	private TextView deleteButton = null;
	private TextView modifyButton = null;
	private LinearLayout settingLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_class_notice_web_detail);
		initView();
		findViewById(R.id.setting).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (settingLayout.getVisibility() == View.VISIBLE) {
					settingLayout.setVisibility(View.GONE);
				} else {
					settingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog alertDialog = new AlertDialog.Builder(ClassNoticeWebDetailActivity.this)
						.setIcon(R.drawable.warning)
						.setTitle("确定删除?")
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										doDeleteNotice();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create();
				alertDialog.show();
				settingLayout.setVisibility(View.GONE);
			}
		});
		modifyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				settingLayout.setVisibility(View.GONE);
				try {
					// A positive taid marks a notice that carries homework. For example, taid 12
					// opens the homework screen with id 12, while a missing or zero taid opens the
					// create screen in modify mode.
					int taid = 0;
					if (detailObj.has("taid")){
						taid = detailObj.getInt("taid");
					}
					if(taid>0){//带作业
						// The homework screen gets the notice reshaped: taid becomes "id" next to
						// title, content, url and bid, with a separate author object built from
						// nickname and avatar. If any of these keys is missing, the exception is
						// caught below and nothing opens.
						JSONObject homeworkObj = new JSONObject();
						homeworkObj.put("title", detailObj.getString("title"));
						homeworkObj.put("content", detailObj.getString("content"));
						homeworkObj.put("id", detailObj.getInt("taid"));
						homeworkObj.put("url", detailObj.getString("url"));
						homeworkObj.put("bid", detailObj.getInt("bid"));
						JSONObject authorObj = new JSONObject();
						authorObj.put("nickname", detailObj.getString("nickname"));
						authorObj.put("avatar", detailObj.getString("avatar"));
						Intent intent = new Intent(mContext, HomeWorkDetailActivity.class);
						intent.putExtra("homework", homeworkObj.toString());
						intent.putExtra("author", authorObj.toString());
						startActivity(intent);
					}else{//不带作业
						Intent intent = new Intent(ClassNoticeWebDetailActivity.this, ClassNoticeCreateActivity.class);
						intent.putExtra("detailObj", detailObj!=null ? detailObj.toString() : "");
						intent.putExtra("isModify", true);
						startActivity(intent);
					}
				} catch (JSONException e) {
				}
			}
		});
		isSchool = getIntent().getBooleanExtra("isSchool", false);
		// When parsing yields null, the else branch hides the settings button and no page is
		// loaded.
		detailObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
		if(detailObj!=null){
			// Keys are read in order: bid, url. If either is missing, the rest of this block is
			// skipped, including the page load. A missing allowModify counts as false.
			try {
				bid = detailObj.getInt("bid");
				noticeUrl = detailObj.getString("url");
				boolean canEdit = detailObj.optBoolean("allowModify");
				if (canEdit) {
					findViewById(R.id.setting).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.setting).setVisibility(View.GONE);
				}
				noticeWebView.loadUrl(noticeUrl);
				// Set after loadUrl, so if "bid" or "url" is missing the layout's default title
				// stays. A positive taid selects the homework-details title and anything else
				// selects the notice-details title.
				int taid = detailObj.has("taid")?detailObj.getInt("taid"):0;
				titleView.setText(taid>0 ? "作业详情" : "公告详情");
			} catch (JSONException e) {
			}
		}else{
			findViewById(R.id.setting).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyApplication.reloadNoticeInfo == true) {
			// Reloads the address read in onCreate; if "url" was never read, noticeUrl is still
			// the empty string.
			noticeWebView.loadUrl(noticeUrl);
			MyApplication.reloadNoticeInfo = false;
		}
	}

	public void initView() {
		deleteButton = (TextView) findViewById(R.id.delete);
		modifyButton = (TextView) findViewById(R.id.modify);
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		titleView = (TextView) findViewById(R.id.title);
		noticeWebView = (WebView) findViewById(R.id.notice_web_view);
		WebSettings settings = noticeWebView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(false);
		// A wide viewport makes the WebView honour the page's viewport meta tag, and zoom stays
		// available without on-screen controls.
		settings.setUseWideViewPort(true);
		// JavaScript and DOM storage are turned on so pages that rely on scripts or web storage
		// can run.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		noticeWebView.setWebChromeClient(new WebChromeClient()); 
		
		noticeWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView rather than leaving the app. Returning true tells
				// the WebView the load is handled, so it does not load the link a second time.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Fires for every page start, including links followed inside the view. The finish
				// and error callbacks each call hideProgressAfter(1000).
				showProgress(null);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgressAfter(1000);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				hideProgressAfter(1000);
			}
		});
	}

	public void doDeleteNotice() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		// Uses the bid read from the "obj" extra in onCreate, which is the same id passed on by
		// the modify action.
		params.put("bid", bid);
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/bulletin/remove", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						hideProgressAfter(1000);
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						hideProgressAfter(1000);
						// Only status 200 is processed; other statuses that reach onSuccess leave
						// the screen as it is.
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								
								// If API.dueWithResponse returns false, the response's message is
								// toasted. If it returns true but the message is not "success",
								// that message is shown with a short Toast instead.
								if (API.dueWithResponse(ClassNoticeWebDetailActivity.this, obj)){
									if (obj.getString("message").equals(
											"success")) {
										// The static reloadNoticeList flag is raised before
										// closing; other code reads it.
										MyApplication.reloadNoticeList = true;
										finish();
									} else {
										Toast.makeText(
												ClassNoticeWebDetailActivity.this,
												obj.getString("message"),
												Toast.LENGTH_SHORT).show();
									}
								
								}else{
									ToastShow(obj.getString("message"));
								}
						
								
							
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// The system back key and back(View) both just end the activity.
		back(null);
	}

	public void back(View view) {
		finish();
	}

}
