/*
 * Lets the user either invite a relative by phone number or join a family by entering an invite
 * code, on one screen. The "mode" intent extra chooses the starting controls, and isInvite records
 * which of the two actions the complete button performs. loadCodeData fetches the user's own
 * invite code together with SMS and WeChat share payloads into smsObj and weixinObj; the share
 * buttons do nothing until that response has filled them. doSendInvite posts a mobile number and
 * doSendAccept posts a code with relationship and nickname, and each closes the screen when the
 * server replies with message "success".
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatHelper;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.view.SegmentedGroup;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class CreateFamilyActivity extends BaseActivity {

	private TextView myInviteCode = null;
	private EditText inviteCodeEdit = null;
	private EditText inviteNicknameEdit = null;
	private EditText inviteRelationshipEdit = null;
	
	/**
	 * Read from the intent in onCreate: 2 shows the invite/accept segment, 0 shows a "send invite"
	 * title, and 3 shows an "accept invite" title. Any other value leaves the layout's default
	 * visibility.
	 */
	private int mode = -1;
	/**
	 * Chooses the branch in the complete_text handler. It starts true and becomes false in mode 3
	 * or when the accept radio is tapped.
	 */
	private boolean isInvite = true;
	private String inviteCode = "";
	private JSONObject smsObj = null;
	private JSONObject weixinObj = null;
	private JSONArray relationshipArray = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_family);
		
		inviteNicknameEdit = (EditText) findViewById(R.id.invite_nickname_edit);
		inviteRelationshipEdit = (EditText) findViewById(R.id.invite_relationship_edit);
		inviteCodeEdit = (EditText) findViewById(R.id.invite_code_edit);

		myInviteCode = (TextView) findViewById(R.id.my_invite_code);
		mode = getIntent().getIntExtra("mode", -1);
		// The relationship string-array resource, wrapped as JSON, is the source of the choices in
		// relationshipEdit.
		relationshipArray = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.relationship)));
		if(mode == 2){
			findViewById(R.id.title).setVisibility(View.GONE);
			findViewById(R.id.family_segment).setVisibility(View.VISIBLE);
			findViewById(R.id.complete_text).setVisibility(View.GONE);
			findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		}else if(mode == 0){
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.title)).setText(R.string.send_invite);
			findViewById(R.id.family_segment).setVisibility(View.GONE);
			findViewById(R.id.complete_text).setVisibility(View.GONE);
			findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		}else if(mode == 3){
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.title)).setText(R.string.accept_invite);
			findViewById(R.id.family_segment).setVisibility(View.GONE);
			// Accept mode has no segment to switch back to invite, so isInvite stays false for the
			// life of this screen.
			isInvite = false;
			findViewById(R.id.invite_accept).setVisibility(View.VISIBLE);
			findViewById(R.id.invite_send).setVisibility(View.GONE);
			findViewById(R.id.complete_text).setVisibility(View.VISIBLE);
			findViewById(R.id.refresh).setVisibility(View.GONE);
		}
		

		((SegmentedGroup)findViewById(R.id.family_segment)).setTintColor(Color.WHITE, Color.DKGRAY);
		
		findViewById(R.id.invite_radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isInvite = true;
				findViewById(R.id.invite_send).setVisibility(View.VISIBLE);
				findViewById(R.id.invite_accept).setVisibility(View.GONE);
				findViewById(R.id.refresh).setVisibility(View.VISIBLE);
				findViewById(R.id.complete_text).setVisibility(View.GONE);
			}
		});
		
		findViewById(R.id.accept_radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isInvite = false;
				findViewById(R.id.invite_accept).setVisibility(View.VISIBLE);
				findViewById(R.id.invite_send).setVisibility(View.GONE);
				findViewById(R.id.complete_text).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh).setVisibility(View.GONE);
			}
		});

		
		findViewById(R.id.invite_wechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null until loadCodeData succeeds, so a tap before that does nothing.
				if(weixinObj != null){
					try {
			        	ShareSDK.initSDK(CreateFamilyActivity.this);
			            WechatHelper.ShareParams sp = new Wechat.ShareParams();
			            sp.title = weixinObj.getString("title");
			            sp.text = weixinObj.getString("content");
			            // The single "image" value from the server fills both the local-path and
			            // URL fields of the share parameters.
			            sp.imagePath = weixinObj.getString("image");
			            sp.imageUrl = weixinObj.getString("image");
			            sp.url = weixinObj.getString("url");
			            sp.setShareType(Platform.SHARE_WEBPAGE);
			            
		                Platform plat = ShareSDK.getPlatform (Wechat.NAME);
		                plat.share(sp);
					} catch (JSONException e) {
					}
				}
			}
		});
		
		findViewById(R.id.invite_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(smsObj != null){
					try {
					    // An "smsto:" address with no number opens the messaging app without a
					    // recipient; the body comes from the server's "content" field.
					    Uri smsToUri = Uri.parse("smsto:");
					    Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					    mIntent.putExtra("sms_body", smsObj.getString("content"));
					    startActivity(mIntent);
					} catch (JSONException e) {
					}
				}
			}
		});
		
		findViewById(R.id.complete_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same field carries a phone number when inviting and an invite code when
				// accepting; empty text sends no request.
				String phoneNum = inviteCodeEdit.getText().toString();
				if(isInvite){
					if(phoneNum.length() != 0){
						// Invites started from this button always send type "1".
						doSendInvite(phoneNum, "1");
					}
				}else{
					if(phoneNum.length() != 0){
						doSendAccept(phoneNum);
					}
				}
			}
		});

		// The first load passes false, so the request carries update=0; refresh passes true for
		// update=1.
		loadCodeData(false);
	}
	
	private void loadCodeData(boolean update) {

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("update", update ? 1 : 0);
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/student/code", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				
				// The progress indicator is dismissed through hideProgressAfter(1000) on both the
				// failure and success paths.
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				
				try {
					if (stateCode == 200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						// When dueWithResponse returns false, the server's message is shown as a
						// toast and no fields are updated.
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								inviteCode = obj.getJSONObject("data").getString("code");
								// org.json's getString turns a JSON null into the text "null", so
								// that case shows the label with no code after it.
								myInviteCode.setText(String.format("%s%s", getString(R.string.my_invite_code), inviteCode != null && !inviteCode.equalsIgnoreCase("null") ? inviteCode : ""));
								// Both share payloads are stored only on a "success" reply; until
								// then the share button handlers skip their work.
								smsObj = obj.getJSONObject("data").getJSONObject("sms");
								weixinObj = obj.getJSONObject("data").getJSONObject("weixin");
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					}
				} catch (Exception e) {
				}
			}
			
		});
		
	}
	
	/**
	 * Builds a list dialog from relationshipArray and writes the chosen entry into the
	 * relationship field. Touching outside the dialog or pressing back closes it without changing
	 * the field.
	 */
	public void relationshipEdit(View v){
		try {
			CharSequence[] items = new CharSequence[relationshipArray.length()];
			for(int i = 0; i < relationshipArray.length(); i++)
				items[i] = relationshipArray.getString(i);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("孩子对您的称谓");
	        builder.setItems(items,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						// "which" indexes the same array the items were copied from, so the
						// position picked maps straight back to its text.
						inviteRelationshipEdit.setText(relationshipArray.getString(which));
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
	
	@Override
	public void onBackPressed() {
		// The back key goes through back(), which only finishes the activity.
		back(null);
	}
	
	public void back(View view){
		finish();
	}
	
	public void refresh(View view){
		// Requests the code again with update=1 and overwrites the shown code and the share
		// payloads on success.
		loadCodeData(true);
	}

	
	public void doSendInvite(String mobile, String type){
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("mobile", mobile);
		// Passed through unchanged from the caller.
		params.put("type", type);
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/user/invite", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				try {
					if (stateCode == 200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								// Toggles the soft keyboard with HIDE_NOT_ALWAYS before the toast
								// and finish.
								InputMethodManager imm = (InputMethodManager)CreateFamilyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								
								ToastShow(getString(R.string.invite_passed));
								finish();
							}else
								ToastShow(obj.getString("message"));
						}else{
							// A reply rejected by dueWithResponse and a reply whose message is not
							// "success" both end in a toast of the server message, and the screen
							// stays open.
							ToastShow(obj.getString("message"));
						}
					}
				} catch (Exception e) {
				}
			}
			
		});
	}
	
	
	public void doSendAccept(String code){
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("code", code);
		// Sends whatever text the relationship field holds, either picked in relationshipEdit or
		// typed by the user.
		params.put("title", inviteRelationshipEdit.getText().toString());
		params.put("nickname", inviteNicknameEdit.getText().toString());
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/relation/bind", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				try {
					if (stateCode == 200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								InputMethodManager imm = (InputMethodManager)CreateFamilyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								
								// Sets the application-wide reloadChildList flag after a
								// successful bind, just before this screen closes.
								MyApplication.reloadChildList = true;
								finish();
							}else
								ToastShow(obj.getString("message"));
						}else{
							ToastShow(obj.getString("message"));
						}
					}
				} catch (Exception e) {
				}
			}
			
		});
		
	}
	
}
