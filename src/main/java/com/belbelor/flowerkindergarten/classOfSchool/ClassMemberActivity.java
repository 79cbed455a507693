/*
 * Shows the students of the current class in a grid, each with an avatar and a name. onCreate
 * starts a request that sends only the token and device id. On success that request replaces
 * memberArray, refreshes the grid and reloads the shared hint data. Tapping a cell opens
 * GrowUpActivity for that student's stid with isMyChild set to false.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassMemberActivity extends BaseActivity
{

	private GridView memberListView;
	
	private MemberListAdapter memberAdapter;

	/**
	 * Starts as an empty array, so the grid has zero cells until the response arrives and getCount
	 * never sees null.
	 */
	private JSONArray memberArray = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.activity_class_member);
		
		memberListView = (GridView) findViewById(R.id.member_grid);
		memberAdapter = new MemberListAdapter(this);
		memberListView.setAdapter(memberAdapter);
		
		memberListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try {
					Intent intent = new Intent(ClassMemberActivity.this, GrowUpActivity.class);
					intent.putExtra("isMyChild", false);
					// The position indexes the same memberArray the adapter reads, so the tapped
					// cell and the stid always match; a missing "stid" is only logged.
					intent.putExtra("stid", memberArray.getJSONObject(position).getInt("stid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
		
		// Runs once per creation, because onResume does not reload, so the list stays as loaded
		// here.
		doMemberList();
	}

	public void doMemberList()
	{

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		showProgress(null);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/student/listClassStudents", params,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
					{
						hideProgressAfter(1000);
						if (stateCode == 200)
						{
							String string = new String(responseBody);
							JSONObject jsonObject = API.stringToJSONObject(string);
							try
							{
								if (API.dueWithResponse(ClassMemberActivity.this, jsonObject))
								{
									if (jsonObject.getString("message").equals("success"))
									{

										// Replaces the field rather than changing the old array;
										// this works because the adapter reads the field on every
										// call.
										memberArray = jsonObject.getJSONArray("data");

										memberAdapter.notifyDataSetChanged();
										
										// Run only after a successful load, so the shared hint
										// counts are refreshed once the member list has been
										// fetched.
										MyApplication.mDataSyncManager.reloadHintData();
									}
								}
								else
								{
									// Shown only when dueWithResponse rejects the response; an
									// accepted response whose message is not "success" leaves the
									// grid unchanged.
									ToastShow(jsonObject.getString("message"));
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error)
					{
						hideProgressAfter(1000);
					}
				});
	}

	/**
	 * Holds no data of its own; count, items and cells all come from memberArray.
	 */
	private class MemberListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public MemberListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return memberArray.length();
		}

		@Override
		public Object getItem(int position)
		{
			try {
				return memberArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			InnerItem innerItem;

			if (convertView == null)
			{
				innerItem = new InnerItem();

				convertView = mInflater.inflate(R.layout.adapter_class_member,
						null);
				innerItem.icon = (SmartImageView) convertView
						.findViewById(R.id.icon);
				innerItem.childNameTextView = (TextView) convertView
						.findViewById(R.id.child_text);

				convertView.setTag(innerItem);
			} else
			{
				innerItem = (InnerItem) convertView.getTag();
			}

			JSONObject jo = (JSONObject) getItem(position);
			if (jo != null)
			{

				try
				{
					// avatar_default is passed for both drawable arguments, and the login
					// manager's avatar mask is applied to the loaded picture.
					innerItem.icon.setImageUrl(jo.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					innerItem.childNameTextView.setText(jo.getString("name"));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return convertView;
		}

		/**
		 * View holder kept in each cell's tag, so a recycled cell skips findViewById.
		 */
		public final class InnerItem
		{
			public TextView childNameTextView;

			public SmartImageView icon;
		}
	}

	@Override
	public void onBackPressed()
	{
		back(null);
	}

	public void back(View view)
	{
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
