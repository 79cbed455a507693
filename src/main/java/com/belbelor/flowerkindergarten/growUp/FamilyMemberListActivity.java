/*
 * Shows the current child's family members in a list, with the child's avatar and name above it
 * and five star images below. onCreate wires the views and works out stid, then sets the shared
 * MyApplication.reloadFamilyMemberList flag so that onResume runs loadFamilyMemberList. That
 * method posts the login token, JPush registration ID and stid. A "success" reply replaces
 * memberArray, redraws the list and clears the flag. After any success callback it goes on to
 * doGrowthRecordMainInit, which lights the stars from the reply's parentAmount. The inner
 * ListAdapter reads memberArray straight from the activity, so the list changes only when that
 * array is replaced and notifyDataSetChanged is called.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberListActivity extends BaseActivity {

	/**
	 * The values the pull callbacks store in loadMode.
	 */
	private static final int LOAD_MODE_REFRESH = 0;
	private static final int LOAD_MODE_MORE = 1;
	
	private PullToRefreshScrollView pullToRefreshScrollView = null;
	private UnScrollableListView listView = null;
	/**
	 * Filled in order star_1..star_5 in onCreate; index i is lit when i < parentAmount.
	 */
	private ImageView [] starImages = new ImageView[5];
	public SmartImageView iconView = null;
	public TextView nameTextView = null;
	
	private ListAdapter adapter = null;
	/**
	 * Stays null until the first successful load, and the adapter treats null as an empty list;
	 * each successful load replaces the whole array.
	 */
	private JSONArray memberArray = null;
	
	/**
	 * Sent with both requests; 0 means no intent extra was given and no current child supplied
	 * one.
	 */
	private int stid = 0;
	
	private int loadMode = LOAD_MODE_REFRESH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_family_member_list);
		
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		// Only the pull-down gesture is enabled, which leads to the refresh branch below.
		pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading),PullToRefreshBase.Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load),PullToRefreshBase.Mode.BOTH);
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The pull indicator is closed at once because the load shows its own progress
				// dialog.
				pullToRefreshScrollView.onRefreshComplete();
				loadMode = LOAD_MODE_REFRESH;
				loadFamilyMemberList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				loadMode = LOAD_MODE_MORE;
			}
		});
		
		starImages[0] = (ImageView)findViewById(R.id.star_1);
		starImages[1] = (ImageView)findViewById(R.id.star_2);
		starImages[2] = (ImageView)findViewById(R.id.star_3);
		starImages[3] = (ImageView)findViewById(R.id.star_4);
		starImages[4] = (ImageView)findViewById(R.id.star_5);
		
		iconView = (SmartImageView)findViewById(R.id.icon);
		nameTextView = (TextView)findViewById(R.id.name);
		// The header comes from the shared current child; if it lacks "avatar" or "name", the
		// JSONException leaves the layout defaults in place.
		if (MyApplication.currentChild != null){
			try {
				iconView.setImageUrl(MyApplication.currentChild.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
				nameTextView.setText(MyApplication.currentChild.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// getItem returns null when the index can't be read, hence the check; the member
				// goes to the detail screen as JSON text under "member".
				JSONObject memberObj = (JSONObject)parent.getAdapter().getItem(position);
				if (memberObj != null){
					Intent intent = new Intent(FamilyMemberListActivity.this, FamilyMemberDetailActivity.class);
					intent.putExtra("member", memberObj.toString());
					startActivity(intent);
				}
			}
		});
		
		try {
			// The intent extra wins; 0 falls back to the current child's stid, and a child without
			// "stid" leaves it at 0.
			stid = getIntent().getIntExtra("stid", 0);
			if (stid == 0 && MyApplication.currentChild != null){
				stid = MyApplication.currentChild.getInt("stid");
			}
		} catch (JSONException e) {}
		
		// Forces the onResume that follows creation to load the list.
		MyApplication.reloadFamilyMemberList = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared only after a "success" reply, so a failed load is tried again on
		// every resume.
		if (MyApplication.reloadFamilyMemberList){
			loadFamilyMemberList();
		}
	}
	
	public void back(View v){
		finish();
	}
	
	public void inviteFamilyMember(View v){
		Intent intent = new Intent(this, CreateFamilyActivity.class);
		intent.putExtra("mode", 0);
		startActivity(intent);
	}
	
	public void loadFamilyMemberList(){
		// Shown here and hidden one second after either callback; the chained star request shows
		// it again.
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("stid", stid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.school-app.example/v1.7/relation/listUsers", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,Throwable error) {
				hideProgressAfter(1000L);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000L);
				// Other 2xx codes skip parsing but still go on to refresh the stars.
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						// When API.dueWithResponse returns false, the server's message is toasted;
						// any exception, such as a missing "message", is printed and dropped.
						if (API.dueWithResponse(FamilyMemberListActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								memberArray = API.stringToJSONArray(obj.getString("data"));
								
								adapter.notifyDataSetChanged();
								
								MyApplication.reloadFamilyMemberList = false;
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after every success callback, whatever the outcome above, but never after
				// onFailure.
				doGrowthRecordMainInit();
			}
		});
	}
	
	// 获取成长记录主面板的近期数据
	public void doGrowthRecordMainInit() {
		
		// Same token, device ID and stid as the member list request.
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("stid", stid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.school-app.example/v1.7/note/index", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,Throwable error) {
				hideProgressAfter(1000L);
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000L);
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(FamilyMemberListActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								
								// For example, parentAmount 3 lights stars 0 to 2 and dims 3 and
								// 4; 5 or more lights all of them, 0 or less none.
								int parentAmount = obj.getJSONObject("data").getInt("parentAmount");
								for (int i=0; i<5; i++){
									starImages[i].setImageResource(i<parentAmount ? R.drawable.star_on : R.drawable.star_off);
								}
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}
	
	/**
	 * Reads the outer memberArray directly and holds no copy of its own.
	 */
	public class ListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return memberArray==null ? 0 : memberArray.length();
		}
		
		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				// getCount is 0 while memberArray is null, so this runs only for indexes that
				// exist; a JSONException yields null.
				object = memberArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem;
			// New rows inflate the layout and cache their child views in an InnerItem tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_family_member, null);
				innerItem.me = (ImageView)convertView.findViewById(R.id.me);
				innerItem.avatar = (SmartImageView)convertView.findViewById(R.id.avatar);
				innerItem.title = (TextView)convertView.findViewById(R.id.title);
				innerItem.admin = (ImageView)convertView.findViewById(R.id.admin);
				innerItem.description = (TextView)convertView.findViewById(R.id.description);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			
			JSONObject obj = (JSONObject) getItem(position);
			if (obj != null){
				try {
					// The "me" marker shows only on the row whose uid equals the logged-in user's
					// uid.
					innerItem.me.setVisibility(MyApplication.userInfo!=null && MyApplication.userInfo.getInt("uid")==obj.getInt("uid") ? View.VISIBLE : View.GONE);
					innerItem.avatar.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					innerItem.title.setText(obj.getString("nickname"));
					// The admin image shows only when role is 1.
					innerItem.admin.setVisibility(obj.getInt("role")==1 ? View.VISIBLE : View.GONE);
					// Cuts "yyyy-MM-dd HH:mm:ss" down to "MM-dd HH:mm". A shorter "visited" is shown
					// as it is, and a null or missing one as empty.
					String visited = obj.isNull("visited") ? "" : obj.getString("visited");
					innerItem.description.setText(String.format("来过%d次 最近：%s", obj.getInt("visitNum"), visited.length() >= 16 ? visited.substring(5, 16) : visited));
				} catch (JSONException e) {}
			}
			
			return convertView;
		}
		
		/**
		 * The view holder kept in each row's tag, so findViewById runs only once per inflated row.
		 */
		public final class InnerItem {
			public ImageView me;
			public SmartImageView avatar;
			public TextView title;
			public ImageView admin;
			public TextView description;
		}
	}

}
