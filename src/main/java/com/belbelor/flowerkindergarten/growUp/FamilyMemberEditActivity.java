/*
 * Edits one family member, loaded from the "member" JSON extra: the child's name for them, the
 * nickname and the role. memberObj is the working copy; each dialog writes its pick into it and
 * calls loadInfo, which refills all three fields from it, as does every onResume. Saving posts the
 * current values to the modify endpoint; on "success" it updates memberObj, sends it back as the
 * "member" extra with RESULT_OK, raises the shared reload flag and finishes.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FamilyMemberEditActivity extends BaseActivity {
	public JSONObject memberObj = null;
	private EditText relationshipEditText = null;
	private Button nicknameButton = null;
	private Button roleButton = null;
	/**
	 * The role code sent on save; loadInfo overwrites it from memberObj, and editRole sets it from
	 * the picked row.
	 */
	private int roleValue = 1;

	/**
	 * The preset names offered by editRelationship, in resource order; a picked index is read back
	 * from here.
	 */
	private JSONArray relationshipArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	// 隐藏软键盘并调整布局
		setContentView(R.layout.activity_family_member_edit);

		relationshipEditText = (EditText) findViewById(R.id.relationship_button);
		nicknameButton = (Button) findViewById(R.id.nickname_button);
		roleButton = (Button) findViewById(R.id.role_button);

		memberObj = API.stringToJSONObject(getIntent().getStringExtra("member"));
		// Built from the string-array resource each time the activity is created.
		relationshipArray = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.relationship)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so each field is overwritten from memberObj; anything not stored
		// there is lost.
		loadInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// A typed title is kept in memberObj, so the refill in onResume does not undo it.
			if (memberObj != null) {
				memberObj.put("title", relationshipEditText.getText().toString());
			}
		} catch (JSONException e) {}
	}

	/**
	 * A missing key throws and ends the fill there, so later fields keep their earlier text.
	 */
	public void loadInfo(){
		try {
			if(memberObj != null) {
				relationshipEditText.setText(this.memberObj.getString("title"));
				// Reading the role here keeps roleValue in step with memberObj after each dialog
				// calls loadInfo.
				roleValue = this.memberObj.getInt("role");
				roleButton.setText(roleValue == 1 ? "管理员" : "普通亲");
				nicknameButton.setText(this.memberObj.getString("nickname"));
			}
		} catch (JSONException e) {}
	}

	/**
	 * 返回
	 * @param v
	 */
	public void back(View v)
	{
		finish();
	}

	/**
	 * 保存
	 * @param v
	 */
	public void saveFamilyMember(View v) {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		try {
			params.put("uid", memberObj.getInt("uid"));
			params.put("stid", memberObj.getInt("stid"));
			// Taken from the text field, so a typed name is sent even if it was never stored in
			// memberObj.
			params.put("title", relationshipEditText.getText().toString());
			// An absent nickname is sent as an empty string.
			params.put("nickname", memberObj.has("nickname") ? memberObj.getString("nickname") : "");
			// Sent as held, 1 or 2.
			params.put("role", roleValue);
		} catch (JSONException e1) {
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/relation/modify", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header,
								  byte[] data, Throwable error) {
				hideProgressAfter(1000L);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				if (stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(FamilyMemberEditActivity.this, obj))
						{
							if (obj.getString("message").equals("success"))
							{
								MyApplication.reloadFamilyMemberList = true;
								// Copies the saved title and role into memberObj so the JSON
								// returned matches what was sent.
								if (memberObj != null) {
									memberObj.put("title", relationshipEditText.getText().toString());
									memberObj.put("role", roleValue);
								}
								// Reuses the launching intent, so its "member" extra is replaced
								// by the updated JSON.
								Intent intent = FamilyMemberEditActivity.this.getIntent();
								intent.putExtra("member", memberObj.toString());
								// Set before finishing so the detail screen's onActivityResult,
								// request code 0, gets RESULT_OK and the new JSON.
								setResult(Activity.RESULT_OK, intent);
								back(null);
							}
							else
							{
								ToastShow(obj.getString("message"));
							}
						}
						else
						{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs for every status code; on success the activity is already finishing.
				hideProgressAfter(1000L);
			}
		});
	}


	/**
	 * 编辑孩子对您的称谓
	 * @param v
	 */
	public void editRelationship(View v) {
		try {
			// setItems takes an array, so the JSON list is copied into one of the same length.
			final CharSequence[] items = new CharSequence[relationshipArray.length()];
			for(int i = 0; i < relationshipArray.length(); i++) {
				items[i] = relationshipArray.getString(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("孩子对您的称谓");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						if (memberObj != null) {
							// Example: picking the third preset stores
							// relationshipArray.getString(2) as "title", and loadInfo then shows
							// it in the text field.
							memberObj.put("title", relationshipArray.getString(which));
							loadInfo();
						}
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

	/**
	 * 编辑昵称
	 * @param v
	 */
	public void editNickname(View v)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.dialog_edit_one, null);
		// The single edit field of the inflated dialog_edit_one layout.
		EditText content = (EditText)textEntryView.findViewById(R.id.edit_one);
		content.setHint("请输入昵称");
		try {
			// Prefilled with the stored nickname; if none is stored, the field stays empty after
			// the stack trace.
			content.setText(memberObj.getString("nickname"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AlertDialog myDialog = new AlertDialog.Builder(this).setTitle("昵称")
															.setView(textEntryView)
															.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,int which) {
																		// The field is found again through the dialog window
																		// so the keyboard can be hidden from its window
																		// token.
																		EditText titleEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.edit_one);			//隐藏键盘
																		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
																		dialog.dismiss();
																	}
																})
															.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog,int which) {
																	EditText titleEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.edit_one);			//隐藏键盘
																	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
																	imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
																	try {
																		// The nickname is kept only locally until
																		// saveFamilyMember sends it. A typed title goes
																		// into memberObj too, so loadInfo keeps it.
																		memberObj.put("title", relationshipEditText.getText().toString());
																		memberObj.put("nickname", titleEditText.getText().toString());
																		loadInfo();
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																}
															})
															.create();
		// 系统键盘
		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// With the two focus flags cleared above, this asks for the keyboard to open with the
		// dialog.
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		myDialog.show();
	}

	/**
	 * 更改权限
	 * @param v
	 */
	public void editRole(View v)
	{
		// Row order fixes the mapping to role codes used in the click handler.
		final CharSequence[] items = new CharSequence[] {"管理员", "普通亲"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("孩子对您的称谓");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// With no member loaded, the pick is ignored.
				if (memberObj != null) {
					// Maps list rows to role codes: row 0 becomes 1 (管理员), row 1 becomes 2 (普通亲).
					// The pick is kept in memberObj too, so loadInfo does not undo it; the server is
					// not told until save.
					roleValue = which + 1;
					roleButton.setText(roleValue == 1 ? "管理员" : "普通亲");
					try {
						// Keeps memberObj's role equal to roleValue, since loadInfo reads
						// roleValue back from it.
						memberObj.put("role", roleValue);
					} catch (JSONException e) {
					}
				}
			}
		});
		Dialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.show();
	}
}
