/*
 * Shows the school in MyApplication.currentSchool in a form and, when the launching intent sets
 * "isChange", lets the user edit it and post the changes to the server. In edit mode onCreate
 * starts doGetAddress, which stores the district tree in addressData and turns the school's
 * province, city and county ids into names. DialogShow reads the same addressData to build pick
 * lists, and the ids it sets are the ones modifyKindergartenInfo sends. The type picker in onClick
 * stores a list position plus one in typeId, which is the reverse of the lookup onCreate uses to
 * show the type. In read-only mode typing is disabled and the save button and district row are
 * hidden. A successful save raises MyApplication.reloadModifyKindergartenInfo and closes the
 * screen.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenModifyActivity extends BaseActivity implements View.OnClickListener
{

    private EditText  nameEditText             = null;
    private TextView  typeTextView             = null;
    private TextView  provinceTextView         = null;
    private TextView  cityTextView             = null;
    private TextView  countyTextView           = null;
    private EditText  addressEditText          = null;
    private EditText  phoneEditText            = null;
    private EditText  descriptionEditText      = null;
    private EditText  urlEditText              = null;
    private EditText  weixinEditText           = null;
    private EditText  emailEditText            = null;
    private EditText  contactEditText          = null;
    /**
     * District tree keyed by parent id as a string: key "0" holds the provinces, a province's id
     * holds its cities and a city's id holds its counties, and each entry has a "did" id and a
     * "dName" label. It stays null until doGetAddress succeeds, and DialogShow does nothing while
     * it is null.
     */
    private JSONObject addressData             = null;
    /**
     * The district ids start at 0 and are filled from currentSchool. DialogShow sets them to -1
     * when a higher level is picked again, and modifyKindergartenInfo tests them against 0.
     */
    private int       provinceId               = 0;
    private int       cityId                   = 0;
    private int       countyId                 = 0;
    /**
     * Holds a 1-based position in types, so 0 means no type is set and the type is then left out
     * of the save request.
     */
    private int       typeId                   = 0;
    /**
     * Read once in onCreate. It decides whether listeners are attached (edit mode) or key
     * listeners are removed (read-only).
     */
    private boolean   isChange                 = false;
    /**
     * The order of the labels fixes the stored codes: typeId n is shown as types[n - 1], and
     * picking position p stores p + 1.
     */
    private final CharSequence types[]         =
                                                       { "幼儿园", "小学", "中学", "培训机构" };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden, and the window resizes when it opens so the lower fields can
        // still be reached.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_kindergarten_modify);

        nameEditText = (EditText) findViewById(R.id.school_name);
        typeTextView = (TextView) findViewById(R.id.school_type);
        provinceTextView = (TextView) findViewById(R.id.province);
        cityTextView = (TextView) findViewById(R.id.city);
        countyTextView = (TextView) findViewById(R.id.county);
        addressEditText = (EditText) findViewById(R.id.school_address);
        phoneEditText = (EditText) findViewById(R.id.phone);
        descriptionEditText = (EditText) findViewById(R.id.school_description);
        urlEditText = (EditText) findViewById(R.id.url);
        emailEditText = (EditText) findViewById(R.id.email);
        weixinEditText = (EditText) findViewById(R.id.weixin);
        contactEditText = (EditText) findViewById(R.id.contacts);

        // A missing extra gives false, so the screen opens read-only unless the caller asks for
        // editing.
        isChange = getIntent().getBooleanExtra("isChange", false);

        // One try block covers every field. The text fields check has() before reading, but the
        // four getInt calls do not, so a missing id key throws here and the fields after it keep
        // their layout defaults while that id and the later ones stay 0.
        try
        {
            if (MyApplication.currentSchool != null)
            {
                nameEditText
                        .setText(MyApplication.currentSchool.has("name") ? MyApplication.currentSchool
                                .getString("name") : "");
                addressEditText
                        .setText(MyApplication.currentSchool.has("address") ? MyApplication.currentSchool
                                .getString("address") : "");
                phoneEditText
                        .setText(MyApplication.currentSchool.has("tel") ? MyApplication.currentSchool
                                .getString("tel") : "");
                descriptionEditText
                        .setText(MyApplication.currentSchool.has("description") ? MyApplication.currentSchool
                                .getString("description") : "");
                provinceId = MyApplication.currentSchool.getInt("province");
                cityId = MyApplication.currentSchool.getInt("city");
                countyId = MyApplication.currentSchool.getInt("county");
                typeId = MyApplication.currentSchool.getInt("type");
                // Only 1 to types.length gives a label. For example typeId 2 shows types[1], while
                // 0 or 5 shows empty text.
                typeTextView
                        .setText(typeId > 0 && typeId <= types.length ? types[typeId - 1]
                                : "");
                urlEditText
                        .setText(MyApplication.currentSchool.has("website") ? MyApplication.currentSchool
                                .getString("website") : "");
                emailEditText
                        .setText(MyApplication.currentSchool.has("email") ? MyApplication.currentSchool
                                .getString("email") : "");
                weixinEditText
                        .setText(MyApplication.currentSchool.has("weixin") ? MyApplication.currentSchool
                                .getString("weixin") : "");
                contactEditText
                        .setText(MyApplication.currentSchool.has("contacts") ? MyApplication.currentSchool
                                .getString("contacts") : "");
            }
        } catch (JSONException e)
        {

        }

        // The district fetch starts before the listeners are set. The pickers still show nothing
        // until the response fills addressData, because DialogShow returns while it is null.
        if (isChange)
        {
            doGetAddress();

            provinceTextView.setOnClickListener(KindergartenModifyActivity.this);
            cityTextView.setOnClickListener(KindergartenModifyActivity.this);
            countyTextView.setOnClickListener(KindergartenModifyActivity.this);
            typeTextView.setOnClickListener(KindergartenModifyActivity.this);
            findViewById(R.id.do_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    modifyKindergartenInfo();
                }
            });
        } else
        {
            // A null key listener stops typing while the text stays visible. The district and type
            // views get no click listener in this branch, so they cannot be changed either.
            nameEditText.setKeyListener(null);
            addressEditText.setKeyListener(null);
            phoneEditText.setKeyListener(null);
            descriptionEditText.setKeyListener(null);
            urlEditText.setKeyListener(null);
            emailEditText.setKeyListener(null);
            weixinEditText.setKeyListener(null);
            contactEditText.setKeyListener(null);
            findViewById(R.id.do_button).setVisibility(View.GONE);
            findViewById(R.id.city_layout).setVisibility(View.GONE);

        }
    }

    public void modifyKindergartenInfo()
    {
        // Every path below hides this progress again: both network callbacks after 1000 ms, and
        // the empty-name branch at once.
        showProgress(null);
        RequestParams params = new RequestParams();
        // The remember token and the JPush registration id go with the request, as in the other
        // requests of these screens.
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));

        // The name is the only field checked before sending. The length is not trimmed, so a name
        // made only of spaces passes, while an empty name shows a toast and sends nothing.
        if (nameEditText.getText().toString().length() > 0)
        {
            params.put("name", nameEditText.getText().toString());
            params.put("province", provinceId);
            // Only positive ids are sent, so both the initial 0 and the -1 set after a province or
            // city change leave city or county out. Province is always sent, even when it is 0.
            if (cityId > 0)
            {
                params.put("city", cityId);
            }
            if (countyId > 0)
            {
                params.put("county", countyId);
            }
            if (typeId > 0)
            {
                params.put("type", typeId);
            }
            // These text fields are always sent, even when empty, so clearing a field in the form
            // sends an empty value.
            params.put("address", addressEditText.getText().toString());
            params.put("tel", phoneEditText.getText().toString());
            params.put("description", descriptionEditText.getText().toString());
            params.put("url", urlEditText.getText().toString());
            params.put("contacts", contactEditText.getText().toString());
            params.put("email", emailEditText.getText().toString());

            AsyncHttpClient client = new AsyncHttpClient();
            client.post("https://app.kindergarten.example/v1.7/school/modify", params,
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
                            // The progress is hidden as soon as any response arrives, before the
                            // status or body is checked.
                            hideProgressAfter(1000);
                            if (statusCode == 200)
                            {
                                String result = new String(responseBody);
                                JSONObject obj = API.stringToJSONObject(result);
                                try
                                {
                                    // The message is only compared with "success" when
                                    // API.dueWithResponse returns true. In every other case the
                                    // server's message text is shown as a toast.
                                    if (API.dueWithResponse(KindergartenModifyActivity.this,
                                            obj))
                                    {
                                        if (obj.getString("message")
                                                .equals("success"))
                                        {
                                            // The flag is left in MyApplication for other screens
                                            // to read. finish() is called directly, so the exit
                                            // prompt in back() is not shown after a save.
                                            MyApplication.reloadModifyKindergartenInfo = true;
                                            finish();
                                        } else
                                        {
                                            ToastShow(obj
                                                    .getString("message"));
                                        }
                                    } else
                                    {
                                        ToastShow(obj.getString("message"));
                                    }
                                } catch (Exception e)
                                {

                                }
                            }
                        }
                    });
        } else
        {
            hideProgressAfter(0);
            ToastShow("名称不能为空");
        }
    }

    // index: 0 = province, 1 = city, 2 = county
    public void DialogShow(final int index)
    {
        // Picks one level of addressData: key "0" for index 0, the current provinceId for index 1
        // and the current cityId for index 2. For example, with provinceId 11 the city list is
        // addressData["11"]. If that key is absent, for example cityId is -1 after a new province
        // was picked, getJSONArray throws, items stays null and no dialog opens.
        if (addressData != null)
        {
            JSONArray current = null;
            String items[] = null;
            try
            {
                if (index == 0)
                {
                    current = addressData.getJSONArray("0");
                } else if (index == 1)
                {
                    current = addressData
                            .getJSONArray(String.valueOf(provinceId));
                } else
                {
                    current = addressData.getJSONArray(String.valueOf(cityId));
                }

                if (current != null)
                {
                    // items[i] is taken from entry i of current, so the dialog's which value can
                    // be used to index the same array again in the click handler.
                    items = new String[current.length()];
                    for (int i = 0; i < current.length(); i++)
                    {
                        JSONObject item = current.getJSONObject(i);
                        items[i] = item.getString("dName");
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (items != null)
            {
                // The first entry is always shown as checked, whatever the current selection is,
                // and a tap applies the choice at once without a confirm button.
                AlertDialog myDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.please_choose))
                        .setSingleChoiceItems(items, 0,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        dialog.dismiss();
                                        try
                                        {
                                            // The handler looks the array up again with the ids as
                                            // they are now. This matches the dialog's list because
                                            // only this handler changes those ids while the dialog
                                            // is open.
                                            if (index == 0)
                                            {
                                                // Picking a province resets both lower ids to -1 and
                                                // clears their labels, so the next city list is read
                                                // under the new province's key.
                                                cityId = -1;
                                                countyId = -1;
                                                provinceId = addressData
                                                        .getJSONArray("0")
                                                        .getJSONObject(which)
                                                        .getInt("did");
                                                provinceTextView
                                                        .setText(addressData
                                                                .getJSONArray(
                                                                        "0")
                                                                .getJSONObject(
                                                                        which)
                                                                .getString(
                                                                        "dName"));
                                                cityTextView.setText("");
                                                countyTextView.setText("");
                                            } else if (index == 1)
                                            {
                                                // Picking a city first resets both lower ids. The
                                                // city id is then replaced by the picked entry's
                                                // did, and the county stays -1 until a county is
                                                // picked again.
                                                cityId = -1;
                                                countyId = -1;
                                                cityId = addressData
                                                        .getJSONArray(
                                                                String.valueOf(provinceId))
                                                        .getJSONObject(which)
                                                        .getInt("did");
                                                cityTextView.setText(addressData
                                                        .getJSONArray(
                                                                String.valueOf(provinceId))
                                                        .getJSONObject(which)
                                                        .getString("dName"));
                                                // Picking a city clears the county, which
                                                // belongs to the old city, until a county is
                                                // picked again.
                                                countyTextView.setText("");
                                            } else
                                            {
                                                // Picking a county changes only countyId and its
                                                // label. The province and city stay as they were.
                                                countyId = addressData
                                                        .getJSONArray(
                                                                String.valueOf(cityId))
                                                        .getJSONObject(which)
                                                        .getInt("did");
                                                countyTextView.setText(addressData
                                                        .getJSONArray(
                                                                String.valueOf(cityId))
                                                        .getJSONObject(which)
                                                        .getString("dName"));
                                            }
                                        } catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }).create();
                myDialog.show();
            }
        }
    }

    public void doGetAddress()
    {
        // The progress is hidden in onFailure and at the end of onSuccess. The hide there comes
        // after the status check, so it runs whatever the status is.
        showProgress(null);
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.kindergarten.example/v1.7/client/listDistricts", params,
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
                        if (statusCode == 200)
                        {
                            String result = new String(responseBody);
                            JSONObject obj = API.stringToJSONObject(result);
                            try
                            {
                                if (API.dueWithResponse(KindergartenModifyActivity.this, obj))
                                {
                                    if (obj.getString("message").equals(
                                            "success"))
                                    {
                                        // addressData is stored before the label lookups below. If
                                        // one of them throws, the pickers still work from the
                                        // stored tree.
                                        addressData = obj.getJSONObject("data");
                                        JSONArray provinceArray = addressData
                                                .getJSONArray("0");
                                        // The stored provinceId and cityId pick the city and
                                        // county arrays. If either key is absent, getJSONArray
                                        // throws, the catch ends the label filling, and labels
                                        // that were not reached keep their layout text.
                                        JSONArray cityArray = addressData
                                                .getJSONArray(String.valueOf(provinceId));
                                        JSONArray countyArray = addressData
                                                .getJSONArray(String.valueOf(cityId));
                                        // A linear search for the entry whose did equals the
                                        // stored id. The first match sets the label, and if
                                        // nothing matches the label is left unchanged.
                                        for (int i = 0; i < provinceArray
                                                .length(); i++)
                                        {
                                            if (provinceArray.getJSONObject(i)
                                                    .getInt("did") == provinceId)
                                            {
                                                // This is the same view as provinceTextView. The
                                                // city and county lookups below also find their
                                                // views by id again.
                                                TextView textView = (TextView) findViewById(R.id.province);
                                                textView.setText(provinceArray
                                                        .getJSONObject(i)
                                                        .getString("dName"));
                                                break;
                                            }
                                        }
                                        for (int i = 0; i < cityArray.length(); i++)
                                        {
                                            if (cityArray.getJSONObject(i)
                                                    .getInt("did") == cityId)
                                            {
                                                TextView textView = (TextView) findViewById(R.id.city);
                                                textView.setText(cityArray
                                                        .getJSONObject(i)
                                                        .getString("dName"));
                                                break;
                                            }
                                        }
                                        for (int i = 0; i < countyArray.length(); i++)
                                        {
                                            if (countyArray.getJSONObject(i)
                                                    .getInt("did") == countyId)
                                            {
                                                TextView textView = (TextView) findViewById(R.id.county);
                                                textView.setText(countyArray
                                                        .getJSONObject(i)
                                                        .getString("dName"));
                                                break;
                                            }
                                        }
                                    } else
                                    {
                                        ToastShow(obj.getString("message"));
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
                        hideProgressAfter(1000);
                    }
                });
    }

    @Override
    public void onClick(View v)
    {
        // Only the type and the three district views get this listener, and only in edit mode. The
        // save button uses its own anonymous listener.
        switch (v.getId())
        {
            case R.id.school_type:
            {
                // The type picker maps position which to typeId which + 1. For example which 2
                // stores typeId 3 and shows types[2].
                AlertDialog myDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.please_choose))
                        .setSingleChoiceItems(types, 0,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        dialog.dismiss();
                                        typeId = which + 1;
                                        typeTextView.setText(types[which]);
                                    }
                                }).create();
                myDialog.show();

                break;
            }
            case R.id.province:
            {
                DialogShow(0);
                break;
            }
            case R.id.city:
            {
                DialogShow(1);
                break;
            }
            case R.id.county:
            {
                DialogShow(2);
                break;
            }
            default:
                break;
        }

    }

    public void back(View v)
    {
        // Confirmation before leaving. OK closes the screen and drops any unsaved edits, and
        // Cancel only closes the dialog.
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.warning)
                .setTitle(getString(R.string.are_you_sure_exit_edit))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton)
                            {
                                dialog.dismiss();

                            }
                        }).create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // The back key always goes through the confirmation, in read-only mode as well.
        back(null);
    }

}
