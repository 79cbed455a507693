/*
 * Edits the same information page: it loads the title, text and images from intent extras, and
 * lets the user delete images, add images and change the text. Picked images are compressed on a
 * background thread and uploaded one at a time, and each response appends a thumbnail URL and a
 * full-size URL. The complete button posts the text, the title as category and the full-size URL
 * list. The picker callback, compressionRunnable, mHandler and the upload callbacks share
 * imagePathList, images, imageOnceCount and uploadPosition. The order of calls is: picker, then
 * compression, then a handler message, then a chain of uploads.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenInfoModifyActivity extends BaseActivity {

	private EditText contentEdit = null;
	private TextView countView = null;
	private TextView titleView = null;

	private SmartImageView photos[] = null;
	private ImageButton deleteButtons[] = null;
	/**
	 * Per-slot container views; each one holds a photo view and a delete button, found by id in
	 * initView.
	 */
	private View photoOnes[] = null;
	
	private String title = "";
	
	private List<String> imageThumbnailsList  = new ArrayList<String>();
	private List<String> imageUrlList  = new ArrayList<String>();
	/**
	 * Local file paths handed over by the picker, read by compressionRunnable.
	 */
	private List<String> imagePathList = new ArrayList<String>();
	/**
	 * Keys from earlier successful upload responses; they are sent comma-joined as "tag" with
	 * every later upload.
	 */
	private List<String> tagList       = new ArrayList<String>();
	/**
	 * Compressed temp files for the current round; uploadPosition indexes into this array.
	 */
	private File[] images = null;
	
	private int uploadPosition = 0;
	private Thread uploadThread = null;
	/**
	 * Number of images compressed this round: the picked count capped at maxCount.
	 */
	private int imageOnceCount = 0;
	/**
	 * Sizes all slot arrays and caps both the grid and the number of images compressed per round.
	 */
	private int maxCount = 9;
	
	private JSONObject detailObj = null;
	private ChooseImageActivity.OnChooseImageListener chooseImageListener = null;
	private View.OnClickListener photoClickListener = null;
	private View.OnClickListener addImageClickListener = null;
	private View.OnClickListener deleteImageClickListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_info_modify);

		titleView = (TextView) findViewById(R.id.title);
		
		initView();
		title = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title") : "";
		detailObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
		
		if (detailObj != null) {
			try {
				for(int i = 0; i < detailObj.getJSONArray("images").length(); i++){
					imageThumbnailsList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("thumbnail"));
					imageUrlList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("url"));
				}
				contentEdit.setText(detailObj.getString("text"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		titleView.setText(title);
		
		// Hides the soft keyboard before saving so the progress indicator is not covered.
		findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				doSaveInformation();
			}
		});
		
		photoClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KindergartenInfoModifyActivity.this, ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for(int i = 0; i < imageUrlList.size(); i++){
						urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
					}
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};

		addImageClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding is allowed only below nine images; the picker receives the remaining
				// room, so with 6 URLs it gets maxCount 3.
				if(imageThumbnailsList.size() < maxCount){
					Intent intent = new Intent(KindergartenInfoModifyActivity.this, ChooseAlbumActivity.class);
					intent.putExtra("maxCount", maxCount - imageUrlList.size());
					startActivity(intent);
				}
			}
		};

		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Caps the text at 256 characters. The setText call re-enters this watcher with
				// exactly 256 characters, which fails the check, so it does not loop; the cursor
				// is then moved to the end.
				if (s.length() > 256) {
					Toast.makeText(KindergartenInfoModifyActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
					contentEdit.setText(s.subSequence(0, 256));
					contentEdit.setSelection(256);
				}
			}
		});

		chooseImageListener = new ChooseImageActivity.OnChooseImageListener() {
			@Override
			public void onChoose(List<String> pathList) {
				// An empty selection does nothing; otherwise the paths are stored and compression
				// starts off the main thread.
				if (pathList.size() != 0) {
					showProgress(getString(R.string.compress));
					imagePathList = pathList;
					uploadThread = new Thread(compressionRunnable);
					uploadThread.start();
				}
			}
		};
		
		deleteImageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the slot index; removing it from both lists and refreshing shifts
				// later images down one slot, while each slot keeps its own fixed tag.
				int index = Integer.valueOf(v.getTag().toString());
				imageUrlList.remove(index);
				imageThumbnailsList.remove(index);
				refresh();
			}
		};
		refresh();
	}

	/**
	 * Asks for confirmation before leaving; OK finishes without saving any edits, and Cancel just
	 * closes the dialog.
	 */
	public void back(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		Dialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.warning)
				.setTitle(getString(R.string.are_you_sure_exit_edit)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						KindergartenInfoModifyActivity.this.finish();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}

	public void initView() {
		contentEdit = (EditText) findViewById(R.id.content);
		countView = (TextView) findViewById(R.id.photo_count);

		View photoNine = findViewById(R.id.photo_show);
		photoOnes = new View[maxCount];
		photos = new SmartImageView[maxCount];
		deleteButtons = new ImageButton[maxCount];

		photoOnes[0] = photoNine.findViewById(R.id.photo_include_01);
		photoOnes[1] = photoNine.findViewById(R.id.photo_include_02);
		photoOnes[2] = photoNine.findViewById(R.id.photo_include_03);
		photoOnes[3] = photoNine.findViewById(R.id.photo_include_04);
		photoOnes[4] = photoNine.findViewById(R.id.photo_include_05);
		photoOnes[5] = photoNine.findViewById(R.id.photo_include_06);
		photoOnes[6] = photoNine.findViewById(R.id.photo_include_07);
		photoOnes[7] = photoNine.findViewById(R.id.photo_include_08);
		photoOnes[8] = photoNine.findViewById(R.id.photo_include_09);

		for (int i = 0; i < maxCount; i++) {
			photos[i] = (SmartImageView) photoOnes[i].findViewById(R.id.photo);
			deleteButtons[i] = (ImageButton) photoOnes[i].findViewById(R.id.delete);
			photos[i].setTag(i);
			deleteButtons[i].setTag(i);
		}
	}

	/**
	 * Slots below the image count show a thumbnail and a delete button, the slot equal to the
	 * count becomes the add tile, and the rest are hidden. With 3 images, slots 0–2 are photos,
	 * slot 3 is the add tile and slots 4–8 are GONE; with 9 images there is no add tile because no
	 * slot has index 9.
	 */
	public void refresh() {
		for (int i = 0; i < maxCount; i++) {
			if (i < imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photoOnes[i].setVisibility(View.VISIBLE);
				deleteButtons[i].setVisibility(View.VISIBLE);
				photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image, R.drawable.loading_image);
				photos[i].setOnClickListener(photoClickListener);
			} else if(i == imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photoOnes[i].setVisibility(View.VISIBLE);
				deleteButtons[i].setVisibility(View.GONE);
				photos[i].setImageResource(R.drawable.image_add_unfocused);
				photos[i].setOnClickListener(addImageClickListener);
			} else {
				photos[i].setVisibility(View.GONE);
				photoOnes[i].setVisibility(View.GONE);
			}
			deleteButtons[i].setOnClickListener(deleteImageClickListener);
		}
		countView.setText(getString(R.string.total) + imageThumbnailsList.size() + getString(R.string.zhang));
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the picker callback each time this screen resumes, including on return from
		// the album picker.
		ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
	}
	
	/**
	 * Uploads the single file images[uploadPosition] with token, tags and action "6". Both the
	 * success and failure callbacks advance uploadPosition and call this method again until the
	 * last index, so files go up strictly one after another.
	 */
	public void doUploadImage() {
		RequestParams params = new RequestParams();
		String tags = "";
		// Joins the tags with commas: ["a","b"] becomes "a,b", and an empty list leaves an empty
		// string.
		if (tagList.size() != 0) {
			tags = tagList.get(0);
			for (int i = 1; i < tagList.size(); i++) {
				tags += "," + tagList.get(i);
			}
		}
	
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("tag", tags);
		params.put("action", "6");
		
		try {
			// If the file cannot be opened, the trace is printed and the request is still posted
			// without it.
			params.put("images[0]", images[uploadPosition], "image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		// The timeout is set to 10,000,000 milliseconds.
		client.setTimeout(10000000);
		client.post("https://res.kindergarten.example/v1.7/image/upload", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				showProgress(getString(R.string.picture_uploading) + (uploadPosition + 1) + "/" + imageOnceCount + ")");
				// A failed file is skipped and the chain continues; after the last file the
				// overlay is hidden one second later.
				if (uploadPosition < images.length - 1) {
					uploadPosition++;
					doUploadImage();
				} else {
					hideProgressAfter(1000);
				}
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				if (stateCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(KindergartenInfoModifyActivity.this, retObj)) {
							if (retObj.getString("message").equals("success")) {
								JSONObject dataObj = retObj.getJSONObject("data");

								// Takes the first entry the iterator yields from the response
								// data. Its key becomes a tag, and its value is an image object
								// whose thumbnails "480x480" and "url" are appended to the two
								// lists.
								Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
								Set<Entry<String, Object>> set = mapobj.entrySet();
								Iterator<Entry<String, Object>> iterator = set.iterator();
								Entry<String, Object> entry = iterator.next();
								tagList.add(entry.getKey().toString());
								
								JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
								imageThumbnailsList.add(imageObj.getJSONObject("thumbnails").getString("480x480"));
								imageUrlList.add(imageObj.getString("url"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				showProgress(getString(R.string.picture_uploading) + (uploadPosition + 1) + "/" + imageOnceCount + ")");
				// Refreshes after every response so each new image appears as soon as it arrives.
				refresh();
				if (uploadPosition < images.length - 1) {
					uploadPosition++;
					doUploadImage();
				} else {
					// uploadPosition is reset after the last success; mHandler also resets it
					// before every round.
					uploadPosition = 0;
					hideProgressAfter(1000);
				}
			}
		});
	}
	
	/**
	 * Sends the token, the device push registration ID, and a "photos" object holding the text,
	 * the title as "category" and the full-size URLs; thumbnails are not sent. The progress
	 * overlay hides one second after any outcome.
	 */
	public void doSaveInformation() {
		showProgress(null);
		RequestParams params = new RequestParams();
		
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		JSONObject photoObj = new JSONObject();
		JSONArray photoArray = new JSONArray();
		try {
			for(int i = 0; i < imageUrlList.size(); i++){
				photoArray.put(imageUrlList.get(i));
			}
			photoObj.put("text", contentEdit.getText().toString());
			photoObj.put("category", titleView.getText().toString());
			photoObj.put("images", photoArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		params.put("photos", photoObj);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/school/modify", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(KindergartenInfoModifyActivity.this, obj)) {
							// Only the message "success" sets the reload flag and closes the
							// screen; any other message is shown as a toast.
							if(obj.getString("message").equals("success")){
								MyApplication.reloadModifyKindergartenInfo = true;
								KindergartenInfoModifyActivity.this.finish();
							} else 
								ToastShow(obj.getString("message"));
						} else ToastShow(obj.getString("message"));
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	// Compresses the chosen images into temp files, then signals the handler to start uploading
	private Runnable compressionRunnable = new Runnable() {
		// Runs on uploadThread. With 12 picked paths only 9 are compressed; with 4, all 4 are.
		// Files are named by index under API.TEMP_PATH, so each round reuses the names 0.jpg,
		// 1.jpg and so on. A what=0 message with the index follows each file, and a single what=1
		// message comes at the end.
		@Override
		public void run() {
			if (imagePathList == null || imagePathList.size() == 0) 
				return ;

			imageOnceCount = maxCount;
			if (imagePathList.size() < maxCount)
				imageOnceCount = imagePathList.size();
			
			images = new File[imageOnceCount];
			for (int i = 0; i < imageOnceCount; i++) {
				File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
				API.initFileAndDir(file);
				images[i] = API.compressImageFromFile(imagePathList.get(i), file);
				Message startMsg = mHandler.obtainMessage();
				startMsg.what = 0;
				startMsg.arg1 = i;
				mHandler.sendMessage(startMsg);
			}
			
			Message startMsg = mHandler.obtainMessage();
			startMsg.what = 1;
			mHandler.sendMessage(startMsg);
		}
	};
	
	/**
	 * Created as a field during construction, so it processes messages on the main thread, where
	 * the views and the upload chain can be touched. Message 0 updates compression progress, e.g.
	 * (2/4) for arg1 1 of 4; message 1 begins the upload chain.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				showProgress(getString(R.string.compress) + "(" + (msg.arg1 + 1) + "/" + imageOnceCount + ")");
			else if (msg.what == 1) {
				uploadPosition = 0;
				showProgress(getString(R.string.uploading) + "(1/" + imageOnceCount + ")");
				doUploadImage();
			}
		}
	};
}
