/*
 * Shows one child's growth timeline: a header with avatar, age, like and comment counts and up to
 * five stars, above a pull-to-refresh list kept fully expanded, where each group is a record from
 * the server and each child row is one of its comments. Loading runs as a chain of HTTP calls:
 * child info, then the index call for the stars, then the paged record list, which fills the
 * shared array field that the inner ListAdapter reads. New records start in createGrowUp. Photos
 * or a video are compressed on a worker thread that posts codes to mHandler, then uploaded one
 * file at a time under a wake lock.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CycleImageActivity;
import com.belbelor.flowerkindergarten.EmojiPagerAdapter;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.VideoPlayerViewActivity;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.personal.MyChildActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.view.UnScrollableExpandableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * All screen state lives in fields shared by the UI thread, the compression worker threads and the
 * HTTP callbacks. array is the only data the adapter renders. page, loadMode and isLoading
 * together decide how a list response is merged into it.
 */
public class GrowUpActivity extends BaseActivity {
	/**
	 * REFRESH replaces array with page 1 and resets page. MORE appends the returned records and
	 * advances page only when the response is not empty.
	 */
	private static final int LOAD_MODE_REFRESH = 0;
	private static final int LOAD_MODE_MORE = 1;
	
	private PullToRefreshScrollView pullToRefreshScrollView = null;
	private UnScrollableExpandableListView listView = null;
	private SmartImageView iconView = null;
	private TextView ageTextView = null;
	private TextView likeTextView = null;
	private TextView commentTextView = null;
	private ImageView[] starImages = new ImageView[5];
	private SmartImageView backgroundView = null;
	private LinearLayout newCommentLayout = null;
	private SmartImageView newCommentIcon = null;
	private TextView newCommentCount = null;
	
	private PopupWindow commentPopup = null;
	private LinearLayout bottomLayout = null;
	private EditText commentEdit = null;
	private Button commentButton = null;
	private Button emojiButton = null;
	private ViewPager emojiPagerView = null;
	private EmojiPagerAdapter emojiPagerAdapter = null;
	/**
	 * Group position of the record whose comment button opened the popup. The send button reads
	 * array at this index to get the nid it posts.
	 */
	private int commentIndex = 0;

	private ListAdapter adapter = null;
	/**
	 * Camera output file for an avatar or banner capture. It is deleted once the crop result
	 * arrives, under request code 12 or 15, whether or not a bitmap came back.
	 */
	private File picFile = null;
	private Bitmap avatarImageBitmap = null;

	/**
	 * Records currently shown. doGrowUpList and doGetGrowthRecordInformation add zanArray and
	 * commentArray to each one. The array is replaced on refresh, appended to on load-more, and
	 * patched by nid for single-record updates.
	 */
	private JSONArray array = new JSONArray();

	/**
	 * Sent as stid only when positive. The own-child screen keeps -1 so the server picks the
	 * current child; another child's id comes from the stid extra.
	 */
	private int currentChildId = -1;
	private JSONObject currentChild = null;
	private int likeCount = 0;
	private int commentCount = 0;
	/**
	 * Last page merged into array; a pull-up asks for page + 1.
	 */
	private int page = 1;
	/**
	 * Set by doChangeStudentAvatar before it re-fetches child info; cleared at the start of either
	 * child-info callback.
	 */
	private boolean changeIcon = false;
	private boolean isMyChild = true;
	/**
	 * True while a list request is in flight, so a second pull or refresh is dropped instead of
	 * racing to merge into array. Both callbacks clear it.
	 */
	private boolean isLoading = false;
	/**
	 * Set after a banner is saved, before doGrowthRecordMainInit runs; that call's success handler
	 * clears it.
	 */
	private boolean isRefreshBackground = false;
	private int loadMode = LOAD_MODE_REFRESH;

	private File originalVideoFile = null;
	private File videoFile = null;
	private JSONObject videoObj = null;
	
	private PowerManager.WakeLock mWakeLock = null;
	private List<String> imagePathList = new ArrayList<String>();
	private List<String> tagList = new ArrayList<String>();
	/**
	 * Record date handed to CreateGrowActivity, in DateDeal.format_time_1 form. onCreate sets it
	 * to today, and a compression runnable may replace it with a date read from a selected file's
	 * metadata.
	 */
	private String shot = "";
	/**
	 * Compressed copies, one slot per selected path, uploaded in index order by doUploadImage at
	 * uploadPosition.
	 */
	private File[] images = null;
	/**
	 * One object per photo holding shot. Each successful upload adds url and thumbnail to the
	 * entry whose index matches uploadPosition.
	 */
	private JSONArray imageArray = null;
	/**
	 * Index into images of the file currently being uploaded; each upload callback advances it
	 * until the last file.
	 */
	private int uploadPosition = 0;
	/**
	 * Number of photos in the current batch, used as the total in the "i/n" progress texts.
	 */
	private int imageOnceCount = 0;
	/**
	 * Menu item chosen in createGrowUp. Items 0 and 1 send the uploaded photos to
	 * CreateGrowActivity, item 2 imports them directly through doPublishGrowRecord.
	 */
	private int picUploadMode = 0;
	private Thread uploadThread = null;
	/**
	 * Registered on ChooseImageActivity in every onResume, so selections reach whichever instance
	 * was resumed last.
	 */
	private ChooseImageActivity.OnChooseImageListener chooseImageListener = null;
	private BroadcastReceiver msgReceiver = null;
	
