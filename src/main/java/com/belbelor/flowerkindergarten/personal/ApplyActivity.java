/*
 * Shows a pull-to-refresh list of gate requests for the user's current class, lets the user pass
 * or reject pending ones, and lets them switch to another class. onCreate builds one shared
 * spinner dialog, binds the list to an adapter that reads the array field, and starts three
 * requests: the gate list, the current class details and the class list. Response handlers replace
 * array or classArray, or set the title. Pass, reject and class change each finish by reloading
 * the gate list, so the adapter redraws from the latest server array.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyActivity extends BaseActivity {
	private PullToRefreshListView pullToRefreshListView = null;
	private ListAdapter adapter = null;
	private ProgressDialog mpDialog = null;
	/**
	 * Rows for the adapter, replaced whole by each successful gate-list response; it starts empty
	 * so getCount returns 0 before the first load.
	 */
	private JSONArray array = new JSONArray();
	/**
	 * Classes the user can switch to, each object read for its name and cid; filled by
	 * doGetClassList and empty until then, in which case the switch button only shows an error
	 * toast.
	 */
	private JSONArray classArray = new JSONArray();  
	private TextView title = null;
	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy only if it
	 * still points at this instance, so an older activity finishing does not wipe a newer one's
	 * handle.
	 */
	public static ApplyActivity instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apply);
		instance = this;
		 // One dialog shared by all requests; it is not cancelable, so the user can't dismiss it
		 // and only a request callback hides it.
		 mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setMessage("Loading");
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(false);  
		pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pullToRefreshListView);
		title = (TextView)findViewById(R.id.title);  
		// The adapter goes on the inner ListView that the pull-to-refresh wrapper holds.
		ListView listView = pullToRefreshListView.getRefreshableView();
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter); 
		findViewById(R.id.switch_class).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(classArray!=null&&classArray.length()>0){
					String[]groups=new String[0];
				    try {
				    	// Names are copied in order so the index of the tapped item equals the
				    	// index in classArray used to read cid; if a getString fails midway, the
				    	// later entries stay null.
				    	groups=new String[classArray.length()];
				    	for (int index=0;index<classArray.length();index++){
							groups[index]=classArray.getJSONObject(index).getString("name");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				    AlertDialog myDialog = new AlertDialog.Builder(ApplyActivity.this).setTitle(getString(R.string.pleace_choose_class)).setItems(groups, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
							// which is the tapped position; e.g. tapping the second name sends the
							// cid of classArray element 1.
							try {doGetChangeClass(classArray.getJSONObject(which).getInt("cid"));} catch (JSONException e) {e.printStackTrace();}
						}
				    }).create();
				    myDialog.setCanceledOnTouchOutside(true);
				    myDialog.setCancelable(true);
				    myDialog.show(); 
					
				}else{
					ToastShow(getString(R.string.no_class_change_error));
				}
			}
		});
		// The three requests start together and their responses can arrive in any order.
		doGetApplyList();
		doClassInformation();
		doGetClassList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	public void back(View v) {
		finish();
	}

	@Override
	  public void onBackPressed() {
	   back(null);
	}
	/**
	 * Fetches the gate list for the current class and swaps it into array. It does not show the
	 * dialog itself (callers such as doPass show it first), but it cancels it on any response. The
	 * rows change only when message is success, so a failed load leaves the old rows shown.
	 */
	public void doGetApplyList() { 
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.sample-school.example/v1.0/gate/listClassGates", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
			mpDialog.cancel();	
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
			mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try { 
							if (obj.getString("message").equals("success")) {
							    array=obj.getJSONArray("data");
							    adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}
		});
	}
	/**
	 * Sends a pass decision for the gate request cgid; on success it shows the dialog and reloads
	 * the list, whose callback hides it again, and on any other message the server's text appears
	 * as a toast.
	 */
	public void doPass(int cgid) { 
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("cgid", cgid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.sample-school.example/v1.0/gate/pass", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try { 
							if (obj.getString("message").equals("success")) {
								mpDialog.show();
								doGetApplyList();
							}else{
								ToastShow(obj.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}
		});
	}
	/**
	 * Same flow as doPass but for the reject decision; the row redraws from whatever status the
	 * reloaded list returns.
	 */
	public void doReject(int cgid) { 
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("cgid", cgid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.sample-school.example/v1.0/gate/reject", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try { 
							if (obj.getString("message").equals("success")) {
								mpDialog.show();
								doGetApplyList();
							}else{
								ToastShow(obj.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}
		});
	}
	/**
	 * Loads the switchable classes into classArray; the data field is read as a string and parsed
	 * again, and any other outcome leaves the previous array in place.
	 */
	public void doGetClassList() { 
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.sample-school.example/v1.0/clasx/listClasses", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {

			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try { 
							if (obj.getString("message").equals("success")) {
								classArray =API.stringToJSONArray(obj.getString("data"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}
		});
	}
	/**
	 * Asks the server to make cid the current class. On success both the gate list and the class
	 * details are reloaded, and the dialog shown here is left for their callbacks to cancel; every
	 * other outcome cancels it here.
	 */
	public void doGetChangeClass(int cid) { 
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("cid", cid);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.sample-school.example/v1.0/clasx/changeClass", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try { 
							if (obj.getString("message").equals("success")) {
								doGetApplyList();	
								doClassInformation();
							}else{
							    ToastShow(obj.getString("message"));
							    mpDialog.cancel();
							}

						} catch (JSONException e) {
							mpDialog.cancel();
							e.printStackTrace();
						}
					
					}else{
						mpDialog.cancel();
					}

				}else{
					mpDialog.cancel();
				}
			}
		});
	} 
	/**
	 * Reads the current class, stores it in MyApplication.currentClass and puts its name in the
	 * title; a non-success message shows the server's text as a toast instead.
	 */
	public void doClassInformation() { 
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.sample-school.example/v1.0/clasx/get", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
               mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) { 
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					if (obj != null) {
						try { 
							if (obj.getString("message").equals("success")) { 
								MyApplication.currentClass=obj.getJSONObject("data");
								  title.setText(MyApplication.currentClass.getString("name"));
							}else{
							    ToastShow(obj.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				// Runs whatever the status or message, so this request always ends with the dialog
				// hidden.
				mpDialog.cancel();
			}
		});
	}
	/**
	 * Reads rows straight from the outer array field, so replacing that field and calling
	 * notifyDataSetChanged is all a reload needs.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() { 
			return array==null?0:array.length();
		}

		@Override
		public Object getItem(int arg0) {
			// JSONArray.get throws for an index outside the array, so this returns null then;
			// getView checks for that.
			Object o=null;
			try {
				o = array.get(arg0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}
 
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			InnerItem innerItem=null;
			// Views are inflated and listeners attached only for new rows; recycled rows reuse the
			// holder kept in the view's tag.
			if (convertView == null) { 
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_apply, null);
				innerItem.address=(TextView)convertView.findViewById(R.id.address);
				innerItem.title=(TextView)convertView.findViewById(R.id.title);
				innerItem.status=(TextView)convertView.findViewById(R.id.status);
				innerItem.request=(Button)convertView.findViewById(R.id.request);
				innerItem.reject=(Button)convertView.findViewById(R.id.reject);
				innerItem.buttonLayout=(LinearLayout)convertView.findViewById(R.id.button_layout); 
				// The button tag holds the row position, set on every bind below
				innerItem.request.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row object is looked up at click time, so a recycled button acts on
						// the row it currently shows.
						int index=Integer.valueOf(v.getTag().toString());
						  JSONObject obj=(JSONObject)getItem(index);
					       try {
							doPass(obj.getInt("cgid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
			    });
				innerItem.reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index=Integer.valueOf(v.getTag().toString());
						  JSONObject obj=(JSONObject)getItem(index);
					       try {
							doReject(obj.getInt("cgid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
			    });
				convertView.setTag(innerItem);
			}else{
				innerItem=(InnerItem)convertView.getTag();
			}
			JSONObject obj=(JSONObject)getItem(position);
			// Tags are reset on every bind, recycled views included, which keeps the click
			// handlers pointing at the right row.
			innerItem.request.setTag(position);
			innerItem.reject.setTag(position);
			if (obj != null) {
				try {
					// Status 1 shows the pass and reject buttons; 2 shows the passed label; any
					// other number shows rejected. A missing status throws and leaves the row's
					// texts from its last binding.
					if(obj.getInt("status")==1){
					 innerItem.buttonLayout.setVisibility(View.VISIBLE);
					 innerItem.status.setVisibility(View.GONE);	
					}else if(obj.getInt("status")==2){
						innerItem.buttonLayout.setVisibility(View.GONE);
						innerItem.status.setVisibility(View.VISIBLE);	
						innerItem.status.setText(R.string.passed);	
					}else{
						innerItem.buttonLayout.setVisibility(View.GONE);
						innerItem.status.setVisibility(View.VISIBLE);	
						innerItem.status.setText(R.string.rejected);	
					}
					
					innerItem.title.setText(obj.getString("name"));
					// The address view shows the created field.
					innerItem.address.setText(obj.getString("created"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
			return convertView;
		}
		/**
		 * Holder for a row's views, stored in the row's tag so the findViewById lookups run once
		 * per inflated row.
		 */
		public final class InnerItem {
			public TextView title;
			public TextView address;
			public TextView status;
			public LinearLayout buttonLayout;
			public Button request;
			public Button reject;
	  }
	}
}
