/*
 * Shows the signed-in user's personal page: avatar and name, then, depending on
 * MyApplication.ROLE, either the children linked to a parent or per-class switches for a teacher,
 * plus notification switches. Parents get their children from the server split into two lists by
 * each child's "role" value, where tapping opens a detail screen and a long press unbinds the
 * child after confirmation. Switch states are read from the server (doGetSetting) and from
 * MyApplication.currentSchool, and user toggles are posted back. Each switch has a reload flag so
 * that setting it in code is not sent back to the server as a user change. Every request posts the
 * remembered token and the push registration id, parses the JSON body, passes it through
 * API.dueWithResponse and treats message "success" as the good case.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.util.API;
import com.belbelor.util.AppInitManager;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildListActivity extends BaseActivity {
    /**
     * Header views, filled from MyApplication.userInfo in onResume rather than onCreate.
     */
    private SmartImageView iconImage = null;
    private TextView nameText = null;
    
    /**
     * Only pull-down is enabled on this scroll view, and it reloads the child lists.
     */
    private PullToRefreshScrollView myScrollView = null;
    /**
     * Lists children whose "role" is 1; the secondary list holds every other child.
     */
    private UnScrollableListView primaryListView = null;
    private ListAdapter primaryAdapter = null;
    
    private UnScrollableListView secondaryListView = null;
    private ListAdapter secondaryAdapter = null;
    
    /**
     * Null until the first successful load; the click handlers index into these same arrays that
     * the adapters display, so list positions line up with array indices.
     */
    private JSONArray primaryChildList = null;
    private JSONArray secondaryChildList = null;
    
    /**
     * Class and teacher switches map to notification keys "1" and "2"; the school switch maps to
     * the school's action flag.
     */
    private Switch noticeSwitchClass = null;
    private Switch noticeSwitchTeacher = null;
    private Switch noticeSwitchSchool = null;
    
    /**
     * Set just before a switch is changed in code, so its listener skips exactly one callback,
     * clears the flag and sends nothing.
     */
    private boolean reloadClass = false;
    private boolean reloadTeacher = false;
    private boolean reloadSchool = false;
    
    /**
     * Class rows with their own switches; only shown and loaded for teachers.
     */
    private UnScrollableListView classListView = null;
    private ClassListAdapter classAdapter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_list);
        
        iconImage = (SmartImageView)findViewById(R.id.icon);
        nameText = (TextView)findViewById(R.id.child_name);
        
        myScrollView = (PullToRefreshScrollView)findViewById(R.id.myScrollView);
        // With PULL_FROM_START as the only mode, onPullDownToRefresh is the callback that does the
        // work; the labels are set for that mode only.
        myScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        myScrollView.setPullLabel(getString(R.string.pull_to_refresh), PullToRefreshBase.Mode.PULL_FROM_START);
        myScrollView.setRefreshingLabel(getString(R.string.my_loading), PullToRefreshBase.Mode.PULL_FROM_START);
        myScrollView.setReleaseLabel(getString(R.string.my_load), PullToRefreshBase.Mode.PULL_FROM_START);
        myScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                        @Override
                        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                            // The pull indicator is closed at once; the reload shows its own
                            // progress dialog instead.
                            myScrollView.onRefreshComplete();
                            
                            doGetGuardianshipStudentList();
                        }

                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                            myScrollView.onRefreshComplete();
                        }
                    });
        
        primaryListView = (UnScrollableListView)findViewById(R.id.primary_listView);
        primaryAdapter = new ListAdapter(ChildListActivity.this);
        primaryListView.setAdapter(primaryAdapter);
        // Tapping a primary child opens ChildInfoActivity with the whole child object passed as a
        // JSON string under "obj".
        primaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(ChildListActivity.this, ChildInfoActivity.class);
                    intent.putExtra("obj", primaryChildList.getJSONObject(position).toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Returning true consumes the long press, so the item click does not also fire and open
        // the detail screen.
        primaryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
                try {
                    final JSONObject childObj = primaryChildList.getJSONObject(position);
                    
                    Dialog alertDialog = new AlertDialog.Builder(mContext) 
                        .setIcon(R.drawable.warning)
                        .setTitle(R.string.are_you_sure_delete_child)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                
                                try {
                                    // A child missing "stid" or "cid" is passed as 0; a cid of 0
                                    // makes deleteChild skip its local chat cleanup.
                                    deleteChild(childObj.has("stid") ? childObj.getInt("stid") : 0, childObj.has("cid") ? childObj.getInt("cid") : 0);
                                } catch (JSONException e) {
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                    alertDialog.show();
                } catch (JSONException e) {
                }
                
                return true;
            }
        });
        
        secondaryListView = (UnScrollableListView)findViewById(R.id.secondary_listView);
        secondaryAdapter = new ListAdapter(ChildListActivity.this);
        secondaryListView.setAdapter(secondaryAdapter);
        // Secondary children open GrowUpActivity with only their stid and isMyChild false; a child
        // without "stid" throws, and nothing opens.
        secondaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(ChildListActivity.this, GrowUpActivity.class);
                    intent.putExtra("isMyChild", false);
                    intent.putExtra("stid", secondaryChildList.getJSONObject(position).getInt("stid"));
                    startActivity(intent);
                } catch (JSONException e) {
                }
            }
        });
        // Same confirm-then-unbind flow as the primary list, reading from the secondary array.
        secondaryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
                try {
                    final JSONObject childObj = secondaryChildList.getJSONObject(position);
                    
                    Dialog alertDialog = new AlertDialog.Builder(mContext) 
                        .setIcon(R.drawable.warning)
                        .setTitle(R.string.are_you_sure_delete_child)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                
                                try {
                                    deleteChild(childObj.has("stid") ? childObj.getInt("stid") : 0, childObj.has("cid") ? childObj.getInt("cid") : 0);
                                } catch (JSONException e) {
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                    alertDialog.show();
                } catch (JSONException e) {
                }
                
                return true;
            }
        });
        
        noticeSwitchClass = (Switch)findViewById(R.id.switch_notice);
        noticeSwitchTeacher = (Switch)findViewById(R.id.switch_notice2);
        noticeSwitchSchool = (Switch)findViewById(R.id.switch_notice3);
        
        // Both keys are always sent together, so the other switch's current state is read to fill
        // in the key this switch does not own.
        noticeSwitchClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A true flag means this callback came from doGetSetting changing the switch in
                // code, so nothing is sent.
                if (!reloadClass) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("1", isChecked);
                        obj.put("2", noticeSwitchTeacher.isChecked());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // setNotice reloads the settings on completion, which keeps the switches in
                    // step with what the server stored.
                    setNotice(obj);
                }
                else {
                    reloadClass = false;
                }
            }
        });
        
        // Mirror of the class switch: key "1" comes from the class switch and key "2" from this
        // toggle.
        noticeSwitchTeacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!reloadTeacher) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("1", noticeSwitchClass.isChecked());
                        obj.put("2", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setNotice(obj);
                }
                else {
                    reloadTeacher = false;
                }
            }
        });
        
        // The school switch sends only key "1", and classId 0 makes setActionFlag use the
        // school-level request.
        noticeSwitchSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!reloadSchool) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("1", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setActionFlag(0, obj);
                }
                else {
                    reloadSchool = false;
                }
            }
        });
        
        classListView = (UnScrollableListView)findViewById(R.id.class_listView);
        classAdapter = new ClassListAdapter(ChildListActivity.this);
        classListView.setAdapter(classAdapter);
        
        // The initial school switch state comes from currentSchool's "actionFlag", a string
        // holding a JSON array whose first element 1 means on; for example "[1]" gives true, while
        // "[0]", "[]" or a missing key gives false.
        boolean schoolActionFlag = false;
        
        try {
            JSONArray schoolActions = null;
            if (MyApplication.currentSchool != null && MyApplication.currentSchool.has("actionFlag")) {
                schoolActions = API.stringToJSONArray(MyApplication.currentSchool.getString("actionFlag"));
            }
            
            if (schoolActions != null && schoolActions.length() > 0 ) {
                if (schoolActions.getInt(0) == 1) {
                    schoolActionFlag = true;
                }
            }
            
            // setChecked fires the listener only when the state actually changes, so the flag is
            // raised only then; otherwise reloadSchool would stay true and silently swallow the
            // user's next toggle.
            if (schoolActionFlag != noticeSwitchSchool.isChecked()) {
                reloadSchool = true;
                noticeSwitchSchool.setChecked(schoolActionFlag);
            }
        } catch (Exception e) {
        }
        
        findViewById(R.id.personal_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChildListActivity.this, PersonalInfoActivity.class);
                startActivity(intent);
            }
        });
        
        findViewById(R.id.kindergarten_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetChildSchoolClassInformation();
            }
        });
        
        // primary_child opens CreateChildActivity in PERSONAL_MODE; secondary_child opens
        // CreateFamilyActivity with mode 3.
        findViewById(R.id.primary_child).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChildListActivity.this, CreateChildActivity.class);
                intent.putExtra("mode", CreateChildActivity.PERSONAL_MODE);
                startActivity(intent);
            }
        });
        
        findViewById(R.id.secondary_child).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChildListActivity.this, CreateFamilyActivity.class);
                intent.putExtra("mode", 3);
                startActivity(intent);
            }
        });
        
        // Parents load their children right away and hide the kindergarten entry, the second and
        // third notice rows and the class list.
        if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
            doGetGuardianshipStudentList();
            findViewById(R.id.line_1).setVisibility(View.GONE);
            findViewById(R.id.kindergarten_info).setVisibility(View.GONE);
            findViewById(R.id.line_notice_set2).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
            findViewById(R.id.line_notice_set3).setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            classListView.setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.primary_child).setVisibility(View.GONE);
            primaryListView.setVisibility(View.GONE);
            findViewById(R.id.secondary_child).setVisibility(View.GONE);
            secondaryListView.setVisibility(View.GONE);
            findViewById(R.id.line_notice_set2).setVisibility(View.VISIBLE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.VISIBLE);
            if (MyApplication.ROLE == MyApplication.ROLE_TEACHER) {
                findViewById(R.id.line_notice_set3).setVisibility(View.GONE);
                classListView.setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.line_notice_set3).setVisibility(View.VISIBLE);
                classListView.setVisibility(View.GONE);
            }
        }
        
        // The class list is only requested for teachers, matching the only role that shows it.
        if (MyApplication.ROLE == MyApplication.ROLE_TEACHER) {
            doGetClassList();
        }
        
        // Settings are fetched for every role, to set the class and teacher switches.
        doGetSetting();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Refilled on every resume, so changes made to MyApplication.userInfo while another screen
        // was on top show up on return.
        if (MyApplication.userInfo != null) {
            try {
                iconImage.setImageUrl(MyApplication.userInfo.getString("avatar"), Integer.valueOf(R.drawable.avatar_default), Integer.valueOf(R.drawable.avatar_default), MyApplication.mLoginManager.getAvatarMaskImage());
                nameText.setText(MyApplication.userInfo.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // reloadChildList is a one-shot flag: it is cleared before reloading, so each time it is
        // raised causes one fetch, and only for parents.
        if (MyApplication.reloadChildList && MyApplication.ROLE == MyApplication.ROLE_PARENT) {
            MyApplication.reloadChildList = false;
            doGetGuardianshipStudentList();
        }
    }
    
    /**
     * Unbinds child stid from the current user. On success it raises the global reload flags,
     * refetches the child lists and, when cid is above 0, deletes the local parents-type chat for
     * that class. cid is only used locally and is not sent to the server.
     */
    public void deleteChild(final int stid, final int cid) {
        /*Delete Child*/
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        try {
            params.put("uid", MyApplication.userInfo.getInt("uid"));
            params.put("stid", stid);
        } catch (JSONException e) {
        }
        
        showProgress(null);
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/relation/unbind", params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] bodyBytes, Throwable error) {
                // A failed request only hides the progress; no message is shown.
                hideProgressAfter(1000);
            }
            
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] bodyBytes) {
                hideProgressAfter(1000);
                
                // Only a 200 body is parsed; any other status ends with just the progress hidden.
                if (stateCode == 200) {
                    String bodyString = new String(bodyBytes);
                    JSONObject obj = API.stringToJSONObject(bodyString);
                    try {
                        // API.dueWithResponse judges the response first; when it rejects it, the
                        // server's message is toasted.
                        if (API.dueWithResponse(ChildListActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // These flags tell other screens that child and class data changed
                                // and should be reloaded.
                                MyApplication.reloadChildInfo = true;
                                MyApplication.reloadClassList = true;
                                MyApplication.reloadClassInfo = true;
                                
                                doGetGuardianshipStudentList();
                                
                                if (cid > 0) {
                                    JSONObject chatObj = MyApplication.mDbManager.findChat(cid, MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
                                    if (chatObj != null) {
                                        MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
                                    }
                                }
                            }
                            else {
                                ToastShow(obj.getString("message"));
                            }
                        }
                        else {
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
     * Loads every child linked to the user and splits them between the two lists. Called on create
     * for parents, on pull-down, after an unbind and on resume when reloadChildList is set.
     */
    public void doGetGuardianshipStudentList() {
        showProgress(null);
        
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/student/listStudents", params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] bodyBytes, Throwable error) {
                hideProgressAfter(1000);
            }
            
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] bodyBytes) {
                hideProgressAfter(1000);
                
                if (stateCode == 200) {
                    String bodyString = new String(bodyBytes);
                    JSONObject obj = API.stringToJSONObject(bodyString);
                    try {
                        if (API.dueWithResponse(ChildListActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // "data" holds the array as a string, so it is parsed with
                                // API.stringToJSONArray instead of getJSONArray.
                                JSONArray tempArray = API.stringToJSONArray(obj.getString("data"));
                                
                                // New arrays on each load, so repeated refreshes replace the lists
                                // instead of appending to them.
                                primaryChildList = new JSONArray();
                                secondaryChildList = new JSONArray();
                                
                                for (int i=0; i<tempArray.length(); i++) {
                                    JSONObject child = tempArray.getJSONObject(i);
                                    // A role of exactly 1 goes to the primary list; a missing role
                                    // or any other value goes to the secondary list. For example
                                    // roles [1, 2, none] give one primary and two secondary
                                    // children.
                                    if (child.has("role") && child.getInt("role") == 1) {
                                        primaryChildList.put(child);
                                    }
                                    else {
                                        secondaryChildList.put(child);
                                    }
                                }
                                
                                // The adapters hold the same arrays the click handlers read, so
                                // both lists change together.
                                primaryAdapter.setItems(primaryChildList);
                                primaryAdapter.notifyDataSetChanged();
                                
                                secondaryAdapter.setItems(secondaryChildList);
                                secondaryAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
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
     * Shows one child per row from a JSONArray of child objects; it keeps the array it is given,
     * so a new array needs setItems followed by notifyDataSetChanged.
     */
    public class ListAdapter extends BaseAdapter {
        
        private JSONArray childList = null;
        private LayoutInflater mInflater;
        
        public ListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        
        public void setItems(JSONArray items) {
            childList = items;
        }
        
        @Override
        public int getCount() {
            // Before the first load the list is null and shows no rows.
            return childList == null ? 0 : childList.length();
        }
        
        @Override
        public Object getItem(int position) {
            // An index the array does not have is logged, and null is returned; getView then
            // leaves the row unbound.
            try {
                return childList.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Rows are recycled through the InnerItem holder kept in the view's tag, so lookups by id
         * happen only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem innerItem;
            if (convertView == null) {
                innerItem = new InnerItem();
                
                convertView = mInflater.inflate(R.layout.adapter_my_child, null);
                
                innerItem.name = (TextView)convertView.findViewById(R.id.child_name);
                innerItem.star = (TextView)convertView.findViewById(R.id.check);
                innerItem.icon = (SmartImageView)convertView.findViewById(R.id.image_line3_2);
                innerItem.detail = (TextView)convertView.findViewById(R.id.detail);
                
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }
            
            JSONObject obj = (JSONObject)getItem(position);
            if (obj != null) {
                try {
                    // Color and star visibility are reset on every bind because a recycled row may
                    // have been changed by an earlier one.
                    innerItem.detail.setTextColor(getResources().getColor(R.color.light_grey));
                    innerItem.star.setVisibility(View.GONE);
                    
                    String name = obj.getString("name");
                    String iconUrl = obj.getString("avatar");
                    
                    innerItem.name.setText(name);
                    // The detail line is the age, followed by the record count from "noteNum"; for
                    // example age "3" and noteNum 12 give "3 共12条记录".
                    innerItem.detail.setText(String.format("%s 共%d条记录", obj.getString("age"), obj.getInt("noteNum")));
                    
                    innerItem.icon.setImageUrl(iconUrl, Integer.valueOf(R.drawable.avatar_default), Integer.valueOf(R.drawable.avatar_default), MyApplication.mLoginManager.getAvatarMaskImage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            return convertView;
        }
        
        /**
         * Holds the row's views so they are found once per inflated row.
         */
        public final class InnerItem {
            public TextView name;
            public SmartImageView icon;
            public TextView detail;
            public TextView star;
        }
    }
    
    public void back(View v) {
        finish();
    }
    
    /**
     * Back goes through back(), which simply finishes the activity.
     */
    @Override
    public void onBackPressed() {
        back(null);
    }
    
    /**
     * Loads the teacher's classes into the class adapter. Here "data" is read as a real JSON
     * array, unlike the student list. It is also called after a class-level action flag change, so
     * the switches redraw from server state.
     */
    public void doGetClassList() {
        showProgress(null);
        
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/clasx/listClasses", params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] bodyBytes, Throwable error) {
                hideProgressAfter(1000);
            }
            
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] bodyBytes) {
                hideProgressAfter(1000);
                
                if (stateCode == 200) {
                    String bodyString = new String(bodyBytes);
                    JSONObject obj = API.stringToJSONObject(bodyString);
                    try {
                        if (API.dueWithResponse(ChildListActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                JSONArray classArray = obj.getJSONArray("data");
                                
                                classAdapter.setItems(classArray);
                                classAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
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
     * Fetches the school record and opens WebViewActivity with data.weixin as "share", isStudy
     * false and a fixed title; any other message is toasted.
     */
    public void doGetChildSchoolClassInformation() {
        showProgress(null);
        
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/school/get", params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] bodyBytes, Throwable error) {
                hideProgressAfter(1000);
            }
            
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] bodyBytes) {
                hideProgressAfter(1000);
                
                if (stateCode == 200) {
                    String bodyString = new String(bodyBytes);
                    JSONObject obj = API.stringToJSONObject(bodyString);
                    try {
                        if (API.dueWithResponse(ChildListActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                Intent intent = new Intent(ChildListActivity.this, WebViewActivity.class);
                                intent.putExtra("share", obj.getJSONObject("data").getString("weixin"));
                                intent.putExtra("isStudy", false);
                                intent.putExtra("title", "我的学校");
                                startActivity(intent);
                            }
                            else {
                                ToastShow(obj.getString("message"));
                            }
                        }
                        else {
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
     * Reads the user's "banNotify" list: each category is on unless its key appears there. For
     * example ["2"] gives the class switch on and the teacher switch off, and an empty list gives
     * both on.
     */
    public void doGetSetting() {
        showProgress(null);
        
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/user/get", params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] bodyBytes, Throwable error) {
                hideProgressAfter(1000);
            }
            
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] bodyBytes) {
                hideProgressAfter(1000);
                
                if (stateCode == 200) {
                    String bodyString = new String(bodyBytes);
                    JSONObject obj = API.stringToJSONObject(bodyString);
                    try {
                        if (API.dueWithResponse(ChildListActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                JSONArray array = obj.getJSONObject("data").getJSONArray("banNotify");
                                boolean switchClass = true;
                                boolean switchTeacher = true;
                                for (int i=0; i<array.length(); i++) {
                                    if (array.getString(i).equals("1")) {
                                        switchClass = false;
                                    }
                                    if (array.getString(i).equals("2")) {
                                        switchTeacher = false;
                                    }
                                }
                                
                                // Only a real change raises the reload flag, for the same reason
                                // as the school switch: without a state change no callback fires
                                // to clear it.
                                if (switchClass != noticeSwitchClass.isChecked()) {
                                    reloadClass = true;
                                    noticeSwitchClass.setChecked(switchClass);
                                }
                                if (switchTeacher != noticeSwitchTeacher.isChecked()) {
                                    reloadTeacher = true;
                                    noticeSwitchTeacher.setChecked(switchTeacher);
                                }
                                
                                // The result is stored in preferences as "1" or "0", so it can be
                                // read without a request.
                                setPreferencesValue("ClassNotification", switchClass == true ? "1" : "0");
                                setPreferencesValue("TeacherNotification", switchTeacher == true ? "1" : "0");
                            }
                        }
                        else {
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
     * Sends both notification keys through AppInitManager and, when it completes, reloads the
     * settings to resync the switches; on error it toasts setting_error.
     */
    public void setNotice(JSONObject notifyObj) {
        MyApplication.mAppInitManager.switchAppNotification(notifyObj, new AppInitManager.OnAppInitListener() {

            @Override
            public void onInitComplete(int nextOperation) {
                doGetSetting();
            }

            @Override
            public void onInitError(String errorMessage) {
                ToastShow(getString(R.string.setting_error));
            }
            
        });
    }
    
    /**
     * Posts an action flag object: classId 0 uses the school request without "cid", while a
     * positive classId uses the class request with "cid". The school switch and the class rows
     * both come through here.
     */
    public void setActionFlag(final int classId, final JSONObject notifyObj) {
        showProgress(null);
        
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
        params.put("flag", notifyObj);
        
        if (classId > 0) {
            params.put("cid", classId);
        }
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example" + (classId > 0 ? "/v1.7/clasx/setActionFlag" : "/v1.7/school/setActionFlag"), params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] bodyBytes, Throwable error) {
                hideProgressAfter(1000);
            }
            
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] bodyBytes) {
                hideProgressAfter(1000);
                
                if (stateCode == 200) {
                    String bodyString = new String(bodyBytes);
                    JSONObject obj = API.stringToJSONObject(bodyString);
                    try {
                        if (API.dueWithResponse(getParent(), obj)) {
                            if (obj.getString("message").equals("success")) {
                                // For the school, the stored actionFlag is rewritten in the same
                                // array-string form that onCreate and ClassListAdapter read; for
                                // example {"1": true} is stored as "[1]".
                                if (classId == 0 && MyApplication.currentSchool != null) {
                                    JSONArray array = new JSONArray();
                                    array.put(notifyObj.getBoolean("1") ? 1 : 0);
                                    MyApplication.currentSchool.put("actionFlag", array.toString());
                                }
                                else {
                                    // For a class, the list is refetched so the rows redraw from
                                    // the server's stored flags.
                                    doGetClassList();
                                }
                            }
                            else {
                                ToastShow(obj.getString("message"));
                            }
                        }
                        else {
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
     * Shows one switch per class; a row's switch is on when the school flag is on or when the
     * class's own actionFlag starts with 1.
     */
    public class ClassListAdapter extends BaseAdapter {

        private JSONArray classList = null;
        private LayoutInflater mInflater;
        
        public ClassListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        
        public void setItems(JSONArray items) {
            classList = items;
        }
        
        @Override
        public int getCount() {
            return classList == null ? 0 : classList.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return classList.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return null;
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
                
                convertView = mInflater.inflate(R.layout.adapter_class_switch, null);
                
                innerItem.title = (TextView)convertView.findViewById(R.id.title);
                innerItem.notice = (Switch)convertView.findViewById(R.id.notice);
                
                // One listener is attached per inflated row and finds its class through the
                // switch's tag, because the row may be recycled for another class.
                innerItem.notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // The school flag is read again on every toggle, so a change made
                            // through setActionFlag takes effect without redrawing the list.
                            boolean schoolActionFlag = false;
                            JSONArray schoolActions = null;
                            if (MyApplication.currentSchool != null && MyApplication.currentSchool.has("actionFlag")) {
                                schoolActions = API.stringToJSONArray(MyApplication.currentSchool.getString("actionFlag"));
                            }
                            
                            if (schoolActions != null && schoolActions.length() > 0 ) {
                                if (schoolActions.getInt(0) == 1) {
                                    schoolActionFlag = true;
                                }
                            }
                            
                            // While the school flag is on, a class switch cannot be turned off:
                            // the user is told and the switch is forced back on.
                            if (!isChecked && schoolActionFlag) {
                                ToastShow("管理员已开启，不可重复设置！");
                                buttonView.setChecked(true);
                            }
                            else {
                                JSONObject classObj = (JSONObject)buttonView.getTag();
                                
                                if (classObj != null) {
                                    // Each row's reload flag is kept in its class JSON object
                                    // under "reloadClass" because every row has its own switch;
                                    // this local shadows the activity field of the same name.
                                    boolean reloadClass = false;
                                    if (classObj.has("reloadClass")) {
                                        reloadClass = classObj.getBoolean("reloadClass");
                                    }
                                    
                                    if (!reloadClass) {
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("1", isChecked);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        setActionFlag(classObj.getInt("cid"), obj);
                                    }
                                    else {
                                        // Clears the one-shot flag set by getView, so the next
                                        // change counts as the user's.
                                        classObj.put("reloadClass", false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                        
                    }
                });
                
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }
            
            JSONObject obj = (JSONObject)getItem(position);
            if (obj != null) {
                try {
                    // The tag is set before any setChecked below, so a listener fired by that call
                    // already sees this row's class.
                    innerItem.notice.setTag(obj);
                    innerItem.title.setText(String.format("(%s)班级群家长仅收老师消息", obj.getString("name")));
                    
                    JSONArray schoolActions = null;
                    if (MyApplication.currentSchool != null && MyApplication.currentSchool.has("actionFlag")) {
                        schoolActions = API.stringToJSONArray(MyApplication.currentSchool.getString("actionFlag"));
                    }
                    
                    JSONArray classActions = null;
                    if (obj.has("actionFlag")) {
                        classActions = API.stringToJSONArray(obj.getString("actionFlag"));
                    }
                    
                    // If the school flag is on, the switch shows on; otherwise the class's own
                    // flag decides. For example school "[0]" with class "[1]" gives on, school
                    // "[1]" gives on whatever the class has, and no flags give off.
                    boolean value = false;
                    
                    boolean schoolActionFlag = false;
                    if (schoolActions != null && schoolActions.length() > 0 ) {
                        if (schoolActions.getInt(0) == 1) {
                            schoolActionFlag = true;
                        }
                    }
                    
                    if (schoolActionFlag) {
                        value = true;
                    }
                    else {
                        if (classActions != null && classActions.length() > 0 ) {
                            if (classActions.getInt(0) == 1) {
                                value = true;
                            }
                        }
                    }
                    
                    // As with the other switches, the flag is raised only when the state really
                    // changes, so the listener's callback can clear it.
                    if (value != innerItem.notice.isChecked()) {
                        obj.put("reloadClass", true);
                        innerItem.notice.setChecked(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            return convertView;
        }
        
        /**
         * View holder for a class row: the label and its switch.
         */
        public final class InnerItem {
            public TextView title;
            public Switch notice;
        }
    }
}