	/**
	 * Runs on uploadThread. For each selected path it posts a progress message, writes a
	 * compressed JPEG to the temp directory and records the file's date in imageArray. After the
	 * loop it posts what 1, which starts the upload chain on the UI thread.
	 */
	private Runnable imageCompressionRunnable = new Runnable() {
		@Override
		public void run() {
			// Returns before the wake lock is taken, so an empty selection needs no matching
			// release.
			if (imagePathList == null || imagePathList.size() == 0) {
				return;
			}
			
			// Held until the upload chain ends; doUploadImage releases it after the last file, on
			// a failed last file, or when its success handler throws.
			mWakeLock.acquire();
			
			imageOnceCount = imagePathList.size();
			images = new File[imageOnceCount];
			
			for (int i = 0; i < imageOnceCount; i++) {
				Message message = mHandler.obtainMessage();
				message.what = 0;
				message.arg1 = i;
				mHandler.sendMessage(message);
				// Temp names reuse the index, so a new batch overwrites 0.jpg, 1.jpg and so on
				// from the previous one.
				File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
				API.initFileAndDir(file);
				
				try {
					ExifInterface exif = new ExifInterface(imagePathList.get(i));
					String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
					
					// A photo with no date in its metadata is stamped with today and never changes
					// shot.
					if (dateTime != null && dateTime.length() != 0) {
						// Converts the metadata form (format_time_2) into format_time_1 so it can
						// be compared with shot and sent to the server.
						dateTime = DateDeal.format(DateDeal.format_time_2, DateDeal.format_time_1, dateTime);
						int result = DateDeal.daysBetween(DateDeal.format_time_1, dateTime, shot);
						// When DateDeal.daysBetween gives a positive value for this photo's date
						// against the current shot, the photo's date becomes the new shot.
						if (result > 0) {
							shot = dateTime;
						}
					} else {
						dateTime = DateDeal.getToDay(DateDeal.format_time_1);
					}
					
					JSONObject imageObj = new JSONObject();
					imageObj.put("shot", dateTime);
					imageArray.put(imageObj);

					images[i] = API.compressImageFromFile(imagePathList.get(i), file);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Sent once after the loop. arg1 0 makes the first upload progress read 1/n.
			Message message = mHandler.obtainMessage();
			message.what = 1;
			message.arg1 = 0;
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Runs on uploadThread. It reads the video's date, compresses it to a timestamped mp4 under
	 * VideoCompressor/Compressed Videos, reports progress through what 2, and then posts what 3 or
	 * an error toast.
	 */
	private Runnable videoCompressionRunnable = new Runnable() {
		@Override
		public void run() {
			if (originalVideoFile == null || !originalVideoFile.exists()) {
				return;
			}
			
			try {
				// Uses the same date rule as the photo path. Any failure to read the metadata is
				// ignored and shot keeps its value.
				ExifInterface exif = new ExifInterface(originalVideoFile.getAbsolutePath());
				String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

				if (dateTime != null && dateTime.length() != 0) {
					dateTime = DateDeal.format(DateDeal.format_time_2, DateDeal.format_time_1, dateTime);
					int result = DateDeal.daysBetween(DateDeal.format_time_1, dateTime, shot);
					if (result > 0) {
						shot = dateTime;
					}
				}
			} catch(Exception e) {
			}

			mWakeLock.acquire();
			
			// The file name comes from the current time at second precision, for example VIDEO_
			// followed by yyyyMMdd_HHmmss and .mp4.
			String destFile = Environment.getExternalStorageDirectory() + File.separator + "VideoCompressor/" + "Compressed Videos/" + "VIDEO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
			videoFile = new File(destFile);
			API.initFileAndDir(videoFile);

			// convertVideo blocks this worker thread. Its listener posts what 2 with a percent: 25
			// of 200 bytes gives 12, and a non-positive totalsize gives 0.
			boolean ret = MediaController.getInstance().convertVideo(originalVideoFile.getAbsolutePath(), destFile, new MediaController.VideoCompressListener() {
				@Override
				public void onCompressStart() {
					Message message = mHandler.obtainMessage();
					message.what = 2;
					message.arg1 = 0;
					mHandler.sendMessage(message);
				}

				@Override
				public void onCompressProgress(long nowsize, long totalsize) {
					Message message = mHandler.obtainMessage();
					message.what = 2;
					message.arg1 = totalsize > 0 ? (int)(nowsize * 100 / totalsize) : 0;
					mHandler.sendMessage(message);
				}

				@Override
				public void onCompressEnd() {
					Message message = mHandler.obtainMessage();
					message.what = 2;
					message.arg1 = 100;
					mHandler.sendMessage(message);
				}
			});

			// Schedules the progress overlay to close; the message posted below then shows a toast
			// or leads to the upload dialog.
			hideProgressAfter(1000);
			
			// A failed conversion or missing output ends the flow here, so the wake lock taken
			// above is released before the error toast is posted.
			if (!ret || !videoFile.exists()) {
				mWakeLock.release();
				Message message = mHandler.obtainMessage();
				message.what = -1;
				message.obj = getString(R.string.video_compress_failed);
				mHandler.sendMessage(message);
			} else {
				// 30 * 1024 * 1024 is 31,457,280 bytes. A larger compressed file is rejected, and
				// the lock is released the same way as on failure.
				if (videoFile.length() > 30 * 1024 * 1024) {
					mWakeLock.release();
					Message message = mHandler.obtainMessage();
					message.what = -1;
					message.obj = getString(R.string.video_file_too_big);
					mHandler.sendMessage(message);
				} else {
					// what 3 hands control to mHandler, which asks for confirmation off WiFi and
					// then calls doUploadVideo. The wake lock stays held until that upload or the
					// dialog ends.
					Message message = mHandler.obtainMessage();
					message.what = 3;
					message.arg1 = 0;
					mHandler.sendMessage(message);
				}
			}
		}
	};
	
	/**
	 * Carries worker-thread messages to the UI thread. -1 toasts msg.obj, 0 shows photo
	 * compression i/n, 1 starts the image upload chain, 2 shows the video compression percent, 3
	 * starts the video upload.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				ToastShow(msg.obj.toString());
			} else if (msg.what == 0) {
				// arg1 is a zero-based index, so the third of five photos shows 3/5.
				showProgress(getString(R.string.compress) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
			} else if (msg.what == 1) {
				// Resets the chain to the first compressed file before doUploadImage reads
				// images[uploadPosition].
				uploadPosition = 0;
				showProgress(getString(R.string.uploading) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
				doUploadImage();
			} else if (msg.what == 2) {
				showProgress(getString(R.string.video_compress) + String.format("%d%%", msg.arg1));
			} else if (msg.what == 3) {
				// Ask before uploading over a non-WiFi connection
				if (API.getNetworkType(GrowUpActivity.this) != ConnectivityManager.TYPE_WIFI) {
					// Built on the parent activity's context, like the other dialogs here. The
					// title carries the compressed size in megabytes: 5,242,880 bytes gives 5.0.
					Dialog alertDialog = new AlertDialog.Builder(getParent()).
							setIcon(R.drawable.warning).
							setTitle(getString(R.string.are_you_sure_upload_video, (videoFile.length() / 1024.0f / 1024.0f))).
							setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// msg.arg1 is the 0 posted with what 3, so the overlay starts
									// at 0% and onProgress in doUploadVideo takes over.
									showProgress(getString(R.string.video_uploading) + String.format("%d%%", msg.arg1));

									doUploadVideo();
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// Declining ends the flow without an upload. The lock taken in
									// videoCompressionRunnable is released here and in onCancel,
									// because doUploadVideo's callbacks will never run.
									mWakeLock.release();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden when the screen opens and resizes the window when it does
		// appear.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_grow);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// One SCREEN_DIM lock is shared by both compression runnables and the upload handlers.
		// Every path that acquires it must reach a release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GrowUpLoad");
		
		shot = DateDeal.getToDay(DateDeal.format_time_1);

		// When false, the screen shows another child: the id comes from the stid extra, edit and
		// child-switch controls are hidden, a back button is shown, and info is loaded at once.
		// The own-child screen loads from onResume, and only when a MyApplication reload flag is
		// set.
		isMyChild = getIntent().getBooleanExtra("isMyChild", true);
		
		// Must run before the code below, which sets listeners and modes on the views it binds.
		initView();
		
		if (!isMyChild) {
			currentChildId = getIntent().getIntExtra("stid", 0);
			
			findViewById(R.id.edit).setVisibility(View.GONE);
			findViewById(R.id.my_children).setVisibility(View.GONE);
			findViewById(R.id.back).setVisibility(View.VISIBLE);
			
			doGetChildInformation();
		}
		
		findViewById(R.id.my_children).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GrowUpActivity.this, MyChildActivity.class);
				startActivity(intent);
			}
		});
		
		pullToRefreshScrollView.setMode(Mode.BOTH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), Mode.BOTH);
		// onRefreshComplete is called before the request, so the pull header closes at once. The
		// request itself shows no progress of its own here.
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				loadMode = LOAD_MODE_REFRESH;
				doGrowUpList(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				loadMode = LOAD_MODE_MORE;
				// Asks for the next page. page itself only advances in doGrowUpList when that page
				// comes back with items.
				doGrowUpList(page + 1);
			}
		});

		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Opens the detail screen for the record's nid. Returning true consumes the click, so
		// groups stay expanded.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				try {
					Intent intent = new Intent(GrowUpActivity.this, GrowDetailActivity.class);
					intent.putExtra("nid", array.getJSONObject(groupPosition).getInt("nid"));
					intent.putExtra("isMyChild", isMyChild);
					startActivity(intent);
				} catch (JSONException e) {
				}
				
				return true;
			}
		});
		// Comment rows are consumed without action; commenting goes through each group's comment
		// button instead.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				return true;
			}
		});

		// A centred grey text half the screen high, added to the list's parent so setEmptyView can
		// show it while array is empty. doGetChildRoleInformation later switches its text by role.
		TextView emptyView = new TextView(this);
		emptyView.setTextSize(20);
		emptyView.setTextColor(getResources().getColor(R.color.light_grey));
		emptyView.setText(getString(R.string.empty_growup_list_normal));
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setVisibility(View.GONE);
		emptyView.setGravity(Gravity.CENTER);
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);    
		emptyView.setHeight(dm.heightPixels / 2); 
		((ViewGroup)listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		
		iconView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an admin of the own child may change the avatar. The album uses request
				// code 10 and the camera code 11, both started on the parent activity.
				if (isMyChild && MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN) {
					final CharSequence[] items = { getResources().getString(R.string.album), getResources().getString(R.string.camera) };
					AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
					builder.setTitle(R.string.avatar_source);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("image/*");
								getParent().startActivityForResult(Intent.createChooser(intent, ""), 10);
							} else {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes a full-size image to this fixed file, which
								// request code 11 crops and request code 12 deletes.
								picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + "new_avatar.jpg"); 
								API.initFileAndDir(picFile);
								Uri imageUri = Uri.fromFile(picFile);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								getParent().startActivityForResult(intent, 11);
							}
						}
					});

					Dialog dlg = builder.create();
					dlg.setCancelable(true);
					dlg.setCanceledOnTouchOutside(true);
					dlg.show();
				}
			}
		});
		
		// INVISIBLE rather than GONE keeps the header layout the same for another child's screen.
		findViewById(R.id.caller_layout).setVisibility(isMyChild ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.caller_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GrowUpActivity.this, FamilyMemberListActivity.class);
				startActivity(intent);
			}
		});
		
		if (isMyChild) {
			// Stars open the family member list only on the own-child screen; elsewhere they do
			// nothing.
			findViewById(R.id.star_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(GrowUpActivity.this, FamilyMemberListActivity.class);
					startActivity(intent);
				}
			});
		}
		
		findViewById(R.id.kindergarten_layout).setVisibility(isMyChild ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.kindergarten_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fetches the child's school and either opens its page or offers to join one.
				GrowUpActivity.this.doGetChildSchoolClassInformation();
			}
		});
		
		newCommentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, NewCommentListActivity.class);
				startActivity(intent);
			}
		});
		
		// A non-empty selection replaces the path list and resets imageArray and tagList before
		// the compression thread starts, so entries from an earlier batch do not mix into this
		// one.
		chooseImageListener = new ChooseImageActivity.OnChooseImageListener() {
			@Override
			public void onChoose(List<String> selectedImages) {
				if (selectedImages.size() != 0) {
					imagePathList = selectedImages;
					imageArray = new JSONArray();
					tagList = new ArrayList<String>();
					
					uploadThread = new Thread(imageCompressionRunnable);
					uploadThread.start();
				}
			}
		};
		
		// Listens for the app-wide action registered below. A refresh_grow_detail notice
		// re-fetches that one record in place and, on the own-child screen, reloads new-comment
		// data.
		msgReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String notificationType = intent.getStringExtra("notificationType");

				if (notificationType != null && notificationType.equalsIgnoreCase("refresh_grow_detail")) {
					int nid = intent.getIntExtra("nid", 0);

					// nid 0 means the extra was absent, so no record is fetched.
					if (nid > 0) {
						doGetGrowthRecordInformation(nid);	
					}
					
					if (isMyChild) {
						doGetNewCommentInformation();
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		// The action is the package name plus ".RECEIVER"; senders must use the same string.
		intentFilter.addAction(getPackageName() + ".RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(msgReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// reloadChildInfo is checked first, and the child-info chain ends in a list reload of its
		// own. Only one flag is acted on per resume; if both are set, reloadGrowData stays set for
		// the next one.
		if (isMyChild) {
			if (MyApplication.reloadChildInfo) {
				loadMode = LOAD_MODE_REFRESH;
				MyApplication.reloadChildInfo = false;
				doGetChildInformation();
			} else if (MyApplication.reloadGrowData) {
				showProgress(null);
				MyApplication.reloadGrowData = false;
				loadMode = LOAD_MODE_REFRESH;
				doGrowUpList(1);
			}
			
			// Redraws the header from currentChild on each resume, even before any reload returns.
			refresh();
		}
		
		// Set on every resume because the listener is shared by the ChooseImageActivity class, so
		// the screen on top receives the picked images.
		ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
	}

	/**
	 * Binds the header and list views that onCreate and the loaders use. The five star views fill
	 * starImages in order from first to fifth.
	 */
	public void initView() {
		pullToRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pullToRefreshScrollView);
		listView = (UnScrollableExpandableListView)findViewById(R.id.unScrollableListView);
		iconView = (SmartImageView)findViewById(R.id.icon);
		backgroundView = (SmartImageView)findViewById(R.id.background);
		ageTextView = (TextView)findViewById(R.id.age);
		likeTextView = (TextView)findViewById(R.id.like);
		commentTextView = (TextView)findViewById(R.id.comment);
		
		starImages[0] = (ImageView)findViewById(R.id.star_1);
		starImages[1] = (ImageView)findViewById(R.id.star_2);
		starImages[2] = (ImageView)findViewById(R.id.star_3);
		starImages[3] = (ImageView)findViewById(R.id.star_4);
		starImages[4] = (ImageView)findViewById(R.id.star_5);
		
		newCommentLayout = (LinearLayout)findViewById(R.id.new_comment_layout);
		newCommentIcon = (SmartImageView)findViewById(R.id.new_comment_icon);
		newCommentCount = (TextView)findViewById(R.id.new_comment_count);
	}
	
	/**
	 * Builds the comment popup once and reuses it afterwards. Each call reapplies the window
	 * settings, shows it at the bottom of parent, focuses the edit box and toggles the soft
	 * keyboard.
	 */
	private void showPopup(View parent) {
		if (commentPopup == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.popup_edit_comment, null);

			bottomLayout = (LinearLayout)view.findViewById(R.id.bottom_layout);
			commentEdit = (EditText)view.findViewById(R.id.comment_edit);
			// Touching the text box hides the emoji pager so the keyboard and the pager are never
			// shown together. Returning false lets the touch still reach the editor.
			commentEdit.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					emojiPagerView.setVisibility(View.GONE);
					return false;
				}
			});
			emojiButton = (Button)view.findViewById(R.id.emoji_button);
			emojiButton.setOnClickListener(new OnClickListener() {
				// The keyboard is hidden first so the emoji pager can take its place.
				@Override
				public void onClick(View v) {
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Both the pager and the input bar slide down by the pager's height over 200
					// ms with an overshoot. The pager is hidden only when the animation ends.
					if (emojiPagerView.getVisibility() == View.VISIBLE) {
						TranslateAnimation slideOutAnimation = new TranslateAnimation(0, 0, 0, emojiPagerView.getHeight());
						slideOutAnimation.setInterpolator(new OvershootInterpolator());
						slideOutAnimation.setDuration(200);
						slideOutAnimation.setStartOffset(0);
						slideOutAnimation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								emojiPagerView.setVisibility(View.GONE);
							}
						});

						emojiPagerView.startAnimation(slideOutAnimation);
						bottomLayout.startAnimation(slideOutAnimation);
					} else {
						// Slides up from the pager's height. At animation start the pager becomes
						// visible, its adapter is refreshed and it returns to the first page.
						TranslateAnimation slideInAnimation = new TranslateAnimation(0, 0, emojiPagerView.getHeight(), 0);
						slideInAnimation.setInterpolator(new OvershootInterpolator());
						slideInAnimation.setDuration(200);
						slideInAnimation.setStartOffset(0);
						slideInAnimation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								emojiPagerView.setVisibility(View.VISIBLE);
								emojiPagerAdapter.notifyDataSetChanged();
								emojiPagerView.setCurrentItem(0);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});

