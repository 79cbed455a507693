/*
 * Lets a user manage a school's staff and classes on two switchable expandable lists. One is a
 * member list with a leader group and a teacher group. The other is a class list whose groups are
 * classes and whose children are each class's teachers. Every list is filled by asynchronous POST
 * requests whose success callbacks replace the shared JSON fields (leaderArray, teacherArray,
 * classArray, teacherList) and refresh only the list that showMode says is on screen. Class data
 * arrives in two steps: doGetClassList stores the classes, then doGetClassTeacherList fetches the
 * teachers for all of their cids. Creates, imports and deletes call back into these loaders, and
 * MyApplication's reload flags make onResume refetch whatever another screen marked as stale.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.CopyContactsListMultiple;
import com.belbelor.util.view.SegmentedGroup;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the long-click listener of both lists, so onItemLongClick tells them apart by
 * showMode rather than by the parent view it receives.
 */
public class LeaderClassManagerActivity extends BaseActivity implements AdapterView.OnItemLongClickListener{
	
	/**
	 * Stays null until the first successful class list response, and ClassListAdapter reports zero
	 * groups while it is null. Each entry is read for at least its "cid" and "name" fields.
	 */
	private JSONArray classArray = null;					// 存储所有班级名称与cid的关系
	/**
	 * Children of group 0 in MemberListAdapter. The array is replaced only when a manager list
	 * response contains the leader role key; otherwise the previous array stays on screen.
	 */
	private JSONArray leaderArray = new JSONArray();						
	/**
	 * Children of group 1 in MemberListAdapter, replaced under the same rule as leaderArray but
	 * with the teacher role key.
	 */
	private JSONArray teacherArray = new JSONArray();
	/**
	 * Keyed by each class's cid as text, each value an array of member objects. A class whose cid
	 * has no key here shows no children, because the lookup throws and the adapter catches it.
	 */
	private JSONObject teacherList = new JSONObject();			// 存储每个班级的成员关系
	
	private SegmentedGroup segmentedGroup = null;
	private RadioButton classRadioButton = null;			// class选择的按钮
	private RadioButton teacherRadioButton = null;			// teacher选择的按钮
	
	private ExpandableListView memberListView = null;		// 园校成员列表
	private MemberListAdapter memberAdapter = null;

	private ExpandableListView classListView = null;		// 班级列表
	private ClassListAdapter classAdapter = null;
	
	// Show Mode
	private int MODE_MEMBER = 1;
	/**
	 * The two mode values only need to differ. showMode decides which list is visible, which list
	 * a loader refreshes when its response arrives, and how a long click is interpreted.
	 */
	private int MODE_CLASS = 2;
	private int showMode = MODE_MEMBER;
	
