/*
 * Lists the classes handed over as a JSON string in the "classArray" extra, and the "type" extra
 * picks three things: each row's icon, where its badge count comes from, and which screen opens
 * after a tap. A tap posts the row's cid to change the class. On success it fetches the class
 * information, stores it in MyApplication.currentClass and starts the screen for the type. The
 * adapter reads the activity's array and type fields directly, so both must be set before the list
 * draws. onResume redraws the rows so badge counts and last messages stay current.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.belbelor.util.view.BadgeView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassListActivity extends BaseActivity
{
	private ListView listView = null;
	
	private ListAdapter adapter = null;

	/**
	 * Null when the extra is missing or cannot be parsed; every reader checks for null and then
	 * treats the list as having zero rows.
	 */
	private JSONArray array = null;
	
	private TextView titleView = null;
	
	/**
	 * Defaults to 0 when the extra is absent; 0 or any value outside 1 to 6 gives rows with no
	 * icon set and no badge, and a tap opens no screen.
	 */
	private int type = 0; // "1.家园互动" , "2.班级相册" , "3.班级公告" , "4.班级课程" , "5.家庭作业" , "6.班级信息"
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.activity_class_list);
		
		titleView = (TextView)findViewById(R.id.title);
		
		array = API.stringToJSONArray(getIntent().getStringExtra("classArray"));
		
		String title = getIntent().getStringExtra("title");
		
		// For example, a title "大班" with three classes reads "大班(3)"; a null or empty title falls
		// back to "我的班级", and a null array counts as 0.
		titleView.setText(String.format("%s(%d)", (title != null && title.length() > 0) ? title : "我的班级", array != null ? array.length() : 0));
		
		// Read after the adapter is created but before the list is laid out, so the first getView
		// already sees the right type.
		type = getIntent().getIntExtra("type", 0);

		listView = (ListView)findViewById(R.id.listView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);

		// Placeholder shown by the ListView whenever the adapter count is 0; it is hidden at first
		// and needs the list's parent to lay it out.
		TextView textView = new TextView(this);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(20);
		textView.setTextColor(getResources().getColor(R.color.light_grey));
		textView.setText("暂时还没有班级");
		textView.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height is set to the full screen height in pixels, so the message sits roughly in the
		// middle of the screen.
		textView.setHeight(dm.heightPixels);
		((ViewGroup)listView.getParent()).addView(textView);
		listView.setEmptyView(textView);
		
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				JSONObject obj = (JSONObject)adapter.getItem(position);
				// Rows without a "cid" key are ignored, so the tap sends no request.
				if (obj != null && obj.has("cid")) {
					try {
						doChangeClass(obj.getInt("cid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Changing the class must succeed before doTeacherClassInformation runs, because that request
	 * carries no cid and depends on this change.
	 */
	public void doChangeClass(int cid)
	{
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cid", cid);
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/clasx/changeClass", params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
	        	// The progress indicator is cleared on both success and failure; a non-200 status
	        	// passed to onSuccess only clears it and shows nothing else.
	        	hideProgressAfter(1000);
	        	if(stateCode == 200) {
	        		String string = new String(responseBody);
	        		JSONObject jsonObject = API.stringToJSONObject(string);
	                try {
						if (API.dueWithResponse(ClassListActivity.this, jsonObject)) {
							// The follow-up request is made only when dueWithResponse accepts the
							// response and its message is exactly "success"; in every other case
							// the message is shown as a toast.
							if (jsonObject.getString("message").equals("success")) {
								doTeacherClassInformation();
							} else {
								ToastShow(jsonObject.getString("message"));
							}
						} else {
							ToastShow(jsonObject.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	hideProgressAfter(1000);
	        }
	    });	
	}
	
	public void doTeacherClassInformation()
	{
		// Only token and device id are sent; the server answers with whichever class was set by
		// the last doChangeClass.
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		
		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/clasx/get", params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
	        	hideProgressAfter(1000);
	        	if (stateCode == 200) {
	        		String string = new String(responseBody);
	        		JSONObject jsonObject = API.stringToJSONObject(string);
	                try {
						if (API.dueWithResponse(ClassListActivity.this, jsonObject)) {
							if (jsonObject.getString("message").equals("success")) {
				        		// Stored application-wide before the target screen starts, so
				        		// screens started from the switch below can read the chosen class.
				        		MyApplication.currentClass = jsonObject.getJSONObject("data");
				        		switch (type) {
									case 1: {
										Intent intent = new Intent(ClassListActivity.this, MessageListActivity.class);
										intent.putExtra("messageToType", MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
										startActivity(intent);
										break;
									}
									case 2: {
										Intent intent = new Intent(ClassListActivity.this, ClassPhotoActivity.class);
										startActivity(intent);
										break;
									}
									case 3: {
										Intent intent = new Intent(ClassListActivity.this, ClassNoticeActivity.class);
										intent.putExtra("isSchool", false);
										startActivity(intent);
										break;
									}
									case 4: {
										Intent intent = new Intent(ClassListActivity.this, LessonActivity.class);
										startActivity(intent);
										break;
									}
									case 5: {
										Intent intent = new Intent(ClassListActivity.this, HomeWorkActivity.class);
										startActivity(intent);
										break;
									}
									case 6: {
										Intent intent;
										// Any role other than parent gets the management screen,
										// and parents get the member grid.
										if (MyApplication.ROLE != MyApplication.ROLE_PARENT)
											intent = new Intent(ClassListActivity.this, TeacherClassManagerActivity.class);
										else
											intent = new Intent(ClassListActivity.this, ClassMemberActivity.class);
										startActivity(intent);
										break;
									}
								} 
							} else {
								ToastShow(jsonObject.getString("message"));
							}
						} else {
							ToastShow(jsonObject.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	hideProgressAfter(1000);
	        }
	    });	
	}
	
	/**
	 * Row views are recycled through InnerItem tags, so every branch below resets the detail and
	 * time text, and the badge is either shown or hidden, so nothing from an earlier row remains.
	 */
	public class ListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			return array != null ? array.length() : 0;
		}

		@Override
		public Object getItem(int position) 
		{
			try {
				return array != null ? array.get(position) : null;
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
			
			if (convertView == null) {
				innerItem = new InnerItem();
				
				convertView = mInflater.inflate(R.layout.adapter_class_item, null);
				
				innerItem.iconImageView = (ImageView)convertView.findViewById(R.id.icon);
				innerItem.titleTextView = (TextView)convertView.findViewById(R.id.title);
				innerItem.timeTextView = (TextView)convertView.findViewById(R.id.time);
				innerItem.detailTextView = (TextView)convertView.findViewById(R.id.detail);
				
				// The badge is attached to the row icon once, when the row is built, and starts
				// hidden; getView only changes its text and visibility.
				innerItem.badgeView = new BadgeView(ClassListActivity.this, innerItem.iconImageView);					
				innerItem.badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				innerItem.badgeView.setBadgeBackgroundColor(Color.RED);
				innerItem.badgeView.setTextColor(Color.WHITE);
				innerItem.badgeView.setTextSize(14);
				innerItem.badgeView.setBadgeMargin(5);
				innerItem.badgeView.hide();
				
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem)convertView.getTag();
			}
			
			JSONObject jo = (JSONObject)getItem(position);
			if (jo != null) {
				try {

					innerItem.titleTextView.setText(jo.getString("name"));
					
					// The detail and time lines are only visible for type 1; for the other types
					// they are hidden and cleared.
					innerItem.detailTextView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
					innerItem.timeTextView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
					
					int messageCount = 0;
					
					switch (type) {
						case 1: {
							innerItem.iconImageView.setImageResource(R.drawable.chat_icon);
							// Blank until a last message is found, so a recycled row shows no other
							// class's message.
							innerItem.detailTextView.setText("");
							innerItem.timeTextView.setText("");
							
							// The chat is looked up by class id, and only the most recent message
							// in that chat is shown.
							JSONObject chatObject = MyApplication.mDbManager.findChat(jo.getInt("cid"), MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
							if (chatObject != null) {
								JSONObject messageObject = MyApplication.mDbManager.findLastMessage(chatObject.getInt("id"));
								if (messageObject != null) {
									switch(messageObject.getInt("mediaType")) {
									case 0:
										// An empty userFrom is shown as "我". A mediaType outside 0
										// to 3 leaves the detail text blank.
										innerItem.detailTextView.setText(String.format("%s:%s", messageObject.getString("userFrom").length() > 0 ? messageObject.getString("userFrom") : "我", messageObject.getString("content")));
										break;
									case 1:
										innerItem.detailTextView.setText(String.format("%s发了一张图片", messageObject.getString("userFrom").length() > 0 ? messageObject.getString("userFrom") : "我"));
										break;
									case 2:
										innerItem.detailTextView.setText(String.format("%s发了一段语音", messageObject.getString("userFrom").length() > 0 ? messageObject.getString("userFrom") : "我"));
										break;
									case 3:
										innerItem.detailTextView.setText(String.format("%s发了一段视频", messageObject.getString("userFrom").length() > 0 ? messageObject.getString("userFrom") : "我"));
										break;
									}
									// Keeps the eleven characters at indexes 5 to 15; for a value
									// laid out as yyyy-MM-dd HH:mm:ss this gives MM-dd HH:mm.
									innerItem.timeTextView.setText(messageObject.getString("time").substring(5, 16));
								}
							}
							
							messageCount = MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, jo.getInt("cid"));
							break;
						}
						case 2: {
							innerItem.iconImageView.setImageResource(R.drawable.photo_icon);
							innerItem.detailTextView.setText("");
							innerItem.timeTextView.setText("");
							// Types 2, 3 and 4 each ask getClassHintNumber for their own count key
							// with the row's cid.
							messageCount = MyApplication.mDataSyncManager.getClassHintNumber(1, jo.getInt("cid"));
							break;
						}
						case 3: {
							innerItem.iconImageView.setImageResource(R.drawable.notice_icon);
							innerItem.detailTextView.setText("");
							innerItem.timeTextView.setText("");
							messageCount = MyApplication.mDataSyncManager.getClassHintNumber(2, jo.getInt("cid"));
							break;
						}
						case 4: {
							innerItem.iconImageView.setImageResource(R.drawable.lesson_icon);
							innerItem.detailTextView.setText("");
							innerItem.timeTextView.setText("");
							messageCount = MyApplication.mDataSyncManager.getClassHintNumber(4, jo.getInt("cid"));
							break;
						}
						case 5: {
							innerItem.iconImageView.setImageResource(R.drawable.homework_icon);
							innerItem.detailTextView.setText("");
							innerItem.timeTextView.setText("");
							// No count is read for type 5, so messageCount stays 0 and the badge
							// is always hidden.
							break;
						}
						case 6: {
							innerItem.iconImageView.setImageResource(R.drawable.member_icon);
							innerItem.detailTextView.setText("");
							innerItem.timeTextView.setText("");
							if (MyApplication.ROLE != MyApplication.ROLE_PARENT)
								messageCount  = MyApplication.mDataSyncManager.getClassHintNumber(128, jo.getInt("cid")) + MyApplication.mDataSyncManager.getClassHintNumber(16, jo.getInt("cid"));
							else
								messageCount = MyApplication.mDataSyncManager.getClassHintNumber(16, jo.getInt("cid"));
							break;
						}
					}

					if (messageCount > 0) {
						innerItem.badgeView.show();
						// Counts above 99 are capped in the text, so 150 shows "99+" and 7 shows
						// "7".
						innerItem.badgeView.setText(messageCount > 99 ? "99+" : String.valueOf(messageCount));
					} else {
						innerItem.badgeView.hide();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return convertView;
		}
		
        public final class InnerItem 
        {
			public ImageView iconImageView;
			public TextView titleTextView;
			public TextView detailTextView;
			public BadgeView badgeView;
			public TextView timeTextView;
			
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
		
		// Redraws the rows without reloading the array, so on return from a child screen the badge
		// counts and last messages reflect the current data.
		adapter.notifyDataSetChanged();
	}
}
