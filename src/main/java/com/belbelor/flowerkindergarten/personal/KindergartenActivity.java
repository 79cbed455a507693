/*
 * Shows one school's profile as a fixed seven-row list of section labels, with school data read
 * from the shared MyApplication.currentSchool object. onCreate builds the rows and wires the
 * buttons, then reloadSchoolData fills the title, the leader-only counts, the photo sections and
 * the share data. Tapping a row opens an editor for leaders (goToModify) and a read-only page for
 * other roles (goToInfo). Both methods use the row position to pick the target screen, so the row
 * order is part of the contract. onResume refetches the school from the server when another screen
 * has set the global reload flag.
 */
package com.belbelor.flowerkindergarten.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenActivity extends BaseActivity
{
	private TextView title = null;
	private TextView modifyButton = null;
	private TextView shareButton = null;
	private ListView gardenListView = null;
	private LinearLayout settingLayout = null;
	
	/**
	 * Row model: one object per list row, each holding only a "key" label. The adapter renders it,
	 * and goToInfo and goToModify read it by position.
	 */
	private JSONArray array = new JSONArray();
	private ListAdapter adapter = null;
	/**
	 * Per-section photo entries from the current school. Starts empty so the row lookups find
	 * nothing before reloadSchoolData runs.
	 */
	private JSONArray photos = new JSONArray();
	/**
	 * Stays null until reloadSchoolData reads a "weixin" object, so sharing and opening the page
	 * do nothing before that.
	 */
	private JSONObject shareObj = null;
	
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarden);

		try
		{
			// The add order fixes the row positions that goToInfo and goToModify switch on. The
			// introduce row is 0 and the contact row (call_us) is 6, so reordering these lines
			// changes which screen each row opens.
			array.put(new JSONObject().put("key", getString(R.string.introduce)));
			array.put(new JSONObject().put("key", getString(R.string.classroom)));
			array.put(new JSONObject().put("key", getString(R.string.facilities)));
			array.put(new JSONObject().put("key", getString(R.string.teachers)));
			array.put(new JSONObject().put("key", getString(R.string.honor)));
			array.put(new JSONObject().put("key", getString(R.string.features)));
			array.put(new JSONObject().put("key", getString(R.string.call_us)));
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}

		gardenListView = (ListView)findViewById(R.id.listView);
		adapter = new ListAdapter(this);
		gardenListView.setAdapter(adapter);

		modifyButton = (TextView)findViewById(R.id.modify);
		shareButton = (TextView)findViewById(R.id.share);
		settingLayout = (LinearLayout)findViewById(R.id.setting_layout);
		title = (TextView)findViewById(R.id.title);

		// Non-leaders never see the school counts or the edit title. This matches
		// reloadSchoolData, which fills the counts only for leaders.
		if ( MyApplication.ROLE != MyApplication.ROLE_LEADER )
		{
			findViewById(R.id.school_count_layout).setVisibility(View.GONE);
			findViewById(R.id.edit_title).setVisibility(View.GONE);
		}
		
		// Toggles the dropdown that holds the modify and share buttons. Each of those buttons
		// hides it again when tapped.
		findViewById(R.id.setting).setOnClickListener(new View.OnClickListener () {
			
			@Override
			public void onClick(View v) {
				if ( settingLayout.getVisibility() == View.VISIBLE )
				{
					settingLayout.setVisibility(View.GONE);
				}
				else
				{
					settingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Opens the web page described by the "weixin" object, passed whole as a JSON string.
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingLayout.setVisibility(View.GONE);
				if ( shareObj != null )
				{
					Intent intent = new Intent(KindergartenActivity.this, WebViewActivity.class);
					intent.putExtra("share", shareObj.toString());
					intent.putExtra("title", "我的学校");
					startActivity(intent);
				}
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingLayout.setVisibility(View.GONE);
				if ( shareObj != null )
				{
					try
					{
						// A missing "title", "content" or "url" throws before the share call. The
						// exception is only printed, so no share sheet appears.
						String title =  shareObj.getString("title");
						String text = shareObj.getString("content");
						String url = shareObj.getString("url");
						API.showShare(KindergartenActivity.this, title, url, text);
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
					}
				}
			}
		});

		// The same tap leads to an edit screen or a view screen depending on the global role at
		// tap time.
		gardenListView.setOnItemClickListener(new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick ( AdapterView < ? > parent, View view, int index, long id )
			{
				if ( MyApplication.ROLE == MyApplication.ROLE_LEADER )
				{
					goToModify(index);
				}
				else
				{
					goToInfo(index);
				}
			}
		});

		// Fills the screen from whatever school is already cached; no network call is made here.
		reloadSchoolData();
	}

	@Override
	public void onBackPressed ()
	{
		// Back and the layout's back control both just close the screen.
		back(null);
	}

	public void back ( View view )
	{
		this.finish();
	}

	@Override
	protected void onResume ()
	{
		super.onResume();

		// The flag is cleared as soon as the request is sent, not when it succeeds. A failed fetch
		// is therefore not retried on the next resume.
		if ( MyApplication.reloadModifyKindergartenInfo )
		{
			doGetChildSchoolClassInformation();
			MyApplication.reloadModifyKindergartenInfo = false;
		}
	}

	/**
	 * Reads keys in order and stops at the first missing one, and the catch block ignores the
	 * error. For example, if "weixin" is absent, photos has already changed but shareObj keeps its
	 * old value, the title is not set and the list is not refreshed. Nothing happens while
	 * currentSchool is null.
	 */
	private void reloadSchoolData ()
	{
		if ( MyApplication.currentSchool != null )
		{
			try
			{
				photos = MyApplication.currentSchool.getJSONArray("photos");
				shareObj = MyApplication.currentSchool.getJSONObject("weixin");
				title.setText(MyApplication.currentSchool.getString("name"));

				// The counts are formatted into string templates. For example, a classCount of 5
				// is passed as the format argument of R.string.mang_count.
				if ( MyApplication.ROLE == MyApplication.ROLE_LEADER )
				{
					((TextView)findViewById(R.id.class_count_textView)).setText(String.format(getString(R.string.mang_count), MyApplication.currentSchool.getInt("classCount")));
					((TextView)findViewById(R.id.teacher_count_textView)).setText(String.format(getString(R.string.many_person), MyApplication.currentSchool.getInt("teacherCount")));
					((TextView)findViewById(R.id.student_count_textView)).setText(String.format(getString(R.string.many_person), MyApplication.currentSchool.getInt("studentCount")));
				}

				// Rebinds the rows so the visible list reflects the state just loaded.
				adapter.notifyDataSetChanged();
			}
			catch ( JSONException e )
			{
			}
		}
	}

	/**
	 * Posts the remembered login token and the push registration ID, then replaces the global
	 * currentSchool with the "data" object of a successful reply. Other screens that read
	 * currentSchool see the new value too.
	 */
	public void doGetChildSchoolClassInformation ()
	{
		showProgress(null);

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/school/get", params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure ( int stateCode, Header[] header, byte[] data, Throwable error )
			{
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess ( int stateCode, Header[] header, byte[] data )
			{
				hideProgressAfter(1000);

				// Non-200 replies only hide the progress indicator and leave the current data in
				// place.
				if ( stateCode == 200 )
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					try
					{
						// When API.dueWithResponse rejects the reply, its "message" is shown as a
						// toast. When it accepts the reply but the message is not "success",
						// nothing is shown.
						if ( API.dueWithResponse(KindergartenActivity.this, obj) )
						{
							if ( obj.getString("message").equals("success") )
							{
								{
									MyApplication.currentSchool = obj.getJSONObject("data");
									reloadSchoolData();
								}
							}
						}
						else
						{
							ToastShow(obj.getString("message"));
						}
					}
					catch ( Exception e )
					{
					}
				}
			}
		});
	}

	/**
	 * Binds each label in array to a row. Leaders get an edit control and other roles get a
	 * forward arrow.
	 */
	public class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
	
		public ListAdapter ( Context context )
		{
			mInflater = LayoutInflater.from(context);
		}
	
		@Override
		public int getCount ()
		{
			return array.length();
		}
	
		/**
		 * Returns the row's JSON object, or null if the position is out of range, because the
		 * JSONException is caught.
		 */
		@Override
		public Object getItem ( int arg0 )
		{
			Object item = null;
	
			try
			{
				item = array.get(arg0);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
	
			return item;
		}
	
		@Override
		public long getItemId ( int arg0 )
		{
			return arg0;
		}
	
		/**
		 * Reuses inflated rows through the InnerItem holder stored in the view tag, so the
		 * findViewById lookups run once per row view rather than once per bind.
		 */
		@Override
		public View getView ( final int position, View convertView, ViewGroup parent )
		{
			final InnerItem item;
			if ( convertView == null )
			{
				item = new InnerItem();

				convertView = mInflater.inflate(R.layout.adapter_kindergarten_manager, null);

				item.titleTextView = (TextView)convertView.findViewById(R.id.title);
				item.rightImageView = (ImageView)convertView.findViewById(R.id.right);
				item.go = (ImageView)convertView.findViewById(R.id.go_next);
				item.rightText = (TextView)convertView.findViewById(R.id.right_title);
				item.editTextView = (TextView)convertView.findViewById(R.id.edit);

				convertView.setTag(item);
			}
			else
			{
				item = (InnerItem)convertView.getTag();
			}

			try
			{
				item.titleTextView.setText(array.getJSONObject(position).getString("key"));
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}

			// The two controls are set to opposite visibility, so exactly one of edit or go shows
			// on each row.
			item.editTextView.setVisibility(MyApplication.ROLE == MyApplication.ROLE_LEADER ? View.VISIBLE : View.GONE);
			item.go.setVisibility(MyApplication.ROLE != MyApplication.ROLE_LEADER ? View.VISIBLE : View.GONE);
			// The position is stored on the view at every bind. A recycled row view therefore
			// reports the position it currently shows, not the one it was first created for.
			item.editTextView.setTag(position);
			item.editTextView.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					Integer index = Integer.valueOf(v.getTag().toString());
					goToModify(index);
				}
			});
			return convertView;
		}
	
		public final class InnerItem
		{
			public TextView editTextView;
			public TextView titleTextView;
			public ImageView rightImageView;
			public ImageView go;
			public TextView rightText;
		}
	}	

	/**
	 * Opens the read-only page for a row, attaching the school's photo entry for that section when
	 * one exists.
	 */
	public void goToInfo(int index)
	{
		Intent intent = new Intent(this, KindergartenInfoActivity.class);
		
		JSONObject item = null;
		
		// Takes the first entry whose "category" equals the row's label text. For example, tapping
		// row 1 looks for an entry whose category is the classroom string. An entry without
		// "category" throws, is printed and skipped, and the search continues.
		for ( int i = 0 ; i < photos.length() ; ++i )
		{
			try
			{
				if ( photos.getJSONObject(i).getString("category").equals(array.getJSONObject(index).getString("key")) )
				{
					item = photos.getJSONObject(i);
					break;
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}
		
		// With no matching entry the "obj" extra is null, and the target screen receives no
		// section data.
		intent.putExtra("obj", item != null ? item.toString() : null);
		
		// Rows 0 to 5 open the same screen and differ only in the title extra. Indexes outside 0
		// to 6 do nothing.
		switch (index)
		{
		case 0:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 1:
			try
			{			
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 2:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 3:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 4:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 5:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 6:
			// The contact row replaces the intent, so the photo lookup above is dropped. isChange
			// false selects the non-editing use of the modify screen.
			intent = new Intent(this, KindergartenModifyActivity.class);
			intent.putExtra("isChange", false);
			startActivity(intent);
			break;

		default:
			
			break;
		}
	}
	
	/**
	 * Mirrors goToInfo but opens the editor. The photo lookup and the switch behave the same way.
	 */
	public void goToModify(int index) 
	{
		Intent intent = new Intent(this, KindergartenInfoModifyActivity.class);
		
		JSONObject item = null;
		
		for ( int i = 0 ; i < photos.length() ; ++i )
		{
			try
			{
				if ( photos.getJSONObject(i).getString("category").equals(array.getJSONObject(index).getString("key")) )
				{
					item = photos.getJSONObject(i);
					break;
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}
		
		intent.putExtra("obj", item != null ? item.toString() : null);
				
		switch ( index )
		{
		case 0:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;

		case 1:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;

		case 2:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;

		case 3:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;

		case 4:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;

		case 5:
			try
			{
				intent.putExtra("title", array.getJSONObject(index).getString("key"));
				startActivity(intent);
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			break;
			
		case 6:
			intent = new Intent(this, KindergartenModifyActivity.class);
			// isChange true is the only difference from goToInfo's contact row.
			intent.putExtra("isChange", true);
			startActivity(intent);
			break;

		default:

			break;
		}
	}
}
