/*
 * Composes a class album post, made of either a set of photos or a single video plus a
 * description, and then publishes it as a new album or as a change to an existing one. Picked
 * images are compressed on a background thread into temporary files. Handler messages then start a
 * chain of single-file uploads, and each upload appends the returned URL and thumbnail to two
 * lists that are kept in step by index. A picked video follows the same path: compress, confirm
 * when off Wi-Fi, upload, and the result is stored in videoObj. GridAdapter renders the thumbnail
 * list, and the wake lock is held from the start of a compression until its upload chain ends or
 * fails. Publishing sends either the video URL or the photo URLs, never both.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.lalongooo.videocompressor.video.MediaController;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.VideoPlayerViewActivity;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is touched by the UI thread, by the compression threads and by the HTTP callbacks, and
 * the handler below carries every step that must run on the UI thread.
 */
public class ClassPhotoCreateActivity extends BaseActivity {

    private EditText titleContent = null;
    private GridView gridView = null;
    private GridAdapter adapter = null;
    private TextView photoCount = null;

    private FrameLayout videoLayout = null;
    private ImageButton playVideoButton = null;
    private SmartImageView videoThumbnail = null;

    /**
     * Holds the most recently started compression worker; it is replaced each time a new image
     * batch or video is picked.
     */
    private Thread uploadThread;
    /**
     * Created in onCreate; it is acquired at the start of each compression run and released when
     * the matching upload chain finishes, when a step fails, or when the user declines a
     * mobile-data upload.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Thumbnail URLs, parallel to imageUrlList: index i in both lists refers to the same photo, so
     * every add and remove below touches both lists at the same index.
     */
    private List<String> imageThumbnailsList = new ArrayList<String>();
    /**
     * Full-size photo URLs returned by the upload service or loaded from existing data; these are
     * what doCreatePhotos publishes and what the pager receives.
     */
    private List<String> imageUrlList = new ArrayList<String>();
    /**
     * Local file paths from the image chooser; the whole list is replaced by each new non-empty
     * selection.
     */
    private List<String> imagePathList = new ArrayList<String>();
    /**
     * Starts from the comma-separated "tags" extra in create mode, and grows by the key of each
     * successful image upload; it is joined into the "tag" field of every later upload.
     */
    private List<String> tagList = new ArrayList<String>();

    /**
     * Compressed temporary files for the current batch, one slot per image; a slot stays null if
     * its compression threw.
     */
    private File[] images = null;
    private File videoFile = null;//新文件
    private File originalVideoFile = null;//原始文件

    /**
     * Index into images of the file whose upload is in flight; the upload callbacks advance it.
     */
    private int uploadPosition = 0;
    /**
     * Size of the current batch, the smaller of the picked count and maxCount: 12 picked gives 12,
     * 40 picked gives 30.
     */
    private int imageOnceCount = 0;
    private ChooseImageActivity.OnChooseImageListener chooseImageListener = null;
    private View.OnClickListener photoClickListener = null;
    private View.OnClickListener addImageClickListener = null;

    /**
     * Upper bound on grid items; the add cell disappears once the thumbnail list reaches it.
     */
    private int maxCount = 30;
    /**
     * True when the intent asks to edit an existing album; it selects the modify endpoint and the
     * detailObj source.
     */
    private boolean isModify = false;
    private JSONObject detailObj = null;
    private JSONObject videoObj = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizing keeps the grid and text field above the keyboard, and the keyboard starts
        // hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_class_photo_create);

        // A dim-screen lock keeps the device awake through long compressions and uploads.
        mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ClassPhotoCreate");

        titleContent = (EditText)findViewById(R.id.content1);

        gridView = (GridView)findViewById(R.id.gridView);

        photoCount = (TextView)findViewById(R.id.photo_count);

        adapter = new GridAdapter(this);

        gridView.setAdapter(adapter);

        // Read before the branch below, which decides whether the form is filled from an existing
        // album or from intent extras.
        isModify = getIntent().getBooleanExtra("isModify",false);

        videoLayout = (FrameLayout)findViewById(R.id.video_layout);
        playVideoButton = (ImageButton)findViewById(R.id.play_button);
        videoThumbnail = (SmartImageView)findViewById(R.id.video_thumbnail);

