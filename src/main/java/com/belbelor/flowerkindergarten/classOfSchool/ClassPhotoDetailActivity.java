/*
 * Shows one class album post: its author header, a photo grid or video thumbnail, like and comment
 * counts, and a paged list of comments, and lets the user like, comment, delete or open the post
 * for editing. The post id comes from the intent, and doGetInformation stores the reply's data and
 * exts objects, which refresh() then paints onto the views. doGetPhotoCommentList fills the
 * comment array that ListAdapter reads, while GridAdapter reads the photo array that refresh()
 * takes from the details. The pull gestures, a new comment and the like action all feed back into
 * these two requests. The shared fields loadMode and page decide whether a comment reply replaces
 * the list or is appended to it.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.VideoPlayerViewActivity;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.view.UnScrollableGridView;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request in this class posts token, deviceId and paid. A reply counts as a success only
 * when its HTTP status is 200, API.dueWithResponse accepts it, and its message is "success".
 */
public class ClassPhotoDetailActivity extends BaseActivity {
	private static final int LOAD_MODE_REFRESH 					= 0; // 下拉重新加载数据
	private static final int LOAD_MODE_MORE 					= 1; // 上拉加载更多数据
	
	public ImageButton playButton;
	/**
	 * refresh() shows videoLayout and gridView in turn: the video frame when the post has a video,
	 * and the photo grid otherwise.
	 */
	public FrameLayout videoLayout;
	public SmartImageView videoThumbnail;
	
	private UnScrollableListView listView 						= null;
	private UnScrollableGridView gridView 						= null;
	
	private TextView likeTextView 								= null;
	private TextView commentTextView 							= null;
	
	private EditText commentEdit 								= null;
	private Button commentButton 								= null;
	
	private LinearLayout bottomLayout 							= null;

	private LinearLayout settingLayout 							= null;
	
	private PullToRefreshScrollView pullToRefreshScrollView 	= null;
	
	private SmartImageView iconView 							= null;
	private TextView dateTextView 								= null;
	private TextView nameTextView 								= null;
	private TextView textTextView 								= null;
	
	private ListAdapter adapter 								= null;
	private GridAdapter imageAdapter 							= null;
	
	private TextView photoCount 								= null;
	
	private TextView deleteButton 								= null;
	private TextView changeButton 								= null;
	private TextView shareButton 								= null;
	
	/**
	 * Comments loaded so far, in page order. A refresh-mode reply replaces it and a load-more
	 * reply appends to it. ListAdapter reads it directly.
	 */
	private JSONArray array 									= new JSONArray();
	/**
	 * The post's photo entries, taken from the photos array of detailObj by refresh(). GridAdapter
	 * binds each entry's thumbnail.
	 */
	private JSONArray imageArray 								= new JSONArray();
	
	/**
	 * Album post id from the "paid" intent extra. It is 0 when the extra is absent; then onCreate
	 * sends no request and the comment button does nothing.
	 */
	private int  paid 											= 0;
	
	/**
	 * The data and exts objects of the last successful album/get reply. Both stay null until that
	 * reply arrives, and the like, play and refresh code checks for null before using them.
	 */
	private JSONObject detailObj 								= null;
	private JSONObject extsObj 									= null;
	
	/**
	 * Last comment page merged into array. A load-more reply advances it only when it holds
	 * entries, and a refresh-mode reply sets it back to 1.
	 */
	private int page 		   									= 1;
	
