/*
 * Shows a paged list of notices, either school-wide or for one class, fetched by HTTP POST and
 * kept in one JSONArray that the inner adapter reads directly. Pulling down asks for page 1 and
 * replaces the list; pulling up asks for the page after the last one merged and appends to it. The
 * isLoading flag allows one request at a time, and the shared MyApplication.reloadNoticeList flag
 * makes a fresh refresh run on resume or as soon as an in-flight reply lands. Tapping a row opens
 * a web or plain detail screen and marks that notice read in the local copy.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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

public class ClassNoticeActivity extends BaseActivity {

    /**
     * Chooses how the reply to the request sent next is applied: REFRESH replaces the list, MORE
     * appends to it. Each request keeps the mode it was sent with.
     */
    private static final int LOAD_MODE_REFRESH = 0;
    private static final int LOAD_MODE_MORE = 1;

    private ListView noticeListView = null;

    private ListAdapter adapter = null;

    /**
     * Data shared by the request callbacks, the adapter and the item click: a refresh swaps in a
     * new array object, a load-more appends to this one, and list positions index straight into
     * it.
     */
    private JSONArray array = new JSONArray();

    private TextView titleView = null;

    /**
     * Read from the intent; it picks the title, who sees the create button, the forSchool request
     * value and the flag passed on to the create and detail screens.
     */
    private boolean isSchool = false;
    /**
     * True from the moment a request is sent until its failure or success callback runs.
     */
    private boolean isLoading = false;

    private PullToRefreshScrollView pullToRefreshScrollView = null;

    /**
     * Set by each caller just before doNoticeList, which reads it once when the request is sent.
     */
    private int loadMode = LOAD_MODE_REFRESH;
    /**
     * Highest page merged into array. Refresh resets it to 1, and each non-empty load-more reply
     * adds one: with pages 1 and 2 loaded it is 2, so the next pull up asks for page 3; if page 3
     * comes back empty it stays 2.
     */
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_class_notice);

        titleView = (TextView)findViewById(R.id.title);

        pullToRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pullToRefreshScrollView);
        // BOTH enables pulling in either direction, and the labels below are set separately for
        // each direction.
        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The pull indicator is closed at once, so no spinner shows while the request
                // runs.
                pullToRefreshScrollView.onRefreshComplete();

                loadMode = LOAD_MODE_REFRESH;
                doNoticeList(1);
            }


            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                pullToRefreshScrollView.onRefreshComplete();

                loadMode = LOAD_MODE_MORE;
                // Asks for the page after the last one merged; page itself only moves when the
                // reply has data.
                doNoticeList(page + 1);
            }

        });


        isSchool = getIntent().getBooleanExtra("isSchool", false);
        if (isSchool) {
            titleView.setText(getString(R.string.kindergarten_notice));

            // In the school view only leaders get the create button; in the class view leaders and
            // teachers do.
            if (MyApplication.ROLE == MyApplication.ROLE_LEADER) {
                findViewById(R.id.notice).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice).setVisibility(View.GONE);
            }
        } else {
            titleView.setText(R.string.class_notice);

            if (MyApplication.ROLE == MyApplication.ROLE_LEADER || MyApplication.ROLE == MyApplication.ROLE_TEACHER) {
                findViewById(R.id.notice).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice).setVisibility(View.GONE);
            }
        }

        noticeListView = (ListView)findViewById(R.id.listView);
        adapter = new ListAdapter(this);
        noticeListView.setAdapter(adapter);

        // Built in code and handed to setEmptyView, so the ListView shows it whenever the adapter
        // count is zero. It is sized to the full screen pixel height to fill the scroll view.
        // Parents, and teachers in the school view, get the empty-list text, and the other roles
        // get the create prompt, matching who sees the create button for leaders, teachers and
        // parents.
        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(20);
        emptyView.setTextColor(getResources().getColor(R.color.light_grey));
        emptyView.setText((MyApplication.ROLE == MyApplication.ROLE_PARENT || (isSchool && MyApplication.ROLE == MyApplication.ROLE_TEACHER))?getString(R.string.empty_notice_list):getString(R.string.create_notice_list));
        emptyView.setVisibility(View.GONE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        emptyView.setHeight(dm.heightPixels);

        ((ViewGroup)noticeListView.getParent()).addView(emptyView);
        noticeListView.setEmptyView(emptyView);


        findViewById(R.id.notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassNoticeActivity.this, ClassNoticeCreateActivity.class);
                // Opens the create screen for a new notice, not an edit of an existing one.
                intent.putExtra("isModify", false);
                intent.putExtra("isSchool", isSchool);
                startActivity(intent);
            }

        });


        // The progress shown here is hidden by hideProgressAfter in whichever callback runs.
        showProgress(null);
        // First load, with loadMode still at its REFRESH default.
        doNoticeList(1);

        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // No header rows are added, so the clicked position is the array index.
                    JSONObject detailObj = array.getJSONObject(position);
                    // A notice with a non-empty url that is not the text null, compared without
                    // case, opens the web detail with the whole object as JSON; any other notice
                    // opens the plain detail by its bid.
                    if (detailObj.has("url") && detailObj.getString("url").length() > 0 && !detailObj.getString("url").equalsIgnoreCase("null")) {
                        Intent intent = new Intent(ClassNoticeActivity.this, ClassNoticeWebDetailActivity.class);
                        intent.putExtra("obj", detailObj.toString());
                        intent.putExtra("isSchool", isSchool);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ClassNoticeActivity.this, ClassNoticeDetailActivity.class);
                        intent.putExtra("bid", detailObj.getInt("bid"));
                        intent.putExtra("isSchool", isSchool);
                        startActivity(intent);
                    }

                    // The read mark is set after the new screen starts; onResume's
                    // notifyDataSetChanged redraws the row as read on return.
                    detailObj.put("read", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Sends one page request with pageIndex as the page value. The mode is copied into a final
     * local so the reply is applied the way the request was sent, whatever loadMode holds by then.
     */
    public void doNoticeList(int pageIndex) {
        // A call made while a request is in flight is dropped without notice. Both callbacks clear
        // isLoading; if either missed it, the list could never reload.
        if (!isLoading) {
            isLoading = true;
            final int mode = loadMode;
            // A refresh lists every notice made so far, so it is the reload that the flag asks for.
            if (mode == LOAD_MODE_REFRESH) {
                MyApplication.reloadNoticeList = false;
            }

            RequestParams params = new RequestParams();
            // Every request carries the login token and the push registration ID.
            params.put("token", MyApplication.mLoginManager.getRememberToken());
            params.put("deviceId", JPushInterface.getRegistrationID(mContext));
            params.put("page", pageIndex);
            if (isSchool) {
                params.put("forSchool", 1);
            } else {
                params.put("forSchool", 0);
            }

            // Leaders and teachers send allowModify true, parents false; any other role sends no
            // allowModify.
            if (MyApplication.ROLE == MyApplication.ROLE_LEADER || MyApplication.ROLE == MyApplication.ROLE_TEACHER) {
                params.put("allowModify", true);
            } else if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
                params.put("allowModify", false);
            }


            AsyncHttpClient client = new AsyncHttpClient();
            client.post("https://app.example/v1.7/bulletin/listBulletins", params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int stateCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    hideProgressAfter(1000);

                    isLoading = false;
                    // A reload asked for while this request was in flight runs now.
                    if (MyApplication.reloadNoticeList) {
                        loadMode = LOAD_MODE_REFRESH;
                        doNoticeList(1);
                    }
                }

                @Override
                public void onSuccess(int stateCode, Header[] headers, byte[] bytes) {
                    // Only a 200 reply is parsed; any other code skips to the progress and flag
                    // handling below.
                    if (stateCode == 200) {
                        JSONObject obj = API.stringToJSONObject(new String(bytes));
                        try {
                            // When API.dueWithResponse accepts the reply, the list changes only if
                            // message is exactly success; when it rejects it, the message is shown
                            // as a toast.
                            if (API.dueWithResponse(ClassNoticeActivity.this, obj)) {
                                if (obj.getString("message").equals("success")) {
                                    if (mode == LOAD_MODE_REFRESH) {
                                        // The adapter reads the field, so the new array object is
                                        // what it shows after the notify below.
                                        array = obj.getJSONArray("data");
                                        page = 1;
                                    } else {
                                        // An empty page on load-more means the end is reached;
                                        // page is left as is, so the next pull up asks for the
                                        // same page again.
                                        if (obj.getJSONArray("data").length() != 0) {
                                            page++;
                                            for (int i = 0; i < obj.getJSONArray("data").length(); i++) {
                                                array.put(obj.getJSONArray("data").getJSONObject(i));
                                            }
                                        } else {
                                            ToastShow(getString(R.string.load_all_hint));
                                        }
                                    }

                                    adapter.notifyDataSetChanged();

                                    // Runs after each reply with message success, whether or not
                                    // it added rows.
                                    MyApplication.mDataSyncManager.reloadHintData();
                                }
                            } else {
                                ToastShow(obj.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // These steps run for every success callback, whatever the status code or
                    // parse result.
                    hideProgressAfter(1000);

                    isLoading = false;
                    // A reload asked for while this request was in flight runs now.
                    if (MyApplication.reloadNoticeList) {
                        loadMode = LOAD_MODE_REFRESH;
                        doNoticeList(1);
                    }
                }
            });
        }
    }

    /**
     * Reads the activity's array on each call, so replacing or appending to it and then calling
     * notifyDataSetChanged is all it takes to update the rows.
     */
    public class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public Object getItem(int position) {
            Object bean = null;
            try {
                // An index outside the array throws JSONException here, so null is returned and
                // getView leaves the row unbound.
                bean = array.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return bean;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem innerItem = null;
            // View holder: a new row is inflated once and its child views found once, then kept in
            // the tag for recycled rows.
            if (convertView == null) {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_class_notice, null);
                innerItem.unreadImageView = (ImageView) convertView.findViewById(R.id.unread);
                innerItem.titleNameTextView = (TextView) convertView.findViewById(R.id.text_title);
                innerItem.timeNameTextView = (TextView) convertView.findViewById(R.id.text_time);
                innerItem.contentTextView = (TextView) convertView.findViewById(R.id.text_content);
                innerItem.lookTextView = (TextView) convertView.findViewById(R.id.text_look);
                innerItem.nameView = (TextView) convertView.findViewById(R.id.name);
                innerItem.readedView = (TextView) convertView.findViewById(R.id.readed);
                innerItem.totalCountTextView = (TextView) convertView.findViewById(R.id.total_count);
                innerItem.readCountTextView = (TextView) convertView.findViewById(R.id.read_count);

                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }

            // Reset on every bind, since a recycled row may have held another position.
            innerItem.lookTextView.setTag(position);

            JSONObject obj = (JSONObject) getItem(position);
            if (obj != null) {
                try {
                    // A notice with no read key counts as unread: the unread image shows, title
                    // and content are fake bold and the read label is hidden.
                    innerItem.unreadImageView.setVisibility(obj.has("read") && obj.getBoolean("read")?(View.GONE):(View.VISIBLE));
                    innerItem.titleNameTextView.setText(obj.getString("title"));
                    innerItem.titleNameTextView.getPaint().setFakeBoldText(!obj.has("read") || !obj.getBoolean("read"));
                    innerItem.nameView.setText(obj.getString("nickname"));
                    innerItem.contentTextView.setText(obj.getString("content"));
                    innerItem.contentTextView.getPaint().setFakeBoldText(!obj.has("read") || !obj.getBoolean("read"));
                    // Keeps the characters at indexes 5 through 15 of the created string.
                    innerItem.timeNameTextView.setText(obj.getString("created").substring(5, 16));
                    innerItem.readedView.setVisibility(obj.has("read") && obj.getBoolean("read")?(View.VISIBLE):(View.GONE));
                    // Read and total counts show only for roles other than parent and only when
                    // the keys exist: studentRead 12 and studentTotal 30 show 12 and /30.
                    // Otherwise both are set to empty text, which also clears a recycled row.
                    innerItem.readCountTextView.setText((MyApplication.ROLE != MyApplication.ROLE_PARENT && obj.has("studentRead"))?String.format("%d", obj.getInt("studentRead")):"");
                    innerItem.totalCountTextView.setText((MyApplication.ROLE != MyApplication.ROLE_PARENT && obj.has("studentTotal"))?String.format("/%d", obj.getInt("studentTotal")):"");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Holds the row's child views, found once when the row is inflated.
         */
        public final class InnerItem {
            public ImageView unreadImageView;
            public TextView titleNameTextView;
            public TextView timeNameTextView;
            public TextView contentTextView;
            public TextView lookTextView;
            public TextView nameView;
            public TextView readedView;
            public TextView totalCountTextView;
            public TextView readCountTextView;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key and back(View) both simply finish this activity.
        back(null);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (MyApplication.reloadNoticeList) {
            // onCreate's refresh has already cleared the flag. If a request made before leaving is
            // still in flight, this call is dropped by the isLoading guard and the flag stays set,
            // so that request's reply makes the reload.
            loadMode = LOAD_MODE_REFRESH;
            showProgress(null);
            doNoticeList(1);
        } else {
            // With no reload pending, rows are only redrawn, so read marks set by a row tap show
            // on return.
            adapter.notifyDataSetChanged();
        }
    }
}
