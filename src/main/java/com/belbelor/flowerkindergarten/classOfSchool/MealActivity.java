/*
 * Lists entries fetched from the server in a two-line list, with the date over the content.
 * onCreate builds the list, an adapter over the shared array and a full-screen empty view, then
 * sets the static reload flag. onResume calls loadList while that flag is set. loadList posts the
 * token and the push registration id to listUrl. On a success reply it replaces the array,
 * refreshes the adapter, clears the flag and asks for the hint badges to be recounted.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current school's cookbook: the entries the school published, a date and the menu each.
 * LessonActivity lists the current class's lessons the same way.
 */
public class MealActivity extends BaseActivity {

	/**
	 * Server rows as returned. It stays null until the first successful load, and the adapter
	 * treats null as an empty list.
	 */
	private JSONArray array = null;

	private BaseAdapter adapter = null;

	/**
	 * title, emptyText and listUrl are read in onCreate and loadList, so a subclass sets them
	 * before calling super.onCreate.
	 */
	protected String title = "每周食谱";

	protected String emptyText = "本周食谱还没有发布";

	protected String listUrl = "https://app.example/v1.7/cookbook/listCookbooks";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_list);
		((TextView) findViewById(R.id.title)).setText(title);

		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return array != null ? array.length() : 0;
			}

			@Override
			public Object getItem(int position) {
				return array != null ? array.optJSONObject(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are inflated once and reused through convertView, and each bind
					// overwrites both text views.
					convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				JSONObject o = (JSONObject) getItem(position);
				if (o != null) {
					((TextView) convertView.findViewById(android.R.id.text1)).setText(o.optString("date"));
					((TextView) convertView.findViewById(android.R.id.text2)).setText(o.optString("content"));
				}
				return convertView;
			}
		};
		listView.setAdapter(adapter);

		// The empty view is added to the list's parent and given the screen height so it fills the
		// page. The ListView shows it whenever getCount is 0, both before the first load and when
		// the data array is empty.
		TextView emptyView = new TextView(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(20);
		emptyView.setTextColor(getResources().getColor(R.color.light_grey));
		emptyView.setText(emptyText);
		emptyView.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		emptyView.setHeight(dm.heightPixels);
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);

		// The first onResume loads the list; the flag is cleared after a successful load.
		MyApplication.reloadMealList = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is a static shared with LessonActivity, and a failed load leaves it set. Every
		// later resume therefore retries until one load succeeds.
		if (MyApplication.reloadMealList) {
			loadList();
		}
	}

	public void loadList() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(listUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				ToastShow("无法加载数据,请检查网络");
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				// The dialog is dismissed a second later whatever the reply. Status codes other
				// than 200 change nothing else.
				hideProgressAfter(1000);
				if (stateCode == 200) {
					JSONObject o = API.stringToJSONObject(new String(data));
					try {
						// The list is replaced only when the reply's message is success. Any other
						// message is shown as a toast.
						if (API.dueWithResponse(MealActivity.this, o) && o.getString("message").equals("success")) {
							array = o.getJSONArray("data");
							adapter.notifyDataSetChanged();
							MyApplication.reloadMealList = false;
							// The server marks the entries seen; the badges are counted again.
							MyApplication.mDataSyncManager.reloadHintData();
						} else {
							ToastShow(o.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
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
}