						emojiPagerView.startAnimation(slideInAnimation);
						bottomLayout.startAnimation(slideInAnimation);
					}
				}
			});
			commentButton = (Button)view.findViewById(R.id.comment_button);
			commentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The nid comes from the record at commentIndex. Empty text shows a toast
						// and leaves the popup open.
						int nid = array.getJSONObject(commentIndex).getInt("nid");

						if (nid > 0) {
							String content = commentEdit.getText().toString();

							if (content.length() != 0) {
								// The popup closes and the text is cleared before the request is
								// sent. On success doCommentGrowthRecord re-fetches the record so
								// the new comment row appears.
								commentPopup.dismiss();
								commentEdit.setText("");
								emojiPagerView.setVisibility(View.GONE);
								doCommentGrowthRecord(MyApplication.mLoginManager.getRememberToken(), JPushInterface.getRegistrationID(mContext), nid, content);
							} else {
								ToastShow(getString(R.string.place_write_content));
							}
						}
					} catch (JSONException e) {
					}
				}
			});
			emojiPagerView = (ViewPager)view.findViewById(R.id.emojiViewPager);
			// The emoji adapter is given the edit box, so picking an emoji writes into the same
			// field the send button reads.
			emojiPagerAdapter = new EmojiPagerAdapter(this, emojiPagerView, commentEdit);
			emojiPagerView.setAdapter(emojiPagerAdapter);

			// The popup is focusable, so the edit box inside it can take keyboard input.
			commentPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}

		commentPopup.setFocusable(true);
		commentPopup.setOutsideTouchable(false);
		commentPopup.setBackgroundDrawable(new BitmapDrawable()); 
		commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		commentPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Hides the keyboard whenever the popup goes away, whether after sending or by other
		// dismissal.
		commentPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		commentEdit.setFocusableInTouchMode(true);
		commentEdit.requestFocus();
		commentEdit.findFocus();
		commentEdit.setFocusable(true);

		InputMethodManager inputMethodManager = (InputMethodManager)commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard for the focused edit box.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Uploads images[uploadPosition] as a single multipart field, then calls itself from its
	 * callbacks with uploadPosition + 1 until the last file, so files go strictly one at a time.
	 * tags carries the ids returned for earlier files in this batch, joined by commas: a, b, c
	 * becomes a,b,c.
	 */
	public void doUploadImage() {
		RequestParams params = new RequestParams();

		String tags = "";
		if (tagList.size() != 0) {
			tags = tagList.get(0);
			for (int i = 1; i < tagList.size(); i++) {
				tags += ("," + tagList.get(i));
			}
		}
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("tag", tags);
        params.put("action", "2");
        
        try {
	        // If the file cannot be opened the stack trace is printed and the request is still
	        // sent, without the image.
	        params.put("images[" + 0 + "]", images[uploadPosition], "image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        // Timeout in milliseconds, so large uploads are not cut off.
        client.setTimeout(10000000);
        client.post("https://res.kindergarten.example/v1.7/image/upload", params, new AsyncHttpResponseHandler() {
        	@Override
        	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
        		// A failed file is skipped: the chain moves on to the next file. After the last
        		// file the overlay closes and the wake lock is released, and CreateGrowActivity is
        		// not opened on this path.
        		showProgress(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1) + "/" + imageOnceCount + ")");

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
                            if (API.dueWithResponse(GrowUpActivity.this, retObj)) {
                                if (retObj.getString("message").equals("success")) {
                                    JSONObject dataObj = retObj.getJSONObject("data");
                                    // data holds a key/value pair per uploaded image. Only the
                                    // first entry is read: its key is kept as a tag id and its
                                    // value is a JSON string with url and a 480x480 thumbnail.
                                    Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
                                    Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
                                    Map.Entry entry = iterator.next();
                                    tagList.add(entry.getKey().toString());
                                    JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
                                    
                                    // Fills the imageArray entry at the same index as the uploaded
                                    // file, so the photo order matches the selection order.
                                    JSONObject originalImageObj = imageArray.getJSONObject(uploadPosition);
                                    originalImageObj.put("url", imageObj.getString("url"));
                                    originalImageObj.put("thumbnail", imageObj.getJSONObject("thumbnails").getString("480x480"));

                                    // The compressed temp file is deleted only after the server
                                    // confirms the upload.
                                    images[uploadPosition].delete();
                                }
                            }
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
	                }
                
                    showProgress(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1) + "/" + imageOnceCount + ")");

                    // Redraws the header after each file.
                    refresh();

                    if (uploadPosition < images.length - 1) {
                    	uploadPosition++;
                    	doUploadImage();
                    } else {
                    	uploadPosition = 0;
                    	hideProgressAfter(1000);
                    	// Releases the wake lock taken in imageCompressionRunnable once the batch
                    	// has finished, whichever mode follows.
                    	mWakeLock.release();
                    	
                    	// Reached after the last file. Modes 0 and 1 open the record editor with
                    	// the photos, mode 2 imports them straight away.
                    	if (picUploadMode == 0 || picUploadMode == 1) {
                    		Intent intent = new Intent(GrowUpActivity.this, CreateGrowActivity.class);
    	        			intent.putExtra("isModify", false);
    	        			intent.putExtra("shot", shot);
    	        			// tagList.toString() gives [a, b]; stripping the brackets yields "a,
    	        			// b", with a space after each comma, unlike the tag parameter sent
    	        			// above.
    	        			intent.putExtra("tags", tagList.toString().substring(1, tagList.toString().length() - 1));
    	        			intent.putExtra("images", imageArray.toString());
    	        			startActivity(intent);
                    	} else {
                    		doPublishGrowRecord();
                    	}
                    }
            	} catch (Exception e) {
            		// Any exception in this handler ends the batch: the overlay closes, the lock
            		// is released only if still held, and a failure toast is shown.
            		hideProgressAfter(1000);
            		if (mWakeLock.isHeld()) {
            			mWakeLock.release();
            		}
            		
            		ToastShow(getString(R.string.upload_faild));
            	}
            }
        });
    }
	
	/**
	 * Uploads the compressed videoFile in one multipart request with a progress callback. On
	 * success it opens CreateGrowActivity with the returned video object and the shot date.
	 */
	public void doUploadVideo() {
		RequestParams params = new RequestParams();
        
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("action", "2");
		
        try {
	        // As with images, a missing file prints a stack trace and the request goes out without
	        // it.
	        params.put("videos[" + 0 + "]", videoFile, "video/mp4");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        client.setTimeout(10000000);
        client.post("https://res.kindergarten.example/v1.7/video/upload", params, new AsyncHttpResponseHandler() {
        	@Override
        	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
        		// A failed upload ends the flow quietly; the wake lock from compression is
        		// released here.
        		hideProgressAfter(1000);
        		mWakeLock.release();
        	}

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
            	hideProgressAfter(1000);
            	// Releases the wake lock taken in videoCompressionRunnable, whatever the response.
            	mWakeLock.release();
            	
                // Only a 200 response that API.dueWithResponse accepts, with message success,
                // leads to the editor; a rejected response toasts its message.
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(data));
                    
                    try {
	                    if (API.dueWithResponse(GrowUpActivity.this, retObj)) {
	                		if (retObj.getString("message").equals("success")) {
	                			JSONObject dataObj = retObj.getJSONObject("data");
	                            Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
	                            Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
	                            Map.Entry entry = iterator.next();
	                            // Only the first entry of data is used, and its value becomes the
	                            // video object passed on.
	                            videoObj = API.stringToJSONObject(entry.getValue().toString());

	                            try {
	                            	String thumbPath = videoObj.getJSONObject("thumbnails").getString("480x480");
	                            	
	                            	// Relative thumbnail paths get the app server's base address
	                            	// in front, so the editor receives an absolute address.
	                            	if (!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
	                            		thumbPath = String.format("%s%s", "https://app.kindergarten.example", thumbPath);
	                            	}
	                            	
	                            	videoObj.put("thumbnail", thumbPath);
	                            } catch (JSONException e) {
	                            }
	                            
	                            // Only the compressed copy is deleted; the file the user picked
	                            // stays where it was.
	                            videoFile.delete();

	                            Intent intent = new Intent(GrowUpActivity.this, CreateGrowActivity.class);
	        	    			intent.putExtra("isModify", false);
	        	    			intent.putExtra("shot", shot);
	        	    			intent.putExtra("video", videoObj.toString());
	        	    			startActivity(intent);
	                		}
	                    } else {
	                    	ToastShow(retObj.getString("message"));
	        			}
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            	// 3,000 of 12,000 bytes shows 25%. Once bytesWritten reaches totalSize it shows
            	// 100, and unknown or zero sizes show 0.
            	showProgress(getString(R.string.video_uploading) + String.format("%d%%", totalSize > 0 && bytesWritten > 0 ? (bytesWritten >= totalSize ? 100: (bytesWritten * 100 / totalSize)) : 0));
            }
        });
    }

	/**
	 * Fills the header from currentChild and the likeCount and commentCount fields. With no child
	 * it shows the default avatar, empty age and zero counts. The edit button is shown only to the
	 * own child's admin.
	 */
	public void refresh() {
		try {
			if (currentChild != null) {
				iconView.setImageUrl(currentChild.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
				// The my_name_is format string takes the name, and the age text is appended after
				// it.
				ageTextView.setText(String.format(getString(R.string.my_name_is), currentChild.getString("name")) + currentChild.getString("age"));
				// The string resources end with an opening parenthesis, so the count is followed
				// by ")" here.
				likeTextView.setText(getString(R.string.i_like_grow) + likeCount + ")");
				commentTextView.setText(getString(R.string.i_content_grow) + commentCount + ")");

				findViewById(R.id.edit).setVisibility(isMyChild && MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN ? View.VISIBLE : View.GONE);
			} else {
				iconView.setImageResource(R.drawable.avatar_default);
				ageTextView.setText("");
				likeTextView.setText(getString(R.string.i_like_grow) + "0)");
				commentTextView.setText(getString(R.string.i_content_grow) + "0)");

				findViewById(R.id.edit).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Reads the stored new-comment list for MyApplication.currentChild's stid. It shows the count
	 * and the avatar of the last stored entry, and hides the bar for another child, for an empty
	 * list, or on any JSON error.
	 */
	public void refreshNewComment() {
		try {
			JSONArray newCommentArray = API.stringToJSONArray(PreferenceManager.getDefaultSharedPreferences(mContext).getString(String.format("new_comment_%d", MyApplication.currentChild.getInt("stid")), ""));
			
			if (!isMyChild || newCommentArray == null || newCommentArray.length() <= 0) {
				newCommentLayout.setVisibility(View.GONE);
			} else {
				newCommentLayout.setVisibility(View.VISIBLE);
				newCommentCount.setText(String.format("%d条新评论", newCommentArray.length()));
				newCommentIcon.setImageUrl(newCommentArray.getJSONObject(newCommentArray.length() - 1).getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default);
			}
		} catch (JSONException e) {
			newCommentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The chosen item index is stored as picUploadMode. Item 0 opens the album picker for up to 9
	 * photos, item 1 the system video picker, item 2 the album picker for up to 100 photos to
	 * import as records.
	 */
	public void createGrowUp(View view) {
		final CharSequence[] items = {getResources().getString(R.string.choode_picture), getResources().getString(R.string.choose_video), getResources().getString(R.string.grow_up_more) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(R.string.choice_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				picUploadMode = item;
				
				switch (item) {
					case 0: {
						Intent intent = new Intent(GrowUpActivity.this, ChooseAlbumActivity.class);
						intent.putExtra("maxCount", 9);
						startActivity(intent);
						break;
					}
					case 1: {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("video/*");
						// The request code is the item itself, 1, which onSubActivityResult treats
						// as a video pick.
						getParent().startActivityForResult(Intent.createChooser(intent, ""), item);
						break;
					}
					case 2: {
						Intent intent = new Intent(GrowUpActivity.this, ChooseAlbumActivity.class);
						intent.putExtra("maxCount", 100);
						startActivity(intent);
						break;
					}
					default: {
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
	
	/**
	 * Requests one page of records for the current child and merges it into array by loadMode. The
	 * parameter is the page to fetch, separate from the page field that tracks what has been
	 * merged.
	 */
	public void doGrowUpList(int page) {
		// The guard is cleared in both callbacks, so a request that never completes blocks further
		// loads.
		if (isLoading) {
			return;
		} else {
			isLoading = true;
		}

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		if (currentChildId > 0) {
			params.put("stid", currentChildId);
		}

		params.put("page", page);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/note/listNotes", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    		isLoading = false;
	    		
	    		hideProgressAfter(1000);
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	        	hideProgressAfter(1000);
	        	isLoading = false;

	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));
	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		JSONArray growUpArray = obj.getJSONArray("data");

		                        for (int i = 0; growUpArray != null && i < growUpArray.length(); i++) {
		                            try {
		                                JSONObject growUpObj = growUpArray.getJSONObject(i);
		                                // Records without a comments key get empty zanArray and
		                                // commentArray, so the adapter can read both keys on every
		                                // record.
		                                JSONArray comments = growUpObj.has("comments") ? growUpObj.getJSONArray("comments") : null;
		                                JSONArray zanArray = new JSONArray();
		                                JSONArray commentArray = new JSONArray();

		                                // Entries with a positive ncid are comments, the rest are likes
		                                for (int j = 0; comments != null && j < comments.length(); j++) {
		                                    JSONObject commentObj = comments.getJSONObject(j);

		                                    if (commentObj.has("ncid") && commentObj.getInt("ncid") > 0) {
		                                        commentArray.put(commentObj);
		                                    } else {
		                                        zanArray.put(commentObj);
		                                    }
		                                }

		                                // The adapter depends on these keys: commentArray sets the
		                                // child row count and zanArray fills the like names.
		                                growUpObj.put("zanArray", zanArray);
		                                growUpObj.put("commentArray", commentArray);
							        } catch (JSONException e) {
							        }
		                        }

		                        // With page at 2, a pull-up fetches 3. Items are appended and page
		                        // becomes 3; an empty reply leaves page at 2 and shows the
		                        // all-loaded toast.
		                        if (loadMode == LOAD_MODE_REFRESH) {
		                            array = growUpArray;
		                            GrowUpActivity.this.page = 1;
		                            // A refresh scrolls back to the top so the new first record is
		                            // in view.
		                            pullToRefreshScrollView.getRefreshableView().smoothScrollTo(0, 0);
		                        } else {
		                            if (growUpArray.length() != 0) {
		                            	GrowUpActivity.this.page++;

		                                for (int i = 0; i < growUpArray.length(); i++) {
		                                    array.put(growUpArray.get(i));
		                                }
		                            } else {
		                                ToastShow(getString(R.string.load_all_hint));
		                            }
		                        }

		                        adapter.notifyDataSetChanged();

		                        // Every group is expanded after each change, because group clicks
		                        // are consumed and the list never collapses.
		                        for (int i = 0; i < adapter.getGroupCount(); i++) {
		                            listView.expandGroup(i);
		                        }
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
	 * For each active record, appends the comments by other users to the stored list under
	 * new_comment_<stid>. Each entry gets the record's description and an icon: the video
	 * thumbnail, else the first photo's thumbnail, else empty. The list only grows here, and
	 * refreshNewComment then shows it.
	 */
	public void doGetNewCommentInformation() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/note/listActiveNotes", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));

	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		JSONArray activeNoteArray = obj.getJSONArray("data");
		                		
		                		for (int i = 0; i < activeNoteArray.length(); i++) {
		                			JSONObject activeNoteObj = activeNoteArray.getJSONObject(i);
		                			// A missing or unparseable stored list starts a new empty one.
		                			JSONArray newCommentArray = API.stringToJSONArray(PreferenceManager.getDefaultSharedPreferences(mContext).getString(String.format("new_comment_%d", activeNoteObj.getInt("stid")), ""));
		                			
		                			if (newCommentArray == null) {
		                				newCommentArray = new JSONArray();
		                			}
		                			
		                			JSONArray noteCommentArray = activeNoteObj.getJSONArray("comments");

		                			for (int j = 0; j < noteCommentArray.length(); j++) {
		                				JSONObject noteCommentObj = noteCommentArray.getJSONObject(j);

		                				// The signed-in user's own comments are not counted as
		                				// new.
		                				if (noteCommentObj.getInt("uid") != MyApplication.userInfo.getInt("uid")) {
		                					noteCommentObj.put("description", activeNoteObj.getString("description"));
		                					
		                					if (activeNoteObj.has("video") && activeNoteObj.getJSONObject("video").length() > 0) {
		                						noteCommentObj.put("icon", activeNoteObj.getJSONObject("video").getString("thumbnail"));
		                					} else if (activeNoteObj.has("photos") && activeNoteObj.getJSONArray("photos").length() > 0) {
		                						noteCommentObj.put("icon", activeNoteObj.getJSONArray("photos").getJSONObject(0).getString("thumbnail"));
		                					} else {
		                						noteCommentObj.put("icon", "");
		                					}
		                					
		                					newCommentArray.put(noteCommentObj);
		                				}
		                			}
		                			
		                			// Written once per active record, so several records of the
		                			// same child append to one stored list in turn.
		                			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		                			editor.putString(String.format("new_comment_%d", activeNoteObj.getInt("stid")), newCommentArray.toString());
		                			editor.commit();
		                		}

		                		// Updates the bar for MyApplication.currentChild only, whatever
		                		// children the loop touched.
		                		refreshNewComment();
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
	 * Fetches one record by nid, splits its comments and likes the same way doGrowUpList does, and
	 * replaces the entry with the same nid in array. A record not in array leaves the list
	 * unchanged.
	 */
	public void doGetGrowthRecordInformation(int nid) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("nid", nid);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/note/get", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));

	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		JSONObject detailObj = obj.getJSONObject("data");
		                		JSONArray comments = detailObj.has("comments") ? detailObj.getJSONArray("comments") : null;
		                		JSONArray zanArray = new JSONArray();
		                		JSONArray commentArray = new JSONArray();

		                		for (int j = 0; comments != null && j < comments.length(); j++) {
		                			JSONObject commentObj = comments.getJSONObject(j);

		                			if (commentObj.has("ncid") && commentObj.getInt("ncid") > 0) {
		                				commentArray.put(commentObj);
		                			} else {
		                				zanArray.put(commentObj);
		                			}
		                		}

		                		detailObj.put("zanArray", zanArray);
		                		detailObj.put("commentArray", commentArray);
		                		
		                		for (int j = 0; j < array.length(); j++) {
		                			if (array.getJSONObject(j).getInt("nid") == detailObj.getInt("nid")) {
		                				// Replaced in place so the row keeps its position; the
		                				// expansion is then restored for all groups.
		                				array.put(j, detailObj);
		                				adapter.notifyDataSetChanged();
		                				
		                				for (int i = 0; i < adapter.getGroupCount(); i++) {
		                					listView.expandGroup(i);
		                				}

		                				break;
		                			}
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
     * Handles the request codes this class passes to getParent().startActivityForResult: 1 video
     * pick, 10 and 11 avatar album or camera, 12 avatar crop, 13 and 14 banner album or camera, 15
     * banner crop.
     */
    public void onSubActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 1) {
    		if (data != null) {
                Uri uri = GetPathFromUri.formatUri(GrowUpActivity.this, data.getData());

                if (uri != null) {
                	try {
						// The picker address is turned into a java.net.URI for a File. Any
						// exception here, such as a non-file address, is swallowed and nothing
						// happens.
						originalVideoFile = new File(new URI(uri.toString()));
					
						// 10 * 30 * 1024 * 1024 is 314,572,800 bytes, checked on the original
						// before compression; the compressed result must then be at most 30 MB.
						if (originalVideoFile.length() > 10 * 30 * 1024 * 1024) {
	                		ToastShow("视频文件太大了");
	                	} else {
	                		uploadThread = new Thread(videoCompressionRunnable);
	                    	uploadThread.start();
	                	}
					} catch (Exception e) {
					}
                } else {
                	Toast.makeText(getParent(), getString(R.string.load_video_error), Toast.LENGTH_SHORT).show();
                }
            }
    	} else if (requestCode == 10) {
            if(data != null) {
                Uri uri = GetPathFromUri.formatUri(GrowUpActivity.this, data.getData());

                if (uri != null) {
                    photoCrop(uri, true);
                } else {
                    Toast.makeText(getParent(), getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 11) {
            // The camera wrote to picFile through EXTRA_OUTPUT, so data is not checked; only
            // external storage must be mounted.
            boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

            if (sdCardExist) {
                photoCrop(Uri.fromFile(picFile), true);
            } else {
                Toast.makeText(getParent(), getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 12) {
            if(data != null) {
                if (data.getParcelableExtra("data") != null) {
                    // The crop was started with return-data, so the bitmap comes back in the data
                    // extra. It is shown rounded at once, saved under a time-based name and
                    // uploaded with action 1 for the avatar.
                    avatarImageBitmap = data.getParcelableExtra("data");
                    iconView.setImageBitmap(API.ImageToRoundCorner(this, avatarImageBitmap));

                    File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
                    API.initFileAndDir(newAvatarPic);
                    
                    if (API.compressImageToFile(avatarImageBitmap, newAvatarPic) != null) {
                    	postImage(newAvatarPic, 1);
                    }
                }
            }

            // The camera file is deleted even when the crop returned no bitmap.
            try {
                if (picFile != null && picFile.exists()) {
                	picFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 13) {
            // Same as request code 10, but the crop uses the 16:10 banner shape.
            if(data != null) {
                Uri uri = GetPathFromUri.formatUri(GrowUpActivity.this, data.getData());

                if (uri != null) {
                    photoCrop(uri, false);
                } else {
                    Toast.makeText(getParent(), getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 14) {
            boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

            // Same as request code 11, but the crop uses the 16:10 banner shape.
            if (sdCardExist) {
                photoCrop(Uri.fromFile(picFile), false);
            } else {
                Toast.makeText(getParent(), getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 15) {
            if (data != null) {
                if (data.getParcelableExtra("data") != null) {
                    avatarImageBitmap = data.getParcelableExtra("data");
                    // The banner bitmap is also drawn into the avatar view here, before being
                    // saved and uploaded with action 7.
                    iconView.setImageBitmap(API.ImageToRoundCorner(this, avatarImageBitmap));

                    File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
                    API.initFileAndDir(newAvatarPic);
                    
                    if (API.compressImageToFile(avatarImageBitmap, newAvatarPic) != null) {
                    	postImage(newAvatarPic, 7);
                    }
                }
            }

            try {
                if (picFile != null && picFile.exists()) {
                	picFile.delete();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Uploads one image with the given action. Action 1 passes the returned url to
	 * doChangeStudentAvatar, any other action to doChangeBanners, and the local file is deleted
	 * after a successful response.
	 */
	public void postImage(File image, int action) {
        showProgress(getString(R.string.uploading));

        RequestParams params = new RequestParams();
        
        params.put("token", MyApplication.mLoginManager.getRememberToken());
        params.put("tag", "");
        params.put("action", action);
        
        try {
	        params.put("images[" + 0 + "]", image, "image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        client.setTimeout(10000000);
        client.post("https://res.kindergarten.example/v1.7/image/upload", params, new AsyncHttpResponseHandler() {
        	@Override
        	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
        		hideProgressAfter(1000);
        	}

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
            	hideProgressAfter(1000);

            	try {
	                if (stateCode == 200) {
	                    JSONObject retObj = API.stringToJSONObject(new String(data));

	                    try {
		                    if (API.dueWithResponse(GrowUpActivity.this, retObj)) {
		                		if (retObj.getString("message").equals("success")) {
		                			JSONObject dataObj = retObj.getJSONObject("data");
		                            Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
		                            Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
		                            Map.Entry entry = iterator.next();
		                            JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
		                            
		                            if (action == 1) {
		                            	doChangeStudentAvatar(imageObj.getString("url"));
		                            } else {
		                            	doChangeBanners(imageObj.getString("url"));
		                            }

		                            image.delete();
		                		}
		                    } else {
		                    	ToastShow(retObj.getString("message"));
		        			}
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
	                }
            	} catch (Exception e) {
            		ToastShow(getString(R.string.upload_faild));
            	}
            }
        });
    }

    /**
     * Starts the system crop screen with return-data so the bitmap comes back in the result. The
     * avatar uses a 1:1 crop at the icon view's current size and result code 12; the banner a
     * 16:10 crop at 640x400 and code 15.
     */
    protected void photoCrop(Uri uri, boolean isChangeIcon) {
    	if (isChangeIcon) {
	        Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", iconView.getWidth());
	        intent.putExtra("outputY", iconView.getHeight());
	        intent.putExtra("outputFormat", "JPEG");
	        intent.putExtra("noFaceDetection", true);
	        intent.putExtra("return-data", true);
	    	getParent().startActivityForResult(intent, 12);
    	} else {
    		Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 16);
	        intent.putExtra("aspectY", 10);
	        intent.putExtra("outputX", 640);
	        intent.putExtra("outputY", 400);
	        intent.putExtra("outputFormat", "JPEG");
	        intent.putExtra("noFaceDetection", true);
	        intent.putExtra("return-data", true);
	    	getParent().startActivityForResult(intent, 15);
    	}
    }

	/**
	 * Saves a one-element banners array. On success it sets isRefreshBackground and re-runs
	 * doGrowthRecordMainInit to reload the header.
	 */
	public void doChangeBanners(String banner) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("banners", new String[] {
			banner
		});
        
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/student/saveBanners", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));
	                
	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		isRefreshBackground = true;

		                		doGrowthRecordMainInit();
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
	 * Saves the new avatar url. Any response that API.dueWithResponse accepts, whatever its
	 * message, sets changeIcon, marks the child list for reload and re-fetches the child info.
	 */
	public void doChangeStudentAvatar(String avatar) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("avatar", avatar);
        
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/student/changeAvatar", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));
	                
	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
	                		changeIcon = true;
	                		MyApplication.reloadChildList = true;
	                		GrowUpActivity.this.doGetChildInformation();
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
	 * Loads the child and drives the rest of the chain. For the own child it stores the result
	 * globally, updates the new-comment bar and requests role and new comments, then loads the
	 * stars and list and redraws the header.
	 */
	public void doGetChildInformation() {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		if (currentChildId > 0) {
			params.put("stid", currentChildId);
		}

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/student/get", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    		hideProgressAfter(1000);
	    		changeIcon = false;
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	            hideProgressAfter(1000);
	            changeIcon = false;
	            
	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));
	                
	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
				                try {
				                	if (isMyChild) {
				                		try {
				                			// Both fields are set. The global one is what
				                			// doGetChildRoleInformation and refreshNewComment
				                			// read.
				                			MyApplication.currentChild = currentChild = obj.has("data") ? obj.getJSONObject("data") : null;
				                		} catch (Exception e) {
				                			MyApplication.currentChild = null;
				                		}

				                		// No current child: the screen opens MyChildActivity in
				                		// mode 0 and closes itself; return skips the rest of the
				                		// chain.
				                		if (MyApplication.currentChild == null) {
				                			Intent intent = new Intent(GrowUpActivity.this, MyChildActivity.class);
				                			intent.putExtra("mode", 0);
				                			startActivity(intent);
				                			finish();
				                			return;
				                		}

				                		refreshNewComment();
				                		// refreshNewComment first shows the stored data; role and
				                		// fresh new comments follow as separate requests.
				                		GrowUpActivity.this.doGetChildRoleInformation();
				                		GrowUpActivity.this.doGetNewCommentInformation();
				                	} else {
				                		currentChild = obj.has("data") ? obj.getJSONObject("data") : null;
				                	}
				                } catch (JSONException e) {
				                	e.printStackTrace();
				                }

				                // changeIcon was cleared at the top of this handler, so this runs
				                // after every successful response.
				                if (!changeIcon) {
				                	GrowUpActivity.this.doGrowthRecordMainInit();
				                }
				                
				                refresh();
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
	 * Gets the signed-in user's role for the current child, sets MyApplication.CHILD_ROLE and
	 * updates the header and empty-list text. If uid or stid cannot be read, the request goes out
	 * without them.
	 */
	public void doGetChildRoleInformation() {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
		try {
			params.put("uid", MyApplication.userInfo.getInt("uid"));
			params.put("stid", MyApplication.currentChild.getInt("stid"));
		} catch (JSONException e1) {
		}

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/relation/get", params, new AsyncHttpResponseHandler() {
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
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		// Falls back to ROLE_NORMAL when data or role is absent. The role
		                		// decides the edit button in refresh and the empty-list hint
		                		// below.
		                		MyApplication.CHILD_ROLE = obj.has("data") && obj.getJSONObject("data") != null && obj.getJSONObject("data").has("role") ? obj.getJSONObject("data").getInt("role") : MyApplication.ROLE_NORMAL;
		                		refresh();
		                		((TextView)listView.getEmptyView()).setText(MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN ? getString(R.string.empty_growup_list_admin) : getString(R.string.empty_growup_list_normal));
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
	 * Loads the header summary. parentAmount lights that many of the five stars: 3 lights the
	 * first three, 5 or more lights all, 0 or less none.
	 */
	public void doGrowthRecordMainInit() {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		if (currentChildId > 0) {
			params.put("stid", currentChildId);
		}

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/note/index", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    		hideProgressAfter(1000);
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	        	hideProgressAfter(1000);
	        	// Reset before the check below, so the list is reloaded after every successful
	        	// index response, including the one that follows a banner change.
	        	isRefreshBackground = false;

	            if (stateCode == 200) {
	                JSONObject obj = API.stringToJSONObject(new String(data));
	                
	                try {
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		int parentAmount = obj.getJSONObject("data").getInt("parentAmount");
		                		
		                		for (int i = 0; i < 5; i++) {
		                			starImages[i].setImageResource(i < parentAmount ? R.drawable.star_on : R.drawable.star_off);
		                		}

		                		refresh();
		                		
		                		if (!isRefreshBackground) {
		                    		showProgress(null);
		                    		doGrowUpList(1);
		                		}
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
	 * Sends all uploaded photo objects in imageArray, each with shot, url and thumbnail, for the
	 * server to create records. The server's count in exts is shown in a toast and the list
	 * reloads from page 1.
	 */
	public void doPublishGrowRecord() {
		showProgress(getString(R.string.group_publishing));
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("photos", imageArray);
        
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.setTimeout(10000000);
	    client.post("https://app.kindergarten.example/v1.7/note/import", params, new AsyncHttpResponseHandler() {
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
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		int count = obj.getJSONObject("exts").getInt("count");

		                		ToastShow(String.format("成功上传%d条成长录", count));

		                		showProgress(null);
		                		doGrowUpList(1);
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
	 * Fetches the child's school. On success it opens the school's weixin page in WebViewActivity
	 * and returns; any other outcome falls through to the join prompt.
	 */
	public void doGetChildSchoolClassInformation() {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
        
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/school/get", params, new AsyncHttpResponseHandler() {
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
		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		Intent intent = new Intent(GrowUpActivity.this, WebViewActivity.class);
					            intent.putExtra("share", obj.getJSONObject("data").getString("weixin"));
					            intent.putExtra("isStudy", false);
					            intent.putExtra("title", "我的学校");
					            startActivity(intent);
					            
			                    return;
		                	}
		                }
	                } catch (Exception e) {
	                }
	            }
	                
	            // Parents holding the admin role for this child are offered the kindergarten
	            // search; everyone else gets a toast.
	            if (MyApplication.ROLE == MyApplication.ROLE_PARENT && MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN) {
	            	Dialog alertDialog = new AlertDialog.Builder(getParent()).
	    			        setIcon(R.drawable.warning).
	    			        setTitle("您还没有加入学校，需要现在加入吗？").
	    			        setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    			            @Override
	    			            public void onClick(DialogInterface dialog, int whichButton) {
	    			            	dialog.dismiss();
	    			            	Intent intent = new Intent(GrowUpActivity.this, SearchKindergartenActivity.class);
	    		        			startActivity(intent);
	    			            } 
	    			        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
	    			            @Override
	    			            public void onClick(DialogInterface dialog, int whichButton) {  
	    			                dialog.dismiss();
	    			            }  
	    			        }).create();
	            	alertDialog.show();
	            } else {
	            	ToastShow("当前孩子没有加入任何学校");
	            }
	        }
	    });
	}
	
	/**
	 * Posts a comment for nid. On success it re-fetches that record so the new comment row shows.
	 */
	public void doCommentGrowthRecord(String token, String deviceId, int nid, String content) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("deviceId", deviceId);
		params.put("nid", nid);
		params.put("content", content);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post("https://app.kindergarten.example/v1.7/note/comment", params, new AsyncHttpResponseHandler() {
	    	@Override
	    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
	    		hideProgressAfter(1000);
	    	}
	    	
	        @Override
	        public void onSuccess(int stateCode, Header[] header, byte[] data) {
	        	hideProgressAfter(1000);

	            if (stateCode == 200) {
	                try {
		                JSONObject obj = API.stringToJSONObject(new String(data));

		                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
		                	if (obj.getString("message").equals("success")) {
		                		doGetGrowthRecordInformation(nid);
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
	
	@Override
    public void onBackPressed() {
        back(null);
    }

	public void back(View view) {
		finish();
	}

	/**
	 * Builds the slideshow list, one entry per photo url. The record's age goes only on its first
	 * photo. With fromThisIndex the records run from index to the end and then wrap: three records
	 * with index 1 give records 1, 2, 0. Otherwise they run in order from 0.
	 */
	private JSONArray getPlayImageList(int index, boolean fromThisIndex) {
		JSONArray playImageList = new JSONArray();

		if (fromThisIndex) {
			for (int i = index; i < array.length(); i++) {
				try {
					JSONArray photoArray = array.getJSONObject(i).has("photos") ? array.getJSONObject(i).getJSONArray("photos") : null;

					for (int j = 0; photoArray != null && j < photoArray.length(); j++) {
						JSONObject imageObj = new JSONObject();
						imageObj.put("filePath", photoArray.getJSONObject(j).getString("url"));
						imageObj.put("age", j == 0 && array.getJSONObject(i).has("age") ? array.getJSONObject(i).getString("age") : "");
						playImageList.put(imageObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < index; i++) {
				try {
					JSONArray photoArray = array.getJSONObject(i).has("photos") ? array.getJSONObject(i).getJSONArray("photos") : null;

					for (int j = 0; photoArray != null && j < photoArray.length(); j++) {
						JSONObject imageObj = new JSONObject();
						imageObj.put("filePath", photoArray.getJSONObject(j).getString("url"));
						imageObj.put("age", j == 0 && array.getJSONObject(i).has("age") ? array.getJSONObject(i).getString("age") : "");
						playImageList.put(imageObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONArray photoArray = array.getJSONObject(i).has("photos") ? array.getJSONObject(i).getJSONArray("photos") : null;

					for (int j = 0; photoArray != null && j < photoArray.length(); j++) {
						JSONObject imageObj = new JSONObject();
						imageObj.put("filePath", photoArray.getJSONObject(j).getString("url"));
						imageObj.put("age", j == 0 && array.getJSONObject(i).has("age") ? array.getJSONObject(i).getString("age") : "");
						playImageList.put(imageObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return playImageList;
	}

	/**
	 * Shows records from array as groups and their commentArray entries as children. All row data
	 * comes from array at bind time, so it must be notified after every change.
	 */
	public class ListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
	
		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getGroupCount() {
			// A null array counts as zero groups, which lets the empty view show.
			return array == null ? 0 : array.length();
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Uses commentArray only, so likes never become child rows. A missing key gives 0.
			JSONObject obj = (JSONObject)getGroup(groupPosition);
			
			if (obj != null) {
				try {
					JSONArray commentArray = obj.getJSONArray("commentArray");
					return commentArray.length();
				} catch (JSONException e) {
				}
			}
			
			return 0;
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			Object obj = null;
	
			try {
				obj = array.get(groupPosition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			return obj;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONObject obj = (JSONObject)getGroup(groupPosition);
			
			if (obj != null) {
				try {
					JSONArray commentArray = obj.getJSONArray("commentArray");
					return commentArray.getJSONObject(childPosition);
				} catch (JSONException e) {
				}
			}
			
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions and hasStableIds is false, so rows are rebound by position after
			// each change.
			return groupPosition;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		/**
		 * Inflates the row and wires its listeners only once per recycled view. The listeners read
		 * their row from view tags that are reset on every bind, so a reused view acts on its
		 * current record.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			InnerItem innerItem = null;
			
			if (convertView == null) {
				innerItem = new InnerItem();

				convertView = this.mInflater.inflate(R.layout.adapter_grow, null);

				innerItem.play = (ImageButton)convertView.findViewById(R.id.play);
				innerItem.text = (TextView)convertView.findViewById(R.id.text);
				innerItem.height = (TextView)convertView.findViewById(R.id.height);
                innerItem.line = (TextView)convertView.findViewById(R.id.line);
                innerItem.from = (TextView)convertView.findViewById(R.id.from);
                innerItem.day = (TextView)convertView.findViewById(R.id.day);
                innerItem.year = (TextView)convertView.findViewById(R.id.year);
                innerItem.shareLayout = (LinearLayout)convertView.findViewById(R.id.share_layout);
                innerItem.share = (TextView)convertView.findViewById(R.id.share);
                innerItem.likeLayout = (LinearLayout)convertView.findViewById(R.id.like_layout);
                innerItem.like = (TextView)convertView.findViewById(R.id.like);
                innerItem.commentLayout = (LinearLayout)convertView.findViewById(R.id.comment_layout);
                innerItem.comment = (TextView)convertView.findViewById(R.id.comment);
                innerItem.zanLayout = (LinearLayout)convertView.findViewById(R.id.zan_layout);
                innerItem.zanName = (TextView)convertView.findViewById(R.id.zan_name);
                innerItem.zanLine = (TextView)convertView.findViewById(R.id.zan_line);
                innerItem.zanBottom = (TextView)convertView.findViewById(R.id.bottom);
				innerItem.time = (TextView)convertView.findViewById(R.id.time);
                innerItem.date = (TextView)convertView.findViewById(R.id.date);
                
                innerItem.photoNine = convertView.findViewById(R.id.photo_show);
                innerItem.photos[0] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_01);
                innerItem.photos[1] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_02);
                innerItem.photos[2] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_03);
                innerItem.photos[3] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_04);
                innerItem.photos[4] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_05);
                innerItem.photos[5] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_06);
                innerItem.photos[6] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_07);
                innerItem.photos[7] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_08);
                innerItem.photos[8] = (SmartImageView)innerItem.photoNine.findViewById(R.id.photo_09);
                
                // Photo tag encodes list position * 1000000 + photo index
                OnClickListener photoClickListener = new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tag 3000005 splits into row 3 and photo 5.
						int listPosition = Integer.parseInt(view.getTag().toString()) / 1000000;
						int photoPosition = Integer.parseInt(view.getTag().toString()) % 1000000;
						
						Intent intent = new Intent(GrowUpActivity.this, ImagePagerActivity.class);
						
						try {
							// The slideshow gets every photo from the first record, and filePath
							// marks which one was tapped.
							JSONArray urlArray = getPlayImageList(listPosition, false);

							intent.putExtra("filePath", array.getJSONObject(listPosition).getJSONArray("photos").getJSONObject(photoPosition).getString("url"));
							intent.putExtra("images", urlArray.toString());
		                    startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
                for (int i = 0; i < 9; i++) {
                	innerItem.photos[i].setOnClickListener(photoClickListener);
                }
                
                innerItem.videoLayout = (FrameLayout)convertView.findViewById(R.id.video_layout);
                innerItem.videoThumbnail = (SmartImageView)convertView.findViewById(R.id.video_thumbnail);
                innerItem.playVideoButton = (ImageButton)convertView.findViewById(R.id.play_button);
                innerItem.playVideoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the whole record, reset on each bind. Records without a
						// non-empty video object are ignored.
						JSONObject obj = (JSONObject)v.getTag();
						
						if (obj != null) {
							try {
								JSONObject jsonObject = obj.has("video") ? obj.getJSONObject("video") : null;
								
								if (jsonObject != null && jsonObject.length() > 0) {
									Intent intent = new Intent(GrowUpActivity.this, VideoPlayerViewActivity.class);
									intent.putExtra("video", jsonObject.toString());
			                        startActivity(intent);
								}
							} catch (JSONException e) {
							}
						}
					}
				});
                
                innerItem.play.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				// Starts the slideshow at this record's photos, then wraps through the
	    				// rest.
	    				int position = Integer.parseInt(view.getTag().toString());

	    				Intent intent = new Intent(GrowUpActivity.this, CycleImageActivity.class);
						intent.putExtra("images", getPlayImageList(position, true).toString());
	    				startActivity(intent);
	    			}
	    		});

                innerItem.likeLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selected state of the like text decides between the favour and
						// unfavour endpoints. On success the state flips and the record is
						// re-fetched, and the rebind recomputes hasZan from the new likes.
						final TextView likeView = (TextView)v.findViewById(R.id.like);
						final int position = Integer.valueOf(v.getTag().toString());
						
						try {
							RequestParams params = new RequestParams();
							params.put("token", MyApplication.mLoginManager.getRememberToken());
							params.put("deviceId", JPushInterface.getRegistrationID(mContext));
							params.put("nid", array.getJSONObject(position).getString("nid"));

						    AsyncHttpClient client = new AsyncHttpClient();
						    client.post("https://app.kindergarten.example" + (likeView.isSelected() ? "/v1.7/note/unfavour" : "/v1.7/note/favour"), params, new AsyncHttpResponseHandler() {
						    	@Override
						    	public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
						    		// Any failure shows the error's text as a toast.
						    		ToastShow(error.toString());
						    	}
						    	
						        @Override
						        public void onSuccess(int stateCode, Header[] header, byte[] data) {
						            if (stateCode == 200) {
						                JSONObject obj = API.stringToJSONObject(new String(data));

						                try {
							                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
							                	if (obj.getString("message").equals("success")) {
							                		likeView.setSelected(!likeView.isSelected());
													likeView.setText(likeView.isSelected() ? R.string.cancel : R.string.zan);
													
													JSONObject growObj = array.getJSONObject(position);
													doGetGrowthRecordInformation(growObj.getInt("nid"));
											    }
							                } else {
							                	ToastShow(obj.getString("message"));
							                }
						                } catch (JSONException e) {
					                    }
						            }
						        }
						    });
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

                innerItem.shareLayout.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					try {
    						int position = Integer.valueOf(v.getTag().toString());
    						// Needs a share object with title, content and url; a record without
    						// one only prints a stack trace.
    						String title = array.getJSONObject(position).getJSONObject("share").getString("title");
    						String content = array.getJSONObject(position).getJSONObject("share").getString("content");
    						String url = array.getJSONObject(position).getJSONObject("share").getString("url");
    			            API.showShare(GrowUpActivity.this, title, url, content);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}
    			});
                
                innerItem.commentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.valueOf(v.getTag().toString());
						// Remembers the row so the popup's send button comments on this record.
						commentIndex = position;
						showPopup(findViewById(R.id.my_window));
					}
				});
				
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem)convertView.getTag();
			}
			
			// Tags are reset on every bind so listeners created for an earlier row act on the
			// current one.
			innerItem.shareLayout.setTag(Integer.valueOf(groupPosition));
			innerItem.likeLayout.setTag(Integer.valueOf(groupPosition));
			innerItem.commentLayout.setTag(Integer.valueOf(groupPosition));
			innerItem.play.setTag(Integer.valueOf(groupPosition));
			// The like divider shows only when comments follow; otherwise the bottom spacer closes
			// the row.
			innerItem.zanLine.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
			innerItem.zanBottom.setVisibility(getChildrenCount(groupPosition) > 0 ? View.GONE : View.VISIBLE);

			JSONObject obj = (JSONObject)getGroup(groupPosition);
			
			if (obj != null) {
				try {
					innerItem.playVideoButton.setTag(obj);
					
					try {
						String heightNum = obj.has("height") ? obj.getString("height") : "0";
						String weightNum = obj.has("weight") ? obj.getString("weight") : "0";

						// Empty, "null" and "0" all count as absent. Height "105" with weight "0"
						// shows only the height text, and both absent hides the line.
						if (heightNum.length() != 0 && !heightNum.equals("null") && !heightNum.equals("0") || weightNum.length() != 0 && !weightNum.equals("null") && !weightNum.equals("0")) {
							String height = "";
							String weight = "";

							if (heightNum.length() > 0 && !heightNum.equals("null") && !heightNum.equals("0")) {
								height = String.format(getString(R.string.height), heightNum);
							}

							if (weightNum.length() > 0 && !weightNum.equals("null") && !weightNum.equals("0")) {
								weight = String.format(getString(R.string.weight), weightNum);
							}

							innerItem.height.setText(height + weight);
							innerItem.height.setVisibility(View.VISIBLE);
						} else {
							innerItem.height.setVisibility(View.GONE);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					try {
                        if (obj.getString("description").length() != 0) {
                        	innerItem.text.setVisibility(View.VISIBLE);
                        	innerItem.line.setVisibility(View.VISIBLE);
                        	innerItem.text.setText(obj.getString("description"));
                        }
                        else {
                        	innerItem.text.setVisibility(View.GONE);
                        	// With no description, the divider stays INVISIBLE when the height
                        	// line is hidden and GONE when it is shown.
                        	innerItem.line.setVisibility(innerItem.height.getVisibility() == View.GONE ? View.INVISIBLE : View.GONE);
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
					
					// Kept under its own key: the plain tag holds the row position the share click reads.
					if (obj.has("shareUrl")) {
						innerItem.shareLayout.setTag(R.id.share_layout, obj.getString("shareUrl"));
					}
					
					try {
						// shot gives the day and the year with month. created gives the time and
						// the date. A parse failure leaves the recycled row's old text.
						Date date = DateDeal.stringToDate(DateDeal.format_time_1, obj.getString("shot"));
						innerItem.from.setText(obj.getString("age"));
						innerItem.day.setText(DateDeal.getDay(date));
						innerItem.year.setText(DateDeal.getYear(date) + " " + DateDeal.getMonth(date));
						
						innerItem.time.setText(DateDeal.format(DateDeal.format_time_1, DateDeal.format_time_only, obj.getString("created")));
	                    innerItem.date.setText(DateDeal.format(DateDeal.format_date, DateDeal.format_date, obj.getString("created")));
					} catch(Exception e) {
					}
					
					// Likers' nicknames are joined with a leading space each, x then y giving " x
					// y". hasZan is set when the signed-in user is among them and drives the like
					// button's state.
					boolean hasZan = false;
                    JSONArray zanArray = obj.getJSONArray("zanArray");
                    
                    if (zanArray.length() > 0) {
                    	String zanNameText = "";
                    	
                        for (int i = 0; i < zanArray.length(); i++) {
                            JSONObject zanObj = zanArray.getJSONObject(i);
                            zanNameText = String.format("%s %s", zanNameText, zanObj.getString("nickname"));

                            if (zanObj.getInt("uid") == MyApplication.userInfo.getInt("uid")) {
                            	hasZan = true;
                            }
                        }
                        
                        innerItem.zanName.setText(zanNameText);
                        innerItem.zanLayout.setVisibility(View.VISIBLE);
                    } else {
                    	innerItem.zanLayout.setVisibility(View.GONE);
                    }

                    innerItem.like.setText(hasZan ? R.string.cancel : R.string.zan);
                    innerItem.like.setSelected(hasZan);
					
					try {
						JSONObject videoObj = obj.has("video") ? obj.getJSONObject("video") : null;
						
						// A record with a non-empty video shows its thumbnail and hides the photo
						// grid and slideshow button. Otherwise up to 9 photo thumbnails show and
						// unused cells are hidden.
						if (videoObj != null && videoObj.length() > 0) {
							innerItem.play.setVisibility(View.GONE);
							innerItem.photoNine.setVisibility(View.GONE);
							innerItem.videoLayout.setVisibility(View.VISIBLE);
							
							try {
								String thumbPath = videoObj.getString("thumbnail");
								
								if (!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
									thumbPath = String.format("%s%s", "https://app.kindergarten.example", thumbPath);
								}
								
								innerItem.videoThumbnail.setImageUrl(thumbPath);
			                } catch (JSONException e) {
			                }
						} else {
							innerItem.play.setVisibility(View.VISIBLE);
							innerItem.photoNine.setVisibility(View.VISIBLE);
							innerItem.videoLayout.setVisibility(View.GONE);
							
		                    JSONArray photos = obj.has("photos") ? obj.getJSONArray("photos") : null;

		                    for (int i = 0; i < 9; i++) {
		                    	// Encodes row and photo for the click listener: row 2, photo 4
		                    	// gives 2000004.
		                    	innerItem.photos[i].setTag(1000000 * groupPosition + i);

		                        if (photos != null && i < photos.length()) {
		                        	innerItem.photos[i].setVisibility(View.VISIBLE);
		                        	innerItem.photos[i].setImageUrl(photos.getJSONObject(i).getString("thumbnail"), R.drawable.loading_image, R.drawable.loading_image);
		                        } else {
		                        	innerItem.photos[i].setVisibility(View.GONE);
		                        }
		                    }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return convertView;
		}
		
		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			CommentItem innerItem = null;
			
			if (convertView == null) {
				innerItem = new CommentItem();

				convertView = this.mInflater.inflate(R.layout.adapter_comment_item, null);

				innerItem.icon = (ImageView)convertView.findViewById(R.id.icon);
				innerItem.name = (TextView)convertView.findViewById(R.id.name);
                innerItem.feedbackLayout = (LinearLayout)convertView.findViewById(R.id.feedback_layout);
                innerItem.feedbackName = (TextView)convertView.findViewById(R.id.feedback_name);
                innerItem.content = (TextView)convertView.findViewById(R.id.content);
                innerItem.bottom = (TextView)convertView.findViewById(R.id.bottom);
                
				convertView.setTag(innerItem);
			} else {
				innerItem = (CommentItem)convertView.getTag();
			}
			
			innerItem.icon.setVisibility(childPosition == 0 ? View.VISIBLE : View.INVISIBLE);

			JSONObject obj = (JSONObject)getChild(groupPosition, childPosition);
			
			if (obj != null) {
				try {
					innerItem.name.setText(obj.getString("nickname"));
					innerItem.content.setText(MyApplication.mEmojiExpressManager.formatEmojiText(obj.getString("content")));
					innerItem.bottom.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.VISIBLE : View.GONE);
				} catch (JSONException e) {
				}
			}
			
			return convertView;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		/**
		 * View holder kept in the group row's tag so a recycled row skips the lookups and listener
		 * setup. photos holds the nine grid cells.
		 */
		public final class InnerItem {
			public ImageButton play;
			public TextView text;
			public TextView height;
			public TextView line;
			public TextView from;
			public TextView day;
			public TextView year;
			public LinearLayout shareLayout;
			public TextView share;
			public LinearLayout likeLayout;
			public TextView like;
			public LinearLayout commentLayout;
			public TextView comment;
			public LinearLayout zanLayout;
			public TextView zanName;
			public TextView zanLine;
			public TextView zanBottom;
			public TextView time;
			public TextView date;
			public SmartImageView[] photos = new SmartImageView[9];
			public View photoNine;
			private FrameLayout videoLayout = null;
			private ImageButton playVideoButton = null;
			private SmartImageView videoThumbnail = null;
		}
		
		/**
		 * View holder for a comment row, kept in its tag for reuse.
		 */
		public final class CommentItem {
			public ImageView icon;
			public TextView name;
			public TextView content;
			public LinearLayout feedbackLayout;
			public TextView feedbackName;
			public TextView bottom;
		}
	}
}
