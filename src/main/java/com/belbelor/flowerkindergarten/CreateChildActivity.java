/*
 * Lets a signed-in user either add a new child (name, gender, birthday, relationship and nickname)
 * or link to an existing child with an invitation code. A two-tab toggle sets isCreate and swaps
 * the two layouts, and the Complete button reads isCreate to pick the request. The "mode" intent
 * extra decides whether that toggle or a title is shown, and what follows a successful add. In
 * login or register mode the add chains into the student-list fetch, and then into a child switch
 * that opens MainActivity when exactly one child comes back. Binding always takes that same
 * list-and-switch route. Each request is an async POST carrying the remembered token and the push
 * registration ID, and its parsed JSON goes through API.dueWithResponse before "message" is read.
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.view.SegmentedGroup;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChildActivity extends BaseActivity {

    /**
     * Values expected in the "mode" intent extra. LOGIN_MODE and REGISTER_MODE make a successful
     * add go on to the list fetch, and PERSONAL_MODE swaps the toggle for a title. This activity
     * handles CHILD_MODE like any other mode that is not login or register.
     */
    public static final int LOGIN_MODE = 0;
    public static final int REGISTER_MODE = 1;
    public static final int PERSONAL_MODE = 2;
    public static final int CHILD_MODE = 3;

    /**
     * Form inputs bound in onCreate; the two invite fields feed doSendAccept, while the name,
     * relationship and nickname fields feed doManagerChild.
     */
    private EditText childNameEdit = null;
    private EditText nicknameEdit = null;
    private EditText relationshipEdit = null;
    private TextView child_birthday_edit = null;
    private EditText inviteNicknameEdit = null;
    private EditText inviteRelationshipEdit = null;
    private RadioButton boyRadioButton = null;
    private RadioButton girlRadioButton = null;

    /**
     * Gender code sent to the server: "1" for boy, "2" for girl, set only by the radio button
     * clicks, so a form where neither is tapped submits "1".
     */
    private String gender = "1";
    /**
     * Set as year-MM-DD only by the date dialog's OK button; while it is empty, the create path
     * refuses to submit.
     */
    private String birthday = "";

    /**
     * Stays -1 when the launching intent has no "mode" extra; then the toggle is shown and a
     * successful add reloads and closes, as in the non-login modes.
     */
    private int mode = -1;

    /**
     * Built once by dateDialogCreate in onCreate and shared by the birthday field and the dialog's
     * own buttons, so it must exist before any of those clicks.
     */
    public AlertDialog dateDialog = null;

    /**
     * True while the add-child tab is active; the Complete button uses it to choose between adding
     * a child and binding by code.
     */
    private boolean isCreate = true;

    private JSONArray relationshipArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and resizes the layout when it opens, so the form
        // fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_create_child);

        // Stored in a field because the network callbacks below read it long after onCreate
        // returns.
        mode = getIntent().getIntExtra("mode",-1);

        SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.child_segment);
        segmentedGroup.setTintColor(0xFFFFFFFF, Color.DKGRAY);

        childNameEdit = (EditText)findViewById(R.id.child_name_edit);
        nicknameEdit = (EditText)findViewById(R.id.nickname_edit);
        relationshipEdit = (EditText)findViewById(R.id.relationship_edit);
        child_birthday_edit = (TextView)findViewById(R.id.child_birthday_edit);
        inviteNicknameEdit = (EditText)findViewById(R.id.invite_nickname_edit);
        inviteRelationshipEdit = (EditText)findViewById(R.id.invite_relationship_edit);
        boyRadioButton = (RadioButton)findViewById(R.id.radioButton_boy);
        girlRadioButton = (RadioButton)findViewById(R.id.radioButton_girl);



        // Personal mode hides the create/invite toggle and shows a fixed title instead.
        if (this.mode == PERSONAL_MODE) {
            findViewById(R.id.child_segment).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.child_segment).setVisibility(View.VISIBLE);
            findViewById(R.id.title).setVisibility(View.GONE);
        }
        // radiobutton
        findViewById(R.id.radio_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switching tabs only flips isCreate and visibility; values typed into the hidden
                // layout stay there and are ignored on submit.
                isCreate = true;
                findViewById(R.id.create_child_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.invite_layout).setVisibility(View.GONE);

            }
        });
        findViewById(R.id.radio_right).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                isCreate = false;
                findViewById(R.id.create_child_layout).setVisibility(View.GONE);
                findViewById(R.id.invite_layout).setVisibility(View.VISIBLE);

            }
        });

        // 性別
        boyRadioButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gender = "1";

            }
        });

        girlRadioButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gender = "2";

            }
        });

        // 生日對話選單
        dateDialogCreate();
        // dateDialog was built by the call just above; every click shows that same dialog, so the
        // pickers keep their last values.
        child_birthday_edit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dateDialog.show();

            }
        });

        // 完成
        findViewById(R.id.complete).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Create path: only the birthday and gender are checked before "add" is sent with
                // stid "0"; the keyboard is hidden once the request is started.
                if (isCreate) {
                    String name = childNameEdit.getText().toString();
                    if (birthday.length() == 0 || gender.equals("0")) {
                        ToastShow(getString(R.string.please_write_full));
                    }
                    else {
                        doManagerChild("add","0", name, birthday, gender);

                        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(childNameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                else{
                    // Invite path: the code is read from the phone_edit view, and only an empty
                    // value is rejected before binding.
                    String code = ((TextView)findViewById(R.id.phone_edit)).getText().toString();

                    if (code.length() == 0)
                        ToastShow(getString(R.string.please_write_full));
                    else
                        doSendAccept(code);
                }


            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    // 生日選單
    public void dateDialogCreate(){

        // Builds the birthday picker dialog once; its OK button writes the chosen date into both
        // the birthday field and the visible text view.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(getString(R.string.choose_birthday));

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_numberpicker,
                (ViewGroup) findViewById(R.id.dialog_content));

        final NumberPicker numberPickerYear = (NumberPicker) view.findViewById(R.id.numberpicker_year);
        final NumberPicker numberPickerMonth = (NumberPicker) view.findViewById(R.id.numberpicker_month);
        final NumberPicker numberPickerDay = (NumberPicker) view.findViewById(R.id.numberpicker_day);

        // Years run from 1990 to the current year and start on the current year; months are 1 to
        // 12 and days are fixed at 1 to 31 for every month.
        numberPickerYear.setMinValue(1990);
        int currentYear = Integer.valueOf(DateDeal.getYear(new Date()));
        numberPickerYear.setMaxValue(currentYear);
        numberPickerYear.setValue(currentYear);
        numberPickerMonth.setMaxValue(12);
        numberPickerMonth.setMinValue(1);
        numberPickerDay.setMaxValue(31);
        numberPickerDay.setMinValue(1);


        Button okButton = (Button) view.findViewById(R.id.button_ok);
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);


        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String year  = String.valueOf(numberPickerYear.getValue());
                String month  = String.valueOf(numberPickerMonth.getValue());
                String day   = String.valueOf(numberPickerDay.getValue());
                // Zero-pads to two digits, so month 3 and day 7 become "03" and "07", and a
                // single-digit pick never yields an uneven date string.
                if (month.length() == 1)
                    month = "0" + month;
                if (day.length() == 1)
                    day = "0" + day;
                birthday = year + "-" + month + "-" + day;
                child_birthday_edit.setText(birthday);

                // cancel() dismisses the dialog without destroying it, so the birthday field can
                // show it again.
                dateDialog.cancel();

            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dateDialog.cancel();
            }
        });

        builder.setView(view);
        dateDialog = builder.create();
    }

    // back button
    public void onBackPressed() {
        // Reuses the View-taking back handler with a null view; both paths just finish the
        // activity.
        back(null);
    }

    public void back(View v){

        finish();

    }
    // Call api
    // 孩子管理
    public void doManagerChild(String action, String stid, String name, String birthday, String gender) {

        // Builds the request from the arguments plus the relationship and nickname fields, which
        // are read here rather than passed in.
        RequestParams params = new RequestParams();

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("action", action);
        params.put("stid", stid);
        params.put("name", name);
        params.put("birthday", birthday);
        params.put("gender", gender);
        params.put("title", relationshipEdit.getText().toString());
        params.put("nickname", nicknameEdit.getText().toString());


        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/student/create",params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int stateCode, Header[] header,
                                  byte[] responseBody) {
                // Progress is hidden on every reply; a non-200 code in onSuccess, or a failure,
                // leaves the screen as it is with no message.
                hideProgressAfter(1000);
                if (stateCode == 200) {

                    JSONObject obj = API.stringToJSONObject(new String(
                            responseBody));

                    try {
                        // When API.dueWithResponse rejects the reply, the server's message is
                        // shown; otherwise a "message" of "success" means the child was added.
                        if (API.dueWithResponse(CreateChildActivity.this, obj)) {


                            if (obj.getString("message").equals("success")) {

                                // Login and register flows continue into the list fetch, which may
                                // switch to the new child and open the main screen; other modes
                                // flag the user info and child list for reload, then close this
                                // screen.
                                if (mode == LOGIN_MODE || mode == REGISTER_MODE) {
                                    doGetGuardianshipStudentList();
                                }
                                else{
                                    MyApplication.reloadUserInfo = true;
                                    MyApplication.reloadChildList = true;
                                    ToastShow(getString(R.string.create_success));
                                    finish();
                                }

                                // The analytics event follows both branches; finish() does not
                                // stop this code, so it still runs and reads the current form
                                // text.
                                HashMap<String, String> childMap = new HashMap<String, String>();
                                childMap.put("name", childNameEdit.getText().toString());
                                childMap.put("relation", relationshipEdit.getText().toString());
                                MobclickAgent.onEvent(CreateChildActivity.this, "STUDENT_COUNT", childMap);
                            } else {


                                ToastShow(obj.getString("message"));
                            }

                        } else {



                            ToastShow(obj.getString("message"));


                        }
                    } catch (Exception e) {

                        // Any JSON error, such as a missing "message" key, is only printed, and
                        // the user sees no toast.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);


            }
        });

    }

    // 取得孩子資料
    public void doGetGuardianshipStudentList() {

        RequestParams params = new RequestParams();

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));


        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/student/listStudents",params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int stateCode, Header[] header,
                                  byte[] responseBody) {

                hideProgressAfter(1000);
                if (stateCode == 200) {

                    JSONObject obj = API.stringToJSONObject(new String(
                            responseBody));

                    try {
                        if (API.dueWithResponse(CreateChildActivity.this, obj)) {


                            if (obj.getString("message").equals("success")) {

                                // "data" holds the student list as a JSON string, which is parsed
                                // separately.
                                JSONArray childList = API.stringToJSONArray(obj.getString("data"));
                                // just one child: switch to it
                                if (childList != null && childList.length() == 1) {
                                    // With zero children or several, nothing happens here and this
                                    // screen stays open.
                                    doChangeStudent(childList.getJSONObject(0).getString("stid"));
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

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);


            }
        });


    }

    // 切換學生
    public void doChangeStudent(String stid){

        RequestParams params = new RequestParams();

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("stid", stid);


        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/student/changeStudent",params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int stateCode, Header[] header,
                                  byte[] responseBody) {

                hideProgressAfter(1000);
                if (stateCode == 200) {

                    JSONObject obj = API.stringToJSONObject(new String(
                            responseBody));

                    try {
                        if (API.dueWithResponse(CreateChildActivity.this, obj)) {


                            if (obj.getString("message").equals("success")) {

                                // On success, opens the main screen and finishes the activity held
                                // in NormalActivityGroup.myGroup; a reply other than "success"
                                // shows nothing.
                                Intent intent = new Intent(CreateChildActivity.this, MainActivity.class);
                                startActivity(intent);
                                NormalActivityGroup.myGroup.finish();


                            }

                        } else {





                            ToastShow(obj.getString("message"));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);


            }
        });

    }

    // 送出綁定訊息
    public void doSendAccept(String code) {

        RequestParams params = new RequestParams();

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        // The invitation code is sent with the relationship title and nickname typed in the invite
        // layout, not the create layout.
        params.put("code", code);
        params.put("title", inviteRelationshipEdit.getText().toString());
        params.put("nickname", inviteNicknameEdit.getText().toString());

        showProgress(null);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/relation/bind",params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int stateCode, Header[] header,
                                  byte[] responseBody) {
                hideProgressAfter(1000);
                // Any exception in this handler is swallowed without logging or a toast.
                try {
                    if (stateCode == 200) {

                        JSONObject obj = API.stringToJSONObject(new String(
                                responseBody));
                        if (API.dueWithResponse(CreateChildActivity.this, obj)) {



                            if (obj.getString("message").equals("success")) {
                                // After binding, the list is refreshed; with exactly one child
                                // this chains into doChangeStudent and the main screen.
                                doGetGuardianshipStudentList();
                            } else {




                                ToastShow(obj.getString("message"));
                            }

                        } else {








                            ToastShow(obj.getString("message"));
                        }
                    }
                }
                catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                hideProgressAfter(1000);


            }
        });


    }

}
