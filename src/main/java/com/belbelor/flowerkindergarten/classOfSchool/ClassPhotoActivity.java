/*
 * Shows a class album feed with pull-down refresh and pull-up paging, and lets users other than
 * parents post a new album from picked images or one picked video. Picked images are compressed on
 * a worker thread, then uploaded one per request, each callback starting the next, and the
 * collected tags, URLs and thumbnails open ClassPhotoCreateActivity. A picked video is compressed,
 * size-checked, optionally confirmed off Wi-Fi, then uploaded. Worker threads report to the UI
 * thread through mHandler by message code, sharing the fields images, uploadPosition,
 * imageOnceCount and videoFile. The wake lock is taken when compression starts and released on the
 * paths that end an upload.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;
import com.lalongooo.videocompressor.video.MediaController;
import com.lalongooo.videocompressor.video.MediaController.VideoCompressListener;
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
import com.belbelor.util.choosePhoto.ChooseImageActivity.OnChooseImageListener;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassPhotoActivity extends BaseActivity {

	private PullToRefreshScrollView pullToRefreshScrollView = null;
	private UnScrollableListView listView = null;
	private ListAdapter adapter = null;
	/**
	 * Feed rows as returned by the server. A refresh replaces the array, a load-more appends to
	 * it, and the adapter and click handlers read it by list position.
	 */
	private JSONArray array = null;

	/**
	 * Paging cursor sent with every list request. Each successful response replaces both values
	 * from its exts object, and both go back to 0 before a refresh.
	 */
	private int lastPaid = 0;
	private int index = 0;
	/**
	 * Set while a list request is in flight. doGetPhotoList returns at once while it is set, so a
	 * pull made meanwhile sends no request.
	 */
	private boolean isLoading = false;
	private int loadMode = LOAD_MODE_REFRESH;
	/**
	 * Copied from the server's exts.displayMore after each successful load; when false, pulling up
	 * only shows a toast.
	 */
	private boolean displayMore = true;
	private final static int LOAD_MODE_REFRESH = 0;
	private final static int LOAD_MODE_MORE = 1;

	private OnChooseImageListener chooseImageListener = null;
	private WakeLock mWakeLock = null;
	/**
	 * Results of the current image batch, filled in upload order. onChoose replaces all three
	 * lists, and doUploadImage appends one entry to each per successful upload.
	 */
	private List<String> imageThumbnailsList = new ArrayList<String>();
	private List<String> imageUrlList = new ArrayList<String>();
	private List<String> imagePathList = new ArrayList<String>();
	private List<String> tagList = new ArrayList<String>();
	private File[] images = null;
	private File videoFile = null;
	private File originalVideoFile = null;
	/**
	 * Index into images of the file being uploaded now. It advances only from the upload
	 * callbacks, and message 1 resets it to 0 before the first upload.
	 */
	private int uploadPosition = 0;

	/**
	 * Number of picked images actually processed: the smaller of the picked count and maxCount.
	 * Picking 45 gives 30, and picking 12 gives 12.
	 */
	private int imageOnceCount = 0;
	private int maxCount = 30;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_class_photo);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the device awake through compression and upload, which run
		// for a long time and keep going from callbacks.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"ClassPhoto");

		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		pullToRefreshScrollView.setMode(Mode.BOTH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), Mode.BOTH);
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The pull header is closed right away. The fetch then runs on its own and its
				// callback updates the adapter.
				pullToRefreshScrollView.onRefreshComplete();
				index = 0;
				lastPaid = 0;
				loadMode = LOAD_MODE_REFRESH;
				doGetPhotoList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				// Once the server has reported displayMore false, pulling up sends no request and
				// only tells the user everything is loaded.
				if (displayMore) {
					loadMode = LOAD_MODE_MORE;
					doGetPhotoList();
				} else {
					ToastShow(getString(R.string.load_all_hint));
				}
			}
		});
		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(ClassPhotoActivity.this, ClassPhotoDetailActivity.class);
					// The click position is used directly as the index into array, so the list and
					// array must stay in the same order.
					intent.putExtra("paid", array.getJSONObject(position).getInt("paid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// A full-screen-height text view is added next to the list as its empty view. Parents see
		// a no-photos message, and other roles see a prompt to create an album.
		final TextView emptyView = new TextView(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(20);
		emptyView.setTextColor(getResources().getColor(R.color.light_grey));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		emptyView.setText(MyApplication.ROLE == MyApplication.ROLE_PARENT ? getString(R.string.empty_photo_list)
				: getString(R.string.create_photo_list));
		emptyView.setVisibility(View.GONE);
		emptyView.setHeight(dm.heightPixels);
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);

		chooseImageListener = new OnChooseImageListener() {

			@Override
			public void onChoose(List<String> list) {
				// An empty selection is ignored. Otherwise the picked paths replace the old batch,
				// the result lists are emptied, and compression starts on a new thread.
				if (list.size() == 0) {
					return;
				}
				imagePathList = list;
				imageThumbnailsList = new ArrayList<String>();
				imageUrlList = new ArrayList<String>();
				tagList = new ArrayList<String>();

				uploadThread = new Thread(imageCompressionRunnable);
				uploadThread.start();
			}
		};

		// Parents cannot post, so their edit button is hidden. Everyone else gets a chooser for
		// images or a video.
		if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
			findViewById(R.id.edit).setVisibility(View.GONE);
		} else {
			findViewById(R.id.edit).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					final CharSequence[] items = { getResources().getString(R.string.choode_picture),
							getResources().getString(R.string.choose_video) };
					AlertDialog.Builder builder = new AlertDialog.Builder(ClassPhotoActivity.this);
					builder.setTitle(R.string.choice_dialog_title);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Images come back through chooseImageListener, which onResume
								// registers, and not through onActivityResult.
								Intent intent = new Intent(ClassPhotoActivity.this, ChooseAlbumActivity.class);
								intent.putExtra("maxCount", maxCount);
								startActivity(intent);
								break;
							case 1:
								Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
								videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
								videoIntent.setType("video/*");
								// The request code is which, so a video pick returns with code 1,
								// the value onActivityResult checks.
								startActivityForResult(Intent.createChooser(
										videoIntent, ""), which);
								break;
							default:
								break;
						    }
					    }
					});
					Dialog dlg = builder.create();
					dlg.setCanceledOnTouchOutside(true);
					dlg.setCancelable(true);
					dlg.show();
				}
			});
		}
		
		// The first page loads with the progress indicator shown. loadMode starts as a refresh and
		// the cursor starts at 0.
		showProgress(null);
		doGetPhotoList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered again on each resume so the static chooser calls back into
		// the activity that is showing.
		ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
		// When the shared reload flag is set, the feed restarts from the first page and the flag
		// is cleared so it reloads only once.
		if (MyApplication.reloadPhotoList) {
			loadMode = LOAD_MODE_REFRESH;
			index = 0;
			lastPaid = 0;
			showProgress(null);
			doGetPhotoList();
			MyApplication.reloadPhotoList = false;
		}
	}

	private Thread uploadThread;

	private Runnable imageCompressionRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on uploadThread. Each image is compressed into its own temp file, and a slot
			// whose compression throws stays null. Message 0 reports progress before each image,
			// and message 1 at the end starts the upload chain on the UI thread.
			if (imagePathList != null && imagePathList.size() != 0) {
				mWakeLock.acquire();
				imageOnceCount = maxCount;
				if (imagePathList.size() < maxCount) {
					imageOnceCount = imagePathList.size();
				}

				images = new File[imageOnceCount];
				for (int i = 0; i < imageOnceCount; i++) {
					Message startMsg = mHandler.obtainMessage();
					startMsg.what = 0;
					startMsg.arg1 = i;
					mHandler.sendMessage(startMsg);
					// Temp files are named by index, so TEMP_PATH/0.jpg, 1.jpg and so on are
					// overwritten by each new batch.
					File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
					API.initFileAndDir(file);
					try {
						images[i] = API.compressImageFromFile(imagePathList.get(i), file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message startMsg = mHandler.obtainMessage();
				startMsg.what = 1;
				startMsg.arg1 = 0;
				mHandler.sendMessage(startMsg);
			}
		}
	};

	public void doUploadImage() {
		RequestParams params = new RequestParams();
		// The tags from earlier uploads are joined with commas, for example a and b become "a,b".
		// onChoose empties tagList, so the first request of a batch sends an empty tag.
		String tags = "";
		if (tagList.size() != 0) {
			tags = tagList.get(0);
			for (int i = 1; i < tagList.size(); i++) {
				tags = tags + "," + tagList.get(i);
			}
		}

		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("tag", tags);
		params.put("action", "5");
		try {
			// Each request carries one file under index 0. uploadPosition picks which compressed
			// image goes.
			params.put("images[" + 0 + "]", images[uploadPosition],
					"image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		client.post("https://res.kindergarten.example/v1.7/image/upload", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (statusCode == 200) {
								// A 200 response counts only when API.dueWithResponse accepts it
								// and the message is "success". The temp file is deleted only in
								// that case.
								final JSONObject retObj = API
										.stringToJSONObject(new String(
												responseBody));
								try {
									if (API.dueWithResponse(
											ClassPhotoActivity.this, retObj)
											&& retObj.getString("message")
													.equals("success")) {

										JSONObject dataObj = retObj
												.getJSONObject("data");
										Map<String, Object> mapobj = API
												.getMapForJson(dataObj
														.toString());

										// The data object's first entry, as the map's iterator
										// returns it, supplies the tag (its key) and the image
										// record (its value with url and thumbnails).
										Iterator<Entry<String, Object>> iterator = mapobj
												.entrySet().iterator();
										@SuppressWarnings("rawtypes")
										Map.Entry entry = iterator
												.next();
										tagList.add(entry.getKey().toString());
										JSONObject imageObj = API
												.stringToJSONObject(entry
														.getValue().toString());
										imageThumbnailsList
												.add(imageObj
														.getJSONObject(
																"thumbnails")
														.getString("480x480"));
										imageUrlList.add(imageObj
												.getString("url"));
										images[uploadPosition].delete();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The progress shows the number just finished: after the second of
							// five images it reads 2/5.
							showProgress(getString(R.string.picture_uploading) + String
									.format("%d/%d", uploadPosition + 1,
											imageOnceCount));

							// The next upload starts only from this callback, so uploads run one
							// at a time in images order until the last index.
							if (uploadPosition < images.length - 1) {
								uploadPosition = uploadPosition + 1;
								doUploadImage();
							} else {
								uploadPosition = 0;
								hideProgressAfter(1000);
								mWakeLock.release();

								Intent intent = new Intent(
										ClassPhotoActivity.this,
										ClassPhotoCreateActivity.class);
								intent.putExtra("isModify", false);
								// The tags extra comes from List.toString with the brackets cut
								// off, so a and b arrive as "a, b" with a space. The request
								// parameter uses "a,b".
								intent.putExtra("tags",
										tagList.toString().substring(
												1,
												tagList.toString().length() - 1));
								intent.putExtra("ClassPhotoUrls",
										API.join(imageUrlList, ","));
								intent.putExtra("ClassPhotoThumbnails",
										API.join(imageThumbnailsList, ","));
								startActivity(intent);
							}

						} catch (Exception e) {
							// Any exception in the success path ends the batch with a failure
							// toast. uploadPosition is not reset and no create screen opens.
							hideProgressAfter(1000);
							ToastShow(getString(R.string.upload_faild));
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failed request skips that image: its result lists get no entry and the
						// chain moves on to the next file.
						showProgress(getString(R.string.picture_uploading) + String
								.format("%d/%d", uploadPosition + 1,
										imageOnceCount));

						if (uploadPosition < images.length - 1) {
							uploadPosition = uploadPosition + 1;
							doUploadImage();
						} else {
							// The batch ends as after a success: the wake lock is released and the
							// create screen gets the images uploaded so far.
							onSuccess(statusCode, headers, responseBody);
						}
					}
				});
	}

	/**
	 * Uploads the compressed videoFile in one request, shows byte progress, and on success opens
	 * ClassPhotoCreateActivity with the server's video record.
	 */
	public void doUploadVideo() {
		RequestParams params = new RequestParams();

		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("action", "3");
		try {
			params.put("videos[" + 0 + "]", videoFile, "video/mp4");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		client.post("https://res.kindergarten.example/v1.7/video/upload", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The progress is hidden and the wake lock released before the response is
						// examined, because the upload is over either way.
						hideProgressAfter(1000);
						mWakeLock.release();
						if (statusCode == 200) {
							final JSONObject retObj = API
									.stringToJSONObject(new String(responseBody));
							try {
								if (API.dueWithResponse(
										ClassPhotoActivity.this, retObj)) {
									if (retObj.getString("message").equals(
											"success")) {
										JSONObject dataObj = retObj
												.getJSONObject("data");
										Map<String, Object> mapobj = API
												.getMapForJson(dataObj
														.toString());
										Iterator<Entry<String, Object>> iterator = mapobj
												.entrySet().iterator();
										@SuppressWarnings({ "rawtypes" })
										Map.Entry entry = iterator
												.next();
										JSONObject videoObj = API
												.stringToJSONObject(entry
														.getValue().toString());
										try {
											// A relative 480x480 thumbnail path gets the app host
											// prefixed. The result is stored under "thumbnail",
											// the key getView later reads for video rows.
											String thumbPath = videoObj.getJSONObject("thumbnails").getString("480x480");
											if (!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
												thumbPath = String.format("%s%s", "https://app.kindergarten.example", thumbPath);
											}
											videoObj.put("thumbnail", thumbPath);
										} catch (JSONException e) {}
										
										videoFile.delete();
										Intent intent = new Intent(
												ClassPhotoActivity.this,
												ClassPhotoCreateActivity.class);
										intent.putExtra("isModify", false);
										intent.putExtra("video", videoObj.toString());
										startActivity(intent);
									}
								} else {
									// A response that API.dueWithResponse rejects shows the
									// server's message as a toast.
									ToastShow(retObj.getString("message"));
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
						mWakeLock.release();
					}

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						// Percent sent, clamped: 5000000 of 20000000 bytes shows 25%. Any value at
						// or above totalSize shows 100, and an unknown total shows 0.
						showProgress(new StringBuilder()
								.append(getString(R.string.video_uploading))
								.append(String.format(
										"%d%%",
										(totalSize > 0 && bytesWritten > 0 ? (bytesWritten >= totalSize ? 100 : (bytesWritten * 100 / totalSize)
												)
												: 0))).toString());
					}

				});

	}

	private Runnable videoCompressionRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on uploadThread after a video is picked. It compresses into a timestamped mp4,
			// then sends message 3 to upload, or message -1 with an error text, releasing the wake
			// lock on the error paths.
			if (originalVideoFile != null && originalVideoFile.exists()) {
				mWakeLock.acquire();
				// The second-precision timestamp gives each compression its own output file name.
				String videoPath = Environment.getExternalStorageDirectory()
						+ File.separator
						+ "VideoCompressor/Compressed Videos/"
						+ "VIDEO_"
						+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
								.format(new Date()) + ".mp4";
				videoFile = new File(videoPath);
				API.initFileAndDir(videoFile);
				// Compression progress reaches the UI only as message 2. The boolean result and
				// the output file are checked right after the call.
				boolean ret = MediaController.getInstance().convertVideo(
						originalVideoFile.getAbsolutePath(),
						videoPath,
						new VideoCompressListener() {

							@Override
							public void onCompressStart() {
								Message startMsg = mHandler.obtainMessage();
								startMsg.what = 2;
								startMsg.arg1 = 0;
								mHandler.sendMessage(startMsg);
							}

							@Override
							public void onCompressProgress(long progress,
									long max) {
								Message startMsg = mHandler.obtainMessage();
								startMsg.what = 2;
								// Percent done, clamped: 250 of 1000 gives 25. A value at or above
								// max gives 100, and an unknown max gives 0.
								startMsg.arg1 = (progress > 0 && max > 0 ? (progress >= max ? 100
										: (int) (100 * progress / max))
										: 0);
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
				if (ret && videoFile.exists()) {
					// 30 MiB is 31457280 bytes. A larger compressed file is not uploaded.
					if (videoFile.length() > 30 * 1024 * 1024) {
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
				} else {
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
	 * Runs on the UI thread so the worker threads can update views. Codes: -1 toasts msg.obj, 0
	 * shows image compression, 1 starts the image uploads, 2 shows video compression percent, 3
	 * uploads the video.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == -1) {
				ToastShow(msg.obj.toString());
			} else if (msg.what == 0) {
				showProgress(getString(R.string.compress) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
			} else if (msg.what == 1) {
				// Uploads start from the first image whatever an earlier batch left in
				// uploadPosition.
				uploadPosition = 0;
				showProgress(getString(R.string.uploading) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
				doUploadImage();
			} else if (msg.what == 2) {
				showProgress(getString(R.string.video_compress) + String.format("%d%%", msg.arg1));
			} else if (msg.what == 3) {
				// Off Wi-Fi, the upload waits for the user to confirm the
				// size in MB. For example, 12582912 bytes shows as 12.0.
				if (API.getNetworkType(ClassPhotoActivity.this) != ConnectivityManager.TYPE_WIFI) {
					Dialog alertDialog = new AlertDialog.Builder(ClassPhotoActivity.this)
							.setIcon(R.drawable.warning)
							.setTitle(
									getString(
											R.string.are_you_sure_upload_video,
											(float) videoFile.length() / 1024f / 1024f))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									showProgress(getString(R.string.video_uploading)
											+ String.format("%d%%", msg.arg1));
									doUploadVideo();
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// cancel() rather than dismiss() makes the cancel listener
									// run, so the negative button also releases the wake lock.
									dialog.cancel();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									// Not uploaded: the wake lock taken for the compression is released.
									mWakeLock.release();
								}
							}).create();
					alertDialog.show();
				} else {
					showProgress(getString(R.string.video_uploading) + String.format("%d%%", msg.arg1));
					doUploadVideo();
				}
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only the video pick uses request code 1. A null result, as when the picker is backed out
		// of, is ignored.
		if (requestCode == 1 && result != null) {
			Uri uri = GetPathFromUri.formatUri(this, result.getData());
			if (uri != null) {
				try {
					// The formatted URI is turned into a file. A URISyntaxException silently drops
					// the pick.
					originalVideoFile = new File(new URI(uri.toString()));
					// 300 MiB is 314572800 bytes. Larger originals are refused before compression
					// begins.
					if (originalVideoFile.length() > 300 * 1024 * 1024) {
						ToastShow("视频文件太大了");
					} else {
						uploadThread = new Thread(videoCompressionRunnable);
						uploadThread.start();
					}
				} catch (URISyntaxException e) {
				}
			} else {
				Toast.makeText(this, getString(R.string.load_video_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void doGetPhotoList() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		final int mode = loadMode;

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		// The push registration ID is sent as deviceId with the token and the paging cursor.
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("index", index);
		params.put("lastPaid", lastPaid);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.kindergarten.example/v1.7/album/listAlbums", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					final JSONObject obj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ClassPhotoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								JSONObject exts = obj.getJSONObject("exts");
								// A refresh replaces the whole list. A load-more appends the new
								// rows to the existing array. The mode is the one the request was
								// sent in, not one a dropped pull set meanwhile.
								if (mode == LOAD_MODE_REFRESH) {
									array = obj.getJSONArray("data");
									adapter.notifyDataSetChanged();
								} else {
									JSONArray currentArray = obj.getJSONArray("data");
									// An empty load-more page leaves the list and adapter
									// untouched. The cursor fields are still updated below.
									if (currentArray.length() != 0) {
										for (int i = 0; i < currentArray.length(); i++) {
											array.put(currentArray.get(i));
										}
										adapter.notifyDataSetChanged();
									}
								}
								displayMore = exts.getBoolean("displayMore");
								index = exts.getInt("index");
								lastPaid = exts.getInt("lastPaid");

								// Each successful load also asks the shared sync manager to
								// refresh its hint data.
								MyApplication.mDataSyncManager.reloadHintData();
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Both callbacks clear isLoading, so a failed request does not block later pulls.
				hideProgressAfter(1000);
				isLoading = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressAfter(1000);
				isLoading = false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back goes through back(View), the same method the layout's back button calls, which just
		// finishes the activity.
		back(null);
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Binds each album row to the shared array. A row shows either a nine-cell photo grid or a
	 * video thumbnail with a play button.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null array before the first load counts as zero rows, which lets the empty view
			// show.
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				item = array.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views and click listeners are set up once per inflated row and kept in an InnerItem tag.
		 * Every bind rewrites the per-position tags, so the listeners on recycled rows act on the
		 * right album.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final InnerItem innerItem;
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_class_photo,
						null);
				innerItem.text = (TextView) convertView.findViewById(R.id.text);
				innerItem.name = (TextView) convertView.findViewById(R.id.name);
				innerItem.date = (TextView) convertView.findViewById(R.id.date);
				innerItem.count = (TextView) convertView
						.findViewById(R.id.count);
				innerItem.photoCount = (TextView) convertView
						.findViewById(R.id.photo_count);
				innerItem.icon = (SmartImageView) convertView
						.findViewById(R.id.icon);
				
				innerItem.photoNine = convertView.findViewById(R.id.photo_show);
				innerItem.photos[0] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_01);
				innerItem.photos[1] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_02);
				innerItem.photos[2] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_03);
				innerItem.photos[3] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_04);
				innerItem.photos[4] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_05);
				innerItem.photos[5] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_06);
				innerItem.photos[6] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_07);
				innerItem.photos[7] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_08);
				innerItem.photos[8] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_09);
				// Opens the pager on the tapped photo, passing every photo URL of that album as
				// objects with a filePath key plus the tapped URL.
				OnClickListener photoClickListener = new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The tag decodes back to the list and photo positions: 3000005 gives
						// album 3 and photo 5.
						int listPosition = Integer.parseInt(view.getTag().toString()) / 1000000;
						int photoPosition = Integer.parseInt(view.getTag().toString()) % 1000000;
						
						Intent intent = new Intent(ClassPhotoActivity.this, ImagePagerActivity.class);
						try {
							JSONArray array = new JSONArray();
							JSONObject detailObj = ClassPhotoActivity.this.array.getJSONObject(listPosition);
							for (int i = 0; i < detailObj.getJSONArray("photos").length(); i++) {
								array.put(new JSONObject().put("filePath", detailObj.getJSONArray("photos")
										.getJSONObject(i).getString("url")));
							}
							intent.putExtra("filePath", detailObj.getJSONArray("photos")
									.getJSONObject(photoPosition).getString("url"));
							intent.putExtra("images", array.toString());
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				for (int i = 0; i < 9; i++) {
					innerItem.photos[i].setOnClickListener(photoClickListener);
				}
				
				innerItem.videoLayout = (FrameLayout) convertView.findViewById(R.id.video_layout);
				innerItem.videoThumbnail = (SmartImageView) convertView.findViewById(R.id.video_thumbnail);
				innerItem.playButton = (ImageButton) convertView.findViewById(R.id.play_button);
				// The play button's tag is the row's JSON object. Only a non-empty video object
				// opens the player.
				innerItem.playButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						JSONObject obj = (JSONObject) view.getTag();
						if (obj != null) {
							try {
								JSONObject jsonObject = null;
								if (obj.has("video")) {
									jsonObject = obj.getJSONObject("video");
								}
								if (jsonObject != null && jsonObject.length() > 0) {
									Intent intent = new Intent(
											ClassPhotoActivity.this,
											VideoPlayerViewActivity.class);
									intent.putExtra("video", jsonObject.toString());
									startActivity(intent);
								}
							} catch (JSONException e) {}
						}
					}
				});
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			// Tag encodes the list position and the photo index within the grid
			for (int i = 0; i < 9; i++) {
				innerItem.photos[i].setTag(1000000 * position + i);
			}
			// getItem returns null when the array lookup fails, and then the row keeps whatever it
			// last showed.
			final JSONObject obj = (JSONObject) getItem(position);
			if (obj != null) {
				innerItem.playButton.setTag(obj);
				JSONArray photos = null;
				JSONObject videoObj = null;
				try {
					if (obj.has("video")) {
						videoObj = obj.getJSONObject("video");
					}
					// The description view is hidden when the text is empty, so the row does not
					// keep an empty gap.
					if (obj.getString("description").length() != 0) {
						innerItem.text.setText(obj.getString("description"));
						innerItem.text.setVisibility(View.VISIBLE);
					} else {
						innerItem.text.setVisibility(View.GONE);
					}
					innerItem.name.setText(obj.getString("nickname"));
					innerItem.date.setText(obj.getString("created"));
					innerItem.icon.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default,
							R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());

					// A missing or empty video object means a photo album. The first nine photos
					// fill the grid, and any remaining cells are hidden.
					if (videoObj == null || videoObj.length() <= 0) {
						if (obj.has("photos")) {
							photos = obj.getJSONArray("photos");
						}
						for (int i = 0; i < 9; i++) {
							if (photos != null && i < photos.length()) {
								innerItem.photos[i].setVisibility(View.VISIBLE);
								innerItem.photos[i].setImageUrl(photos.getJSONObject(i).getString("thumbnail"),
										R.drawable.loading_image, R.drawable.loading_image);
							} else {
								innerItem.photos[i].setVisibility(View.GONE);
							}
						}
						
						innerItem.photoNine.setVisibility(View.VISIBLE);
						innerItem.videoLayout.setVisibility(View.GONE);
						
						// The count shows 0 when the album has no photos array.
						innerItem.count.setText(String.format(getString(R.string.count_picture),
								photos == null ? 0 : photos.length()));
					} else {
						innerItem.photoNine.setVisibility(View.GONE);
						innerItem.videoLayout.setVisibility(View.VISIBLE);
						
						innerItem.count.setText(String.format(getString(R.string.count_video),
								1));
						
						try {
							// A relative video thumbnail path gets the app host prefixed. A
							// missing thumbnail key leaves the view as it was.
							String thumbPath = videoObj.getString("thumbnail");
							if (!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
								thumbPath = String.format("%s%s", "https://app.kindergarten.example", thumbPath);
							}
							innerItem.videoThumbnail.setImageUrl(thumbPath);
						} catch (JSONException e) {}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return convertView;
		}

		/**
		 * Holder for one row's views. photos has nine slots to match the nine grid cell ids looked
		 * up in getView.
		 */
		public final class InnerItem {
			public TextView text;
			public TextView name;
			public TextView date;
			public TextView count;
			public TextView photoCount;
			public SmartImageView icon;
			
			public View photoNine;
			public SmartImageView[] photos = new SmartImageView[9];
			
			public FrameLayout videoLayout;
			public SmartImageView videoThumbnail;
			public ImageButton playButton;
		}

	}

}
