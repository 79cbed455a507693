/*
 * Shows one family member, read as a JSON string from the "member" intent extra, as a three-row
 * list: the child's name for the member, personal info with avatar, and role. The edit,
 * role-description and delete views are shown only when the current child role is admin, and
 * delete also needs a different uid from the logged-in user. Editing opens
 * FamilyMemberEditActivity with request code 0, and its returned JSON replaces memberObj and
 * redraws the list. Deleting asks for confirmation, posts the unbind request, and on "success"
 * raises the shared reload flag and finishes.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.personal.PersonalInfoActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberDetailActivity extends BaseActivity {
	private UnScrollableListView listView = null;
	private ListAdapter adapter = null;
	/**
	 * Shared with ListAdapter, which reads it on every getCount and getView, so replacing it and
	 * calling notifyDataSetChanged redraws all rows.
	 */
	public JSONObject memberObj = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	// 隐藏软键盘并调整布局
		setContentView(R.layout.activity_family_member_detail);

		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView< ? > parent, View view, int position, long id) {
				// Only row 1, the personal-info row, reacts to taps; rows 0 and 2 are display
				// only.
				switch (position) {
					case 1:		// 个人信息
					{
						if(memberObj != null) {
							try {
								Intent intent = new Intent(FamilyMemberDetailActivity.this, PersonalInfoActivity.class);
								intent.putExtra("isMySelf", false);
								// A member without an int "uid" throws here, and the tap then does
								// nothing.
								intent.putExtra("uid", memberObj.getInt("uid"));
								startActivity(intent);
							} catch (JSONException e) {
								// nothing to do
							}
						}
						break;
					}
				}
			}
		});

		// Parsed after the adapter is attached; until then getCount returns 0, so the list starts
		// empty.
		memberObj = API.stringToJSONObject(getIntent().getStringExtra("member"));
		if (memberObj != null) {
			try {
				// Each visibility check reads a static role; if a uid lookup throws, the remaining
				// views keep the visibility they were inflated with.
				findViewById(R.id.edit).setVisibility(MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN ? View.VISIBLE : View.INVISIBLE);
				findViewById(R.id.role_description).setVisibility(MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN ? View.VISIBLE : View.INVISIBLE);
				// Example: admin viewing their own entry gives equal uids, so delete stays
				// INVISIBLE while edit is VISIBLE.
				findViewById(R.id.delete_button).setVisibility(MyApplication.userInfo != null && MyApplication.userInfo.getInt("uid") != memberObj.getInt("uid") && MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN ? View.VISIBLE : View.INVISIBLE);
			} catch (JSONException e) {
				// nothing to do
			}
		}
		// Needed because memberObj was set after setAdapter; without it the list would keep its
		// count of 0.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	/*****************************************
	 * 按钮点击事件
	 *****************************************/

	/**
	 * 返回
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 编辑亲情号
	 * @param v
	 */
	public void editFamilyMember(View v)
	{
		Intent intent = new Intent(this, FamilyMemberEditActivity.class);
		intent.putExtra("member", memberObj.toString());
		// Request code 0 is the only one onActivityResult handles.
		startActivityForResult(intent, 0);
	}

	/**
	 * 解除亲情关系
	 */
	public void deleteFamilyMember(View v) {
		// The unbind request is sent only from the positive button; cancel just closes the dialog.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.warning)
				.setTitle(getString(R.string.delete_family_member))
				.setPositiveButton(getString(R.string.ok), new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						deleteMember();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
		alertDialog.show();
	}

	public void deleteMember()
	{
		if(memberObj != null) {
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.mLoginManager.getRememberToken());
			params.put("deviceId", JPushInterface.getRegistrationID(mContext));
			try {
				// If either key is absent, the empty catch skips the remaining puts and the
				// request goes out with what was added.
				params.put("uid", memberObj.getInt("uid"));
				params.put("stid", memberObj.getInt("stid"));
			} catch (JSONException e1) {}

			// Both callbacks hide the progress one second later, whatever the outcome.
			showProgress(null);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://app.kindergarten.example/v1.7/relation/unbind", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header,
									  byte[] data, Throwable error) {
					hideProgressAfter(1000L);
				}

				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					hideProgressAfter(1000L);
					// Any other status code only hides the progress, with no message.
					if (stateCode == 200)
					{
						JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							if (API.dueWithResponse(FamilyMemberDetailActivity.this, obj))
							{
								// Only the exact message "success" counts as done; any other
								// message is shown as a toast.
								if (obj.getString("message").equals("success"))
								{
									// This static flag stays set after this activity finishes,
									// which happens on the next line.
									MyApplication.reloadFamilyMemberList = true;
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
				}
			});
		}
	}


	/**
	 * 编辑结束，返回处理
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:		// 编辑亲情号
				// RESULT_CANCELED or any other result keeps the current memberObj.
				switch (resultCode) {
					case Activity.RESULT_OK:
						// The edit screen sends back the whole member JSON, so it replaces the old
						// object wholesale.
						memberObj = API.stringToJSONObject(data.getStringExtra("member"));
						adapter.notifyDataSetChanged();
						break;
				}
				break;
		}
	}

	/**
	 * 成员详情列表适配器
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Fixed at three rows (title, personal info, role) once a member is present.
			return memberObj != null ? 3 : 0;
		}

		@Override
		public Object getItem (int position)
		{
			// Rows take their data from memberObj directly, not through getItem.
			return null;
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			InnerItem item = null;
			// Holder pattern: the looked-up child views are stored in the tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				item = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_family_member_detail, null);
				item.detail = ((ImageView) convertView.findViewById(R.id.detail));
				item.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
				item.title = ((TextView) convertView.findViewById(R.id.title));
				item.description = ((TextView) convertView.findViewById(R.id.description));
				convertView.setTag(item);
			} else
				item = (InnerItem) convertView.getTag();

			// Set on every call because a recycled view keeps the visibility of the row it last
			// showed: row 1 shows avatar and arrow, the others show the description.
			item.detail.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			item.avatar.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			item.description.setVisibility(position == 1 ? View.GONE : View.VISIBLE);

			if(memberObj != null) {
				switch (position) {
					case 0: try {item.title.setText("孩子对您的称谓"); item.description.setText(memberObj.getString("title"));} catch (JSONException e) {} break;
					case 1: try {item.title.setText("个人信息"); item.avatar.setImageUrl(memberObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());} catch (JSONException e) {} break;
					// Role code 1 shows as 管理员; any other value shows as 普通亲.
					case 2: try {item.title.setText("权限"); item.description.setText(memberObj.getInt("role") == 1 ? "管理员" : "普通亲");} catch (JSONException e) {} break;
				}
			}
			return convertView;
		}

		/**
		 * 每项
		 */
		public final class InnerItem {
			public ImageView detail;
			public SmartImageView avatar;
			public TextView title;
			public TextView description;
		}
	}
}
