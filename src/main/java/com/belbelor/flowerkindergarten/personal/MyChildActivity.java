/*
 * Lists the children of the logged-in guardian and lets the user make one of them the active
 * child. doGetGuardianshipStudentList fills childList from the server and ListAdapter draws it.
 * Tapping a row stores its position and stid and calls doChangeStudent. When that succeeds, the
 * row is copied into MyApplication.currentChild, reload flags are raised and the screen closes,
 * first starting MainActivity when mode is 0 or 1. onResume loads the list again when
 * MyApplication.reloadChildList is set and the role is parent.
 */
package com.belbelor.flowerkindergarten.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyChildActivity extends BaseActivity
{

    private ListView  listView         = null;
    private ListAdapter adapter         = null;
    /**
     * Read from the intent with a default of 2. Only 0 and 1 cause MainActivity to be started
     * after a switch.
     */
    private int       mode             = -1;
    /**
     * Set when a row is tapped and read by the doChangeStudent success handler, which takes the
     * row at this index from childList. That handler therefore expects childList to be unchanged
     * since the tap.
     */
    private int       currentPosition  = -1;
    private int       stid             = -1;
    /**
     * Null until the first successful load. The adapter counts null as zero rows.
     */
    private JSONArray childList        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_child);
        mode = getIntent().getIntExtra("mode", 2);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ListAdapter(MyChildActivity.this);
        listView.setAdapter(adapter);
        // The empty view is added to the list's parent and registered with setEmptyView. The
        // ListView then shows it whenever getCount() is 0, which includes the time before the
        // first load finishes.
        TextView emptyView = new TextView(MyChildActivity.this);
        emptyView.setTextSize(20);
        emptyView.setTextColor(getResources().getColor(R.color.light_grey));
        emptyView.setText(getString(R.string.empty_child_list_normal));
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        findViewById(R.id.create).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MyChildActivity.this,
                        CreateChildActivity.class);
                intent.putExtra("mode", CreateChildActivity.PERSONAL_MODE);
                startActivity(intent);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                try
                {
                    // The adapter maps row n to childList entry n and there are no header rows, so
                    // the click position can index childList directly.
                    currentPosition = position;
                    stid = childList.getJSONObject(currentPosition).getInt(
                            "stid");
                    doChangeStudent(stid);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
        // The first load happens here. onResume, which runs next, loads again only when the reload
        // flag is set.
        doGetGuardianshipStudentList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the request, so each raise causes one reload. For roles other
        // than parent the flag is left set.
        if (MyApplication.reloadChildList && MyApplication.ROLE == MyApplication.ROLE_PARENT) {
            MyApplication.reloadChildList = false;
            doGetGuardianshipStudentList();
        }
    }

    /**
     * Does the same as the create button's listener set in onCreate: it opens CreateChildActivity
     * in personal mode.
     */
    public void createChild(View v) {
        Intent intent = new Intent(MyChildActivity.this, CreateChildActivity.class);
        intent.putExtra("mode", CreateChildActivity.PERSONAL_MODE);
        startActivity(intent);
    }

    public void addChildFromInvite(View v) {
        Intent intent = new Intent(MyChildActivity.this, CreateFamilyActivity.class);
        intent.putExtra("mode", 3);
        startActivity(intent);
    }


    public void doGetGuardianshipStudentList()
    {
        showProgress(null);
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/student/listStudents", params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error)
                    {
                        hideProgressAfter(1000);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody)
                    {
                        // The progress is hidden before the status is checked.
                        hideProgressAfter(1000);
                        if (statusCode == 200)
                        {
                            String result = new String(responseBody);
                            JSONObject obj = API.stringToJSONObject(result);
                            try
                            {
                                // The list is replaced only when API.dueWithResponse returns true
                                // and the message is "success". If dueWithResponse returns true
                                // but the message differs, nothing changes and no toast is shown.
                                if (API.dueWithResponse(MyChildActivity.this, obj))
                                {
                                    if (obj.getString("message").equals(
                                            "success"))
                                    {
                                        // The "data" field is read as a string and parsed by
                                        // API.stringToJSONArray. notifyDataSetChanged then makes
                                        // the adapter read the new childList.
                                        childList = API
                                                .stringToJSONArray(obj
                                                        .getString("data"));
                                        adapter.notifyDataSetChanged();

                                    }
                                } else
                                {
                                    ToastShow(obj.getString("message"));
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }

    public void doChangeStudent(int stid)
    {
        showProgress(null);
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("stid", stid);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/student/changeStudent", params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error)
                    {
                        hideProgressAfter(1000);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody)
                    {
                        hideProgressAfter(1000);
                        if (statusCode == 200)
                        {
                            String result = new String(responseBody);
                            JSONObject obj = API.stringToJSONObject(result);
                            try
                            {
                                if (API.dueWithResponse(MyChildActivity.this, obj))
                                {
                                    if (obj.getString("message").equals(
                                            "success"))
                                    {
                                        // The row is taken at the tapped index. For example,
                                        // tapping row 2 stores currentPosition 2, and after
                                        // success currentChild becomes childList[2].
                                        MyApplication.currentChild = childList
                                                .getJSONObject(currentPosition);
                                        MyApplication.reloadChildInfo = true;
                                        MyApplication.reloadClassList = true;
                                        MyApplication.reloadClassInfo = true;
                                        // For modes 0 and 1, MainActivity is started and then this
                                        // screen finishes. Other modes only finish and return to
                                        // the caller.
                                        if (mode == 1 || mode==0)
                                        {
                                            Intent intent = new Intent(
                                                    mContext,
                                                    MainActivity.class);
                                            startActivity(intent);
                                        }
                                        back(null);
                                    }
                                } else
                                {
                                    ToastShow(obj.getString("message"));
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    public void back(View view)
    {
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    public class ListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero rows, which also makes the empty view appear.
            return childList == null ? 0 : childList.length();
        }

        @Override
        public Object getItem(int position)
        {
            Object object = null;
            try
            {
                // childList.get throws JSONException for a bad index. The method then returns null
                // and getView leaves the row as it is.
                object = childList.get(position);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A holder pattern: the tag keeps the looked-up views, so a recycled row reuses them
            // instead of calling findViewById again.
            final InnerItem innerItem;
            if (convertView == null)
            {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_my_child, null);
                innerItem.name = (TextView) convertView
                        .findViewById(R.id.child_name);
                innerItem.star = (TextView) convertView
                        .findViewById(R.id.check);
                innerItem.icon = (SmartImageView) convertView
                        .findViewById(R.id.image_line3_2);
                innerItem.detail = (TextView) convertView.findViewById(R.id.detail);
                convertView.setTag(innerItem);
            } else
            {
                innerItem = (InnerItem) convertView.getTag();
            }

            JSONObject obj = (JSONObject) getItem(position);
            if (obj != null)
            {
                try
                {
                    // Both branches set the colour and the star visibility, because a recycled row
                    // keeps whatever the previous child left there. If "isActive" is missing, the
                    // throw skips every field and the row shows its previous content.
                    Boolean isActive = obj.getBoolean("isActive");
                    if(isActive){
                        innerItem.detail.setTextColor(getResources().getColor(R.color.orange));
                        innerItem.star.setVisibility(View.VISIBLE);
                    }else{
                        innerItem.detail.setTextColor(getResources().getColor(R.color.light_grey));
                        innerItem.star.setVisibility(View.GONE);
                    }
                    String name = obj.getString("name");
                    String iconUrl = obj.getString("avatar");
                    innerItem.name.setText(name);
                    // The age string and the integer noteNum are formatted into the template. For
                    // example age "4" and noteNum 12 give "4 共12条记录".
                    innerItem.detail.setText(String.format("%s 共%d条记录",obj.getString("age"),obj.getInt("noteNum")));
                    // The default avatar drawable is passed for both drawable arguments, together
                    // with the login manager's avatar mask image.
                    innerItem.icon.setImageUrl(iconUrl,R.drawable.avatar_default, R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Holds the four views of one inflated row. It is stored as the row's tag in getView.
         */
        public final class InnerItem
        {
            public TextView      name;
            public TextView      detail;
            public TextView      star;
            public SmartImageView icon;
        }
    }
}
