/*
 * Shows a list of people loaded from the listManagers endpoint, one row each with avatar, name,
 * mobile number and an activation marker. onCreate attaches an adapter that reads the memberArray
 * field directly and then starts the request. The success callback replaces memberArray with the
 * merged server arrays and tells the adapter to redraw. The list is filled once, in onCreate.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageMemberActivity extends BaseActivity {

	private ListView memberListView = null;
	private ListAdapter memberAdapter = null;
	/**
	 * Starts as an empty array so the adapter reports zero rows before the response arrives; the
	 * success callback swaps in a new array rather than clearing this one.
	 */
	private JSONArray memberArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden on entry and lets the window resize if it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_message_member);

		memberListView = (ListView) findViewById(R.id.listView);
		memberAdapter = new ListAdapter(this);
		memberListView.setAdapter(memberAdapter);

		// Called after the adapter is attached, so the notifyDataSetChanged in the callback has a
		// list to refresh.
		doGetKindergartenLeaderAndTeacherList();
	}

	public void doGetKindergartenLeaderAndTeacherList() {
		String urlString = "https://api.school-app.example/v1.7/user/listManagers";

		RequestParams params = new RequestParams();
		// Session token and push registration id go with every request from this screen.
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		// Both callbacks hide this progress indicator after a 1000 ms delay.
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] binary, Throwable error) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] binary) {
				// A status other than 200 skips parsing, but the progress indicator is still
				// hidden below.
				if (stateCode == 200) {
					JSONObject responseObj = API.stringToJSONObject(new String(binary));
					try {
						// When dueWithResponse returns false, the server's message is shown as a
						// toast instead.
						if (API.dueWithResponse(MessageMemberActivity.this, responseObj)) {

							if (responseObj.getString("message").equals("success")) {
								// The list changes only when data has key "8"; if "4" is then
								// missing, getJSONArray throws, the catch logs it, and the old
								// list stays.
								if (responseObj.getJSONObject("data").has(String.valueOf(8))) {

									// The parsed "4" array becomes the list itself and each "8"
									// entry is appended after it, so 2 entries under "4" and 3
									// under "8" give 5 rows, "4" entries first.
									memberArray = responseObj.getJSONObject("data").getJSONArray(String.valueOf(4));
									JSONArray teacherArray = responseObj.getJSONObject("data").getJSONArray(String.valueOf(8));
									for (int i = 0; i < teacherArray.length(); i++) {
										memberArray.put(teacherArray.getJSONObject(i));
									}

									memberAdapter.notifyDataSetChanged();
								}

							}
						} else {
							ToastShow(responseObj.getString("message"));

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				hideProgressAfter(1000);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Routing back presses through back keeps both ways of leaving this screen the same.
		back(null);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads the outer memberArray on every call, so row count and content follow whatever array
	 * that field holds at the time.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return memberArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				// An out-of-range position throws JSONException, which is logged, and null is
				// returned.
				object = memberArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem = null;
			// Each new row is inflated once and its views are kept in an InnerItem tag, so
			// recycled rows skip the findViewById lookups.
			if (convertView == null) {

				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_leader_manager, null);

				innerItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);

				innerItem.nameTextView = (TextView) convertView.findViewById(R.id.leader_name);
				innerItem.phoneTextView = (TextView) convertView.findViewById(R.id.leader_phone);
				innerItem.activeTextView = (TextView) convertView.findViewById(R.id.leader_active);

				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}

			JSONObject memberObj = (JSONObject) getItem(position);
			if (memberObj != null) {
				try {
					// optString gives "" for a missing avatar; the default avatar drawable is
					// passed for both drawable arguments, with the login manager's mask image.
					innerItem.icon.setImageUrl(memberObj.optString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					innerItem.nameTextView.setText(memberObj.optString("name"));
					innerItem.phoneTextView.setText(memberObj.optString("mobile"));
					// The marker shows when "activated" is absent, empty, or reads as "null" in
					// any letter case; for example "activated":"" shows it and "activated":"yes"
					// hides it.
					innerItem.activeTextView.setVisibility(((!memberObj.has("activated") || memberObj.getString("activated") == null || memberObj.getString("activated").equalsIgnoreCase("null") || memberObj.getString("activated").length() <= 0) ? View.VISIBLE : View.GONE));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return convertView;
		}

		public final class InnerItem {

			public SmartImageView icon;
			public TextView nameTextView;
			public TextView phoneTextView;
			public TextView activeTextView;

		}

	}

}
