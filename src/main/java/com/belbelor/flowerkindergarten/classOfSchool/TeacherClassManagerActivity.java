/*
 * Lets a teacher manage a class: it loads the class's students with their parents into an
 * expandable list, then loads the gate list and keeps the entries whose status is 1. Passing or
 * rejecting an entry, or removing a student, posts one request and then calls doMemberList again.
 * doMemberList's success handler calls doGetApplyList, so both lists reload in that order. The
 * fields memberArray and applyArray are replaced only on successful responses, and the two inner
 * adapters read them on every call. The invite action fetches share texts from the server and
 * offers a WeChat share or a prefilled SMS.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.UnScrollableExpandableListView;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses helpers inherited from BaseActivity (showProgress, hideProgressAfter, ToastShow) and its
 * mContext field; every request handler below hides the progress indicator with a 1000 ms delay,
 * on both failure and success.
 */
public class TeacherClassManagerActivity extends BaseActivity {

	private UnScrollableExpandableListView memberListView = null;
	private MemberListAdapter memberAdapter = null;
	
	private UnScrollableListView applyListView = null;
	private ApplyListAdapter applyAdapter = null;
	
	/**
	 * Each element is a student object read for name, avatar, stid and a parents array. The whole
	 * array is replaced on a successful load and never edited in place, so notifyDataSetChanged
	 * must follow each replacement.
	 */
	private JSONArray memberArray = new JSONArray();
	/**
	 * Holds only gate entries with status 1 and is rebuilt from scratch on each successful load,
	 * so entries that no longer have status 1 drop out.
	 */
	private JSONArray applyArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens and resizes the window if it does
		// appear.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_class_manager_teacher);
		
		memberListView = (UnScrollableExpandableListView)findViewById(R.id.memberlistView);
		applyListView = (UnScrollableListView)findViewById(R.id.applylistView);

		// Both adapters read the outer fields directly, and both arrays start empty, so the lists
		// show nothing until the first responses arrive.
		memberAdapter = new MemberListAdapter(this);
		applyAdapter = new ApplyListAdapter(this);
		