        // Hides the keyboard first so the progress dialog shown by doCreatePhotos is not covered.
        findViewById(R.id.complete_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击完成
                //消除键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                //创建相册
                doCreatePhotos();
            }
        });

        // Builds a JSON array of {"filePath": url} entries for every photo and opens the pager on
        // the tapped one; the view tag holds the grid position set in getView.
        photoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassPhotoCreateActivity.this, ImagePagerActivity.class);
                try {
                    JSONArray urlArray = new JSONArray();

                    for(int i=0;i<imageUrlList.size();i++) {
                        urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
                    }

                    // The tag is the adapter position as text, so it indexes imageUrlList
                    // directly; this relies on the two lists staying the same length.
                    intent.putExtra("filePath",imageUrlList.get(Integer.valueOf(v.getTag().toString())));
                    intent.putExtra("images",urlArray.toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Acts only while the grid is below maxCount. Option 0 opens the album chooser, and option
        // 1 opens the system content picker filtered to video.
        addImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageThumbnailsList.size()<maxCount) {
                    CharSequence[] items = { getResources().getString(R.string.choode_picture), getResources().getString(R.string.choose_video)};
                    AlertDialog.Builder builder =new AlertDialog.Builder(ClassPhotoCreateActivity.this);
                    builder.setTitle(R.string.choice_dialog_title);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case 0: {
                                    Intent intent = new Intent(ClassPhotoCreateActivity.this, ChooseAlbumActivity.class);
                                    // Passes the remaining capacity: with 12 photos already
                                    // present, the chooser may return at most 30 - 12 = 18.
                                    intent.putExtra("maxCount",maxCount-imageUrlList.size());
                                    startActivity(intent);
                                    break;
                                }
                                case 1: {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("video/*");
                                    // The request code is the chosen item index, 1, which is
                                    // exactly the value onActivityResult tests for.
                                    startActivityForResult(Intent.createChooser(intent, ""), which);

                                    break;
                                }
                            }
                        }
                    });

                    Dialog dlg = builder.create();
                    dlg.setCanceledOnTouchOutside(true);
                    dlg.setCancelable(true);
                    dlg.show();
                }
            }
        };

        // Registered statically in onResume so the chooser can report back; an empty selection is
        // ignored, while a non-empty one replaces the path list and starts compression on a new
        // thread.
        chooseImageListener = new ChooseImageActivity.OnChooseImageListener() {
            @Override
            public void onChoose(List<String> list) {
                if(list.size()!=0) {
                    imagePathList = list;

                    uploadThread = new Thread(imageCompressionRunnable);
                    uploadThread.start();
                }
            }
        };

        titleContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the description at 256 characters; setText calls this watcher again, but
                // the text is then exactly 256 long, so it does not loop.
                if(s.length() > 256) {
                    Toast.makeText(ClassPhotoCreateActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
                    titleContent.setText(s.subSequence(0, 256));
                    titleContent.setSelection(256);
                }
            }
        });

        // Modify mode fills the form from the passed album JSON: the description, an optional
        // video object, and photos as url/thumbnail pairs appended in the same order.
        if(isModify) {
            detailObj = API.stringToJSONObject(getIntent().getStringExtra("detailObj"));

            try {
                titleContent.setText(detailObj.getString("description"));

                ((TextView)findViewById(R.id.title)).setText(getString(R.string.modify_photo));

                videoObj = detailObj.has("video") ? detailObj.getJSONObject("video") : null;

                JSONArray photoArray = detailObj.has("photos") ? detailObj.getJSONArray("photos") : null;
                // The null check sits in the loop condition, so an album without "photos" simply
                // adds nothing.
                for (int i = 0; (photoArray != null) && i < photoArray.length(); i++) {
                    imageUrlList.add(photoArray.getJSONObject(i).getString("url"));
                    imageThumbnailsList.add(photoArray.getJSONObject(i).getString("thumbnail"));
                }

                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            ((TextView)findViewById(R.id.title)).setText(getString(R.string.create_photo));

            // Create mode seeds tagList from the "tags" extra; an absent or empty extra gives an
            // empty list rather than a list holding one empty string.
            String tag = getIntent().getStringExtra("tags")!=null?getIntent().getStringExtra("tags"):"";

            tagList = tag.length()>0?new ArrayList<String>(Arrays.asList(getIntent().getStringExtra("tags").split(","))):new ArrayList<String>();//如果有的话，默认加了tag

            initData();
        }

        // A non-empty video wins over photos: the grid is hidden and the counter shows one video.
        if(videoObj!=null && videoObj.length()>0) {
            videoLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            photoCount.setText(String.format(getString(R.string.count_video), 1));

            try {
                String thumbPath = videoObj.getString("thumbnail");
                // Relative thumbnail paths are prefixed with the API host, while absolute http or
                // https URLs are used as they are.
                if (!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
                    thumbPath = String.format("%s%s", "https://api.school.example", thumbPath);
                }

                videoThumbnail.setImageUrl(thumbPath);
            } catch (JSONException e) {
            }
        }
        else {
            videoLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            photoCount.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including after a successful publish, which has already cleared
        // the lists and the title.
        saveData();//保存数据
    }

    /**
     * Stores the title and the comma-joined URL and thumbnail lists under fixed preference keys.
     */
    private void saveData() {
        setPreferencesValue("ClassPhotoTitle", titleContent.getText().toString());
        setPreferencesValue("ClassPhotoUrls", API.join(imageUrlList,","));
        setPreferencesValue("ClassPhotoThumbnails", API.join(imageThumbnailsList,","));
    }

    /**
     * Restores photo and video data from intent extras that use the same key names saveData writes
     * to preferences.
     */
    private void initData() {
        String classPhotoUrlsString = getIntent().getStringExtra("ClassPhotoUrls");
        if(classPhotoUrlsString!=null && classPhotoUrlsString.length()>0) {
            // Wrapped in ArrayList because Arrays.asList is fixed-size, and the later add and
            // remove calls on these lists would otherwise throw.
            imageUrlList = new ArrayList<String>(Arrays.asList(classPhotoUrlsString.split(",")));
        }

        String classPhotoThumbnailsString = getIntent().getStringExtra("ClassPhotoThumbnails");
        if(classPhotoThumbnailsString!=null && classPhotoThumbnailsString.length()>0) {
            imageThumbnailsList = new ArrayList<String>(Arrays.asList(classPhotoThumbnailsString.split(",")));
        }

        // Refreshes the grid after the lists are replaced, because the adapter reads the fields
        // directly.
        adapter.notifyDataSetChanged();

        videoObj = API.stringToJSONObject(getIntent().getStringExtra("video"));
    }

    /**
     * Opens the player with the whole video object serialized as a string; it does nothing when no
     * video is attached.
     */
    public void playButtonClicked(View v) {
        if(videoObj!=null && videoObj.length()>0) {
            Intent intent = new Intent(this, VideoPlayerViewActivity.class);
            intent.putExtra("video",videoObj.toString());
            startActivity(intent);
        }
    }

    /**
     * Dropping videoObj makes doCreatePhotos fall back to sending photos, and the grid and photo
     * counter come back.
     */
    public void deleteButtonClicked(View v) {
        videoObj = null;
        videoLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        photoCount.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));
    }

    //创建相册
    public void doCreatePhotos() {
        // Publishing needs at least one photo URL or a non-empty video object; otherwise only a
        // hint is shown.
        if(imageUrlList.size()==0 && (videoObj==null || videoObj.length()==0)) {
            ToastShow(getString(R.string.add_photo_hint));
        }
        else {
            RequestParams params = new RequestParams();
            params.put("token", MyApplication.mLoginManager.getRememberToken());
            // Sends the push registration ID of this device alongside the login token.
            params.put("deviceId", JPushInterface.getRegistrationID(mContext));
            params.put("description", titleContent.getText().toString());

            // Video and photos are mutually exclusive in the request: when a video is present,
            // only its URL is sent.
            if (videoObj != null && videoObj.length() > 0) {
                try {
                    params.put("video", videoObj.getString("url"));
                } catch (JSONException e) {
                }
            } else {
                String[] urlList = imageUrlList.toArray(new String[imageUrlList.size()]);
                params.put("photos", urlList);
            }

            String url;

            // Editing adds the existing album id "paid" and targets the modify endpoint; creating
            // targets publish.
            if (isModify) {
                try {
                    params.put("paid", detailObj.getInt("paid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                url = "/v1.7/album/modify";
            } else {
                url = "/v1.7/album/publish";
            }

            showProgress(getString(R.string.photo_publishing));

            AsyncHttpClient client = new AsyncHttpClient();
            client.post("https://api.school.example" + url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                    hideProgressAfter(1000);
                }

                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] data) {
                    hideProgressAfter(1000);

                    // Only a 200 body is parsed; any other status just lets the progress dialog
                    // close.
                    if (stateCode == 200) {
                        JSONObject obj = API.stringToJSONObject(new String(data));

                        try {
                            // dueWithResponse must accept the response, and its "message" must
                            // read "success"; any other message is shown as a toast.
                            if (API.dueWithResponse(ClassPhotoCreateActivity.this, obj)) {
                                if (obj.getString("message").equals("success")) {
                                    // Sets an application-wide flag marking the album list as
                                    // changed.
                                    MyApplication.reloadPhotoList = true;

                                    // Clearing before finish means the saveData call in onDestroy
                                    // stores empty values instead of the published content.
                                    imageUrlList.clear();
                                    imageThumbnailsList.clear();
                                    titleContent.setText("");
                                    finish();

                                    // Logs an analytics event tagged with the current school id
                                    // and the CLASS_PHOTO type, only when a school is selected.
                                    if (MyApplication.currentSchool != null) {
                                        HashMap<String, String> photoMap = new HashMap<String, String>();
                                        photoMap.put("scid", MyApplication.currentSchool.getString("scid"));
                                        photoMap.put("type", "CLASS_PHOTO");
                                        MobclickAgent.onEvent(ClassPhotoCreateActivity.this, "SCHOOL_EVENT_COUNT", photoMap);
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
    }

    //多合一图片压缩/上传
    private Runnable imageCompressionRunnable = new Runnable() {
        // Runs on uploadThread; it must not touch views directly, so every UI step goes through
        // mHandler.
        @Override
        public void run() {
            if (imagePathList!=null && imagePathList.size()!=0) {
                // The wake lock taken here is released when the last image response arrives.
                mWakeLock.acquire();
                // Limits the batch to maxCount: for example, 40 paths compress only the first 30.
                imageOnceCount = maxCount;

                if (imagePathList.size() < maxCount) {
                    imageOnceCount = imagePathList.size();
                }

                images = new File[imageOnceCount];

                for (int i = 0; i < imageOnceCount; i++) {
                    // A what=0 message with the index lets the handler show progress such as
                    // "3/12" for i = 2.
                    Message startMsg = mHandler.obtainMessage();
                    startMsg.what = 0;
                    startMsg.arg1 = i;
                    mHandler.sendMessage(startMsg);

                    // Temp files are named by batch index, for example "<TEMP_PATH>/4.jpg" for i =
                    // 4, so each new batch reuses the same names.
                    File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
                    API.initFileAndDir(file);

                    try {
                        // A failure is only printed, which leaves images[i] null for that slot.
                        images[i] = API.compressImageFromFile(imagePathList.get(i), file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sent once after every file in the batch has been processed; the handler resets
                // uploadPosition and starts the upload chain on the UI thread.
                Message startMsg = mHandler.obtainMessage();
                startMsg.what = 1;
                startMsg.arg1 = 0;
                mHandler.sendMessage(startMsg);
            }
        }
    };

    /**
     * Uploads only images[uploadPosition], one file per request. Each callback advances the
     * position and calls this method again until the last index, so the uploads run strictly one
     * after another rather than in parallel.
     */
    public void doUploadImage() {
        RequestParams params = new RequestParams();

        // Joins tagList with commas, so ["a","b","c"] becomes "a,b,c"; an empty list sends an
        // empty string.
        String tags = "";
        if (tagList.size() != 0) {
            tags = tagList.get(0);
            for (int i = 1; i < tagList.size(); i++) {
                tags += ("," + tagList.get(i));
            }
        }

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("tag", tags);
        params.put("action", "5");

        try {
            params.put("images[0]", images[uploadPosition], "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection","Keep-Alive");
        // The timeout is 10,000,000 ms, about 2.8 hours, so large images on slow links are not cut
        // off.
        client.setTimeout(10000000);

        client.post("https://res.school.example" + "/v1.7/image/upload", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                // On failure the chain still moves to the next file; after the last file it hides
                // progress and releases the wake lock.
                showProgress(getString(R.string.picture_uploading) + String.format("%d/%d", uploadPosition + 1, imageOnceCount));

                if (uploadPosition < images.length - 1) {
                    uploadPosition++;
                    doUploadImage();
                } else {
                    hideProgressAfter(1000);
                    mWakeLock.release();
                }
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                try {
                    if (stateCode == 200) {
                        JSONObject retObj = API.stringToJSONObject(new String(data));

                        try {
                            if (API.dueWithResponse(ClassPhotoCreateActivity.this, retObj)) {
                                if(retObj.getString("message").equals("success")) {
                                    // The result is read from the first entry of the "data"
                                    // object: its key joins tagList, and its value holds the image
                                    // URL and the 480x480 thumbnail.
                                    JSONObject dataObj = retObj.getJSONObject("data");
                                    Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
                                    Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
                                    Map.Entry entry = iterator.next();

                                    tagList.add(entry.getKey().toString());

                                    JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());

                                    // The thumbnail and the URL are appended together so the two
                                    // lists keep matching indices.
                                    imageThumbnailsList.add(imageObj.getJSONObject("thumbnails").getString("480x480"));
                                    imageUrlList.add(imageObj.getString("url"));

                                    adapter.notifyDataSetChanged();

                                    // The temp file is deleted only after a successful response.
                                    images[uploadPosition].delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Shows one-based progress: uploadPosition 2 of imageOnceCount 5 displays
                    // "3/5".
                    showProgress(getString(R.string.picture_uploading) + String.format("%d/%d", uploadPosition + 1, imageOnceCount));
                    photoCount.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));

                    // The chain ends at images.length - 1; the position then resets to 0 for the
                    // next batch.
                    if (uploadPosition < images.length - 1) {
                        uploadPosition++;
                        doUploadImage();
                    } else {
                        uploadPosition = 0;
                        hideProgressAfter(1000);

                        mWakeLock.release();
                    }
                } catch (Exception e) {
                    hideProgressAfter(1000);
                    ToastShow(getString(R.string.upload_faild));
                }
            }
        });
    }

    /**
     * Compresses originalVideoFile into a new MP4 on this background thread, reporting progress
     * with what=2. If the output is at most 30 MiB it posts what=3 to begin upload; otherwise, or
     * when conversion fails, it releases the wake lock and posts what=-1 with a message.
     */
    private Runnable videoCompressionRunnable = new Runnable() {
        @Override
        public void run() {
            if(originalVideoFile!=null && originalVideoFile.exists()) {
                mWakeLock.acquire();

                // The output name is VIDEO_ followed by a yyyyMMdd_HHmmss timestamp; Locale.US
                // keeps the digits ASCII.
                String destFile = Environment.getExternalStorageDirectory() + File.separator + "VideoCompressor/Compressed Videos/VIDEO_" +
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";

                videoFile = new File(destFile);
                API.initFileAndDir(videoFile);

                // convertVideo blocks this thread until it finishes and returns whether it
                // succeeded.
                boolean ret = MediaController.getInstance().convertVideo(originalVideoFile.getAbsolutePath(), destFile, new MediaController.VideoCompressListener() {
                    @Override
                    public void onCompressStart() {
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = 2;
                        startMsg.arg1 = 0;
                        mHandler.sendMessage(startMsg);
                    }

                    @Override
                    public void onCompressProgress(long current, long max) {
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = 2;
                        // Converts progress to a percentage, so current 30 of max 120 gives 25; a
                        // max of 0 reports 0 instead of dividing by zero.
                        startMsg.arg1 = (max>0) ? (int) (100*current/max) : 0;
                        mHandler.sendMessage(startMsg);
                    }

                    @Override
                    public void onCompressEnd() {
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = 2;
                        startMsg.arg1 = 100;
                        mHandler.sendMessage(startMsg);
                    }
                });

                hideProgressAfter(1000);

                if(ret && videoFile.exists()) {
                    // The limit is 1024 * 1024 * 30 = 31,457,280 bytes of compressed output.
                    if (videoFile.length() > 1024 * 1024 * 30) {
                        mWakeLock.release();
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = -1;
                        startMsg.obj = getString(R.string.video_file_too_big);
                        mHandler.sendMessage(startMsg);
                    } else {
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = 3;
                        startMsg.arg1 = 0;
                        mHandler.sendMessage(startMsg);
                    }
                }
                else {
                    mWakeLock.release();
                    Message startMsg = mHandler.obtainMessage();
                    startMsg.what = -1;
                    startMsg.obj = getString(R.string.video_compress_failed);
                    mHandler.sendMessage(startMsg);
                }
            }
        }
    };

    /**
     * Sends the compressed video as a single multipart request with action "3". Both callbacks
     * release the wake lock, because this request is the end of the video path.
     */
    public void doUploadVideo() {
        RequestParams params = new RequestParams();

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("action", "3");

        try {
            params.put("videos[0]", videoFile, "video/mp4");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection","Keep-Alive");
        client.setTimeout(10000000);

        client.post("https://res.school.example" + "/v1.7/video/upload", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                hideProgressAfter(1000);
                mWakeLock.release();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                hideProgressAfter(1000);
                mWakeLock.release();

                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(ClassPhotoCreateActivity.this, retObj)) {
                            if(retObj.getString("message").equals("success")) {
                                JSONObject dataObj = retObj.getJSONObject("data");
                                Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
                                Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
                                Map.Entry entry = iterator.next();

                                // The first entry of "data" becomes the new videoObj, replacing
                                // any earlier video.
                                videoObj = API.stringToJSONObject(entry.getValue().toString());

                                try {
                                    // The 480x480 thumbnail is made absolute, shown, and stored
                                    // under "thumbnail", the same key onCreate reads for an
                                    // existing video.
                                    String thumbPath = videoObj.getJSONObject("thumbnails").getString("480x480");
                                    if (!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
                                        thumbPath = String.format("%s%s", "https://api.school.example", thumbPath);
                                    }

                                    videoThumbnail.setImageUrl(thumbPath);
                                    videoObj.put("thumbnail",thumbPath);
                                } catch (JSONException e) {
                                }

                                // The compressed copy is deleted once the server has accepted it.
                                videoFile.delete();

                                photoCount.setText(String.format(getString(R.string.count_video), 1));

                                videoLayout.setVisibility(View.VISIBLE);
                                gridView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            ToastShow(retObj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reports upload progress as a percentage: 512 of 2048 bytes shows 25%, values at or
            // past the total show 100%, and an unknown total shows 0%.
            public void onProgress (long current,long total) {
                showProgress(getString(R.string.video_uploading)+String.format("%d%%",(total>0 && current>0)?(current>=total?100:100*current/total):0));
            }
        });
    }

    /**
     * Runs every UI step for the background work: -1 shows a toast, 0 and 2 update compression
     * progress, 1 starts image uploads, and 3 begins the video upload.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what==-1) {
                ToastShow(msg.obj.toString());
            }
            else if (msg.what == 0) {
                showProgress(getString(R.string.compress) + String.format("%d/%d",msg.arg1+1,imageOnceCount));
            }
            else if(msg.what == 1) {
                uploadPosition = 0;
                showProgress(getString(R.string.uploading) + String.format("%d/%d",msg.arg1+1,imageOnceCount));
                doUploadImage();
            }
            else if(msg.what==2) {
                showProgress(getString(R.string.video_compress)+ String.format("%d%%",msg.arg1));
            }
            else if(msg.what==3) {
                // Off Wi-Fi, the user must confirm first; the title shows the size in MB, so
                // 15,728,640 bytes shows as 15.0.
                if(API.getNetworkType(ClassPhotoCreateActivity.this)!= ConnectivityManager.TYPE_WIFI) {
                    Dialog alertDialog = new AlertDialog.Builder(ClassPhotoCreateActivity.this).
                            setIcon(R.drawable.warning).
                            setTitle(getString(R.string.are_you_sure_upload_video,videoFile.length()/1024.0f/1024.0f)).
                            setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    // arg1 is 0 for what=3, so the upload dialog opens at 0%.
                                    showProgress(getString(R.string.video_uploading)+String.format("%d%%",msg.arg1));
                                    doUploadVideo();
                                }
                            }).
                            setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // cancel, unlike dismiss, fires the OnCancelListener below,
                                    // which releases the wake lock taken for compression.
                                    dialog.cancel();
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Not uploaded: the wake lock taken for the compression is released.
                                    mWakeLock.release();
                                }
                            }).create();
                    alertDialog.show();
                }
                else {
                    showProgress(getString(R.string.video_uploading)+String.format("%d%%",msg.arg1));
                    doUploadVideo();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the video picker started from the add dialog; a null result intent is
        // ignored.
        if (requestCode == 1 && data!=null) {
            Uri uri = GetPathFromUri.formatUri(this, data.getData());
            if (uri != null) {
                try {
                    // The content Uri is reformatted into a URI that File accepts; a malformed one
                    // is silently ignored.
                    originalVideoFile = new File(new URI(uri.toString()));
                    // Rejects sources larger than 300 MiB (314,572,800 bytes) before compressing.
                    if (originalVideoFile.length() > 1024 * 1024 * 300) {
                        ToastShow("视频文件太大了");
                    } else {
                        uploadThread = new Thread(videoCompressionRunnable);
                        uploadThread.start();
                    }
                } catch (URISyntaxException e) {

                }
            }
            else {
                Toast.makeText(this, getString(R.string.load_video_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume so the static chooser callback points at this instance when
        // the user returns from picking.
        ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the exit confirmation so unsaved edits are not lost by
        // accident.
        back(null);
    }

    public void back(View view)
    {
        //消除键盘
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        Dialog alertDialog = new AlertDialog.Builder(this).
                setIcon(R.drawable.warning).
                setTitle(getString(R.string.are_you_sure_exit_edit)).
                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ClassPhotoCreateActivity.this.finish();
                    }
                }).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Shows one cell per thumbnail plus a trailing add cell, which is omitted once the list
     * reaches maxCount.
     */
    public class GridAdapter extends BaseAdapter {

        private android.view.LayoutInflater mInflater;

        public GridAdapter(Context context) {
            mInflater = android.view.LayoutInflater.from(context);
        }

        public int getCount() {
            // For example, 5 thumbnails give 6 cells, while 30 thumbnails give 30 cells and no add
            // cell.
            return (imageThumbnailsList.size() == maxCount)?imageThumbnailsList.size():(imageThumbnailsList.size()+1);
        }

        public Object getItem(int position) {
            return (imageThumbnailsList.size() == 0) ? null : imageThumbnailsList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles views through the InnerItem holder stored in the view tag, and rebinds the
         * position tags on every call.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            InnerItem innerItem;
            if (convertView == null) {
                innerItem = new InnerItem();

                convertView = mInflater.inflate(R.layout.adapter_image_item, null);

                innerItem.delete = (ImageButton) convertView.findViewById(R.id.delete);
                innerItem.image = (SmartImageView)convertView.findViewById(R.id.smartImageView);

                // Created once per inflated view, so it reads the index from the tag at click time
                // rather than capturing position, and removes that index from both lists.
                innerItem.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = Integer.valueOf(v.getTag().toString());

                        imageThumbnailsList.remove(index);
                        imageUrlList.remove(index);
                        notifyDataSetChanged();

                        photoCount.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));
                    }
                });

                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }

            // Both tags are reset on every bind because recycled views can move to another
            // position.
            innerItem.image.setTag(position);
            innerItem.delete.setTag(position);

            if(position!=getCount()-1) {
                // The load finishes asynchronously, and by then this view may have been recycled
                // into the add slot, so the callback checks its current tag and restores the add
                // icon if needed.
                innerItem.image.setImageUrl(imageThumbnailsList.get(position),R.drawable.loading_image, R.drawable.loading_image, new ImageUrlAsyncTask.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap result) {
                        int position = Integer.parseInt(imageView.getTag().toString());
                        if (imageThumbnailsList.size() < maxCount && position == getCount() - 1) {
                            imageView.setImageResource(R.drawable.image_add_unfocused);
                        }
                    }
                });

                innerItem.image.setOnClickListener(photoClickListener);

                innerItem.delete.setVisibility(View.VISIBLE);
            }
            else {
                // The last cell is a real photo only when the grid is full; otherwise it is the
                // add button with no delete control.
                if(imageThumbnailsList.size()==maxCount) {
                    innerItem.image.setImageUrl(imageThumbnailsList.get(position),R.drawable.loading_image, R.drawable.loading_image);
                    innerItem.image.setOnClickListener(photoClickListener);
                    innerItem.delete.setVisibility(View.VISIBLE);
                }
                else {
                    innerItem.image.setImageResource(R.drawable.image_add_unfocused);
                    innerItem.delete.setVisibility(View.GONE);
                    innerItem.image.setOnClickListener(addImageClickListener);
                }

            }

            return convertView;
        }

        /**
         * Holds the view references of one cell so they are looked up only once per inflation.
         */
        public final class InnerItem {
            public SmartImageView image;
            public ImageButton delete;
        }

    }
}
