/*
 * Displays one notice fetched from the server by the "bid" id from the launching intent, and
 * offers delete and modify actions when the server allows edits. onCreate wires the views and the
 * settings menu, then calls doNoticeInfo. Its success handler stores the response's "data" object
 * in detailObj, fills the text views and calls refresh to lay out up to nine thumbnails. detailObj
 * is the shared state that the modify button and the photo click handler read, so both depend on a
 * completed fetch. Static flags on MyApplication link this screen to others: reloadNoticeInfo
 * triggers a refetch on resume, and a successful delete sets reloadNoticeList before closing.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassNoticeDetailActivity extends BaseActivity {


	private TextView titleView = null;
	private TextView timeView = null;
	private TextView contentView = null;
	private TextView line = null;
	private Button nameButton = null;
	private SmartImageView[] photos = null;
	/**
	 * Holds the "data" object from the last successful fetch and stays null until then; the modify
	 * and photo click handlers read it.
	 */
	private JSONObject detailObj = null;
	/**
	 * Notice id from the "bid" intent extra, default 0, sent as the "bid" parameter of both the
	 * fetch and the remove request.
	 */
	private int bid = 0;
	private boolean isSchool = false;
	private TextView deleteButton = null;
	private TextView modifyButton = null;
	/**
	 * Popup holding the delete and modify entries; the setting button toggles it and pressing
	 * either entry hides it again.
	 */
	private LinearLayout settingLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden on entry and lets the window resize if it does appear.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_class_notice_detail);
		// deleteButton, modifyButton and settingLayout are null until initView assigns them, so it
		// has to run before the listeners below are attached.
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
				Dialog alertDialog = new AlertDialog.Builder(
						ClassNoticeDetailActivity.this)
						.setIcon(R.drawable.warning)
						.setTitle(getString(R.string.are_you_sure_delete_this_notice))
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
				// The menu is hidden as soon as the dialog opens, whichever dialog button is
				// chosen afterwards.
				settingLayout.setVisibility(View.GONE);
			}
		});
		modifyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				settingLayout.setVisibility(View.GONE);
				Intent intent = new Intent(ClassNoticeDetailActivity.this,
						ClassNoticeCreateActivity.class);
				// The notice is handed over as a JSON string, with isModify set to true.
				intent.putExtra("detailObj", detailObj.toString());
				intent.putExtra("isModify", true);
				startActivity(intent);
			}
		});
		// bid is read before doNoticeInfo so that the request carries the id from the intent.
		bid = getIntent().getIntExtra("bid", 0);
		isSchool = getIntent().getBooleanExtra("isSchool", false);
		doNoticeInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the static flag right after the refetch means each time it is set causes one
		// reload here.
		if (MyApplication.reloadNoticeInfo == true) {
			doNoticeInfo();
			MyApplication.reloadNoticeInfo = false;
		}
	}

	public void initView() {
		deleteButton = (TextView) findViewById(R.id.delete);
		modifyButton = (TextView) findViewById(R.id.modify);
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		line = (TextView) findViewById(R.id.image_line);
		titleView = (TextView) findViewById(R.id.title_view);
		contentView = (TextView) findViewById(R.id.content_view);
		timeView = (TextView) findViewById(R.id.time_view);
		nameButton = (Button) findViewById(R.id.name_button);
		View photoNine = findViewById(R.id.photo_show);
		// Slot i shows image i of the notice's "images" array; refresh decides which slots are
		// visible.
		photos = new SmartImageView[9];
		photos[0] = (SmartImageView) photoNine.findViewById(R.id.photo_01);
		photos[1] = (SmartImageView) photoNine.findViewById(R.id.photo_02);
		photos[2] = (SmartImageView) photoNine.findViewById(R.id.photo_03);
		photos[3] = (SmartImageView) photoNine.findViewById(R.id.photo_04);
		photos[4] = (SmartImageView) photoNine.findViewById(R.id.photo_05);
		photos[5] = (SmartImageView) photoNine.findViewById(R.id.photo_06);
		photos[6] = (SmartImageView) photoNine.findViewById(R.id.photo_07);
		photos[7] = (SmartImageView) photoNine.findViewById(R.id.photo_08);
		photos[8] = (SmartImageView) photoNine.findViewById(R.id.photo_09);
		OnClickListener photoClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClassNoticeDetailActivity.this,
						ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					// Builds the pager's list as one {"filePath": url} object per image, in the
					// same order as "images".
					for (int i = 0; i < detailObj.getJSONArray("images")
							.length(); i++) {
						urlArray.put(new JSONObject().put("filePath", detailObj
								.getJSONArray("images").getJSONObject(i)
								.getString("url")));
					}
					// The tag is the slot index set in the loop below, so tapping photo_03 gives
					// tag 2 and the pager opens on the url of images[2].
					int position = Integer.parseInt(v.getTag().toString());
					intent.putExtra("filePath",
							detailObj.getJSONArray("images")
									.getJSONObject(position).getString("url"));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		for (int i = 0; i < 9; i++) {
			photos[i].setOnClickListener(photoClickListener);
			// The tag is stored as an Integer; the click handler turns it back into an index
			// through its string form.
			photos[i].setTag(i);
		}

	}

	/**
	 * Shows one thumbnail per image, hides the slots after them (images a modify removed), and hides
	 * the divider when the list is empty (shows it otherwise). If "images" is missing, the loop runs
	 * zero times and the divider is left as it was.
	 */
	public void refresh() {
		if (detailObj != null) {
			// Starting with an empty array means that if "images" cannot be read, both loops below
			// still see a length of zero.
			JSONArray imageArray = new JSONArray();
			try {
				imageArray = detailObj.getJSONArray("images");
				line.setVisibility(imageArray.length() <= 0 ? View.GONE : View.VISIBLE);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			for (int i = 0; i < imageArray.length(); i++) {
				photos[i].setVisibility(View.VISIBLE);
				try {
					photos[i].setImageUrl(
							imageArray.getJSONObject(i).getString("thumbnail"),
							R.drawable.loading_image, R.drawable.loading_image);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// With three images, slots 0 to 2 were filled above, and this loop hides slots 3
			// through 8.
			for (int i = imageArray.length(); i < 9; i++)
				photos[i].setVisibility(View.GONE);
		}
	}

	public void doNoticeInfo() {
		RequestParams params = new RequestParams();
		// The request sends the remembered login token, this device's JPush registration id and
		// the notice id.
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("bid", bid);
		// Both callbacks below call hideProgressAfter(1000), so the indicator is dismissed whether
		// the request succeeds or fails.
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/bulletin/get", params,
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
						try {
							// Only status 200 is processed; any other status reaching onSuccess
							// leaves the screen unchanged.
							if (stateCode == 200) {
								JSONObject obj = API.stringToJSONObject(new String(data));
								// If API.dueWithResponse returns false, the response's message is
								// toasted. If it returns true but the message is not "success",
								// nothing is shown.
								if (API.dueWithResponse(ClassNoticeDetailActivity.this, obj)){
									if (obj.getString("message").equals(
											"success")) {
										detailObj = obj.getJSONObject("data");
										titleView.setText(detailObj
												.getString("title"));
										timeView.setText(detailObj
												.getString("created"));
										// A present, positive "cid" selects the class badge and
										// the current class name. For example, cid 5 gives
										// notice_class_office and MyApplication.currentClass's
										// "name", or "" when no class is set. A missing or zero
										// cid gives the school badge with empty text.
										nameButton
												.setBackgroundResource(detailObj
														.has("cid")
														&& detailObj
																.getInt("cid") > 0 ? R.drawable.notice_class_office
														: R.drawable.notice_school_office);
										nameButton
												.setText(detailObj.has("cid")
														&& detailObj
																.getInt("cid") > 0 ? String
														.format("%s",
																MyApplication.currentClass != null ? MyApplication.currentClass
																		.getString("name")
																		: "")
														: "");
										contentView.setText(detailObj
												.getString("content"));
										// allowModify comes from the sibling "exts" object, not
										// from "data". If "exts" is absent, the exception lands in
										// the catch below and refresh is not reached.
										boolean canEdit = obj.getJSONObject("exts").getBoolean("allowModify");
										if (canEdit) {
											findViewById(R.id.setting)
													.setVisibility(View.VISIBLE);
										} else {
											findViewById(R.id.setting)
													.setVisibility(View.GONE);
										}
										// refresh runs only after detailObj has been replaced, so
										// the thumbnails match the new data.
										refresh();
									}
								
								}else{
									ToastShow(obj.getString("message"));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	public void doDeleteNotice() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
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
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(ClassNoticeDetailActivity.this, obj)){
									if (obj.getString("message").equals(
											"success")) {
										// The static reloadNoticeList flag is raised before the
										// screen closes; other code reads it.
										MyApplication.reloadNoticeList = true;
										finish();
									} else {
										Toast.makeText(
												ClassNoticeDetailActivity.this,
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