	/**
	 * Set while a class list request is in flight, so that a second doGetClassList call returns at
	 * once. Both the failure and the success callback clear it.
	 */
	private boolean isReloadingClass = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_manager_leader);
        
        segmentedGroup = (SegmentedGroup)findViewById(R.id.class_member_segment);
        classRadioButton = (RadioButton)findViewById(R.id.class_radio);
        teacherRadioButton = (RadioButton)findViewById(R.id.teacher_radio);
        segmentedGroup.setTintColor(Color.WHITE, Color.DKGRAY);
        
        // Class List
        classListView = (ExpandableListView)findViewById(R.id.classListView);
        classAdapter = new ClassListAdapter(this);
        classListView.setAdapter(classAdapter);
        
        // Member List
        memberListView = (ExpandableListView)findViewById(R.id.memberlistView);
        memberAdapter = new MemberListAdapter(this);
        memberListView.setAdapter(memberAdapter);
        
        // Switching modes re-notifies the adapter, because the loaders refresh only the list that
        // was visible when their response arrived. A response that came in while the other mode
        // was showing is drawn here.
        classRadioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMode = MODE_CLASS;
				memberListView.setVisibility(View.GONE);
				classListView.setVisibility(View.VISIBLE);
				classAdapter.notifyDataSetChanged();
				// Groups are expanded in code because group clicks are consumed below, so the user
				// has no way to expand a class group.
				for (int i = 0; i < classAdapter.getGroupCount(); i++) {
					classListView.expandGroup(i);
				}
				
				// The add-class button exists only in class mode; the member groups carry their
				// own add buttons.
				findViewById(R.id.add).setVisibility(View.VISIBLE);
			}
		});
        
        teacherRadioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMode = MODE_MEMBER;
				memberListView.setVisibility(View.VISIBLE);
				classListView.setVisibility(View.GONE);
				memberAdapter.notifyDataSetChanged();
				for (int i = 0; i < memberAdapter.getGroupCount(); i++) {
					memberListView.expandGroup(i);
				}
				
				findViewById(R.id.add).setVisibility(View.GONE);
			}
		});
        
        // Add Class
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a one-field dialog for a new class name. The name goes to doCreateClass,
				// which opens the class edit screen once the server returns the new cid.
				View menuEdit = LayoutInflater.from(LeaderClassManagerActivity.this).inflate(R.layout.dialog_edit_one, null);
				final AlertDialog myDialog = (new AlertDialog.Builder(LeaderClassManagerActivity.this))
						.setTitle(R.string.class_name).setView(menuEdit)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               	// Hides the soft keyboard before dismissing, so it does not stay
                               	// up over the activity after the dialog closes.
                               	EditText titleEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.edit_one);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                            	dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	EditText titleEditText = (EditText)((AlertDialog)dialog).getWindow().findViewById(R.id.edit_one);
                            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                                String className = titleEditText.getText().toString();
                                // An empty name sends no request.
                                if (className.length() > 0) {
                                	dialog.dismiss();
                                	doCreateClass(className);
                                }
                            }
                        })
                        .create();
				// Clearing these window flags lets the dialog take focus and accept soft-keyboard
				// input for its EditText.
				myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				// The keyboard opens together with the dialog.
				myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				myDialog.show();
			}
		});
        // showMode is still MODE_MEMBER at this point, so the add-class button starts hidden.
        findViewById(R.id.add).setVisibility(showMode == MODE_CLASS ? View.VISIBLE : View.GONE);
        
        // 阻止点击组响应事件
        classListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so class groups can never be collapsed and
				// their teachers stay listed.
				return true;
			}
		});
        
        // Delete
        classListView.setOnItemLongClickListener(this);
        // Both lists share one handler; see onItemLongClick for how each mode is handled.
        memberListView.setOnItemLongClickListener(this);
        
        // Empty View
        TextView emptyView = new TextView(this);
        emptyView.setTextSize(20);
        emptyView.setTextColor(getResources().getColor(R.color.light_grey));
        emptyView.setText(getString(R.string.empty_class_list_normal));
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Half the screen height in pixels. For example, a display 1920 pixels tall gives a
        // 960-pixel empty view.
        emptyView.setHeight(dm.heightPixels / 2);
        ((ViewGroup)classListView.getParent()).addView(emptyView);
        classListView.setEmptyView(emptyView);
        memberListView.setEmptyView(emptyView);
        
        // Member mode is the starting view, matching the initial showMode.
        memberListView.setVisibility(View.VISIBLE);
        classListView.setVisibility(View.GONE);

        // Setting both flags makes the first onResume, which always follows onCreate, request the
        // class list. The member list request is started directly below.
        MyApplication.reloadClassList = true;
        MyApplication.reloadTeacherList = true;
        
        // 加载数据
        doGetKindergartenTeacherAndLeaderList();
    }
    
    @Override
    protected void onResume() {
    	// Each flag is cleared only by its loader's success callback. A list is therefore
    	// refetched on resume only after some action set its flag again, or after an earlier
    	// request did not succeed.
    	super.onResume();
    	
    	// 更新班级列表
        if (MyApplication.reloadClassList) {
        	doGetClassList();
        }
        // 更新老师列表
        if (MyApplication.reloadTeacherList) {
        	doGetKindergartenTeacherAndLeaderList();
        }
    }
	
	@Override
	public void onBackPressed() {
		// The back key and back(View) both end the activity; the View argument is not used.
		back(null);
	}
	
	public void back(View view) {
		finish();
	}
	
    /**
     * Maps classArray to groups and the per-cid arrays in teacherList to children. It reads the
     * activity fields on every call, so after those fields are replaced, notifyDataSetChanged is
     * all a refresh needs.
     */
    private class ClassListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        public ClassListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition) {
        	JSONObject object = null;
        	try {
        		// Looks up the class's cid, then that cid's member array in teacherList. A missing
        		// key or an index out of range throws JSONException, and null is returned, which
        		// getChildView skips.
        		String cid = classArray.getJSONObject(groupPosition).getString("cid");
        		object = teacherList.getJSONArray(cid).getJSONObject(childPosition);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}

            return object;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are never decoded, because class-mode long clicks act only on group rows.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, final ViewGroup parent) {
        	final ChildItem item;
        	// View-holder reuse: a newly inflated row stores its found subviews in its tag, and a
        	// recycled row reads them back instead of searching again.
        	if (convertView == null) {
        		item = new ChildItem();
        		convertView = mInflater.inflate(R.layout.adapter_class_manager_teacher, null);
        		item.name = (TextView)convertView.findViewById(R.id.name);
        		item.phone = (TextView)convertView.findViewById(R.id.phone);
        		item.icon = (SmartImageView)convertView.findViewById(R.id.icon);
        		convertView.setTag(item);
        	} else {
        		item = (ChildItem)convertView.getTag();
        	}

        	JSONObject obj = (JSONObject)getChild(groupPosition, childPosition);
        	if (obj != null) {
        		try {
        			item.name.setText(obj.getString("name"));
        			item.phone.setText(obj.getString("mobile"));
        			item.icon.setImageUrl(obj.getString("avatar"), 
        					R.drawable.avatar_default, R.drawable.avatar_default, 
        					MyApplication.mLoginManager.getAvatarMaskImage());				// 设置一个蒙板图像        		
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}	
        	}
        	return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
        	int count = 0;
        	try {
        		// Zero children when teacherList has no entry for the cid, for example before the
        		// class teacher request has answered.
        		String cid = classArray.getJSONObject(groupPosition).getString("cid");
        		count = teacherList.getJSONArray(cid).length();
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
        	Object obj = null;
        	try {
        		obj = classArray == null ? 0 : classArray.get(groupPosition);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}

            return obj;
        }

		@Override
		public int getGroupCount() {
			// Zero groups until classArray is loaded, which is the state in which the shared empty
			// view can appear.
			return classArray == null ? 0 : classArray.length();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The group id equals the group position, so onItemLongClick can read the group index
			// back from the item id.
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, final ViewGroup parent) {
			final GroupItem item;
			if (convertView == null) {
				item = new GroupItem();
				convertView = mInflater.inflate(R.layout.adapter_class_manager_class, null);
				item.name = (TextView)convertView.findViewById(R.id.class_name);
				item.type = (TextView)convertView.findViewById(R.id.class_type);
				item.edit = (TextView)convertView.findViewById(R.id.class_edit);
				
				// 编辑事件
				item.edit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener is attached once per inflated row, so the group is read
						// from the tag refreshed on every bind. A position captured at attach time
						// would go stale once the row is recycled for another class.
						final int groupPosition = Integer.valueOf(v.getTag().toString());
						Intent intent = new Intent(LeaderClassManagerActivity.this, ClassEditActivity.class);
						intent.putExtra("mode", 1);
						try {
							// The cid is parsed from its JSON string form into an int extra. Mode
							// 1 is also the value doCreateClass sends when it opens
							// ClassEditActivity.
							intent.putExtra("classId", Integer.valueOf(classArray.getJSONObject(groupPosition).getString("cid")));
							intent.putExtra("className", classArray.getJSONObject(groupPosition).getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						startActivity(intent);						
					}
				});
				
				convertView.setTag(item);
			} else {
				item = (GroupItem)convertView.getTag();
			}
			
			// Must run on every bind, recycled or not, so that the edit button opens the class now
			// shown in this row.
			item.edit.setTag(groupPosition);
			
			JSONObject obj = (JSONObject)getGroup(groupPosition);
			if (obj != null) {
				try {
					item.name.setText(obj.getString("name"));
					// The class type line is cleared and hidden for every class.
					item.type.setText("");
					item.type.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
		public final class GroupItem {
			public TextView name;
			public TextView type;
			public TextView edit;
        }
        
		public final class ChildItem {
			public SmartImageView icon;
			public TextView name;
			public TextView phone;
        }
    }
    
    /**
     * Fixed two-group adapter: group 0 is leaderArray and group 1 is teacherArray. Any group index
     * other than 0 reads teacherArray.
     */
    private class MemberListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        public MemberListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
        	JSONObject object = null;
        	try {
        		if (groupPosition == 0) {
        			// The null checks cover a missing array, but an index past its end throws
        			// JSONException and yields null.
        			object = leaderArray == null ? null : leaderArray.getJSONObject(childPosition);
        		} else {
                	object = teacherArray == null ? null : teacherArray.getJSONObject(childPosition);
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}

            return object;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id equals the child position and the group id equals the group position,
            // so the long-click handler can decode both indexes from the item id.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, final ViewGroup parent) {
        	final InnerItem item;
        	if (convertView == null) {
        		item = new InnerItem();
        		convertView = mInflater.inflate(R.layout.adapter_leader_manager, null);
        		item.icon = (SmartImageView)convertView.findViewById(R.id.icon);
        		item.nameTextView = (TextView)convertView.findViewById(R.id.leader_name);
        		item.activeTextView = (TextView)convertView.findViewById(R.id.leader_active);
        		item.phoneTextView = (TextView)convertView.findViewById(R.id.leader_phone);        		
        		convertView.setTag(item);
        	} else {
        		item = (InnerItem)convertView.getTag();
        	}

        	JSONObject obj = (JSONObject)getChild(groupPosition, childPosition);
        	if (obj != null) {
        		try {
        			item.icon.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, 
        					MyApplication.mLoginManager.getAvatarMaskImage());				// 设置一个蒙板图像
        			item.nameTextView.setText(obj.getString("name"));
        			item.phoneTextView.setText(obj.getString("mobile"));
        			// The activation label shows when the field is missing or empty, or when it
        			// holds JSON null, which getString returns as the text null. For example,
        			// {"activated":null} shows the label and {"activated":"1"} hides it.
        			item.activeTextView.setVisibility((!obj.has("activated") || obj.getString("activated") == null || obj.getString("activated").equalsIgnoreCase("null") ||  obj.getString("activated").length() == 0) ? View.VISIBLE : View.GONE);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}	
        	}

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
        	int count = 0;
        	if (groupPosition == 0) {
        		count = leaderArray == null ? 0 : leaderArray.length();
        	} else {
            	count = teacherArray == null ? 0 : teacherArray.length();
        	}
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition == 0 ? leaderArray : teacherArray;
        }

        @Override
        public int getGroupCount() {
            // Always two groups, so this adapter is never empty and never brings up the shared
            // empty view.
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, final ViewGroup parent) {
        	final GroupItem item;
        	if (convertView == null) {
        		item = new GroupItem();
        		convertView = mInflater.inflate(R.layout.adapter_leader_manager_group, null);
        		item.title = (TextView)convertView.findViewById(R.id.title);
        		item.add = (Button)convertView.findViewById(R.id.add);
        		// As in the class adapter, the listener is attached once per inflated header and
        		// reads its group from the button's tag, which is set on each bind below.
        		item.add.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The group index decides leader (0) or teacher (anything else) for both
						// entry paths. It is also the request code given to the contact picker.
						int index = Integer.valueOf(v.getTag().toString());
					    CharSequence[] items = {getResources().getString(R.string.address_list), getResources().getString(R.string.address_input)};

					    AlertDialog.Builder builder = new AlertDialog.Builder(LeaderClassManagerActivity.this);
					    builder.setTitle(index == 0 ? R.string.add_leader : R.string.add_teacher);
					    builder.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 starts the multi-select contact picker, and
								// onActivityResult turns its result into an import. Item 1 asks
								// for one name and one phone number by hand.
								if (which == 0) {
									Intent intent = new Intent(mContext, CopyContactsListMultiple.class);
									startActivityForResult(intent, index);
								} else {
									View menuEdit = LayoutInflater.from(LeaderClassManagerActivity.this).inflate(index == 0 ? R.layout.dialog_add_leader : R.layout.dialog_add_teacher, null);
									AlertDialog myDialog = (new AlertDialog.Builder(LeaderClassManagerActivity.this))
											.setTitle(getString(index == 0 ? R.string.add_leader : R.string.add_teacher)).setView(menuEdit)
					                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					                            @Override
					                            public void onClick(DialogInterface dialog, int which) {
					                            	EditText titleEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.title);
					            					EditText phoneEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.phone);
					                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					                                imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					                                imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					                            	dialog.dismiss();
					                            }
					                        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					                            @Override
					                            public void onClick(DialogInterface dialog, int which) {
					                            	EditText titleEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.title);
					                            	String title = titleEditText.getText().toString();
					            					EditText phoneEditText = (EditText) ((AlertDialog)dialog).getWindow().findViewById(R.id.phone);
					            					String phone = phoneEditText.getText().toString();
					                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					                            	imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					                                imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					                                // Both fields must be non-empty. The single member
					                                // is wrapped in a one-element array because
					                                // doImportTeacherOrLeader takes a batch.
					                                if (title.length() > 0 && phone.length() > 0) {
					                                	try {
					                                		JSONArray array = new JSONArray();
					                                    	JSONObject memberObj = new JSONObject();
					                                    	memberObj.put("name", title);
					                                    	memberObj.put("mobile", phone);
					                                    	array.put(memberObj);
						                                	doImportTeacherOrLeader(array, index == 0 ? MyApplication.ROLE_LEADER : MyApplication.ROLE_TEACHER);
						                                	dialog.dismiss();
					                                	} catch (JSONException e) {
					                                		e.printStackTrace();
					                                	}
					                                }
					                            }
					                        })
					                        .create();
									
									// Same focus and keyboard setup as the add-class dialog, so
									// typing can start at once.
									myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
									myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			        				myDialog.show();
								}
							}
						});
					    Dialog dlg = builder.create();
					    // Touching outside the dialog or pressing back cancels the choice without
					    // starting either path.
					    dlg.setCanceledOnTouchOutside(true);
					    dlg.setCancelable(true);
					    dlg.show();
					}
				});
        		convertView.setTag(item);
        	} else {
        		item = (GroupItem)convertView.getTag();
        	}
        	
        	// Refreshed on every bind, so a recycled header's button reports its current group.
        	item.add.setTag(groupPosition);
        	item.title.setText(groupPosition == 0 ? R.string.leader_manage : R.string.teacher_manager);
        	
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
		public final class GroupItem {
        	public TextView title;
        	public Button add;
        }
        
        public final class InnerItem {            
        	public SmartImageView icon;
        	public TextView nameTextView;
        	public TextView activeTextView;
        	public TextView phoneTextView;
        }
    }
    
    /**************************
	 **********接口部分**********
	 **************************/
    
	/**
	 * 长按某一项时删除对应部分
	 * 具体执行删除操作
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		// In class mode only group rows react; a long click on a teacher row inside a class does
		// nothing.
		if (showMode == MODE_CLASS) {
			if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP ) {
				// The index is kept for the confirm callback, which looks the class up again in
				// classArray when the user confirms.
				final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
				AlertDialog alertDialog = new AlertDialog.Builder(this)
		    	.setIcon(R.drawable.warning)
		    	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		    	{
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton)
		    		{
		    			dialog.dismiss();
		    			
		    			try {
		    				// The class selected in MyApplication cannot be deleted. Cids are
		    				// compared as ints: with a current cid of 12 and a row cid of 12, a
		    				// refusal toast replaces the doDeleteClass call.
		    				if (MyApplication.currentClass != null && MyApplication.currentClass.getInt("cid") == classArray.getJSONObject(groupPosition).getInt("cid")) {
		    					ToastShow(getString(R.string.can_not_delete_current_class));
		    				} else {
		    					doDeleteClass(classArray.getJSONObject(groupPosition).getInt("cid"));
		    				}
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	})
		    	.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		    	{
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton)
		    		{
		    			dialog.dismiss();
		    		}
		    	}).create();
		    	try {
					// The title is set after create(), with the class name inserted into the hint
					// format. If the row has no name, the JSONException skips show() and no dialog
					// appears.
					alertDialog.setTitle(String.format(getString(R.string.delete_class_hint), classArray.getJSONObject(groupPosition).getString("name")));
					alertDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
			}
		} else {
			// Member mode acts only on child rows; the group headers that hold the add buttons are
			// ignored.
			if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
				final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
				final int childPosition = ExpandableListView.getPackedPositionChild(id);
				JSONObject memberObj = (JSONObject)memberAdapter.getChild(groupPosition, childPosition);
				if (memberObj != null) {
					AlertDialog alertDialog = new AlertDialog.Builder(this)
			    	.setIcon(R.drawable.warning)
			    	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			    	{
			    		@Override
			    		public void onClick(DialogInterface dialog, int whichButton)
			    		{
			    			dialog.dismiss();
			    			// The member is fetched again at confirm time because a reload may
			    			// have replaced the arrays while the dialog was open. If the position
			    			// no longer exists, a toast is shown instead.
			    			JSONObject memberObj = (JSONObject)memberAdapter.getChild(groupPosition, childPosition);
			    			if (memberObj != null) {
								try {
									// groupPosition (0 for leader, 1 for teacher) is passed along
									// as type.
									doDeleteLeaderOrTeacher(memberObj.getInt("uid"), groupPosition);
								} catch (JSONException e) {
									e.printStackTrace();
								}
			    			} else {
			    				ToastShow(getString(R.string.ban_delete));
			    			}
			    		}
			    	})
			    	.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
			    	{
			    		@Override
			    		public void onClick(DialogInterface dialog, int whichButton)
			    		{
			    			dialog.dismiss();
			    		}
			    	}).create();
					try {
						alertDialog.setTitle(String.format(getString(R.string.delete_member_hint), memberObj.getString("name")));
						alertDialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Returning false leaves the long click unconsumed.
		return false;
	}
	
	// 删除管理人员或老师
	public void doDeleteLeaderOrTeacher(int uid, final int type) {
		
		// Like every request here, this one carries the login token and the push registration id
		// as deviceId.
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("uid", uid);
		
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/user/dismiss", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statecode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed request only hides the progress indicator; the user sees no message.
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int statecode, Header[] headers,
					byte[] responseBody) {
				hideProgressAfter(1000);
				// In this and the other success callbacks, any status other than 200 is ignored
				// apart from the progress call above.
				if (statecode == 200) {
					JSONObject obj = API
							.stringToJSONObject(new String(responseBody));
					try {
						if(API.dueWithResponse(LeaderClassManagerActivity.this, obj)){
							// Only a message of exactly success counts. Any other message gets the
							// generic delete-failed toast.
							if (obj.getString("message").equals("success")) {
								// A dismissed member may also belong to classes, so besides the
								// manager list, the teacher lists of every loaded class are
								// refetched using the cids already in classArray.
								doGetKindergartenTeacherAndLeaderList();
								final int[] classIds = new int[classArray.length()];
								for (int i = 0; i < classArray.length(); i++) {
									classIds[i] = classArray.getJSONObject(i).getInt("cid");
								}
								doGetClassTeacherList(classIds);
							} else {
								ToastShow(getString(R.string.delete_failed));
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
	
	// 指定班级删除
	public void doDeleteClass(final int cid) {
		
		// Stops the class with this cid on the server, then reloads the class list and removes the
		// class's local chat.
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("cid", cid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/clasx/stop", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statecode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int statecode, Header[] headers,
					byte[] responseBody) {
				hideProgressAfter(1000);
				if (statecode == 200) {
					JSONObject obj = API
							.stringToJSONObject(new String(responseBody));
					try {
						if(API.dueWithResponse(LeaderClassManagerActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								// These flags mark class data stale for other screens.
								// doGetClassList clears reloadClassList again when it succeeds.
								MyApplication.reloadClassInfo = true;
								MyApplication.reloadClassList = true;
								doGetClassList();
								
								// 删除群聊
								JSONObject chatObj = MyApplication.mDbManager.findChat(cid, MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
								if (chatObj != null) {
									MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
								}
							} else {
								ToastShow(obj.getString("message"));
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
	
	// 添加老师或管理人员
	public void doImportTeacherOrLeader(JSONArray array, final int role) {

		// The request is built inside the try because reading the batch can throw JSONException,
		// in which case nothing is sent.
		try {
			showProgress(null);
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.mLoginManager.getRememberToken());
			params.put("deviceId", JPushInterface.getRegistrationID(mContext));
			params.put("role", role);
	        JSONObject userObj = new JSONObject();
			for (int i = 0; i < array.length(); i++) {
        		JSONObject obj = array.getJSONObject(i);
        		// Members are keyed by their index as text; for example, two members become
        		// {"0":{...},"1":{...}}, and the object is sent as one JSON string under users.
        		userObj.put(String.format("%d", i), obj);
        	}
			params.put("users", userObj.toString());

			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://app.example/v1.7/user/import", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statecode, Header[] headers,
						byte[] responseBody, Throwable error) {
					hideProgressAfter(1000);
				}

				@Override
				public void onSuccess(int statecode, Header[] headers,
						byte[] responseBody) {
					hideProgressAfter(1000);
					if (statecode == 200) {
						JSONObject obj = API
								.stringToJSONObject(new String(responseBody));
						try {
							if (API.dueWithResponse(LeaderClassManagerActivity.this, obj)) {
								if (obj.getString("message").equals("success")) {
									ToastShow(getString(R.string.create_success));
									// Only the manager list is reloaded; class teacher lists are
									// not refetched after an import.
									doGetKindergartenTeacherAndLeaderList();

									// Event Count
									HashMap<String, String> teacherMap = new HashMap<String, String>();
									// Every pass writes the same name key, so the event map ends
									// up holding only the last imported member's name.
									for (int i = 0 ; i < array.length() ; i ++) {
										teacherMap.put("name", array.getJSONObject(i).getString("name"));
									}
									// The event name follows the role: teacher imports count under
									// TEACHER_COUNT and any other role under LEADER_COUNT.
									MobclickAgent.onEvent(LeaderClassManagerActivity.this, role == MyApplication.ROLE_TEACHER ? "TEACHER_COUNT" : "LEADER_COUNT", teacherMap);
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
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 创建班级
	public void doCreateClass(final String className) {
		
		// Creates a class with the given name. On success it opens the edit screen for the new
		// class instead of redrawing this list.
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("name", className);
		
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/clasx/create", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statecode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int statecode, Header[] headers,
					byte[] responseBody) {
				hideProgressAfter(1000);
				if (statecode == 200) {
					JSONObject obj = API
							.stringToJSONObject(new String(responseBody));
					try {
						if(API.dueWithResponse(LeaderClassManagerActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								// The flags are set before leaving, so onResume reloads the class
								// list when the user returns from the edit screen.
								MyApplication.reloadClassInfo = true;
								MyApplication.reloadClassList = true;
								// The new class's cid comes from data.cid in the response. It
								// opens the edit screen in the same mode 1 used for existing
								// classes.
								int cid = obj.getJSONObject("data").getInt("cid");
								
								// 跳转编辑页面
				            	Intent intent = new Intent(LeaderClassManagerActivity.this, ClassEditActivity.class);
								intent.putExtra("mode", 1);
								intent.putExtra("classId", cid);
								intent.putExtra("className", className);
				            	startActivity(intent);
							} else {
								ToastShow(obj.getString("message"));
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
	
	// 获取幼儿园下的老师列表和管理人员列表
	public void doGetKindergartenTeacherAndLeaderList() {
		
		// Loads both staff groups in one request. It is called on create, on resume when flagged,
		// and after each import or dismissal.
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/user/listManagers", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statecode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int statecode, Header[] headers,
					byte[] responseBody) {
				hideProgressAfter(1000);
				if (statecode == 200) {
					JSONObject obj = API
							.stringToJSONObject(new String(responseBody));
					try {
						if(API.dueWithResponse(LeaderClassManagerActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								// The response's data object is keyed by role number as text. A
								// role key that is absent leaves that array as it was.
								if (obj.getJSONObject("data").has(String.valueOf(MyApplication.ROLE_TEACHER))) {
									teacherArray = obj.getJSONObject("data").getJSONArray(String.valueOf(MyApplication.ROLE_TEACHER));
								}

								if (obj.getJSONObject("data").has(String.valueOf(MyApplication.ROLE_LEADER))) {
									leaderArray = obj.getJSONObject("data").getJSONArray(String.valueOf(MyApplication.ROLE_LEADER));
								}
								
								// 刷新
								MyApplication.reloadTeacherList = false;
								// Only the visible list is refreshed. The teacher radio button
								// re-notifies the adapter when member mode is chosen later.
								if (showMode == MODE_MEMBER) {
									memberAdapter.notifyDataSetChanged();
									for (int i = 0; i < memberAdapter.getGroupCount(); i++) {
										memberListView.expandGroup(i);
									}
								}
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
	
	// 获取班级信息
	public void doGetClassList() {
		
		// Guards against overlapping class list requests. A call made while one is pending is
		// dropped, not queued.
		if (isReloadingClass) {
			return;
		} else {
			isReloadingClass = true;
		}
		
		showProgress(null);
		RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.example/v1.7/clasx/listClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statecode, Header[] headers, byte[] responseBody, Throwable error) {
            	isReloadingClass = false;
            	hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int statecode, Header[] headers, byte[] responseBody) {
            	isReloadingClass = false;
            	hideProgressAfter(1000);
                if (statecode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                    	if(API.dueWithResponse(LeaderClassManagerActivity.this, obj)){
                    		if (obj.getString("message").equals("success")) {
                    			// The data field is read as a string and parsed into the array
                    			// that ClassListAdapter reads.
                    			classArray = API.stringToJSONArray(obj.getString("data"));
                    			MyApplication.reloadClassList = false;
                            	// With no classes the teacher request is skipped, and teacherList
                            	// keeps its old content, which no group reads; the list is
                            	// refreshed here then, so a stopped last class leaves it.
                            	if (classArray.length() > 0) {
                            		final int[] classIds = new int[classArray.length()];
                					for (int i = 0; i < classArray.length(); i++) {
                						classIds[i] = classArray.getJSONObject(i).getInt("cid");
                					}
                            		// When classes exist, the class list is redrawn only after the
                            		// teacher request answers, so groups and children appear
                            		// together.
                            		doGetClassTeacherList(classIds);
                            	} else {
                            		classAdapter.notifyDataSetChanged();
                            	}
							}
                    	}else{
                    		ToastShow(obj.getString("message"));
                    	}
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
            }
        });
	}
	
	public void doGetClassTeacherList(int[] classIds) {
		
		// Fetches the teachers of the given classes in one request. It is called after a class
		// list load and after a member is dismissed.
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		
		for (int i = 0; i < classIds.length; i++) {
			// Cids are sent as indexed fields; for example, [3, 7] becomes cids[0]=3 and
			// cids[1]=7.
			params.put(String.format("cids[%d]", i), classIds[i]);
		}
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/user/listTeachers", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statecode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressAfter(1000);
			}
			
			@Override
			public void onSuccess(int statecode, Header[] headers,
					byte[] responseBody) {
				hideProgressAfter(1000);
				if (statecode == 200) {
					JSONObject obj = API
							.stringToJSONObject(new String(responseBody));
					try {
						if(API.dueWithResponse(LeaderClassManagerActivity.this, obj)){
							if (obj.getString("message").equals("success")) {
								// The response replaces teacherList wholesale with an object keyed
								// by cid.
								teacherList = obj.getJSONObject("data");
								// As with members, while member mode is showing the redraw waits
								// for the class radio button.
								if (showMode == MODE_CLASS) {
									classAdapter.notifyDataSetChanged();
									for (int i = 0; i < classAdapter.getGroupCount(); i++) {
										classListView.expandGroup(i);
									}
								}
							}
						}else{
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results returned as OK are handled. The request code is the group index sent from a
		// member group's add button.
		if (resultCode == RESULT_OK) {// 返回成功
			
			if(null==data){
				return;
			}
			
			ArrayList<String> contentList =data.getStringArrayListExtra("GET_CONTACT");
			// 没有数据
			if (null==contentList || 0==contentList.size()) {
				return;
			}
			
			JSONArray array = new JSONArray();
			for (int i = 0; i < contentList.size(); i ++) {
				try {
					String num = contentList.get(i);
					// Each entry is a phone number and a name separated by a newline; for example,
					// "12345\nAB" gives phone 12345 and name AB. An entry without a newline makes
					// substring throw and is skipped by the empty catch.
					String phone = num.substring(0, num.indexOf("\n"));
					String name = num.substring(num.indexOf("\n") + 1);
					String phoneNumber = API.formatPhoneNumber(phone);
					JSONObject teacherObj = new JSONObject();
					teacherObj.put("name", name);
					teacherObj.put("mobile", phoneNumber);
					array.put(teacherObj);
				} catch (Exception e) {
					
				}
			}
			
			// Request code 0 came from the leader group, so it imports leaders; any other code
			// imports teachers.
			doImportTeacherOrLeader(array, requestCode == 0 ? MyApplication.ROLE_LEADER : MyApplication.ROLE_TEACHER);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
