/*
 * Shows the new-comment entries for the current child, read from default SharedPreferences as a
 * JSON array string under "new_comment_" followed by the child's stid. onCreate loads that string
 * into array and then writes an empty string to the same key. The entries therefore show only for
 * this opening, and a later one finds nothing unless the key is written again. A full-height
 * message view appears when the list is empty. Each row shows either a like icon or comment text,
 * chosen by ncid, and either a note thumbnail or a description, chosen by icon. Tapping an entry
 * that has "nid" opens GrowDetailActivity for that note.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordara.yey.R;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCommentListActivity extends BaseActivity {

	private ListView listView = null;
	private ListAdapter adapter = null;
	/**
	 * Null after a JSONException while the key is built; the adapter treats null as empty.
	 */
	private JSONArray array = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_new_comment_list);
		
		try {
			// With stid 42 the key is "new_comment_42"; an absent key reads as "".
			// MyApplication.currentChild must be set before this screen opens.
			array = API.stringToJSONArray(PreferenceManager.getDefaultSharedPreferences(mContext).getString(String.format("new_comment_%d", MyApplication.currentChild.getInt("stid")), ""));
		} catch (JSONException e) {
			array = null;
		}
		
		listView = (ListView)findViewById(R.id.listView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		
		// The empty view is built in code: centered grey text, as tall as the screen in pixels.
		TextView emptyView = new TextView(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(20);
		emptyView.setTextColor(getResources().getColor(R.color.light_grey));
		emptyView.setText("暂时还没有新评论");
		emptyView.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		emptyView.setHeight(dm.heightPixels);
		((ViewGroup)listView.getParent()).addView(emptyView);
		// The view was added to the list's parent first, so that setEmptyView can switch between
		// them.
		listView.setEmptyView(emptyView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				JSONObject commentObj = (JSONObject)adapter.getItem(position);
				if (commentObj != null){
					// Entries without "nid" do nothing when tapped.
					if (commentObj.has("nid")){
						try {
							Intent intent = new Intent(mContext, GrowDetailActivity.class);
							intent.putExtra("nid", commentObj.getInt("nid"));
							intent.putExtra("isMyChild", true);
							startActivity(intent);
						} catch (JSONException e) {}
					}
				}
			}
		});
		
		// The stored entries are cleared right after they are read; the in-memory array keeps them
		// for this screen. commit writes the value at once.
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString(String.format("new_comment_%d", MyApplication.currentChild.getInt("stid")), "");
			editor.commit();
		} catch (JSONException e) {}
	}
	
	@Override
	public void onBackPressed() {
		// The back key and the on-screen back button both just finish.
		back(null);
	}
	
	public void back(View view){
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Only redraws; array is not read from preferences again.
		adapter.notifyDataSetChanged();
	}
	
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return array!=null ? array.length() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				// Guards calls made while the array is null; a JSONException for a bad index
				// yields null.
				if (array != null)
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
			InnerItem innerItem;
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_new_comment_item, null);
				innerItem.iconImage = (SmartImageView)convertView.findViewById(R.id.icon);
				innerItem.nameText = (TextView)convertView.findViewById(R.id.name);
				innerItem.likeIcon = (ImageView)convertView.findViewById(R.id.like_icon);
				innerItem.contentText = (TextView)convertView.findViewById(R.id.content);
				innerItem.timeText = (TextView)convertView.findViewById(R.id.time);
				innerItem.noteIconImage = (SmartImageView)convertView.findViewById(R.id.note_icon);
				innerItem.descriptionText = (TextView)convertView.findViewById(R.id.description);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			
			JSONObject obj = (JSONObject) getItem(position);
			if (obj != null){
				try {
					innerItem.iconImage.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default);
					innerItem.nameText.setText(obj.getString("nickname"));
					// An ncid above 0 marks a comment and shows its content; an absent or
					// non-positive ncid shows the like icon instead. A missing "content" becomes
					// an empty string.
					innerItem.likeIcon.setVisibility(obj.has("ncid") && obj.getInt("ncid")>0 ? View.GONE : View.VISIBLE);
					innerItem.contentText.setVisibility(obj.has("ncid") && obj.getInt("ncid")>0 ? View.VISIBLE : View.GONE);
					innerItem.contentText.setText(obj.has("content") ? obj.getString("content") : "");
					// Keeps characters 5 to 15, so a "yyyy-MM-dd HH:mm:ss" value shows as "MM-dd
					// HH:mm".
					innerItem.timeText.setText(obj.getString("created").substring(5, 16));
					innerItem.noteIconImage.setImageUrl(obj.has("icon") ? obj.getString("icon") : "");
					innerItem.descriptionText.setText(obj.getString("description"));
					
					// A non-empty icon shows the note thumbnail and hides the description; a
					// missing or empty one shows the description.
					innerItem.noteIconImage.setVisibility(obj.has("icon") && obj.getString("icon").length()>0 ? View.VISIBLE : View.GONE);
					innerItem.descriptionText.setVisibility(obj.has("icon") && obj.getString("icon").length()>0 ? View.GONE : View.VISIBLE);
				} catch (JSONException e) {}
			}
			
			return convertView;
		}
		
		/**
		 * The view holder kept in each row's tag, so the row's child views are looked up only when
		 * the row is first inflated.
		 */
		public final class InnerItem {
			public SmartImageView iconImage;
			public TextView nameText;
			public ImageView likeIcon;
			public TextView contentText;
			public TextView timeText;
			public SmartImageView noteIconImage;
			public TextView descriptionText;
		}
	}

}
