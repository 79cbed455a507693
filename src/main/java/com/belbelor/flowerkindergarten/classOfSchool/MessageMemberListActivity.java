/*
 * A picker that lists people and hands the chosen person's name and uid back to the calling
 * activity as its result. The "messageType" extra picks the source: class parents from
 * listClassStudents, or the merged lists from listManagers. Each loader fills the shared
 * memberArray field and notifies the adapter, which reads that field directly. A tap on a row sets
 * RESULT_OK with the extras and closes the screen.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class MessageMemberListActivity extends BaseActivity {

	private ListView memberListView = null;
	private ListAdapter memberAdapter = null;
	/**
	 * Stays null until a load succeeds; getCount and getItem check for null, so the list is empty
	 * until then.
	 */
	private JSONArray memberArray = null;
	/**
	 * Read from the launching intent; 0 when the extra is absent.
	 */
	private int messageType=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_message_member);

		memberListView = (ListView) findViewById(R.id.listView);
		memberAdapter = new ListAdapter(this);
		memberListView.setAdapter(memberAdapter);
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            	// getItem returns null for a position it cannot read, and the tap is then ignored.
            	JSONObject memberObj=(JSONObject) memberAdapter.getItem(position);
            	if(memberObj!=null){
					try {
						// The launching intent is reused as the result, with "nickname" and "uid"
						// added; if "name" or "uid" is missing, the exception is swallowed before
						// setResult and the screen stays open.
						Intent intent=getIntent();
						intent.putExtra("nickname", memberObj.getString("name"));
						intent.putExtra("uid", memberObj.getInt("uid"));
						setResult(RESULT_OK,intent);
						finish();
					} catch (JSONException e) {
					}
            	}
            	
            }
        });
		
		TextView titleTextView=(TextView) findViewById(R.id.title);
		titleTextView.setText("选择要私信的人");
		
		messageType=getIntent().getIntExtra("messageType",0);

		// Any value other than MESSAGE_TO_TYPE_PARENTS, including the default 0, loads the
		// managers list.
		if(messageType==MessageListActivity.MESSAGE_TO_TYPE_PARENTS){
			doGetClassParentsList();
		}else{
			doGetKindergartenLeaderAndTeacherList();
		}
	}
	
	
	public void doGetClassParentsList() {
		String urlString = "https://api.school-app.example/v1.7/student/listClassStudents";
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		// Sends needParents as 1; the success path below expects a "parents" array in every data
		// entry.
		params.put("needParents", 1);
		
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] binary, Throwable error) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] binary) {
                // Here the progress indicator is hidden first, before the status check, while the
                // other loader hides it at the end.
                hideProgressAfter(1000);
				if (stateCode == 200) {
					JSONObject responseObj = API.stringToJSONObject(new String(binary));
					try {
						if (API.dueWithResponse(MessageMemberListActivity.this, responseObj)) {

							if (responseObj.getString("message").equals("success")) {

								// A fresh array is built by flattening each entry's parents in
								// order; 2 entries with 1 and 2 parents give 3 rows, and a person
								// listed under two entries appears twice.
								memberArray = new JSONArray();
								JSONArray dataArray=responseObj.getJSONArray("data");
								for(int i=0;i<dataArray.length();i++){
									// An entry without "parents" throws; the catch logs it,
									// memberArray keeps the rows added so far, and the adapter is
									// not notified.
									JSONArray parentsArray=dataArray.getJSONObject(i).getJSONArray("parents");
									for(int j=0;j<parentsArray.length();j++){
										memberArray.put(parentsArray.getJSONObject(j));
									}
								}
									

								memberAdapter.notifyDataSetChanged();
								

							}
						} else {
							ToastShow(responseObj.getString("message"));

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
			}
		});
	}
	
	public void doGetKindergartenLeaderAndTeacherList() {
		String urlString = "https://api.school-app.example/v1.7/user/listManagers";

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] binary, Throwable error) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] binary) {
				if (stateCode == 200) {
					JSONObject responseObj = API.stringToJSONObject(new String(binary));
					try {
						if (API.dueWithResponse(MessageMemberListActivity.this, responseObj)) {

							if (responseObj.getString("message").equals("success")) {
								// Requires key "8" in data, then merges "4" and "8" exactly as
								// MessageMemberActivity does, "4" entries first.
								if (responseObj.getJSONObject("data").has(String.valueOf(8))) {

									memberArray = responseObj.getJSONObject("data").getJSONArray(String.valueOf(4));
									JSONArray teacherArray = responseObj.getJSONObject("data").getJSONArray(String.valueOf(8));
									for (int i = 0; i < teacherArray.length(); i++) {
										memberArray.put(teacherArray.getJSONObject(i));
									}

									memberAdapter.notifyDataSetChanged();
								}

							}
						} else {
							// Shown when dueWithResponse rejects the response.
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
		back(null);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Zero rows while no load has succeeded.
			return (memberArray != null) ? (memberArray.length()) : 0;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				// Both a null array and an out-of-range position leave object null.
				if (memberArray != null)
					object = memberArray.get(position);
			} catch (JSONException e) {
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

			// Rows bind from the same getItem used by the click listener, so a row and the pick it
			// returns come from the same JSON object.
			JSONObject memberObj = (JSONObject) getItem(position);
			if (memberObj != null) {
				try {
					// An empty URL is passed when "avatar" is absent.
					innerItem.icon.setImageUrl((memberObj.has("avatar")?memberObj.getString("avatar"):""), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					// getString throws when "name" or "mobile" is missing; the catch logs it and
					// the remaining setters for that row are skipped.
					innerItem.nameTextView.setText(memberObj.getString("name"));
					innerItem.phoneTextView.setText(memberObj.getString("mobile"));
					// The phone number and activation marker share the row layout with the other
					// screen but are hidden in this picker on every bind.
					innerItem.phoneTextView.setVisibility(View.GONE);
					innerItem.activeTextView.setVisibility(View.GONE);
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
