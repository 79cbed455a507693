/*
 * Runs a screen for writing a new class or school notice, or editing an existing one, with a
 * title, a body and up to nine pictures. onCreate links the nine picture slots and fills the form
 * either from the notice JSON passed in the intent (edit mode) or from a draft saved in
 * preferences (new mode). refresh then draws the slots from imageThumbnailsList. Picked pictures
 * are compressed on a background thread, which posts progress to mHandler; when compression ends,
 * doUploadImage sends the files one by one, appending each returned thumbnail and URL to two
 * index-aligned lists. The complete button then sends either the modify or the publish request
 * with the collected image URLs.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity.OnChooseImageListener;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布新的班级公告
 */
public class ClassNoticeCreateActivity extends BaseActivity {
    // Widget
    private EditText titleContent = null;
    /**
     * Each of these widget arrays holds nine entries, one per picture slot in the included layout.
     */
    private EditText content = null;
    private SmartImageView[] photos = null;
    private View[] photoOnes = null;
    private ImageButton[] deleteButtons = null;

    /**
     * imageThumbnailsList holds the thumbnails shown in the slots and imageUrlList the full URLs
     * sent with the notice; every add and remove touches both at the same index, so position i in
     * one matches position i in the other.
     */
    private List<String> imageThumbnailsList = new ArrayList<String>();
    private List<String> imageUrlList = new ArrayList<String>();
    /**
     * Local file paths returned by the picture chooser; compressionRunnable reads them.
     */
    private List<String> imagePathList = new ArrayList<String>();
    /**
     * Keys taken from each successful upload response; they are joined with commas and sent as the
     * "tag" value of every later upload.
     */
    private List<String> tagList = new ArrayList<String>();

    /**
     * Compressed files for the current batch, indexed by uploadPosition; a slot stays null if
     * compressing that picture threw.
     */
    private File images[] = null;
    private int uploadPosition = 0;
    private Thread uploadThread = null;
    /**
     * Number of pictures in the current batch, capped at nine; it is used as the divisor in the
     * progress texts.
     */
    private int imageOnceCount = 0;
    /**
     * Upper limit on pictures per notice; the add slot subtracts the current count from it to tell
     * the chooser how many more may be picked.
     */
    private int maxCount = 9;
    private boolean isModify = false;

    /**
     * The notice being edited, parsed from the intent; its "bid" identifies the notice in the
     * modify request.
     */
    private JSONObject detailObj = null;
    /**
     * Sent as forSchool "1" or "0" when publishing.
     */
    private boolean isSchool = false;

