/*
 * Lets a user create a new growth record, or edit an existing one, with text, height, weight,
 * date, a public flag, and either up to nine images or one video. Chosen images arrive through
 * chooseImageListener. A worker thread compresses them and reads their EXIF dates, then posts to
 * mHandler, which uploads them one at a time by chaining doUploadImage calls. A picked video comes
 * back through onActivityResult, is compressed on another worker thread, may need the user to
 * confirm off Wi-Fi, and is sent by doUploadVideo. The complete button copies the form into
 * fields, and doPublishGrowRecord posts them to the publish or modify endpoint. The threads,
 * handler and network callbacks all share shot, the image lists, uploadPosition, images, videoObj
 * and the wake lock.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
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
import com.belbelor.util.DateDeal;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *    - 编辑一条成长记录
 */

public class CreateGrowActivity extends BaseActivity {
    /**
     * Bound by initView, which onCreate calls before any listener, fill-in step or refresh touches
     * these views.
     */
    private EditText contentEdit = null;
    private EditText heightEdit = null;
    private EditText weightEdit = null;
    private TextView dateEdit = null;
    private Switch publicSwitch = null;

    /**
     * Grid of nine slots. photoOnes holds each slot's container, and photos and deleteButtons hold
     * the image and the delete button inside it, all sized by maxCount. photoNine is the grid
     * parent, hidden while a video is shown.
     */
    private TextView countView = null;
    private SmartImageView[] photos = null;
    private ImageButton[] deleteButtons = null;
    private View photoNine = null;
    private View[] photoOnes = null;
    private FrameLayout videoLayout = null;
    private ImageButton playVideoButton = null;
    private SmartImageView videoThumbnail = null;

    /**
     * Created in onCreate. It is acquired before video compression and must be released on each
     * path that ends the video flow.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Copied from the form when the complete button is pressed and then sent by
     * doPublishGrowRecord. isPublic holds "1" when the switch is on and "2" when it is off.
     */
    private String content = "";
    private String height = "";
    private String weight = "";
    private String isPublic = "1";
    /**
     * Record date-time in DateDeal.format_time_1 form. It starts from the detail or the intent and
     * can be moved by an EXIF date of chosen media or by the date picker.
     */
    private String shot = "";

    /**
     * imageThumbnailsList and imageUrlList are parallel: the entry at one index in each describes
     * the same uploaded image, so adding and deleting must touch both at the same index.
     * imagePathList holds the local paths of the latest chosen batch.
     */
    private List<String> imageThumbnailsList = new ArrayList<String>();
    private List<String> imageUrlList = new ArrayList<String>();
    private List<String> imagePathList = new ArrayList<String>();
    /**
     * Sent with every image upload as one comma-joined string. Each successful upload appends the
     * key of the returned data entry, so later uploads carry the tags of earlier ones.
     */
    private List<String> tagList = new ArrayList<String>();
    /**
     * Compressed files of the current batch, indexed like imagePathList. An entry stays null when
     * compressing that image threw.
     */
    private File[] images = null;
    /**
     * videoFile is the compressed output that gets uploaded. originalVideoFile is the file the
     * user picked.
     */
    private File videoFile = null;
    private File originalVideoFile = null;

    /**
     * Set only in modify mode. Its "nid" identifies the record to the modify endpoint.
     */
    private JSONObject detailObj = null;

    /**
     * uploadPosition indexes images for the upload in flight. imageOnceCount is the batch size,
     * used as the denominator in progress text.
     */
    private int uploadPosition = 0;
    private int imageOnceCount = 0;
    /**
     * Sizes the slot arrays and caps the number of images. initView binds exactly nine include ids
     * by hand, so a larger value would leave null slots.
     */
    private int maxCount = 9;
    private boolean isModify = false;
    /**
     * When non-null and non-empty the record is a video record: refresh shows the video layout,
     * and publish sends its "url" instead of photos.
     */
    private JSONObject videoObj = null;

    /**
     * Holds the last started worker thread, for either images or video.
     */
    private Thread uploadThread = null;

    /**
     * All four are built in onCreate. chooseImageListener is handed to ChooseImageActivity in
     * onResume, and the three click listeners are attached to slots by refresh.
     */
    private ChooseImageActivity.OnChooseImageListener chooseImageListener = null;
    private View.OnClickListener photoClickListener = null;
    private View.OnClickListener addImageClickListener = null;
    private View.OnClickListener deleteImageClickListener = null;

