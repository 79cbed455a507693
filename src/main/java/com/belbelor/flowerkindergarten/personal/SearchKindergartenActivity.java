/*
 * Lets a user search for kindergartens and apply for a class for the current child, or view and
 * revoke a pending application. On creation the child is read from the intent's "obj" extra,
 * falling back to the application's current child, and doGetApply asks the server for that child's
 * application; its reply decides which of two layouts is shown. Without a pending application,
 * doGetAddress loads the district tree once into addressData, and the province, city and county
 * pickers read it. The keyword and chosen district ids then drive paged school searches whose rows
 * build up in schoolArray for the list adapter. A row's button loads that school's classes, a
 * picked class is applied for, and a successful apply or revoke calls doGetApply again so the
 * screen follows the server state.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

public class SearchKindergartenActivity extends BaseActivity implements OnClickListener {

    private TextView title = null;
    private TextView provinceTextView = null;
    private TextView cityTextView = null;
    private TextView countyTextView = null;
    private EditText editText = null;
    private PullToRefreshListView pullToRefreshListView = null;
    private ListView listView = null;
    private RelativeLayout searchLayout = null;
    private LinearLayout applyLayout = null;

    /**
     * Rows of the pending-application panel, filled by doGetApply as a string-resource label
     * followed by a value from the server's application object.
     */
    private TextView applySchool = null;
    private TextView applyClassOfSchool = null;
    private TextView applyChild = null;
    private TextView applyTime = null;
    private TextView applyStatus = null;

    /**
     * Child the screen acts for; its "stid" goes with the apply, lookup and revoke requests, and
     * those requests are sent without it if the child has none.
     */
    private JSONObject childObj = null;

    private ListAdapter adapter = null;

    /**
     * District ids picked in the dialogs, where -1 means not chosen and keeps that field out of
     * the search request. Picking a province resets city and county to -1, and picking a city
     * resets county.
     */
    private int provinceId = -1;
    private int cityId = -1;
    private int countyId = -1;
    /**
     * District tree from the server, keyed by parent id as a string: key "0" holds provinces, a
     * province id holds its cities and a city id holds its counties, each entry with "did" and
     * "dName". It stays empty until doGetAddress succeeds, so until then the pickers open nothing.
     */
    private JSONObject addressData = new JSONObject();

    /**
     * Search state: keyWord is captured when a search starts, and page is 1 for a new search and
     * grows by one per pull. schoolArray holds every loaded page for the adapter.
     */
    private String keyWord = "";
    private int page = 1;
    private JSONArray schoolArray = new JSONArray();
    /**
     * Classes of the school last asked for, replaced before the class picker opens and read again
     * by index when a class is chosen.
     */
    private JSONArray classArray = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kindergarten_search);

        applySchool = (TextView)findViewById(R.id.school);
        applyClassOfSchool = (TextView)findViewById(R.id.class_of_school);
        applyChild = (TextView)findViewById(R.id.child);
        applyTime = (TextView)findViewById(R.id.time);
        applyStatus = (TextView)findViewById(R.id.status);

        provinceTextView = (TextView)findViewById(R.id.province);
        cityTextView = (TextView)findViewById(R.id.city);
        countyTextView = (TextView)findViewById(R.id.county);
        editText = (EditText)findViewById(R.id.keyWord);
        searchLayout = (RelativeLayout)findViewById(R.id.search_layout);
        applyLayout = (LinearLayout)findViewById(R.id.apply_layout);
        title = (TextView)findViewById(R.id.title);

        pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pullToRefreshListView);
        // Only pulling at the list's end is enabled, so a pull always means loading the next page
        // of the current search.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request so doSearchSchool appends to the rows
                // already shown; keyWord and the district ids stay as the last search left them.
                page++;
                doSearchSchool();
            }
        });
        listView = pullToRefreshListView.getRefreshableView();
        // The adapter reads schoolArray directly, so later changes only need notifyDataSetChanged.
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);

        provinceTextView.setOnClickListener(this);
        cityTextView.setOnClickListener(this);
        countyTextView.setOnClickListener(this);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; any other action is still
                // consumed by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyWord = editText.getText().toString();
                    // A search needs a keyword or at least one chosen district; otherwise a toast
                    // is shown and no request is sent.
                    if (keyWord.length() == 0 && provinceId < 0 && cityId < 0 && countyId < 0) {
                        ToastShow("请至少输入一项信息");
                    } else {
                        // The open keyboard is closed, as the search button does; the window's input
                        // mode is set hidden only when it was left unspecified.
                        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        }
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // A new search restarts at page 1, which makes the success handler replace
                        // schoolArray instead of appending.
                        page = 1;
                        doSearchSchool();
                    }
                }
                return true;
            }
        });

        findViewById(R.id.search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar search button reads the keyword and starts again at page 1 without
                // the keyboard path's check that a field is filled.
                keyWord = editText.getText().toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                page = 1;
                doSearchSchool();
            }
        });

        findViewById(R.id.revoke).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revoking needs confirmation: only the positive button calls doRevokeApply, the
                // negative one just closes the dialog.
                Dialog alertDialog = new AlertDialog.Builder(SearchKindergartenActivity.this)
                        .setIcon(R.drawable.warning)
                        .setTitle(R.string.hint_revoke_apply)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                doRevokeApply();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });

        childObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
        // When the extra yields no object, the application-wide current child is used instead.
        if (childObj == null) {
            childObj = MyApplication.currentChild;
        }

        // The lookup runs at once and decides whether the search views or the application panel
        // are shown.
        doGetApply();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key goes through back, so both leave the screen the same way.
        back(null);
    }

    /**
     * Loads the whole district tree in one request. It is called from doGetApply only when the
     * child has no pending application. A success reply replaces addressData with its "data"
     * object and any other reply shows the server message; the spinner is hidden a second later on
     * both success and failure.
     */
    public void doGetAddress() {
        showProgress(null);
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "https://api.kindergarten.example/v1.7/client/listDistricts";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                // Only HTTP 200 bodies are parsed, and API.dueWithResponse judges the reply first;
                // when it rejects the reply the server message is shown instead.
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(SearchKindergartenActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                addressData = obj.getJSONObject("data");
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
                hideProgressAfter(1000);
            }
        });
    }

    /**
     * Posts the keyword, page and whichever district ids are set. For example, with only a
     * province picked and page 2, the request has token, deviceId, keyword, province and page=2
     * but no city or county.
     */
    public void doSearchSchool() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("keyword", keyWord);
        if (provinceId >= 0) {
            params.put("province", provinceId);
        }
        if (cityId >= 0) {
            params.put("city", cityId);
        }
        if (countyId >= 0) {
            params.put("county", countyId);
        }
        params.put("page", page);
        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "https://api.kindergarten.example/v1.7/school/listSchools";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);
                // The pull indicator is reset on failure as well as success, so the user can pull
                // again.
                pullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                pullToRefreshListView.onRefreshComplete();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(SearchKindergartenActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // Page 1 starts a fresh list; later pages are added to the end of
                                // the existing array, so the positions of earlier rows stay the
                                // same.
                                if (page == 1) {
                                    schoolArray = new JSONArray();
                                }
                                JSONArray array = obj.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    schoolArray.put(array.get(i));
                                }
                                adapter.notifyDataSetChanged();
                                // Scrolling back to the top happens only for a new search, not
                                // while paging.
                                if (page == 1) {
                                    pullToRefreshListView.getRefreshableView().smoothScrollToPosition(0);
                                }
                            }
                        } else {
                            ToastShow(obj.getString("message"));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Fetches the classes of school scid and lists their names in a picker. The names are built
     * from classArray in order, and the picker reads the "cid" at the same index, so a tapped name
     * always maps to its class id.
     */
    public void doGetClassList(int scid) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("scid", scid);
        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "https://api.kindergarten.example/v1.7/clasx/listClasses";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(SearchKindergartenActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // classArray is a field so the picker's click handler, which runs
                                // after this method returns, can read the chosen entry.
                                classArray = obj.getJSONArray("data");
                                String[] groups = new String[0];
                                try {
                                    groups = new String[classArray.length()];
                                    for (int i = 0; i < classArray.length(); i++) {
                                        groups[i] = classArray.getJSONObject(i).getString("name");
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                AlertDialog myDialog = new AlertDialog.Builder(SearchKindergartenActivity.this)
                                        .setTitle("请选择班级")
                                        .setItems(groups, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                try {
                                                    // which is the tapped row's index in groups, which
                                                    // matches the same index in classArray.
                                                    doApplyForClass(classArray.getJSONObject(which).getInt("cid"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).create();
                                myDialog.show();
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
     * Sends an application for class cid on behalf of the child's "stid". On success a toast is
     * shown and doGetApply reloads, so the screen shows whatever state the server now reports.
     */
    public void doApplyForClass(int cid) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("cid", cid);
        try {
            params.put("stid", childObj.getInt("stid"));
        } catch (Exception e) {
        }
        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "https://api.kindergarten.example/v1.7/gate/create";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(SearchKindergartenActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                ToastShow("申请成功");
                                doGetApply();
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
     * Asks for the child's application and picks the layout from the reply. Only a "data" object
     * whose status is 1 counts as pending: the apply panel is filled, the search views are hidden
     * and the title changes. If the status differs or "data" is not an object, isApplied stays
     * false, the search layout returns and doGetAddress loads the districts.
     */
    public void doGetApply() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        try {
            params.put("stid", childObj.getInt("stid"));
        } catch (Exception e) {
        }
        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "https://api.kindergarten.example/v1.7/gate/getByStudent";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(SearchKindergartenActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                obj.getString("data");
                                boolean isApplied = false;
                                try {
                                    JSONObject applyObj = obj.getJSONObject("data");
                                    if (applyObj.getInt("status") == 1) {
                                        isApplied = true;
                                        searchLayout.setVisibility(View.GONE);
                                        applyLayout.setVisibility(View.VISIBLE);
                                        // Because only status 1 reaches here, the status line
                                        // always shows the checking text after its label.
                                        applyStatus.setText(getString(R.string.apply_status) + getString(R.string.checking));
                                        applySchool.setText(getString(R.string.apply_school) + applyObj.getJSONObject("school").getString("name"));
                                        applyClassOfSchool.setText(getString(R.string.apply_class) + applyObj.getJSONObject("class").getString("name"));
                                        applyChild.setText(getString(R.string.apply_child) + applyObj.getString("name"));
                                        applyTime.setText(getString(R.string.apply_time) + applyObj.getString("created"));
                                        title.setText(R.string.apply_title);
                                        findViewById(R.id.search).setVisibility(View.GONE);//申请状态时不显示右上角的搜索按钮
                                    }
                                } catch (JSONException e) {
                                }
                                // Reached when status is not 1, or when reading the application
                                // object threw JSONException and the inner catch swallowed it.
                                if (!isApplied) {
                                    searchLayout.setVisibility(View.VISIBLE);
                                    applyLayout.setVisibility(View.GONE);
                                    title.setText(R.string.search_kindergarten);
                                    findViewById(R.id.search).setVisibility(View.VISIBLE);
                                    doGetAddress();
                                }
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
     * Withdraws the child's application by "stid"; on success doGetApply runs again, and the
     * search layout returns once the server stops reporting status 1.
     */
    public void doRevokeApply() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        try {
            params.put("stid", childObj.getInt("stid"));
        } catch (Exception e) {
        }
        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "https://api.kindergarten.example/v1.7/gate/revoke";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(SearchKindergartenActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                doGetApply();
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
     * Shows a picker for one district level: index 0 lists provinces under key "0", 1 lists cities
     * under the chosen province id, and any other value lists counties under the chosen city id.
     * For example, with provinceId 12 the city picker reads addressData key "12". When that key is
     * absent, as when city is opened before a province is picked (key "-1"), getJSONArray throws,
     * groups stays null and no dialog opens.
     */
    public void DialogShow(final int index) {
        if (addressData == null) {
            return;
        }
        String[] groups = null;
        try {
            JSONArray array;
            if (index == 0) {
                array = addressData.getJSONArray("0");
            } else if (index == 1) {
                array = addressData.getJSONArray(String.valueOf(provinceId));
            } else {
                array = addressData.getJSONArray(String.valueOf(cityId));
            }
            if (array != null) {
                groups = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    groups[i] = array.getJSONObject(i).getString("dName");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (groups == null) {
            return;
        }
        AlertDialog myDialog = new AlertDialog.Builder(SearchKindergartenActivity.this)
                .setTitle("请选择")
                .setItems(groups, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // Picking a level clears the ids and labels of the levels below it, so
                            // a county from an earlier city is never sent with a newly chosen
                            // province or city.
                            if (index == 0) {
                                cityId = -1;
                                countyId = -1;
                                // The entry is read again by which, the same index that built
                                // groups, so the id and label come from the tapped row.
                                provinceId = addressData.getJSONArray("0").getJSONObject(which).getInt("did");
                                provinceTextView.setText(addressData.getJSONArray("0").getJSONObject(which).getString("dName"));
                                cityTextView.setText("");
                                countyTextView.setText("");
                            } else if (index == 1) {
                                countyId = -1;
                                cityId = addressData.getJSONArray(String.valueOf(provinceId)).getJSONObject(which).getInt("did");
                                cityTextView.setText(addressData.getJSONArray(String.valueOf(provinceId)).getJSONObject(which).getString("dName"));
                                countyTextView.setText("");
                            } else {
                                countyId = addressData.getJSONArray(String.valueOf(cityId)).getJSONObject(which).getInt("did");
                                countyTextView.setText(addressData.getJSONArray(String.valueOf(cityId)).getJSONObject(which).getString("dName"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).create();
        myDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Maps each district label to its level index for DialogShow.
        switch (v.getId()) {
            case R.id.province:
                DialogShow(0);
                break;
            case R.id.city:
                DialogShow(1);
                break;
            case R.id.county:
                DialogShow(2);
                break;

            default:
                break;
        }
    }

    /**
     * Shows one row per school in schoolArray, with a button that starts the class lookup for that
     * row's "scid".
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // An empty or null array gives an empty list.
            return schoolArray == null ? 0 : schoolArray.length();
        }

        @Override
        public Object getItem(int arg0) {
            // Gives null when the array read throws JSONException, and getView then leaves the
            // texts unset.
            Object obj = null;
            try {
                obj = schoolArray.get(arg0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Rows are recycled through the InnerItem holder kept as the view's tag. The button
         * listener is attached only when a view is first inflated, so it reads the row position
         * from the button's tag, which is reset on every bind; a recycled row therefore always
         * acts on the school it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem innerItem;
            if (convertView == null) {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_search_kindergarten, null);

                innerItem.address = (TextView) convertView.findViewById(R.id.address);
                innerItem.title = (TextView) convertView.findViewById(R.id.title);
                innerItem.request = (Button) convertView.findViewById(R.id.request);

                innerItem.request.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is the Integer position set during binding, turned into text and
                        // parsed back.
                        int index = Integer.valueOf(v.getTag().toString());
                        final JSONObject obj = (JSONObject)getItem(index);
                        try {
                            doGetClassList(obj.getInt("scid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }

            final JSONObject obj = (JSONObject)getItem(position);
            // The position is set on every bind, including for recycled views, before the texts
            // are filled.
            innerItem.request.setTag(position);
			if (obj != null) {
				try {
					innerItem.title.setText(obj.getString("name"));
					innerItem.address.setText(obj.getString("address"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            return convertView;
        }

        /**
         * Holds a row's views so findViewById runs only when a row is first inflated.
         */
        public final class InnerItem {
            public TextView address;
            public TextView title;
            public Button request;
        }
    }
}