    // Listener
    private OnChooseImageListener chooseImageListener = null;
    /**
     * These three click listeners are built in onCreate before the first refresh, which hands them
     * to the slots.
     */
    private OnClickListener photoClickListener = null;
    private OnClickListener addImageClickListener = null;
    private OnClickListener deleteImageClickListener = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard starts hidden, and the window resizes when it opens so the fields stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_class_notice_create);

        // Widget
        titleContent = (EditText) findViewById(R.id.content1);
        content = (EditText) findViewById(R.id.content2);
        isModify = getIntent().getBooleanExtra("isModify", false);
        isSchool = getIntent().getBooleanExtra("isSchool", false);
        View photoNine = findViewById(R.id.photo_show);
        // Nine slots match the nine included photo layouts looked up just below.
        photoOnes = new View[9];
        photos = new SmartImageView[9];
        deleteButtons = new ImageButton[9];

        photoOnes[0] = photoNine.findViewById(R.id.photo_include_01);
        photoOnes[1] = photoNine.findViewById(R.id.photo_include_02);
        photoOnes[2] = photoNine.findViewById(R.id.photo_include_03);
        photoOnes[3] = photoNine.findViewById(R.id.photo_include_04);
        photoOnes[4] = photoNine.findViewById(R.id.photo_include_05);
        photoOnes[5] = photoNine.findViewById(R.id.photo_include_06);
        photoOnes[6] = photoNine.findViewById(R.id.photo_include_07);
        photoOnes[7] = photoNine.findViewById(R.id.photo_include_08);
        photoOnes[8] = photoNine.findViewById(R.id.photo_include_09);

        // Each picture and delete button is tagged with its slot index, so the shared listeners
        // can tell which image was tapped.
        for (int i = 0; i < 9; i++) {
            photos[i] = (SmartImageView) photoOnes[i].findViewById(R.id.photo);
            deleteButtons[i] = (ImageButton) photoOnes[i].findViewById(R.id.delete);

            photos[i].setTag(i);
            deleteButtons[i].setTag(i);
        }

        // In edit mode the form comes from the passed notice and the saved draft is not read; in
        // new mode initData restores the draft.
        if (isModify) {
            try {
                detailObj = API.stringToJSONObject(getIntent().getStringExtra("detailObj"));

                titleContent.setText(detailObj.getString("title"));
                content.setText(detailObj.getString("content"));

                // Each element of "images" gives one thumbnail and one URL, appended in step; a
                // JSONException stops the loop and leaves whatever was read so far.
                for (int i = 0; i < detailObj.getJSONArray("images").length(); i++) {
                    imageThumbnailsList.add(detailObj.getJSONArray("images").getJSONObject(i)
                            .getString("thumbnail"));
                    imageUrlList.add(detailObj.getJSONArray("images").getJSONObject(i)
                            .getString("url"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((TextView) findViewById(R.id.title)).setText(getString(R.string.modify_notice));
        } else {
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.create_notice));
            initData();
        }

        findViewById(R.id.complete_text).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden for both fields before the request starts.
                imm.hideSoftInputFromWindow(titleContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                imm.hideSoftInputFromWindow(content.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                if (isModify)
                    doModifyNotice();
                else
                    doAnnouncementNotice();
            }

        });

        // Removing the same index from both lists keeps them aligned, and refresh then redraws the
        // slots. With three images, deleting slot 1 moves the old third image into slot 1.
        deleteImageClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = Integer.valueOf(v.getTag().toString());

                imageUrlList.remove(index);
                imageThumbnailsList.remove(index);

                refresh();
            }

        };

        // Opens the pager with every URL wrapped as {"filePath": url} in a JSON array, plus the
        // URL of the tapped slot, found through the slot's tag.
        photoClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassNoticeCreateActivity.this, ImagePagerActivity.class);

                try {
                    JSONArray urlArray = new JSONArray();

                    for (int i = 0; i < imageUrlList.size(); i++)
                        urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));

                    intent.putExtra("filePath",
                            imageUrlList.get(Integer.valueOf(v.getTag().toString())));
                    intent.putExtra("images", urlArray.toString());
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };

        // The add slot opens the album only while fewer than nine thumbnails exist. With three
        // images already present, the chooser may pick at most six.
        addImageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageThumbnailsList.size() < 9) {
                    Intent intent = new Intent(ClassNoticeCreateActivity.this,
                            ChooseAlbumActivity.class);
                    intent.putExtra("maxCount", (maxCount - imageUrlList.size()));
                    startActivity(intent);
                }
            }
        };

        titleContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cutting the title back to 20 characters fires afterTextChanged again, but the
                // new length is 20, so it does not repeat. setSelection moves the cursor to the
                // end of the cut text.
                if (s.length() > 20) {
                    Toast.makeText(ClassNoticeCreateActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT)
                            .show();
                    titleContent.setText(s.subSequence(0, 20));
                    titleContent.setSelection(20);
                }
            }
        });

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same cut as the title, at 256 characters for the body.
                if (s.length() > 256) {
                    Toast.makeText(ClassNoticeCreateActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT)
                            .show();
                    content.setText(s.subSequence(0, 256));
                    content.setSelection(256);
                }
            }
        });

        // An empty selection is ignored. Otherwise the paths are stored and compression starts on
        // a new thread behind a progress dialog.
        chooseImageListener = new OnChooseImageListener() {

            @Override
            public void onChoose(List<String> list) {
                if (list.size() != 0) {
                    showProgress(getString(R.string.compress));
                    imagePathList = list;
                    uploadThread = new Thread(compressionRunnable);
                    uploadThread.start();
                }
            }
        };

        // First drawing of the slots, after both lists have been filled from the intent or the
        // draft.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the new-notice form is the draft. Modify mode leaves the saved draft as it was.
        if (!isModify)
            saveData();
    }

    /**
     * Stores the draft as four preference values, with each list joined by commas.
     */
    private void saveData() {
        setPreferencesValue("ClassNoticeTitle", titleContent.getText().toString());
        setPreferencesValue("ClassNoticeContent", content.getText().toString());
        setPreferencesValue("ClassNoticeUrls", API.join(imageUrlList, ","));
        setPreferencesValue("ClassNoticeThumbnails", API.join(imageThumbnailsList, ","));
    }

    /**
     * Reverses saveData. The lists are split only when the stored string is non-empty, because
     * splitting an empty string on "," gives one empty element, which would show as an empty
     * picture slot.
     */
    private void initData() {
        titleContent.setText(getPreferencesValue("ClassNoticeTitle"));
        content.setText(getPreferencesValue("ClassNoticeContent"));
        String noticeUrlsString = getPreferencesValue("ClassNoticeUrls");
        if (noticeUrlsString.length() > 0)
            imageUrlList = new ArrayList<String>(Arrays.asList(noticeUrlsString.split(",")));
        String noticeThumbnailsString = getPreferencesValue("ClassNoticeThumbnails");
        if (noticeThumbnailsString.length() > 0)
            imageThumbnailsList = new ArrayList<String>(Arrays.asList(noticeThumbnailsString
                    .split(",")));
    }

    /**
     * Each slot takes one of three states. Below the image count it shows a thumbnail with a
     * delete button, at the count it shows the add button, and above the count it is hidden. With
     * two thumbnails, slots 0–1 show pictures, slot 2 is the add button and slots 3–8 are gone.
     * With nine thumbnails no slot equals the count, so no add button appears.
     */
    public void refresh() {
        for (int i = 0; i < 9; i++) {
            if (i < imageThumbnailsList.size()) {
                photos[i].setVisibility(View.VISIBLE);
                photoOnes[i].setVisibility(View.VISIBLE);
                deleteButtons[i].setVisibility(View.VISIBLE);

                photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image,
                        R.drawable.loading_image);
                photos[i].setOnClickListener(photoClickListener);
                deleteButtons[i].setOnClickListener(deleteImageClickListener);
            } else if (i == imageThumbnailsList.size()) {
                photos[i].setVisibility(View.VISIBLE);
                photoOnes[i].setVisibility(View.VISIBLE);
                deleteButtons[i].setVisibility(View.GONE);

                photos[i].setImageResource(R.drawable.image_add_unfocused);
                photos[i].setOnClickListener(addImageClickListener);
            } else {
                // Empty Image
                photos[i].setVisibility(View.GONE);
                photoOnes[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * 修改通知
     */
    public void doModifyNotice() {
        // An empty title or body shows a message and sends nothing.
        if (titleContent.getText().length() <= 0) {
            Toast.makeText(ClassNoticeCreateActivity.this, getString(R.string.notice_title_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.getText().length() <= 0) {
            Toast.makeText(ClassNoticeCreateActivity.this,
                    getString(R.string.notice_content_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The images go as an array of the URLs already uploaded; local files are never sent here.
        String[] urlList = imageUrlList.toArray(new String[imageUrlList.size()]);
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));

        try {
            // If detailObj has no "bid", the request is still sent without it.
            params.put("bid", detailObj.getString("bid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("title", titleContent.getText());
        params.put("content", content.getText());
        params.put("images", urlList);

        showProgress(null);

        AsyncHttpClient client = new AsyncHttpClient();
        // On failure the progress dialog just closes after a second, with no message, and the form
        // stays open with its contents.
        client.post("https://app.example/v1.7/bulletin/modify", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                // Only a 200 response is parsed. API.dueWithResponse decides whether the result is
                // looked at; "success" sets the reload flags read elsewhere and closes the screen,
                // and any other message is shown.
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));

                    try {
                        if (API.dueWithResponse(ClassNoticeCreateActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // Reload Data
                                MyApplication.reloadNoticeList = true;
                                MyApplication.reloadNoticeInfo = true;

                                finish();
                            } else {
                                Toast.makeText(ClassNoticeCreateActivity.this,
                                        obj.getString("message"), Toast.LENGTH_SHORT).show();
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
     * 发送通知
     */
    public void doAnnouncementNotice() {
        // Same empty-field checks as the modify path, here using the EditText length directly.
        if (titleContent.length() <= 0) {
            Toast.makeText(ClassNoticeCreateActivity.this, getString(R.string.notice_title_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.length() <= 0) {
            Toast.makeText(ClassNoticeCreateActivity.this,
                    getString(R.string.notice_content_error), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] urlList = imageUrlList.toArray(new String[imageUrlList.size()]);
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        // isSchool from the intent picks the forSchool value.
        if (isSchool)
            params.put("forSchool", "1");
        else
            params.put("forSchool", "0");
        params.put("title", titleContent.getText().toString());
        params.put("content", content.getText().toString());
        params.put("images", urlList);

        showProgress(getString(R.string.notice_create_hint));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.example/v1.7/bulletin/publish", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                hideProgressAfter(1000);
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));

                    try {
                        if (API.dueWithResponse(ClassNoticeCreateActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                MyApplication.reloadNoticeList = true;

                                // Clearing the fields and both lists before finish matters because
                                // onDestroy saves the form as the draft in new mode. The stored
                                // draft is therefore empty, and the published notice does not come
                                // back next time.
                                titleContent.setText("");
                                content.setText("");

                                imageUrlList.clear();
                                imageThumbnailsList.clear();

                                finish();

                                // An analytics event with the current school's scid and the type
                                // CLASS_NOTIFY is recorded only when a current school is set.
                                if (MyApplication.currentSchool != null) {
                                    Map<String, String> notifyMap = new HashMap<String, String>();
                                    notifyMap.put("scid", MyApplication.currentSchool.getString("scid"));
                                    notifyMap.put("type", "CLASS_NOTIFY");
                                    MobclickAgent.onEvent(ClassNoticeCreateActivity.this, "SCHOOL_EVENT_COUNT", notifyMap);
                                }
                            } else {
                                // On a non-success message this path shows a fixed error string
                                // rather than the server message.
                                Toast.makeText(ClassNoticeCreateActivity.this,
                                        getString(R.string.announcement_notice_error),
                                        Toast.LENGTH_SHORT).show();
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
     * Runs on the thread started by chooseImageListener, so it touches no views and reports only
     * through mHandler.
     */
    private Runnable compressionRunnable = new Runnable() {

        @Override
        public void run() {
            if (imagePathList == null || imagePathList.size() == 0)
                return;

            // At most nine paths are compressed; any further paths in the list are skipped.
            imageOnceCount = 9;
            if (imagePathList.size() < 9)
                imageOnceCount = imagePathList.size();

            images = new File[imageOnceCount];

            for (int i = 0; i < imageOnceCount; i++) {
                // Temp files are named by batch index (0.jpg to 8.jpg) under API.TEMP_PATH, so
                // each batch reuses the same names.
                File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
                API.initFileAndDir(file);

                try {
                    images[i] = API.compressImageFromFile(imagePathList.get(i), file);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Message 0 carries the index just finished in arg1, for the progress text.
                Message startMsg = mHandler.obtainMessage();
                startMsg.what = 0;
                startMsg.arg1 = i;
                mHandler.sendMessage(startMsg);
            }

            // Message 1 is sent once after the loop to start uploading.
            Message startMsg = mHandler.obtainMessage();
            startMsg.what = 1;
            mHandler.sendMessage(startMsg);
        }
    };

    /**
     * This Handler is created with the activity on the main thread, so handleMessage runs there
     * and can update the dialog and start network calls.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For arg1 = 2 in a batch of 5, the text ends in "(3/5)".
            if (msg.what == 0)
                showProgress(getString(R.string.compress) + "(" + (msg.arg1 + 1) + "/"
                        + imageOnceCount + ")");
            else if (msg.what == 1) {
                // Uploading always starts from the first compressed file of the batch.
                uploadPosition = 0;
                showProgress(getString(R.string.uploading) + "(1/" + imageOnceCount + ")");
                doUploadImage();
            }
        }
    };

    /**
     * 上传图片
     */
    public void doUploadImage() {
        // Sends one compressed file per request. Each response callback calls this method again
        // for the next uploadPosition, so the uploads run one after another, never at once.
        RequestParams params = new RequestParams();
        String tags = "";

        // Joins the tags gathered so far, for example ["a", "b"] becomes "a,b"; with no tags the
        // value is an empty string.
        if (tagList.size() != 0) {
            tags = tagList.get(0);
            for (int i = 1; i < tagList.size(); i++) {
                tags += "," + tagList.get(i);
            }
        }

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("tag", tags);
        params.put("action", "4");
        try {
            // The current file is always sent under the key images[0], since each request carries
            // one picture.
            params.put("images[0]", images[uploadPosition], "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The picture could not be compressed, so it is missing from the notice.
            ToastShow(getString(R.string.upload_faild));
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The long timeout and keep-alive header apply only to this upload client.
        client.addHeader("Connection", "Keep-Alive");
        client.setTimeout(10000000);
        client.post("https://res.example/v1.7/image/upload", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // A failed upload adds nothing to the lists; the chain moves on to the
                        // next file, or closes the dialog after the last one.
                        ToastShow(getString(R.string.upload_faild));
                        showProgress(getString(R.string.picture_uploading) + (uploadPosition + 1)
                                + "/" + imageOnceCount + ")");

                        if (uploadPosition < (images.length - 1)) {
                            uploadPosition += 1;
                            doUploadImage();
                        } else
                            hideProgressAfter(1000);
                    }

                    @Override
                    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Only a 200 response whose message is "success" adds an image. Any
                            // other response still moves on to the next file.
                            if (stateCode == 200) {
                                JSONObject retObj = API.stringToJSONObject(new String(responseBody));

                                try {
                                    if (API.dueWithResponse(ClassNoticeCreateActivity.this, retObj))
                                        if (retObj.getString("message").equals("success")) {
                                            // Only the first entry of the "data" map is read. Its
                                            // key becomes a tag, and its value gives the URL and
                                            // the "480x480" thumbnail. Appending both in the same
                                            // step keeps the two lists aligned.
                                            JSONObject dataObj = retObj.getJSONObject("data");
                                            Map<String, Object> mapobj = API.getMapForJson(dataObj
                                                    .toString());
                                            Iterator<Entry<String, Object>> iterator = mapobj
                                                    .entrySet().iterator();

                                            Entry<String, Object> entry = iterator.next();
                                            tagList.add(entry.getKey().toString());

                                            JSONObject imageObj = API.stringToJSONObject(entry
                                                    .getValue().toString());
                                            imageThumbnailsList.add(imageObj
                                                    .getJSONObject("thumbnails").getString(
                                                            "480x480"));
                                            imageUrlList.add(imageObj.getString("url"));

                                            // The temp file is deleted only after its upload
                                            // succeeded.
                                            images[uploadPosition].delete();
                                        }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            showProgress(getString(R.string.picture_uploading) + (uploadPosition + 1)
                                    + "/" + imageOnceCount + ")");
                            // Redrawing here shows each new thumbnail as soon as its upload
                            // finishes.
                            refresh();

                            // With three files, positions 0, 1 and 2 are sent, then uploadPosition
                            // goes back to 0 and the dialog closes.
                            if (uploadPosition < (images.length - 1)) {
                                uploadPosition += 1;
                                doUploadImage();
                            } else {
                                uploadPosition = 0;
                                hideProgressAfter(1000);
                            }
                        } catch (Exception e) {
                            // Any exception thrown while handling a response closes the dialog and
                            // ends the chain, so the remaining files are not sent.
                            hideProgressAfter(1000);
                            ToastShow(getString(R.string.upload_faild));
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen's listener with ChooseImageActivity each time it resumes, so a
        // selection made in the chooser reaches this screen.
        ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same confirmation as the back button; back
        // ignores its view argument, so null is enough.
        back(null);
    }

    public void back(View view) {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        imm.hideSoftInputFromWindow(content.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // OK closes the screen, which in new mode saves the form as the draft through onDestroy;
        // Cancel only closes the dialog.
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.warning)
                .setTitle(getString(R.string.are_you_sure_exit_edit))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }
}