		memberListView.setAdapter(memberAdapter);
		applyListView.setAdapter(applyAdapter);
		
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doInviteMember();
			}
		});
		
		// Starts the load chain: member list first, then the gate list from inside its success
		// handler.
		doMemberList();
	}
	
	public void callPhone(String phoneNum) {
		// An invalid number, as judged by API.checkPhoneNumber, does nothing at all: no dialog and
		// no message.
		if(API.checkPhoneNumber(phoneNum) == true) {
			// A final copy so the anonymous click listener below can capture the number.
			final String phoneNumber = phoneNum;
			AlertDialog alertDialog = new AlertDialog.Builder(this)  
					.setIcon(R.drawable.warning)  
					.setTitle(getString(R.string.phone_call, phoneNum))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							PackageManager localPackageManager = getPackageManager();
							// Without the permission, the call is not started and only a toast is shown.
							if (localPackageManager.checkPermission("android.permission.CALL_PHONE", getPackageName()) == PackageManager.PERMISSION_GRANTED) { 
								// ACTION_CALL starts the call at once instead of opening the
								// dialer, which is why the permission check above is needed.
								Intent localIntent = new Intent(Intent.ACTION_CALL,  Uri.parse(String.format("tel:%s", phoneNumber)));
								startActivity(localIntent);  
							} else {
								ToastShow(getString(R.string.phone_call_denied));						}
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Sends the stored token, the push registration ID and needParents=1; the child rows depend on
	 * each student's parents array in the response.
	 */
	public void doMemberList() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("needParents", 1);

		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/student/listClassStudents", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				// A failed request also ends the chain here, so doGetApplyList is not called and
				// the request list keeps its old contents.
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				// A success callback with a code other than 200 skips parsing, but doGetApplyList
				// is still called after this block.
				if(stateCode == 200) {
					String response = new String(data);
					JSONObject obj = API.stringToJSONObject(response);
					try {
						// When API.dueWithResponse returns false, the server message is toasted.
						// When it returns true but the message is not "success", nothing is shown
						// and memberArray is left as it was.
						if(API.dueWithResponse(TeacherClassManagerActivity.this, obj)) {
							if(obj.getString("message").equals("success") ) {
								memberArray = obj.getJSONArray("data");
								memberAdapter.notifyDataSetChanged();
								// Expands every group so all parent rows are visible; the group
								// count comes from the array just assigned.
								for(int i=0; i<memberAdapter.getGroupCount(); i++) {
									memberListView.expandGroup(i);
								}
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//请求申请列表
				doGetApplyList();
			}
		});
	}

	/**
	 * Same token and device ID as doMemberList, but without needParents. It runs after each
	 * member-list success, so it also reruns after every pass, reject or exit.
	 */
	public void doGetApplyList() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/gate/listClassGates", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);

				if(stateCode == 200) {
					String response = new String(data);
					JSONObject obj = API.stringToJSONObject(response);
					try {
						if(API.dueWithResponse(TeacherClassManagerActivity.this, obj)) {
							if(obj.getString("message").equals("success") ) {
								JSONArray dataArray = obj.getJSONArray("data");
								// A fresh array, so repeated loads never pile up entries; only
								// entries with status 1 are copied in.
								applyArray = new JSONArray();
								for(int i=0; i<dataArray.length(); i++){
									JSONObject dataObj = dataArray.getJSONObject(i);
									if(dataObj.getInt("status") == 1) {
										applyArray.put(dataObj);	
									}
								}
								applyAdapter.notifyDataSetChanged();
								// Called only on the success path, after the request list has been
								// replaced.
								MyApplication.mDataSyncManager.reloadHintData();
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
	 * Passes the entry with this cgid. On success it reloads both lists through doMemberList's
	 * chain; unlike doMemberList, a non-success message is also toasted.
	 */
	public void doPass(int cgid) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cgid", cgid);

		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/gate/pass", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);

				if(stateCode == 200) {
					String response = new String(data);
					JSONObject obj = API.stringToJSONObject(response);
					try {
						if(API.dueWithResponse(TeacherClassManagerActivity.this, obj)) {
							if(obj.getString("message").equals("success") ) {
								doMemberList();
							} else {
								ToastShow(obj.getString("message"));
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
	 * Mirrors doPass but posts to the reject endpoint; on success both lists reload through
	 * doMemberList.
	 */
	public void doReject(int cgid) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cgid", cgid);

		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/gate/reject", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);

				if(stateCode == 200) {
					String response = new String(data);
					JSONObject obj = API.stringToJSONObject(response);
					try {
						if(API.dueWithResponse(TeacherClassManagerActivity.this, obj)) {
							if(obj.getString("message").equals("success") ) {
								doMemberList();
							
							} else {
								ToastShow(obj.getString("message"));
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
	 * Takes the stid of a student, supplied by the long-press confirmation in MemberListAdapter.
	 * On success it reloads both lists the same way doPass does.
	 */
	public void doExitClass(int stid) {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("stid", stid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/student/exitClass", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200) {
					String response = new String(data);
					JSONObject obj = API.stringToJSONObject(response);
					try {
						if(API.dueWithResponse(TeacherClassManagerActivity.this, obj)) {
							if(obj.getString("message").equals("success") ) {
								doMemberList();
							} else {
								ToastShow(obj.getString("message"));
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
	 * Posts with no parameters, so neither the token nor the device ID is sent.
	 */
	public void doInviteMember() {
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/client/share", null,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200) {
					String response = new String(data);
					JSONObject obj = API.stringToJSONObject(response);
					try {
						if(API.dueWithResponse(TeacherClassManagerActivity.this, obj)) {
							if(obj.getString("message").equals("success") ) {
								// Reads data.teacher_to_parent.weixin and .sms; if any level is
								// missing, a JSONException goes to the outer catch and no dialog
								// appears.
								final JSONObject weixinObj = obj.getJSONObject("data").getJSONObject("teacher_to_parent").getJSONObject("weixin");
								final JSONObject smsObj = obj.getJSONObject("data").getJSONObject("teacher_to_parent").getJSONObject("sms");
								
								// The item order must match the switch cases: index 0 shares to
								// WeChat, index 1 opens SMS.
								CharSequence[] items =  { getResources().getString(R.string.invite_wechat), getResources().getString(R.string.invite_msg) };
								AlertDialog.Builder builder = new AlertDialog.Builder(TeacherClassManagerActivity.this);
								builder.setTitle(R.string.invite_parent);
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										switch (which) {
										case 0:
											// 分享到微信
											try {
												// The SDK is initialised right before each share;
												// the share goes out as a webpage card built from
												// title, content and url.
												ShareSDK.initSDK(TeacherClassManagerActivity.this);
												Wechat.ShareParams sp = new Wechat.ShareParams();
												sp.title = weixinObj.getString("title");
												sp.text = weixinObj.getString("content");
												sp.url = weixinObj.getString("url");
												sp.setShareType(Platform.SHARE_WEBPAGE);
												Platform plat = ShareSDK.getPlatform(Wechat.NAME);
												plat.share(sp);
											
											} catch (JSONException e) {
											}
											break;
										case 1:
											// 分享短信
											try {
												// "smsto:" has no recipient, so the user picks one
												// in the messaging app and only the body is
												// prefilled.
												Uri smsToUri = Uri.parse("smsto:");
												Intent send_sms = new Intent(Intent.ACTION_SENDTO, smsToUri);
												send_sms.putExtra("sms_body", smsObj.getString("content"));
												TeacherClassManagerActivity.this.startActivity(send_sms);
											} catch (JSONException e) {
											}
											break;
										}
									}
								});
								Dialog dlg = builder.create();
								// The user can close the choice dialog by tapping outside it or
								// pressing back, without choosing anything.
								dlg.setCanceledOnTouchOutside(true);
								dlg.setCancelable(true);
								dlg.show();
							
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
	
	@Override
	public void onBackPressed() {
		// Back goes through back(View), which only finishes the activity; passing null is fine
		// because the view is never read.
		back(null);
	}
	
	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		// Only calls super, so returning to this screen does not reload either list.
		super.onResume();
	}

	 /**
	  * Reads the outer applyArray on every call instead of holding its own copy, so the list only
	  * refreshes after notifyDataSetChanged.
	  */
	 private class ApplyListAdapter extends BaseAdapter {
	 	private LayoutInflater mInflater;

		public ApplyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return applyArray == null ? 0 : applyArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				// An out-of-range position makes JSONArray.get throw; that is caught and null is
				// returned, and getView checks for null.
				obj = applyArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem item;
			if (convertView == null) {
				item = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_apply, null);
				item.address = (TextView) convertView.findViewById(R.id.address);
				item.title = (TextView) convertView.findViewById(R.id.title);
				item.status = (TextView) convertView.findViewById(R.id.status);
				item.request = (Button) convertView.findViewById(R.id.request);
				item.reject = (Button) convertView.findViewById(R.id.reject);
				item.buttonLayout = (LinearLayout) convertView.findViewById(R.id.button_layout);
				
				// Click listeners are attached once per inflated view. They read the row position
				// from the button's tag, which getView resets on every bind, so a recycled row
				// acts on its current entry.
				item.request.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the Integer set in getView; toString followed by valueOf
						// turns it back into the index.
						int index = Integer.valueOf(v.getTag().toString());
						JSONObject obj = (JSONObject)getItem(index);
						try {
							doPass(obj.getInt("cgid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				item.reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = Integer.valueOf(v.getTag().toString());
						JSONObject obj = (JSONObject)getItem(index);
						try {
							doReject(obj.getInt("cgid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				convertView.setTag(item);
			} else {
				item = (InnerItem) convertView.getTag();
			}

	        JSONObject obj = (JSONObject)getItem(position);
	        // Must run on every bind, even for a recycled view, or the buttons would act on the
	        // position the view showed before.
	        item.request.setTag(position);
	        item.reject.setTag(position);
	        
	        
	        if (obj != null) {
	        	try {
	        		// Status 1 shows the pass and reject buttons; 2 hides them and shows the
	        		// passed text; any other value shows the rejected text.
	        		if(obj.getInt("status") == 1) {
	        			item.buttonLayout.setVisibility(View.VISIBLE);
	        			item.status.setVisibility(View.GONE);
	        		}else if(obj.getInt("status") == 2) {
	        			// 通过
	        			item.buttonLayout.setVisibility(View.GONE);
	        			item.status.setVisibility(View.VISIBLE);
	        			item.status.setText(R.string.passed);
	        		}else{
	        			// 拒绝
	        			item.buttonLayout.setVisibility(View.GONE);
	        			item.status.setVisibility(View.VISIBLE);
	        			item.status.setText(R.string.rejected);
	        		}
	        		item.title.setText(obj.getString("name"));
	        		// The address view shows the entry's "created" value.
	        		item.address.setText(obj.getString("created"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
		/**
		 * View holder stored as the row view's tag so recycled rows skip the findViewById lookups.
		 */
		public final class InnerItem {
			public TextView title;
			public TextView address;
			public TextView status;
			public Button request;
			public Button reject;
			public LinearLayout buttonLayout;

		}
	}
	
	 /**
	  * Groups are students and children are their parents. The group view is only a spacer, and
	  * every visible detail is drawn in the child rows.
	  */
	 private class MemberListAdapter extends BaseExpandableListAdapter  {
		private LayoutInflater mInflater;

		public MemberListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return memberArray != null ? memberArray.length() : 0;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
	        // Reports at least one child, so a student with no parents still gets a row. For
	        // example, an empty parents array gives a count of 1; getChild(g, 0) then throws, the
	        // exception is caught, and getChild returns null.
	        int count = 1;
	        try {
	        	if(memberArray != null) {
	        		count = memberArray.getJSONObject(groupPosition).getJSONArray("parents").length() > 0 ? memberArray.getJSONObject(groupPosition).getJSONArray("parents").length() :1;
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return count;
		}
	    
	    @Override
	    public Object getGroup(int groupPosition) {
	    	JSONObject object = null;
	        try {
	        	if(memberArray != null) {
	        		object = memberArray.getJSONObject(groupPosition);
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        return object;
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	    	JSONObject object = null;
	        try {
	        	if(memberArray != null) {
	        		// A childPosition past the end of parents throws inside the try block, so null
	        		// is returned. getChildView relies on that null to hide the detail area.
	        		object = memberArray.getJSONObject(groupPosition).getJSONArray("parents").getJSONObject(childPosition);
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        return object;
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }

	    @Override
	    public boolean hasStableIds() {
	        // IDs are plain positions, which change whenever memberArray is replaced, so they are
	        // not declared stable.
	        return false;
	    }

	    @Override    
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.adapter_empty, null);
	        }
	        
	        View line = convertView.findViewById(R.id.line);
	        // The divider is hidden on the first group so nothing appears above the first student.
	        line.setVisibility(groupPosition == 0? View.INVISIBLE : View.VISIBLE);
	        return convertView;
	    }

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
			InnerItem item;
			if (convertView == null) {
				item = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_class_member_teacher, null);
				
				// icon, title
		        item.iconLayout = (LinearLayout)convertView.findViewById(R.id.icon_layout);
				// Long-pressing the avatar area asks for confirmation and then removes that
				// student with doExitClass. The tag holds the group position because the listener
				// is attached only once. Returning false reports the long click as not consumed.
				item.iconLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						final JSONObject childObj = (JSONObject)getGroup(position);
				        if(childObj != null) {
				        	AlertDialog alertDialog = new AlertDialog.Builder(TeacherClassManagerActivity.this)  
				        			.setIcon(R.drawable.warning)
				        			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  
				                        @Override  
				                        public void onClick(DialogInterface dialog, int whichButton) {  
				                        	dialog.dismiss();
				                        	try {
												doExitClass(childObj.getInt("stid"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
				                        }
				                    })
				                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
				                        @Override  
				                        public void onClick(DialogInterface dialog, int whichButton) {  
				                           dialog.dismiss();  
				                        }  
				                    })
				                    .create();
				        	try {
								// The title is set after create() because it needs the student's
								// name; if name is missing, the dialog is never shown.
								alertDialog.setTitle(String.format(getString(R.string.delete_member_hint), childObj.getString("name")));
				                alertDialog.show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
				        }
						return false;
					}
				});
		        item.headImage = (SmartImageView)convertView.findViewById(R.id.icon);
		        item.childNameTextView = (TextView)convertView.findViewById(R.id.child_text);
				// detail
		        item.detailLayout = (LinearLayout)convertView.findViewById(R.id.detail_layout);
		        item.memberNameTextView = (TextView)convertView.findViewById(R.id.member_name);
		        item.memberNicknameTextView = (TextView)convertView.findViewById(R.id.member_nickname);
		        item.memberPhoneTextView = (TextView)convertView.findViewById(R.id.member_phone);
		        item.line = (TextView)convertView.findViewById(R.id.line);
		        item.call = (ImageButton)convertView.findViewById(R.id.call);
		        item.call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// tag = group * 100000 + child
							int tag = Integer.parseInt(v.getTag().toString());
							// For group 2, child 3, the tag is 2*100000+3 = 200003; dividing by
							// 100000 gives 2 and the remainder gives 3. This holds only while
							// childPosition stays below 100000.
							int groupPosition =  tag / 100000;
							int childPosition = tag % 100000;
							JSONObject memberObj = (JSONObject)getChild(groupPosition, childPosition);
							if(memberObj != null) {
								// callPhone validates the number and asks for confirmation before
								// dialing.
								callPhone(memberObj.getString("mobile"));
							}
						} catch (Exception ex) {
							
						}
					}
				});
				convertView.setTag(item);
			} else {
				item = (InnerItem) convertView.getTag();
			}
			
			// The catch below is empty, so a missing field stops the bind partway and leaves the
			// rest of a recycled row showing its previous contents.
			try {
				// Both tags are reset on every bind so the listeners attached once at inflation
				// read the current positions.
				item.call.setTag(String.format("%d", groupPosition*100000 + childPosition));
				item.iconLayout.setTag(String.format("%d", groupPosition));
				// Only the first row of a student shows the avatar and name. INVISIBLE keeps the
				// icon's space so later parent rows stay aligned, while the name is GONE.
				item.iconLayout.setVisibility((childPosition == 0) ? View.VISIBLE : View.INVISIBLE);	
				item.childNameTextView.setVisibility((childPosition == 0) ? View.VISIBLE : View.GONE);
				final JSONObject childObj = (JSONObject)getGroup(groupPosition);
		        if(childObj != null) {
			        item.headImage.setImageUrl(
			        		childObj.getString("avatar"), 
			        		R.drawable.avatar_default, 
			        		R.drawable.avatar_default, 
			        		MyApplication.mLoginManager.getAvatarMaskImage());
			        item.childNameTextView.setText(childObj.getString("name"));
			        final JSONObject memberObj = (JSONObject)getChild(groupPosition, childPosition);
					// INVISIBLE rather than GONE keeps the row height the same when a student has
					// no parent entry.
					item.detailLayout.setVisibility(memberObj != null? View.VISIBLE : View.INVISIBLE);
					// Hides the divider on the last row of each student, using the same
					// minimum-of-one count as getChildrenCount.
					item.line.setVisibility((childPosition == (getChildrenCount(groupPosition) - 1)) ? View.GONE : View.VISIBLE);
					
					if(memberObj != null) {
						item.memberNameTextView.setText(memberObj.getString("name"));
						// Formats as "(student name, parent title)" in parentheses, joined by a
						// space, for example "(Name Title)".
						item.memberNicknameTextView.setText(String.format("(%s %s)", childObj.getString("name"), memberObj.getString("title")));
						item.memberPhoneTextView.setText(memberObj.getString("mobile"));
					}
		        }
	        } catch (JSONException e) {
	        	
	        }
			return convertView;
		}
		
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        // Rows themselves cannot be selected; the call button and the long press on the avatar
	        // still handle their own touches.
	        return false;
	    }
		
		/**
		 * Holder for one child row; iconLayout and call carry position tags that getChildView
		 * refreshes on every bind.
		 */
		public final class InnerItem {
	        public LinearLayout iconLayout;
	        public SmartImageView headImage;
	        public TextView childNameTextView;
			
			public LinearLayout detailLayout;
			public TextView memberNameTextView;
			public TextView memberNicknameTextView;
			public TextView memberPhoneTextView;
	        public TextView line;
	        public ImageButton call;
		}
	}
}