    /**
     * Runs on the worker thread started by chooseImageListener. It touches the UI only through
     * mHandler messages and dateEdit.post.
     */
    private Runnable imageCompressionRunnable = new Runnable() {
        @Override
        public void run() {
            if (imagePathList == null || imagePathList.size() == 0)
                return;

            // Set before any message is sent so the handler can show the denominator, for example
            // "1/3" for a batch of three.
            imageOnceCount = imagePathList.size();
            images = new File[imageOnceCount];

            for (int i = 0; i < imageOnceCount; i++) {
                //show compress notify
                Message message = mHandler.obtainMessage();
                // what 0 shows "compressing i+1 of n" on the main thread before each image is
                // worked on.
                message.what = 0;
                message.arg1 = i;
                mHandler.sendMessage(message);

                // Temp files are named by index, so each new batch overwrites the files the
                // previous batch left at the same indexes.
                File path = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
                API.initFileAndDir(path);
                try {
                    // Only new records let an image's EXIF date move shot. A record being modified
                    // keeps its stored date.
                    if (!isModify) {
                        ExifInterface exif = new ExifInterface(imagePathList.get(i));
                        String imageTimeStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                        if (null != imageTimeStr && imageTimeStr.length() != 0) {
                            // The EXIF date-time is converted from format_time_2 into
                            // format_time_1 so it can be compared with shot.
                            String exifShot = DateDeal.format(DateDeal.format_time_2, DateDeal.format_time_1, imageTimeStr);

                            // initialize and compare, update old parameters
                            int compare = DateDeal.daysBetween(DateDeal.format_time_1, exifShot, shot);
                            // Only when daysBetween returns a positive count for the EXIF date
                            // against shot does the EXIF date replace shot. Each image in the
                            // batch is checked in turn against the current value.
                            if (compare > 0) {
                                shot = exifShot;
                                // This runs on the compression thread, so the date view is set on
                                // the UI thread.
                                dateEdit.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dateEdit.setText(DateDeal.format(DateDeal.format_date, shot));
                                    }
                                });
                            }
                        }
                    }
                    // If compression or EXIF reading throws, this index stays null and the loop
                    // carries on with the next image.
                    images[i] = API.compressImageFromFile(imagePathList.get(i), path);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            //show upload notify
            Message message = mHandler.obtainMessage();
            // Sent once after the whole batch. what 1 with arg1 0 resets uploadPosition and starts
            // the upload chain on the main thread.
            message.what = 1;
            message.arg1 = 0;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Runs on the worker thread started from onActivityResult. It reads the EXIF date, compresses
     * the video, checks the size, then hands off to the handler.
     */
    private Runnable videoCompressionRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns before the wake lock is acquired, so this path needs no release.
            if (originalVideoFile == null || !originalVideoFile.exists())
                return;

            try {
                // Unlike the image path, this date check also runs in modify mode and does not
                // update dateEdit. Any exception leaves shot unchanged.
                ExifInterface exif = new ExifInterface(originalVideoFile.getAbsolutePath());
                String imageTimeStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (null != imageTimeStr && imageTimeStr.length() != 0) {
                    String exifShot = DateDeal.format(DateDeal.format_time_2, DateDeal.format_time_1, imageTimeStr);

                    // initialize and compare, update old parameters
                    int compare = DateDeal.daysBetween(DateDeal.format_time_1, exifShot, shot);
                    if (compare > 0) {
                        shot = exifShot;
                    }
                }
            } catch (Exception ignored) {
            }

            // The wake lock is taken before the long compression. It is released when the video
            // is rejected, when the upload is declined, or when the upload answers.
            mWakeLock.acquire();
            // The output goes under external storage and is named from the current time to the
            // second in yyyyMMdd_HHmmss form.
            String destFile = Environment.getExternalStorageDirectory() + File.separator + "VideoCompressor/Compressed Videos/VIDEO_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";

            videoFile = new File(destFile);
            API.initFileAndDir(videoFile);

            // convertVideo blocks this thread while it works. Each listener callback posts what 2
            // so the main thread can show the percentage.
            boolean ret = MediaController.getInstance().convertVideo(originalVideoFile.getAbsolutePath(), destFile, new MediaController.VideoCompressListener() {
                @Override
                public void onCompressStart() {
                    //show start compress notify
                    Message message = mHandler.obtainMessage();
                    message.what = 2;
                    message.arg1 = 0;
                    mHandler.sendMessage(message);
                }

                @Override
                public void onCompressProgress(long current, long total) {
                    //show compress percent
                    Message message = mHandler.obtainMessage();
                    message.what = 2;
                    // Worked example: current 512 and total 2048 give 100 * 512 / 2048 = 25. The
                    // long literal keeps the multiply from overflowing on large byte counts, and a
                    // total of 0 gives 0.
                    message.arg1 = (int) (total > 0 ? 100l * current / total : 0);
                    mHandler.sendMessage(message);
                }

                @Override
                public void onCompressEnd() {
                    //show compress finish percent 100%
                    Message message = mHandler.obtainMessage();
                    message.what = 2;
                    message.arg1 = 100;
                    mHandler.sendMessage(message);
                }
            });

            // Called whether or not compression succeeded, before the result is checked.
            hideProgressAfter(1000);
            if (ret && videoFile.exists()) {
                // Limit is 30 * 1024 * 1024 = 31,457,280 bytes. A larger compressed file ends the
                // flow here, so the lock is released.
                if (videoFile.length() > 30 * 1024 * 1024) {
                    mWakeLock.release();
                    ToastShow(getString(R.string.video_file_too_big));
                } else {
                    Message message = mHandler.obtainMessage();
                    // what 3 moves the upload decision to the main thread, where a dialog can be
                    // shown.
                    message.what = 3;
                    message.arg1 = 0;
                    mHandler.sendMessage(message);
                }
            } else {
                mWakeLock.release();
                ToastShow(getString(R.string.video_compress_failed));
            }
        }
    };

    /**
     * Created as a field of the activity, so it handles messages on the main thread. what 0 and 1
     * drive image compression and upload progress, and what 2 and 3 drive video compression
     * progress and upload.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 0) {
                // arg1 is zero-based, so index 0 of 3 shows "1/3".
                showProgress(getString(R.string.compress) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
            } else if (msg.what == 1) {
                // Resetting here makes each batch start its upload chain at the first compressed
                // file.
                uploadPosition = 0;
                showProgress(getString(R.string.uploading) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
                doUploadImage();
            } else if (msg.what == 2) {
                showProgress(getString(R.string.video_compress) + String.format("%d%%", msg.arg1));
            } else if (msg.what == 3) {
                // Off Wi-Fi, the user is asked first, with the size in MiB: for example 15,728,640
                // bytes shows as 15.0.
                if (API.getNetworkType(CreateGrowActivity.this) != ConnectivityManager.TYPE_WIFI) {
                    Dialog alertDialog = new AlertDialog.Builder(CreateGrowActivity.this).
                            setIcon(R.drawable.warning).
                            setTitle(getString(R.string.are_you_sure_upload_video, videoFile.length() / 1024f / 1024f)).
                            setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    // arg1 is always 0 for what 3, so this shows 0% until
                                    // onProgress reports.
                                    showProgress(getString(R.string.video_uploading) + String.format("%d%%", msg.arg1));
                                    doUploadVideo();
                                }
                            }).
                            setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Declining ends the video flow, so the lock taken before
                                    // compression is released here.
                                    mWakeLock.release();
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Back press or cancel also ends the flow and must release the
                                    // lock too.
                                    mWakeLock.release();
                                }
                            }).
                            create();

                    alertDialog.show();
                    // Returning keeps the upload from starting until the positive button is
                    // pressed.
                    return;
                }
                showProgress(getString(R.string.video_uploading) + String.format("%d%%", msg.arg1));
                doUploadVideo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: wake lock, mode, listeners, initView, fill-in from detail or intent,
        // refresh, then the listeners that need bound views.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grow_create);
        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen-dim lock. It is acquired in videoCompressionRunnable and released on rejection,
        // on a declined upload or when the upload answers.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ClassPhotoCreate");

        isModify = getIntent().getBooleanExtra("isModify", false);

        // Builds a JSON array of every full image URL and opens the pager at the tapped slot. The
        // index comes from the view tag set in initView.
        photoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateGrowActivity.this, ImagePagerActivity.class);
                try {
                    JSONArray images = new JSONArray();
                    for (int i = 0; i < imageUrlList.size(); i++) {
                        JSONObject image = new JSONObject().put("filePath", imageUrlList.get(i));
                        images.put(image);
                    }

                    intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
                    intent.putExtra("images", images.toString());
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        addImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only offered while fewer than maxCount images exist. The dialog lets the user
                // choose pictures (item 0) or a video (item 1).
                if (imageThumbnailsList.size() < maxCount) {
                    final CharSequence[] items = {getResources().getString(R.string.choode_picture), getResources().getString(R.string.choose_video)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateGrowActivity.this);
                    builder.setTitle(R.string.choice_dialog_title);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent intent = new Intent(CreateGrowActivity.this, ChooseAlbumActivity.class);
                                // Passes the remaining capacity: with 4 images already present the
                                // album allows 5 more.
                                intent.putExtra("maxCount", maxCount - imageThumbnailsList.size());
                                startActivity(intent);

                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("video/*");
                                // The request code is the item index, so the video chooser always
                                // returns with request code 1, which onActivityResult checks.
                                startActivityForResult(Intent.createChooser(intent, ""), which);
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

        deleteImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the same index from both parallel lists, then refresh lays the slots out
                // again so tags match positions.
                int index = Integer.valueOf(view.getTag().toString());
                imageUrlList.remove(index);
                imageThumbnailsList.remove(index);
                refresh();
            }
        };

        initView();

        if (isModify) {
            try {
                // Any JSONException stops the fill-in at that point, leaving later fields at their
                // defaults.
                detailObj = API.stringToJSONObject(getIntent().getStringExtra("detailObj"));
                contentEdit.setText(detailObj.getString("description"));
                heightEdit.setText(detailObj.getString("height"));
                weightEdit.setText(detailObj.getString("weight"));
                shot = detailObj.getString("shot");
                dateEdit.setText(DateDeal.format(DateDeal.format_date, shot));

                // Status 1 turns the public switch on; any other value turns it off.
                if (Integer.valueOf(detailObj.getString("status")) == 1) {
                    publicSwitch.setChecked(true);
                } else {
                    publicSwitch.setChecked(false);
                }

                // A "video" object makes this a video record. Each "photos" entry supplies a
                // thumbnail and a url added at the same index of the two lists.
                videoObj = detailObj.has("video") ? detailObj.getJSONObject("video") : null;
                JSONArray imageArray = detailObj.has("photos") ? detailObj.getJSONArray("photos") : null;
                for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
                    imageThumbnailsList.add(imageArray.getJSONObject(i).getString("thumbnail"));
                    imageUrlList.add(imageArray.getJSONObject(i).getString("url"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView title = (TextView) findViewById(R.id.title);
            title.setText(getString(R.string.modify_grow));
        } else {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(getString(R.string.create_grow));

            // For a new record the date comes from the intent. If it is missing or empty, the
            // current date-time in format_time_1 is used.
            shot = getIntent().getStringExtra("shot");
            if (shot == null || shot.length() == 0) {
                shot = DateDeal.getToDay(DateDeal.format_time_1);
            }

            dateEdit.setText(DateDeal.format(DateDeal.format_date, shot));

            String tag = getIntent().getStringExtra("tags") != null ? getIntent().getStringExtra("tags") : "";
            // Splits the tags extra on commas, for example "a,b" gives ["a","b"]. A missing or
            // empty extra gives an empty list.
            tagList = tag.length() > 0 ? new ArrayList<String>(Arrays.asList(getIntent().getStringExtra("tags").split(","))) : new ArrayList<String>();

            // Pre-filled media for a new record, read the same way as in modify mode.
            videoObj = API.stringToJSONObject(getIntent().getStringExtra("video"));
            JSONArray imageArray = API.stringToJSONArray(getIntent().getStringExtra("images"));

            try {
                for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
                    imageThumbnailsList.add(imageArray.getJSONObject(i).getString("thumbnail"));
                    imageUrlList.add(imageArray.getJSONObject(i).getString("url"));
                }
            } catch (JSONException ignore) {
            }
        }

        // Runs after the lists and videoObj are filled so the first layout matches the loaded
        // data.
        refresh();

        publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The hint shows only while the switch is on. The setChecked calls above happen
                // before this listener is attached, so they do not change the hint.
                findViewById(R.id.grow_public_hint).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the shown date as year-month-day separated by "-". DatePicker months are
                // zero-based, hence the minus one.
                String[] dateArray = dateEdit.getText().toString().split("-");
                int year = Integer.parseInt(dateArray[0]);
                int month = Integer.parseInt(dateArray[1]) - 1;
                int day = Integer.parseInt(dateArray[2]);

                DatePickerDialog dialog = new DatePickerDialog(
                        CreateGrowActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // The month is shifted back to one-based and zero-padded, so month
                                // index 0 with day 5 gives "-01-05".
                                String DateStr = String.format("%d-%02d-%02d", year, month + 1, day);
                                // Keeps the picked date but takes the time of day from the current
                                // moment, the part after the space in format_time_1.
                                shot = DateStr + " " + DateDeal.getToDay(DateDeal.format_time_1).split(" ")[1];
                                dateEdit.setText(DateStr);
                            }
                        },
                        year, month, day);
                // Caps the picker at the current time so no future date can be chosen.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Content is capped at 256 characters. The trimming setText fires this watcher
                // again, but at length 256 the check passes and it stops.
                if (s.length() > 256) {
                    Toast.makeText(CreateGrowActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();

                    contentEdit.setText(s.subSequence(0, 256));
                    contentEdit.setSelection(256);
                }
            }
        });

        // A non-empty selection replaces imagePathList and starts compression on a new thread. An
        // empty one is ignored.
        chooseImageListener = new ChooseImageActivity.OnChooseImageListener() {
            @Override
            public void onChoose(List<String> list) {
                if (list.size() != 0) {
                    imagePathList = list;

                    uploadThread = new Thread(imageCompressionRunnable);
                    uploadThread.start();
                }
            }
        };

        findViewById(R.id.complete_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide the keyboard
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(heightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(weightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // get edited field value
                content = contentEdit.getText().toString();
                // The fields are copied before publishing so the request uses the values present
                // at the moment of the tap.
                height = heightEdit.getText().toString();
                weight = weightEdit.getText().toString();
                if (publicSwitch.isChecked()) {
                    isPublic = "1";
                } else {
                    isPublic = "2";
                }

                // Publishing needs at least one uploaded image URL or a non-empty video; otherwise
                // a hint is shown instead.
                if (imageUrlList.size() != 0 || (videoObj != null && videoObj.length() != 0)) {
                    doPublishGrowRecord();
                } else {
                    ToastShow(getString(R.string.add_photo_hint));
                }
            }
        });
    }

    //*************************************************************************************************
    //// public interface ////
    //*************************************************************************************************
    public void back(View view) {
        // hide keyboard
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(heightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(weightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Leaving needs confirmation; cancel only closes the dialog. onBackPressed routes here
        // with a null view.
        Dialog alertDialog = new AlertDialog.Builder(this).
                setIcon(R.drawable.warning).
                setTitle(getString(R.string.are_you_sure_exit_edit)).
                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                    }
                }).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).
                create();

        alertDialog.show();
    }

    /**
     * Each slot's image and delete button get their index as a tag, which the photo and delete
     * listeners parse back to reach the list entry.
     */
    public void initView() {
        contentEdit = (EditText) findViewById(R.id.content);
        heightEdit = (EditText) findViewById(R.id.height);
        weightEdit = (EditText) findViewById(R.id.weight);
        dateEdit = (TextView) findViewById(R.id.date);
        publicSwitch = (Switch) findViewById(R.id.switch_01);

        countView = (TextView) findViewById(R.id.photo_count);
        photoNine = findViewById(R.id.photo_show);

        photoOnes = new View[maxCount];
        photoOnes[0] = photoNine.findViewById(R.id.photo_include_01);
        photoOnes[1] = photoNine.findViewById(R.id.photo_include_02);
        photoOnes[2] = photoNine.findViewById(R.id.photo_include_03);
        photoOnes[3] = photoNine.findViewById(R.id.photo_include_04);
        photoOnes[4] = photoNine.findViewById(R.id.photo_include_05);
        photoOnes[5] = photoNine.findViewById(R.id.photo_include_06);
        photoOnes[6] = photoNine.findViewById(R.id.photo_include_07);
        photoOnes[7] = photoNine.findViewById(R.id.photo_include_08);
        photoOnes[8] = photoNine.findViewById(R.id.photo_include_09);

        photos = new SmartImageView[maxCount];
        deleteButtons = new ImageButton[maxCount];

        for (int i = 0; i < maxCount; i++) {
            photos[i] = (SmartImageView) photoOnes[i].findViewById(R.id.photo);
            deleteButtons[i] = (ImageButton) photoOnes[i].findViewById(R.id.delete);

            photos[i].setTag(i);
            deleteButtons[i].setTag(i);
        }

        videoLayout = (FrameLayout) findViewById(R.id.video_layout);
        playVideoButton = (ImageButton) findViewById(R.id.play_button);
        videoThumbnail = (SmartImageView) findViewById(R.id.video_thumbnail);
    }

    /**
     * Shows either the single video or the image grid, chosen by whether videoObj is non-empty.
     */
    public void refresh() {
        if (videoObj != null && videoObj.length() > 0) {
            videoLayout.setVisibility(View.VISIBLE);
            photoNine.setVisibility(View.GONE);

            try {
                String thumbUrl = videoObj.getString("thumbnail");
                // Relative thumbnail paths are turned into absolute URLs by prefixing the API
                // host; absolute http or https URLs are left as they are.
                if (!thumbUrl.startsWith("http://") && !thumbUrl.startsWith("https://")) {
                    thumbUrl = String.format("%s%s", "https://api-host.example", thumbUrl);
                }

                videoThumbnail.setImageUrl(thumbUrl);
            } catch (JSONException ignore) {
            }

            // The count always reads one in video mode.
            countView.setText(String.format(getString(R.string.count_video), 1));
        } else {
            videoLayout.setVisibility(View.GONE);
            photoNine.setVisibility(View.VISIBLE);

            // Slots below the image count show thumbnails with delete buttons, the slot at the
            // count shows the add button, and the rest are hidden. With 3 images, slots 0 to 2
            // show thumbnails, slot 3 the add button, and 4 to 8 are hidden. With 9 images no add
            // slot appears.
            for (int i = 0; i < maxCount; i++) {
                if (i < imageThumbnailsList.size()) {
                    photos[i].setVisibility(View.VISIBLE);
                    photoOnes[i].setVisibility(View.VISIBLE);
                    deleteButtons[i].setVisibility(View.VISIBLE);

                    photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image, R.drawable.loading_image);
                    photos[i].setOnClickListener(photoClickListener);
                    deleteButtons[i].setOnClickListener(deleteImageClickListener);
                } else if (i == imageThumbnailsList.size()) {
                    photos[i].setVisibility(View.VISIBLE);
                    photoOnes[i].setVisibility(View.VISIBLE);
                    deleteButtons[i].setVisibility(View.GONE);

                    photos[i].setImageResource(R.drawable.image_add_unfocused);
                    photos[i].setOnClickListener(addImageClickListener);
                } else {
                    photos[i].setVisibility(View.GONE);
                    photoOnes[i].setVisibility(View.GONE);
                }
            }

            countView.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));
        }
    }


    public void doPublishGrowRecord() {
        // Sends the fields copied by the complete button and the media URLs gathered by the
        // uploads. It needs those uploads to have finished.
        showProgress(getString(R.string.group_publishing));

        RequestParams params = new RequestParams();
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        params.put("description", content);
        params.put("height", height);
        params.put("weight", weight);
        params.put("status", isPublic);

        // An empty shot falls back to the current date from DateDeal.dateToString.
        if (shot.length() == 0) {
            shot = DateDeal.dateToString(new Date());
        }
        params.put("shot", shot);

        // Only one kind of media is sent: the video URL when a video exists, otherwise the array
        // of image URLs.
        if (videoObj != null && videoObj.length() > 0) {
            try {
                params.put("video", videoObj.getString("url"));
            } catch (JSONException ignore) {
            }
        } else {
            String[] imageStringList = imageUrlList.toArray(new String[imageUrlList.size()]);
            params.put("photos", imageStringList);
        }

        String apiURL;
        if (isModify) {
            try {
                // Modify requests also carry the record id and go to the modify endpoint. A
                // missing nid is only logged.
                params.put("nid", detailObj.getInt("nid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            apiURL = "/v1.7/note/modify";
        } else {
            apiURL = "/v1.7/note/publish";
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://api-host.example" + apiURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] bytes, Throwable throwable) {
                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] bytes) {
                hideProgressAfter(1000);
                // A 200 reply that passes dueWithResponse with message "success" shows a toast,
                // flags the growth data for reload and closes the screen. Any other message is
                // shown as a toast.
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(bytes));
                    try {
                        if (API.dueWithResponse(CreateGrowActivity.this, retObj)) {
                            if (retObj.getString("message").equals("success")) {
                                ToastShow(getString(R.string.publish_success));
                                imageUrlList.clear();
                                MyApplication.reloadGrowData = true;

                                finish();
                            } else {
                                ToastShow(retObj.getString("message"));
                            }
                        } else {
                            ToastShow(retObj.getString("message"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void playButtonClicked(View view) {
        // Opens the player only when a video is present, passing videoObj as a JSON string.
        if (videoObj != null && videoObj.length() > 0) {
            Intent intent = new Intent(this, VideoPlayerViewActivity.class);
            intent.putExtra("video", videoObj.toString());
            startActivity(intent);
        }
    }

    public void deleteButtonClicked(View view) {
        // Clearing videoObj switches refresh back to grid mode and makes publishing send photos
        // instead.
        videoObj = null;
        videoLayout.setVisibility(View.GONE);
        photoNine.setVisibility(View.VISIBLE);

        countView.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));
        refresh();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so images picked in the album screen reach this instance
        // after it returns.
        ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1 is the video chooser
        if (requestCode == 1) {
            // A null result, such as when the chooser is dismissed, does nothing.
            if (data != null) {
                Uri uploadFileUri = GetPathFromUri.formatUri(this, data.getData());
                if (uploadFileUri != null) {
                    try {
                        // Picked files over 300 * 1024 * 1024 bytes are rejected before
                        // compression. A URISyntaxException is ignored with no message.
                        originalVideoFile = new File(new URI(uploadFileUri.toString()));
                        if (originalVideoFile.length() > 300 * 1024 * 1024) {
                            ToastShow("视频文件太大了");
                        } else {
                            uploadThread = new Thread(videoCompressionRunnable);
                            uploadThread.start();
                        }
                    } catch (URISyntaxException ignored) {
                    }
                } else {
                    Toast.makeText(this, getString(R.string.load_video_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void doUploadImage() {
        // Uploads only the file at uploadPosition. Both callbacks advance the position and call
        // this again, so the files go up one after another on the main thread.
        RequestParams params = new RequestParams();
        String tags = "";
        // Joins the tags with commas, for example ["a","b"] gives "a,b".
        if (tagList.size() != 0) {
            tags = tagList.get(0);
            for (int i = 1; i < tagList.size(); i++) {
                tags = tags + "," + tagList.get(i);
            }
        }

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("tag", tags);
        params.put("action", "2");

        try {
            // A FileNotFoundException is only logged, and the request is still sent without the
            // image part.
            params.put("images[0]", images[uploadPosition], "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        //设置链接超时
        client.addHeader("Connection", "Keep-Alive");
        // The very large timeout, in milliseconds, keeps slow uploads from timing out.
        client.setTimeout(10000000);

        /**
         * 上传图片
         */
        client.post("https://upload-host.example/v1.7/image/upload", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] bytes, Throwable throwable) {
                // A failed upload is skipped and the chain moves to the next file. After the last
                // file the progress is hidden.
                showProgress(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1) + "/" + imageOnceCount + ")");
                if (uploadPosition < images.length - 1) {
                    uploadPosition++;
                    doUploadImage();
                    return;
                }

                hideProgressAfter(1000);
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] bytes) {
                try {
                    if (stateCode == 200) {
                        JSONObject retObj = API.stringToJSONObject(new String(bytes));
                        try {
                            if (API.dueWithResponse(CreateGrowActivity.this, retObj)) {
                                if (retObj.getString("message").equals("success")) {
                                    // The first entry of "data" supplies a tag (its key) and an
                                    // image object whose 480x480 thumbnail and url are appended at
                                    // the same index of the two lists. The temp file is then
                                    // deleted.
                                    JSONObject dataObj = retObj.getJSONObject("data");
                                    Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
                                    Iterator iterator = mapobj.entrySet().iterator();
                                    Map.Entry entry = (Map.Entry) iterator.next();
                                    tagList.add(entry.getKey().toString());
                                    JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
                                    imageThumbnailsList.add(imageObj.getJSONObject("thumbnails").getString("480x480"));
                                    imageUrlList.add(imageObj.getString("url"));

                                    images[uploadPosition].delete();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Runs even when the server reply was not a success, so the chain always
                    // advances. refresh shows any newly added thumbnail.
                    showProgress(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1) + "/" + imageOnceCount + ")");
                    refresh();
                    if (uploadPosition < images.length - 1) {
                        uploadPosition++;
                        doUploadImage();
                    } else {
                        // Resets the position once the last file is done, so a later batch starts
                        // at zero.
                        uploadPosition = 0;
                        hideProgressAfter(1000);
                    }
                } catch (Exception e) {
                    // Any exception in this handler ends the chain here and shows an upload
                    // failure toast.
                    hideProgressAfter(1000);
                    ToastShow(getString(R.string.upload_faild));
                }
            }

        });
    }


    public void doUploadVideo() {
        // Sends the compressed videoFile. The reply replaces videoObj, which publishing then uses
        // for its url.
        RequestParams params = new RequestParams();

        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("action", "2");

        try {
            // A FileNotFoundException is only logged, and the request is still sent without the
            // video part.
            params.put("videos[0]", videoFile, "video/mp4");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();

        //设置链接超时
        client.addHeader("Connection", "Keep-Alive");
        client.setTimeout(10000000);

        /**
         * 上传视频
         */
        client.post("https://upload-host.example/v1.7/video/upload", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] bytes, Throwable throwable) {
                hideProgressAfter(1000);
                mWakeLock.release();
            }

            @Override
            public void onProgress(long current, long total) {
                // The percentage is capped at 100 and shows 0 while the sizes are unknown. For
                // example 3 of 4 MB gives 75.
                showProgress(getString(R.string.video_uploading) + String.format("%d%%",
                        total > 0 && current > 0 ? (current >= total ? 100 : 100 * current / total) : 0));
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] bytes) {
                hideProgressAfter(1000);
                // The lock is released on both outcomes, ending the wake period that began before
                // compression.
                mWakeLock.release();
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(bytes));
                    try {
                        if (API.dueWithResponse(CreateGrowActivity.this, retObj)) {
                            if (retObj.getString("message").equals("success")) {
                                JSONObject dataObj = retObj.getJSONObject("data");
                                Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
                                Iterator iterator = mapobj.entrySet().iterator();
                                Map.Entry entry = (Map.Entry) iterator.next();
                                // videoObj becomes the first entry of "data". Its 480x480
                                // thumbnail is made absolute and stored under "thumbnail", the key
                                // refresh reads.
                                videoObj = API.stringToJSONObject(entry.getValue().toString());

                                try {
                                    String thumbUrl = videoObj.getJSONObject("thumbnails").getString("480x480");
                                    if (!thumbUrl.startsWith("http://") && !thumbUrl.startsWith("https://")) {
                                        thumbUrl = String.format("%s%s", "https://api-host.example", thumbUrl);
                                    }

                                    videoThumbnail.setImageUrl(thumbUrl);
                                    videoObj.put("thumbnail", thumbUrl);
                                } catch (JSONException ignore) {
                                }

                                // The compressed copy is removed once the server has accepted it.
                                videoFile.delete();

                                // Switches the screen to video mode directly rather than through
                                // refresh.
                                countView.setText(String.format(getString(R.string.count_video), 1));
                                videoLayout.setVisibility(View.VISIBLE);
                                photoNine.setVisibility(View.GONE);
                            }
                        } else {
                            // Shown only when dueWithResponse rejects the reply. A non-success
                            // message that passes it is not shown.
                            ToastShow(retObj.getString("message"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
