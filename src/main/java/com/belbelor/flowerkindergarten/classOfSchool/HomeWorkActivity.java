/*
 * Lists the current class's homework templates, fetched from the server and drawn by an inner
 * adapter that reads the activity's shared JSON array. onCreate sets the shared flag
 * MyApplication.reloadHomeWorkInfo, and onResume fetches only while that flag is set. A successful
 * fetch replaces the array, refreshes the adapter and clears the flag, so coming back to this
 * screen refetches only after something sets the flag again, such as a successful publish or
 * modify in HomeWorkDetailActivity. Tapping a row or its publish button builds the same small
 * homework JSON and opens HomeWorkDetailActivity. The share area passes the row's weixin fields to
 * API.showShare.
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
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkActivity extends BaseActivity {
	private ListView listView = null;
	private ListAdapter adapter = null;
	/**
	 * Data array from the last successful response. It is null until the first fetch succeeds, and
	 * the adapter treats null as an empty list.
	 */
	private JSONArray array = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_homework);	
		listView = (ListView)findViewById(R.id.listView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null while the array is null or when the lookup throws, so the
				// null check covers a tap before data has loaded.
				JSONObject o = (JSONObject)adapter.getItem(position);
				if (o != null){
					try {
						// Builds the payload that HomeWorkDetailActivity reads: the title, empty
						// content, the template's taid stored as id, and previewUrl stored as url.
						// It has no bid, so the detail screen takes its publish path rather than
						// modify.
						JSONObject homeworkObj = new JSONObject();
						homeworkObj.put("title", o.getString("title"));
						homeworkObj.put("content", "");
						homeworkObj.put("id", o.getInt("taid"));
						homeworkObj.put("url", o.getString("previewUrl"));
						Intent intent = new Intent(mContext, HomeWorkDetailActivity.class);
						intent.putExtra("homework", homeworkObj.toString());
						// The detail screen reads nickname or name, and avatar, from this
						// serialized user object.
						intent.putExtra("author", MyApplication.userInfo.toString());
						HomeWorkActivity.this.startActivity(intent);
					} catch (JSONException e) {
						
					}
					
				}
			}
		});
		// The empty view is built in code and starts hidden. setEmptyView then shows it whenever
		// the adapter count is 0, which includes the time before the first fetch succeeds.
		TextView emptyView = new TextView(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(20);
		emptyView.setTextColor(this.getResources().getColor(R.color.light_grey));
		emptyView.setText("暂时还没有作业模板");
		emptyView.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The height is set to the full display height in pixels, so the centred text sits in the
		// middle of the screen instead of wrapping to its content.
		emptyView.setHeight(dm.heightPixels);
		
		((ViewGroup)listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		
		// onResume runs right after onCreate, so setting the flag here makes every new instance
		// fetch once.
		MyApplication.reloadHomeWorkInfo = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (MyApplication.reloadHomeWorkInfo){
			try {
				// If currentClass has no cid, the JSONException is swallowed and nothing loads.
				// The flag stays true, so the next resume tries again.
				loadHomeWorkData(MyApplication.currentClass.getInt("cid"));
			} catch (JSONException e) {
			}
		}
	}
	
	public void loadHomeWorkData(int cid) {	
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cid", cid);
		// Both callbacks call hideProgressAfter(1000) to end this progress display.
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();  
		client.post("https://app.school.example/v1.7/task/listTasks", params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				ToastShow("无法加载数据,请检查网络");
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				// A success callback with any code other than 200 leaves the array and the flag
				// unchanged.
				if(stateCode == 200){
					JSONObject o = API.stringToJSONObject(new String(data));
					try {
						// The array is replaced only when API.dueWithResponse accepts the response
						// and message equals "success". Any other message is shown as a toast.
						if (API.dueWithResponse(HomeWorkActivity.this,o)){
							if (o.getString("message").equals("success")){
								array = o.getJSONArray("data");
								adapter.notifyDataSetChanged();
								// The flag is cleared only here, so failed or rejected requests
								// are retried on the next resume.
								MyApplication.reloadHomeWorkInfo = false;
							}else{
								ToastShow(o.getString("message"));
							}
						}else{
							ToastShow(o.getString("message"));
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}					  
			} 
		});
	}	
	
	@Override 
	public void onBackPressed() { 
		// The back key takes the same path as back(View), which just finishes the activity.
		back(null);
	} 
	
	public void back(View v) { 
		finish(); 
	}
	
	/**
	 * The adapter keeps no copy of the data and reads the outer array on every call. Swapping the
	 * array and calling notifyDataSetChanged is therefore enough to redraw.
	 */
	public class ListAdapter extends BaseAdapter {  
	    private LayoutInflater mInflater; 
	      
	    public ListAdapter(Context context) {
			
	        mInflater = LayoutInflater.from(context);  
	    }  
	
	    @Override  
	    public int getCount() {  
			return array != null ? array.length() : 0;
	    }  
	  
	    @Override  
	    public Object getItem(int position) {
			Object o = null;
			try {
				if (array != null){
					o = array.get(position);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
	    }  
	  
	    @Override  
	    public long getItemId(int position) {  
	        return position;  
	    }  
	  	    
	    @Override  
	    public View getView(final int position, View convertView, ViewGroup parent) {  
	    	
	    	// Views are inflated and click listeners attached only once per new row. Recycled rows
	    	// reuse the InnerItem stored in the view's tag.
	    	InnerItem innerItem = null;
	        if (convertView == null) {  
	            innerItem = new InnerItem();
	            convertView = mInflater.inflate(R.layout.adapter_homework_item, null); 
	            innerItem.iconImageView = (SmartImageView)convertView.findViewById(R.id.icon); 
	            innerItem.titleTextView = (TextView)convertView.findViewById(R.id.title); 
	            innerItem.timeTextView = (TextView)convertView.findViewById(R.id.time); 
	            innerItem.contentTextView = (TextView)convertView.findViewById(R.id.content); 	            
	            innerItem.publishButton = (Button)convertView.findViewById(R.id.publish_button); 
	            innerItem.publishButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener belongs to a recycled view, so it reads the current row
						// position from the tag set at each bind rather than from the captured
						// position.
						int position = Integer.parseInt(v.getTag().toString());
						JSONObject o = (JSONObject)getItem(position);
						if (o != null){
							try {
								JSONObject homeworkObj = new JSONObject();
								homeworkObj.put("title", o.getString("title"));
								homeworkObj.put("content", "");
								homeworkObj.put("id", o.getInt("taid"));
								homeworkObj.put("url", o.getString("previewUrl"));
								Intent intent = new Intent(mContext, HomeWorkDetailActivity.class);
								intent.putExtra("homework", homeworkObj.toString());
								intent.putExtra("author", MyApplication.userInfo.toString());
								HomeWorkActivity.this.startActivity(intent);
							} catch (JSONException e) {
								
							}
							
						}
					}
				});
	            innerItem.shareLayout = (LinearLayout)convertView.findViewById(R.id.share_layout); 
	            innerItem.shareLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						JSONObject o = (JSONObject)getItem(position);
						if (o != null){
							try {
								// The share fields come from the row's nested weixin object. If
								// weixin or any of its three keys is missing, nothing is shared.
								String title = array.getJSONObject(position).getJSONObject("weixin").getString("title");
								String content = array.getJSONObject(position).getJSONObject("weixin").getString("content");
								String url = array.getJSONObject(position).getJSONObject("weixin").getString("url");
								
								API.showShare(mContext,title,url,content);
							} catch (JSONException e) {	
							}
						}
					}
	            });
	            convertView.setTag(innerItem);  
	        } else {  
	            innerItem = (InnerItem) convertView.getTag();  
	        }  
	        // These tags must be refreshed for new and reused rows alike, so the shared listeners
	        // act on the position now shown.
	        innerItem.shareLayout.setTag(position);
			innerItem.publishButton.setTag(position);
			JSONObject o = (JSONObject)getItem(position);
			if (o != null){
				try {
					// The summary object supplies the text and image. A missing key stops the
					// binding at that point, and the exception is only printed.
					JSONObject summary = o.getJSONObject("summary");
					innerItem.titleTextView.setText(o.getString("title"));
					innerItem.contentTextView.setText(summary.getString("text"));
					innerItem.iconImageView.setImageUrl(summary.getString("image"));
					String time = "";
					// published may be absent, empty, or the literal "null", which getString
					// returns for a JSON null. All three count as never published.
					if (o.has("published")){
						time = o.getString("published");
					}
					if((time != null && time.length() > 0) && !time.equalsIgnoreCase("null")){
						// substring(5,16) keeps the characters at index 5 to 15, which is 11
						// characters, and drops the first five. A shorter value throws here.
						innerItem.timeTextView.setText(String.format("上次发布:%s",time.substring(5,16)));
						// A row that was already published gets the normal background and dark
						// grey text. The else branch gives unpublished rows the blue background
						// with white text.
						innerItem.publishButton.setBackgroundResource(R.drawable.normal_button_bg);
						innerItem.publishButton.setText("再次发布");
						innerItem.publishButton.setTextColor( HomeWorkActivity.this.getResources().getColor(R.color.dark_grey));
					}else{
						innerItem.timeTextView.setText("");
						innerItem.publishButton.setBackgroundResource(R.drawable.blue_button_bg);
						innerItem.publishButton.setText("去发布");
						innerItem.publishButton.setTextColor(Color.WHITE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
	        return convertView;  
	    }  
	    /**
	     * Holder for a row's child views, stored as the row view's tag so findViewById runs only
	     * when a row is first inflated.
	     */
	    public final class InnerItem {     
	        public SmartImageView iconImageView;  
	        public TextView titleTextView;   
	        public TextView timeTextView;  
	        public TextView contentTextView;  
	        public Button publishButton;
	        public LinearLayout shareLayout;
	    }
	}
}