	/**
	 * When true, it lifts the 16-row cap in ListAdapter.getCount.
	 */
	private boolean showAll 									= false;
	/**
	 * Selects which branch of the listComments reply handler the next request will use.
	 */
	private int loadMode 										= LOAD_MODE_REFRESH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_photo_detail);
		
		// Must run before anything below, because the listeners and adapters are attached to the
		// views it looks up.
		initView();
		
		// Enables both gestures: pulling down reloads page 1 and pulling up asks for the next
		// page.
		pullToRefreshScrollView.setMode(Mode.BOTH);
		
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), Mode.PULL_UP_TO_REFRESH);
		
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), Mode.BOTH);
		
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The pull indicator is closed at once instead of when the reply arrives; the
				// listComments failure handler also closes it.
				pullToRefreshScrollView.onRefreshComplete();
				
				// loadMode is a shared field that doGetPhotoCommentList reads when the request goes
				// out, so it must be set before. A reply is handled under the mode of its request.
				loadMode = LOAD_MODE_REFRESH;
				// Details are fetched here and again by the refresh-mode reply of the comment
				// list, so a successful pull down calls album/get twice.
				doGetInformation(paid);
				doGetPhotoCommentList(paid, "1");
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				
				loadMode = LOAD_MODE_MORE;
				// Example: with page 1 loaded, page is 1 and this asks for "2". page moves to 2
				// only once that reply holds at least one comment, so an empty reply leads to "2"
				// being asked for again on the next pull.
				doGetPhotoCommentList(paid, String.valueOf(page + 1));
			}
			
		});
		
		adapter = new ListAdapter(this);
		imageAdapter = new GridAdapter(this);
		
		listView.setAdapter(adapter);
		gridView.setAdapter(imageAdapter);
		
		// Without a positive paid no data is requested, and the header, grid and comment list stay
		// empty.
		paid = getIntent().getIntExtra("paid", 0);
		if (paid > 0) {
			showProgress(null);
			doGetInformation(paid);
			doGetPhotoCommentList(paid, "1");
		}
		
		findViewById(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same row opens and closes the comment bar. Opening it focuses the input and
				// toggles the soft keyboard; closing it hides the keyboard.
				if (bottomLayout.getVisibility() == View.GONE) {
					bottomLayout.setVisibility(View.VISIBLE);
					
					commentEdit.setFocusableInTouchMode(true);
					commentEdit.requestFocus();
					commentEdit.findFocus();
					commentEdit.setFocusable(true);
					
		            InputMethodManager imm = (InputMethodManager)commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);           
		            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
				} else {
					bottomLayout.setVisibility(View.GONE);
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// allowFavour is compared as the string "true". If extsObj is not loaded yet
					// or the flag holds anything else, no request is sent and the like_again toast
					// is shown.
					if (extsObj != null && extsObj.getString("allowFavour").equals("true")) {
						RequestParams params = new RequestParams();
						params.put("token", MyApplication.mLoginManager.getRememberToken());
						params.put("deviceId", JPushInterface.getRegistrationID(mContext));
						params.put("paid", paid);

						AsyncHttpClient client = new AsyncHttpClient();
						client.post("https://app.school-album.example/v1.7/album/favour", params, new AsyncHttpResponseHandler() {
							
							@Override
							public void onFailure(int stateCode, Header[] header,
									byte[] data, Throwable error) {
								ToastShow(error.toString());
							}
							
							@Override
							public void onSuccess(int stateCode, Header[] header,
									byte[] data) {
								if (stateCode == 200) {
									JSONObject obj = API.stringToJSONObject(new String(data));
									try {
										if (API.dueWithResponse(ClassPhotoDetailActivity.this, obj)) {
											if (obj.getString("message").equals("success")) {
												// The count from the reply is shown at once. The
												// album/get call that follows then repaints the like
												// label from favourCount, along with the rest of the
												// header.
												likeTextView.setText(String.format(getString(R.string.like), obj.getJSONObject("data").getString("count")));
												doGetInformation(paid);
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
					} else {
						ToastShow(getString(R.string.like_again));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (paid > 0) { // paid有值才可以评论
					String content = commentEdit.getText().toString();
					// Empty text is refused. Text made only of spaces passes, because only the
					// length is checked.
					if (content.length() != 0) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						
						// doComment is asynchronous, so the bar closes and the input empties
						// before the server answers.
						doComment(paid, content);
						
						bottomLayout.setVisibility(View.GONE);
						commentEdit.setText("");
					} else {
						ToastShow(getString(R.string.place_write_content));
					}
				}
			}
		});
		
		findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (settingLayout.getVisibility() == View.VISIBLE) {
					settingLayout.setVisibility(View.GONE);
				} else {
					settingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The delete runs only from the dialog's positive button. The settings panel
				// closes as soon as the dialog is shown, whichever button is pressed later.
				Dialog alertDialog = new AlertDialog.Builder(ClassPhotoDetailActivity.this)
				.setIcon(R.drawable.warning)
				.setTitle(getString(R.string.delete_photo_album_hint))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doDeletePhoto();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();

				alertDialog.show();
				settingLayout.setVisibility(View.GONE);
			}
		});
		
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes detailObj as a JSON string with isModify set to true. It carries whatever
				// the last album/get reply returned.
				Intent intent = new Intent(ClassPhotoDetailActivity.this, ClassPhotoCreateActivity.class);
				intent.putExtra("detailObj", detailObj.toString());
				intent.putExtra("isModify", true);
				startActivity(intent);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Share only closes the settings panel here; no request is sent.
				settingLayout.setVisibility(View.GONE);
			}
		});
		
		// For a parent the settings entry is hidden. In this class settingLayout only opens from
		// that entry, so delete, modify and share are out of reach for that role.
		if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
			findViewById(R.id.setting).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// doDeletePhoto sets this shared flag before finishing. While the flag is set, each return
		// to this screen fetches the details again; the comments are not reloaded.
		if (MyApplication.reloadPhotoList && paid > 0) {
			doGetInformation(paid);
		}
	}
	
	/**
	 * Caches the views the rest of the class uses. It has to run after setContentView so that
	 * findViewById searches activity_class_photo_detail.
	 */
	public void initView() {
		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
		gridView = (UnScrollableGridView) findViewById(R.id.unScrollableGridView);
		likeTextView = (TextView) findViewById(R.id.like);
		commentTextView = (TextView) findViewById(R.id.comment);
		commentEdit = (EditText) findViewById(R.id.comment_edit);
		commentButton = (Button) findViewById(R.id.comment_button);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		iconView = (SmartImageView) findViewById(R.id.icon);
		dateTextView = (TextView) findViewById(R.id.date);
		nameTextView = (TextView) findViewById(R.id.name);
		textTextView = (TextView) findViewById(R.id.text);
		photoCount = (TextView) findViewById(R.id.photo_count);
		videoLayout = (FrameLayout) findViewById(R.id.video_layout);
		videoThumbnail = (SmartImageView) findViewById(R.id.video_thumbnail);
		playButton = (ImageButton) findViewById(R.id.play_button);
		deleteButton = (TextView) findViewById(R.id.delete);
		changeButton = (TextView) findViewById(R.id.change);
		shareButton = (TextView) findViewById(R.id.share);
	}
	
	/**
	 * Opens the video player with the post's video object as a JSON string. It does nothing when
	 * the details are not loaded, the post has no video key, or the video object is empty, and it
	 * ignores a JSONException.
	 */
	public void playButtonClicked(View v) {
		if(detailObj != null) {
			try {
				JSONObject jsonObject = detailObj.has("video")?detailObj.getJSONObject("video"):null;
				
				if(jsonObject != null && jsonObject.length() > 0) {
					Intent intent = new Intent(this, VideoPlayerViewActivity.class);
					intent.putExtra("video", jsonObject.toString());
					
					startActivity(intent);
				}
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * Repaints the header, media area and modify button from detailObj and extsObj. Each section
	 * sits in its own try, so a missing key stops only that section. For example, a post without
	 * favourCount still gets its photos and modify state, but loses the comment count, description
	 * and avatar that follow in the same block.
	 */
	public void refresh() {
		if(detailObj != null) {
			try {
				// imageArray is replaced before notifying, so GridAdapter sees the new photos. If
				// photos is missing, the old array stays.
				imageArray = detailObj.getJSONArray("photos");
				imageAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				
			}
			
			try {
				JSONObject videoObj = detailObj.has("video")?detailObj.getJSONObject("video"):null;
				
				// A non-empty video object wins over the photos: the grid is hidden and the count
				// shows 1 video even when photos are present.
				if(videoObj != null && videoObj.length() > 0) {
					videoLayout.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
					
					photoCount.setText(String.format(getString(R.string.count_video), 1));
					
					String thumbPath = videoObj.getString("thumbnail");
					if(!thumbPath.startsWith("http://") && !thumbPath.startsWith("https://")) {
						thumbPath = String.format("%s%s","https://app.school-album.example",thumbPath);
					}
					videoThumbnail.setImageUrl(thumbPath);
				} else {
					videoLayout.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					
					photoCount.setText(String.format(getString(R.string.count_picture), imageArray.length()));
				}
				
			} catch (JSONException e) {
				
			}
			
			try {
				dateTextView.setText(detailObj.getString("created"));
				nameTextView.setText(detailObj.getString("nickname"));
				// Counts are compared as strings, so only the exact text "0" selects the plain
				// i_like label. A value like "3" fills the like format.
				if (!detailObj.getString("favourCount").equals("0")) {
					likeTextView.setText(String.format(getString(R.string.like), detailObj.getString("favourCount")));
				} else {
					likeTextView.setText(getString(R.string.i_like));
				}
				if (!detailObj.getString("commentCount").equals("0")) {
					commentTextView.setText(String.format(getString(R.string.content), detailObj.getString("commentCount")));
				} else {
					commentTextView.setText(getString(R.string.i_content));
				}
				// An empty description hides the text view entirely instead of leaving a blank
				// line.
				if (detailObj.getString("description").length() != 0) {
					textTextView.setText(detailObj.getString("description"));
					textTextView.setVisibility(View.VISIBLE);
				} else {
					textTextView.setVisibility(View.GONE);
				}
				iconView.setImageUrl(detailObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
			} catch (JSONException e) {
				
			}
			
			try {
				// allowModify is read with getBoolean, unlike allowFavour, which is compared as a
				// string. The modify button and lin_1 are shown or hidden together.
				if (extsObj != null && extsObj.getBoolean("allowModify")) {
					changeButton.setVisibility(View.VISIBLE);
					findViewById(R.id.lin_1).setVisibility(View.VISIBLE);
				} else {
					changeButton.setVisibility(View.GONE);
					findViewById(R.id.lin_1).setVisibility(View.GONE);
				}
			} catch (JSONException e) {
			
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	/**
	 * Hides the keyboard before finishing. onBackPressed routes here with a null view, which this
	 * method does not use.
	 */
	public void back(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		finish();
	}
	
	/**
	 * Fetches the post through album/get. On a success message it stores data and exts and calls
	 * refresh(). The progress indicator is hidden after a one-second delay on both success and
	 * failure. A reply whose status is not 200 leaves detailObj and the views unchanged.
	 */
	public void doGetInformation(int paid) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("paid", paid);

		showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.school-album.example/v1.7/album/get", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				hideProgressAfter(1000L);
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				hideProgressAfter(1000L);
				
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(ClassPhotoDetailActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								detailObj = obj.getJSONObject("data");
								extsObj = obj.getJSONObject("exts");
								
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
	 * Posts the comment text. A failure restores it in the input and shows a network toast. It
	 * shows no progress indicator of its own but still calls hideProgressAfter in both handlers.
	 */
	public void doComment(int paid, String content) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("paid", paid);
		params.put("content", content);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.school-album.example/v1.7/album/comment", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				hideProgressAfter(1000L);
				// The input was cleared when the comment was sent: the unsent comment is put back.
				commentEdit.setText(content);
				ToastShow(getString(R.string.network_no_hint));
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				hideProgressAfter(1000L);
				
				if (stateCode == 200) {
					try {
						JSONObject obj = API.stringToJSONObject(new String(data));
						if (API.dueWithResponse(ClassPhotoDetailActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								// A new comment resets paging. The list restarts from page 1, and
								// that reply's refresh branch refetches the details so the comment
								// count updates.
								loadMode = LOAD_MODE_REFRESH;
								doGetPhotoCommentList(paid, "1");

								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
	 * Requests one page of comments, with the page number passed as a string.
	 */
	public void doGetPhotoCommentList(int paid, String page) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("paid", paid);
		params.put("page", page);
		// Example: a pull up sets the mode to more; if the user pulls down before that reply comes
		// back, the first reply is still appended, not used to replace the list.
		final int mode = loadMode;

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.school-album.example/v1.7/album/listComments", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				// Only the failure path closes the pull indicator here; the pull handlers have
				// already closed it when the request started.
				pullToRefreshScrollView.onRefreshComplete();
				hideProgressAfter(1000L);
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				hideProgressAfter(1000L);
				
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(ClassPhotoDetailActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								if (mode == LOAD_MODE_REFRESH) { // 更新
									// A refresh replaces the whole list, which drops any pages
									// loaded by earlier pulls up.
									array = obj.getJSONArray("data");
									adapter.notifyDataSetChanged();
									
									doGetInformation(paid);
									
									// Scrolls back to the top, so the header and first comments
									// are in view after a reload.
									pullToRefreshScrollView.setScrollY(0);
									
									// 重置页数
									ClassPhotoDetailActivity.this.page = 1;
								} else { // 加载更多
									JSONArray currentArray = obj.getJSONArray("data");
									// An empty page adds nothing and leaves page unchanged, so the
									// list keeps its current length.
									if (currentArray.length() != 0) {
										ClassPhotoDetailActivity.this.page++;
										
										for (int i = 0; i < currentArray.length(); i++) {
											// Entries are appended one at a time, keeping the
											// server's order.
											array.put(currentArray.get(i));
										}
										adapter.notifyDataSetChanged();
									}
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
	 * Removes the post through album/remove. On success it shows a toast, sets the shared
	 * MyApplication.reloadPhotoList flag and closes this activity. On failure only the progress
	 * indicator is hidden.
	 */
	public void doDeletePhoto() {
		showProgress(null);

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		params.put("paid", paid);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.school-album.example/v1.7/album/remove", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				hideProgressAfter(1000L);
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				hideProgressAfter(1000L);
				
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(ClassPhotoDetailActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								ToastShow(getString(R.string.delete_success));
								
								MyApplication.reloadPhotoList = true;
								finish();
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
	 * Binds each comment object to an adapter_details_comment row, reusing rows through the
	 * InnerItem holder kept in the view's tag.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (showAll) { // 展开所有
				return array.length();
			} else {
				if (array.length() <= 16) { // 最多16条评论
					return array.length();
				} else {
					// Example: with 20 comments loaded and showAll false, 16 rows are shown; with
					// 9 comments, all 9 are shown.
					return 16;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				// Returns null when JSONArray cannot read the index. getView then skips binding,
				// and a recycled row keeps the text it had before.
				obj = array.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem = null;
			
			if (convertView == null) {
				innerItem = new InnerItem();
				
				convertView = mInflater.inflate(R.layout.adapter_details_comment, null);
				innerItem.content = (TextView) convertView.findViewById(R.id.content);
				innerItem.name = (TextView) convertView.findViewById(R.id.name);
				innerItem.date = (TextView) convertView.findViewById(R.id.date);
				innerItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			
			JSONObject obj = (JSONObject) getItem(position);
			if (obj != null) {
				try {
					// created is parsed with DateDeal.format_time_1 and shown as month and day
					// only, each followed by its localized unit string.
					Date date = DateDeal.stringToDate(DateDeal.format_time_1, obj.getString("created"));
					
					innerItem.content.setText(obj.getString("content"));
					innerItem.name.setText(obj.getString("nickname"));
					innerItem.date.setText(DateDeal.getMonth(date) + getString(R.string.month) + DateDeal.getDay(date) + getString(R.string.day));
					innerItem.icon.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return convertView;
		}
		
		public final class InnerItem {
			public TextView content;
			public TextView name;
			public TextView date;
			public SmartImageView icon;
		}
	}
	
	/**
	 * Binds the post's photo thumbnails to adapter_image_item cells. The delete button in each
	 * cell is always hidden here.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (imageArray != null)?imageArray.length():0;
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				obj = imageArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem = null;
			
			if (convertView == null) {
				innerItem = new InnerItem();
				
				convertView = mInflater.inflate(R.layout.adapter_image_item, null);
				innerItem.delete = (ImageButton) convertView.findViewById(R.id.delete);
				innerItem.image = (SmartImageView) convertView.findViewById(R.id.smartImageView);
				// The click listener is attached once per inflated cell, so it cannot capture a
				// position. It reads the position from the image's tag, which getView sets again
				// on every bind.
				innerItem.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ClassPhotoDetailActivity.this, ImagePagerActivity.class);
						
						try {
							// The pager gets every photo's full url from detailObj, wrapped as
							// objects with a filePath key, plus the tapped photo's url as the one
							// to start on.
							JSONArray urlArray = new JSONArray();
							
							for (int i = 0; i < detailObj.getJSONArray("photos").length(); i++) {
								urlArray.put(new JSONObject().put("filePath", detailObj.getJSONArray("photos").getJSONObject(i).getString("url")));
							}
							
							int position = Integer.parseInt(v.getTag().toString());
								intent.putExtra("filePath", detailObj.getJSONArray("photos").getJSONObject(position).getString("url"));
								intent.putExtra("images", urlArray.toString());
							
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			
			// Must be set on every bind, including recycled cells, or a tap would open the photo
			// the cell showed before.
			innerItem.image.setTag(position);
			innerItem.delete.setVisibility(View.GONE);
			JSONObject obj = (JSONObject) getItem(position);
			if (obj != null) {
				try {
					// The grid shows the thumbnail field, while the pager opened on a tap uses the
					// url field.
					innerItem.image.setImageUrl(obj.getString("thumbnail"), R.drawable.loading_image, R.drawable.loading_image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return convertView;
		}
		
		public final class InnerItem {
			public SmartImageView image;
			public ImageButton delete;
		}
	}
}
