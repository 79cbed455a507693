/*
 * Shows the current user's family as a list. On creation it posts the stored token and device id
 * to the getFamily endpoint, merges the returned users and students into one JSONArray, and lets
 * the inner adapter render that array. The array field is the only state that the network callback
 * and the adapter share, and each response replaces it as a whole before the adapter is notified.
 * The same response decides whether the create button opens CreateFamilyActivity or only shows a
 * toast.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFamilyActivity extends BaseActivity {
	
	private ListView listView = null;
	private ListAdapter adapter = null;
	private ProgressDialog mpDialog = null;
	
	JSONArray array = null;
	/**
	 * Starts true, so a tap on the create button before the getFamily response arrives, or after a
	 * failed one, still opens CreateFamilyActivity; only a successful response can turn it off.
	 */
	private boolean allowBuildFamily = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_family);
		
		// dialog
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		// ListView
		listView = (ListView)findViewById(R.id.listView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		
		// create
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allowBuildFamily) {
					Intent intent = new Intent(MyFamilyActivity.this, CreateFamilyActivity.class);
					intent.putExtra("mode", 2);
					startActivity(intent);
				} else {
					ToastShow("当前用户不能组建家庭");
				}
			}
		});
		
		// 显示家庭用户列表
		doGetFamily();
		
	}
	
	/**
	 * 获取家庭用户列表
	 */
	public void doGetFamily() {
		// The dialog is not cancelable, so every branch of both callbacks below must cancel it, or
		// the screen stays blocked.
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.nursery.example/user/getFamily", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				
				// A non-200 status, an unparsable body or a message other than success leaves the
				// list and the flag unchanged and only closes the dialog.
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj!=null) {
						try {
							if (obj.getString("message").equals("success")) {
								getArray(obj.getJSONObject("data"));
								// The adapter keeps no copy and reads the array field directly, so
								// it must be notified after getArray has swapped in the new array.
								adapter.notifyDataSetChanged();
								// Read after the list is updated: if exts or allowBuildFamily is
								// missing, the JSONException skips only this assignment and the
								// flag keeps its previous value.
								allowBuildFamily = obj.getJSONObject("exts").getBoolean("allowBuildFamily");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				mpDialog.cancel();
			}
		});
	}
	
	public void back(View view) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Sends the system back key through the same path as the layout's back button, so both
		// just finish the activity.
		back(null);
	}
	
	/**
	 * 通过JSONObject得到JSONArray
	 * 
	 * @param object
	 */
	public void getArray(JSONObject object) {
		// A fresh array is assigned before parsing, so if students or users is missing the list
		// ends up empty, or only partly filled if a later element fails.
		array = new JSONArray();
		try {
			JSONArray students = object.getJSONArray("students");
			JSONArray users = object.getJSONArray("users");
			
			// Users come first and students after, so with 2 users and 1 student the array has 3
			// rows and row 2 is the student.
			for (int i=0;i<users.length();i++) {
				array.put(users.getJSONObject(i));
			}
			for (int i=0;i<students.length();i++) {
				// put changes the student object in place and returns it, giving each student a
				// relation label from R.string.child so getView can show it the same way as a
				// user's relation.
				array.put(students.getJSONObject(i).put("relation", getString(R.string.child)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ListView的适配器
	 */
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public final class InnerItem {
			public TextView name;
			public TextView title;
			public TextView star;
			public SmartImageView icon;
			public ImageView go;
		}
		
		@Override
		public int getCount() {
			// Zero until the first successful response creates the array.
			return array==null?0:array.length();
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				object = array.get(position);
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
			InnerItem innerItem = null;
			
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_my_child, null);
				innerItem.name = (TextView)convertView.findViewById(R.id.child_name);
				innerItem.title = (TextView)convertView.findViewById(R.id.title);
				innerItem.star = (TextView)convertView.findViewById(R.id.check);
				innerItem.icon = (SmartImageView)convertView.findViewById(R.id.image_line3_2);
				innerItem.go = (ImageView)convertView.findViewById(R.id.image_line3_3);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem)convertView.getTag();
			}
			
			// The arrow in the row layout is hidden on every row, including recycled ones.
			innerItem.go.setVisibility(View.GONE);
			
			JSONObject object = (JSONObject)getItem(position);
	        
	        if (object != null) {
				try {
					
					String avatar = "";
					// Missing avatar, relation or name fields fall back to an empty string, so a
					// recycled row never keeps the previous person's text.
					avatar = object.has("avatar")?object.getString("avatar"):"";
					
					innerItem.icon.setImageUrl(avatar, new ImageUrlAsyncTask.OnImageLoadedListener() {
						
						@Override
						public void onImageLoaded(ImageView v, Bitmap bitmap) {
							// Only a decoded bitmap replaces the image, after rounding by
							// API.ImageToRoundCorner; a failed load leaves the view as it was.
							if (bitmap != null) {
								v.setImageBitmap(API.ImageToRoundCorner(bitmap, 360));
							}
						}
					});
					innerItem.title.setText(object.has("relation")?object.getString("relation"):"");
					innerItem.name.setText(object.has("name")?object.getString("name"):"");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	        
			return convertView;
		}
		
	}
	
}
