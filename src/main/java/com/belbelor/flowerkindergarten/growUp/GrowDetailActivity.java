/*
 * Shows one growth-record note, chosen by the "nid" intent extra, and lets the user like it,
 * comment on it, share it, edit it or delete it. doGetGrowthRecordInformation fetches the note,
 * splits its comments into likes and text comments, and stores the result in detailObj; refresh()
 * then reads detailObj to fill every view. The photo, modify and share handlers read detailObj
 * again later. Liking, commenting and deleting each post to the server; on a "success" message
 * they either fetch the note again or finish the activity, and they set MyApplication flags so
 * other screens reload. A broadcast receiver is registered in onCreate and unregistered in
 * onDestroy; it re-fetches the note quietly when a matching push arrives.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.EmojiPagerAdapter;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.VideoPlayerViewActivity;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.view.FixGridLayout;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowDetailActivity extends BaseActivity {
	
	/**
	 * Comment list; its rows come from ListAdapter, which reads the array field below.
	 */
	private UnScrollableListView listView = null; 
	private TextView likeTextView = null;
	private TextView commentTextView = null;
	private EditText commentEdit = null;
	private Button	commentButton = null;
	private LinearLayout bottomLayout = null;
	private LinearLayout settingLayout = null;
	private LinearLayout admin_layout = null;
	private PullToRefreshScrollView pullToRefreshScrollView =  null;
	
	private SmartImageView iconView = null;
	private TextView dateTextView = null;
	private TextView nameTextView = null;
	private TextView textTextView = null;
	private ListAdapter adapter = null;
	private View photoNine = null;
	/**
	 * Nine thumbnail views. Each one's tag is its index, which is also its position in the note's
	 * "photos" array.
	 */
	private SmartImageView[] photos = null;
	private FrameLayout videoLayout = null;
	private ImageButton playVideoButton = null;
	private SmartImageView videoThumbnail = null;
	private ViewPager emojiPagerView = null;
	private EmojiPagerAdapter emojiPagerAdapter = null;
	private Button emojiButton = null;
	private TextView deleteButton = null;
	private TextView modifyButton = null;
	private TextView shareButton = null;
	
	public FixGridLayout zanGrid;  //赞
	public LinearLayout zanLayout; 
	
	/**
	 * Text comments shown by the list. It starts empty, so getCount is 0 before the first load,
	 * and refresh replaces it with detailObj's "commentArray".
	 */
	private JSONArray array = new JSONArray();
	
	/**
	 * Note id from the intent. Loading, reloading and commenting only send a request when it is
	 * positive.
	 */
	private int nid = 0;
	/**
	 * Server "data" object with "zanArray" and "commentArray" added. It stays null until the first
	 * successful fetch, so the handlers that read it check for null or catch exceptions.
	 */
	private JSONObject detailObj = null;
	private JSONObject extsObj = null;
	
	private static final int LOAD_MODE_REFRESH	= 0;
	private static final int LOAD_MODE_MORE 	= 1;
	private int page = 1; 
	private int loadMode = LOAD_MODE_REFRESH;
	
	/**
	 * Replaced in onCreate by the intent extra, which defaults to false when absent.
	 */
	private boolean isMyChild = true;
	
	/**
	 * Video object from the last refresh; playButtonClicked only starts playback when it is
	 * non-empty.
	 */
	private JSONObject videoObj = null;
	
	private BroadcastReceiver msgReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grow_details);
		
		// initView must run first, because the adapter and every listener below use the fields it
		// assigns.
		this.initView();
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		
		nid = this.getIntent().getIntExtra("nid", 0);
		isMyChild = this.getIntent().getBooleanExtra("isMyChild", false);
		
		// With no positive id nothing is fetched, and the screen keeps its empty layout.
		if ( nid > 0 ){
			doGetGrowthRecordInformation(nid, true);
		}
		
		this.findViewById(R.id.comment_layout).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the comment bar. Showing it focuses the field and toggles the soft
				// keyboard; hiding it hides the keyboard through the field's window token.
				if ( bottomLayout.getVisibility() == View.GONE){
					bottomLayout.setVisibility(View.VISIBLE);
					commentEdit.setFocusableInTouchMode(true); //是个输入状态，可执行键盘弹出操作
			    	commentEdit.requestFocus(); //让输入框获取焦点
			    	commentEdit.findFocus(); //另一个获取焦点的方法
			    	commentEdit.setFocusable(true);
			    	InputMethodManager imm = (InputMethodManager) commentEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
			    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}else{
					bottomLayout.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		this.findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				params.put("token", 	 MyApplication.mLoginManager.getRememberToken());
				params.put("deviceId",   JPushInterface.getRegistrationID(mContext));
				params.put("nid",		 nid);
				
				
				AsyncHttpClient client = new AsyncHttpClient();
				// The endpoint follows the like label's selected state, which refresh sets to
				// whether the current user is among the likers. For example, if the user has
				// already liked the note, the label is selected and the unfavour path is posted.
				client.post("https://api.example" + (likeTextView.isSelected() ? "/v1.7/note/unfavour" : "/v1.7/note/favour"), params, new AsyncHttpResponseHandler(){
					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						ToastShow(error.toString());
					}
					@Override
					public void onSuccess(int stateCode, Header[] header, byte[] data) {
						// Only a 200 response is parsed. When API.dueWithResponse returns false,
						// the server's message is shown as a toast.
						if ( stateCode == 200 ){
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								if ( API.dueWithResponse(GrowDetailActivity.this, obj) ){
									String message = obj.getString("message");
									if ( message.equals("success")){
										// The note is fetched again instead of edited locally, so
										// the like label, the liker avatars and the counts all
										// come from the server.
										doGetGrowthRecordInformation(nid, true);
										MyApplication.reloadChildInfo = true;
									}
								}else{
									ToastShow(obj.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				});
			}
		});
		
		emojiButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The keyboard is hidden first so it does not cover the emoji panel while the
				// panel slides.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				if ( emojiPagerView.getVisibility() == View.VISIBLE ){
					// Hiding slides the panel down by its own height and sets it GONE when the
					// animation ends. The comment bar gets the same animation so the two move
					// together.
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
							emojiPagerView.getHeight());
					anim.setInterpolator(new OvershootInterpolator());
					anim.setDuration(200);
					anim.setStartOffset(0);
					anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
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
					emojiPagerView.startAnimation(anim);
					bottomLayout.startAnimation(anim);
				}else{
					// Showing slides up from that height to 0. The panel is made visible at
					// animation start, with its adapter refreshed and its first page selected.
					TranslateAnimation anim = new TranslateAnimation(0, 0,
							emojiPagerView.getHeight(), 0);
					anim.setInterpolator(new OvershootInterpolator());
					anim.setDuration(200);
					anim.setStartOffset(0);
					anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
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
					emojiPagerView.startAnimation(anim);
					bottomLayout.startAnimation(anim);
				}
			}
		});
		
		commentButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if ( nid > 0 ){
					String content = commentEdit.getText().toString();
					
					// Empty input only shows a toast and returns, which leaves the bar open for
					// more typing.
					if ( content.length() == 0 ){
						ToastShow(getString(R.string.place_write_content));
						return;
					}else{
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						emojiPagerView.setVisibility(View.GONE);
						doCommentGrowthRecord(MyApplication.mLoginManager.getRememberToken(), 
											  JPushInterface.getRegistrationID(mContext),
											  nid,
											  content);
					}
					
					// The bar is hidden and the text cleared as soon as the request is started,
					// without waiting for the server's response.
					bottomLayout.setVisibility(View.GONE);
					commentEdit.setText("");
				}
			}
		});
		
		// The settings entry is shown only when the note belongs to the user's child and the
		// user's child role is admin; admin_layout follows the same rule in refresh.
		this.findViewById(R.id.setting).setVisibility( (isMyChild && MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN) ? View.VISIBLE : View.GONE );
		this.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if ( settingLayout.getVisibility() == View.VISIBLE ){
					settingLayout.setVisibility(View.GONE);
				}else{
					settingLayout.setVisibility(View.VISIBLE);
				}
			}});
		
		deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Deletion runs only from the OK button; cancel just closes the dialog.
				Dialog alertDialog = new AlertDialog.Builder(GrowDetailActivity.this).  
				        setIcon(R.drawable.warning). 
				        setTitle(getString(R.string.are_you_sure_delete_group)).  
				        setPositiveButton(getString(R.string.ok),  
				                new DialogInterface.OnClickListener() {  
				                    @Override  
				                    public void onClick(DialogInterface dialog, int which) {  
				                    	dialog.dismiss();
				                    	doDeleteGrowthRecordNote();
				                    }  
				                }).  
				        setNegativeButton(getString(R.string.cancel),  
				                new DialogInterface.OnClickListener() {  
				                    @Override  
				                    public void onClick(DialogInterface dialog, int which) {  
				                    	dialog.dismiss();
				                    }  
				                }).  
				        create();
				
				alertDialog.show();
				
				
				// The settings menu closes right away while the confirmation dialog is still open.
				settingLayout.setVisibility(View.GONE);
			}});
		
		modifyButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				settingLayout.setVisibility(View.GONE);
				// Nothing to modify until the detail has loaded.
				if ( detailObj == null )
					return;
				// The editor receives the whole detail object as a JSON string, and isModify marks
				// this as an edit of an existing note.
				Intent i = new Intent(GrowDetailActivity.this, CreateGrowActivity.class);
				i.putExtra("detailObj", detailObj.toString());
				i.putExtra("isModify", true);
				startActivity(i);
			}});
		
		shareButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				settingLayout.setVisibility(View.GONE);
				// Nothing to share until the detail has loaded.
				if ( detailObj == null )
					return;
				try {
					// All three values come from the note's "share" object. If a key is missing,
					// the JSONException is logged and no share sheet appears.
					String title = detailObj.getJSONObject("share").getString("title");
					String content = detailObj.getJSONObject("share").getString("content");
					String url = detailObj.getJSONObject("share").getString("url");
					
					API.showShare(GrowDetailActivity.this, title, url, content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
		
		msgReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only "refresh_grow_detail" pushes with a positive nid equal to this note's id
				// cause a re-fetch, and it runs without the progress indicator.
				String msgType = intent.getStringExtra("notificationType");
				if ( msgType != null ){
					if ( msgType.equalsIgnoreCase("refresh_grow_detail") ){
						int pushedNid = intent.getIntExtra("nid", 0);
						if ( pushedNid > 0 )
							if ( nid == pushedNid )
								doGetGrowthRecordInformation(nid, false);
					}
				}
			}
			
		};
		IntentFilter filter = new IntentFilter();
		// The action is built from the package name, so only broadcasts sent with that exact
		// action string reach this receiver.
		filter.addAction(getPackageName() + ".RECEIVER");
		registerReceiver(msgReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration at the end of onCreate.
		unregisterReceiver(msgReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set by a successful delete. Nothing in this class clears it, so every resume
		// re-fetches while it stays true.
		if (MyApplication.reloadGrowData){
			if ( nid > 0 ){
				doGetGrowthRecordInformation(nid, true);
			}
		}
	}
	
	public void initView(){
		listView 	= (UnScrollableListView)this.findViewById(R.id.unScrollableListView); 
		likeTextView = (TextView)this.findViewById(R.id.like);
		commentTextView = (TextView)this.findViewById(R.id.comment);
		commentEdit = (EditText)this.findViewById(R.id.comment_edit);
		// Touching the field closes the emoji panel. Returning false lets the touch still reach
		// the EditText so it gets focus and the cursor.
		commentEdit.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				    emojiPagerView.setVisibility(View.GONE);
				return false;
			}});
		emojiButton = (Button)this.findViewById(R.id.emoji_button);
		
		
		commentButton = (Button)this.findViewById(R.id.comment_button);
		bottomLayout = (LinearLayout)this.findViewById(R.id.bottom_layout);
		settingLayout = (LinearLayout)findViewById(R.id.setting_layout);
		admin_layout = (LinearLayout)findViewById(R.id.admin_layout);
		
		pullToRefreshScrollView = (PullToRefreshScrollView)this.findViewById(R.id.pullToRefreshScrollView);
		// Pull-to-refresh is turned off, so the view acts only as a scroll container.
		pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		iconView = (SmartImageView)this.findViewById(R.id.icon);
		dateTextView = (TextView)this.findViewById(R.id.date);
		nameTextView = (TextView)this.findViewById(R.id.name);
		textTextView = (TextView)this.findViewById(R.id.text);
		deleteButton = (TextView)this.findViewById(R.id.delete);
		modifyButton = (TextView)this.findViewById(R.id.modify);
		shareButton = (TextView)this.findViewById(R.id.share);
		photoNine = (View)this.findViewById(R.id.photo_show);
		
		photos = new SmartImageView[9];
		photos[0] = (SmartImageView)photoNine.findViewById(R.id.photo_01);
		photos[1] = (SmartImageView)photoNine.findViewById(R.id.photo_02);
		photos[2] = (SmartImageView)photoNine.findViewById(R.id.photo_03);
		photos[3] = (SmartImageView)photoNine.findViewById(R.id.photo_04);
		photos[4] = (SmartImageView)photoNine.findViewById(R.id.photo_05);
		photos[5] = (SmartImageView)photoNine.findViewById(R.id.photo_06);
		photos[6] = (SmartImageView)photoNine.findViewById(R.id.photo_07);
		photos[7] = (SmartImageView)photoNine.findViewById(R.id.photo_08);
		photos[8] = (SmartImageView)photoNine.findViewById(R.id.photo_09);
		
		// Builds a {"filePath": url} entry for each photo and opens the pager at the tapped one.
		// The tapped index comes from the view's tag, so the thumbnail tagged 2 opens
		// "photos"[2].url.
		View.OnClickListener photoClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(GrowDetailActivity.this, ImagePagerActivity.class);
				try {
					
					JSONArray photos = new JSONArray();
					for ( int index = 0; index < detailObj.getJSONArray("photos").length(); index++ ){
						photos.put(new JSONObject().put("filePath", detailObj.getJSONArray("photos").getJSONObject(index).getString("url")));
					}
					
					int index = Integer.parseInt(v.getTag().toString());
					
					i.putExtra("filePath", detailObj.getJSONArray("photos").getJSONObject(index).getString("url"));
					i.putExtra("images", photos.toString());
					startActivity(i);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}};
		
		
		
		// The tag is an Integer; the click handler gets it back with parseInt on its string form.
		for ( int index = 0; index < 9; index++ ){
			photos[index].setOnClickListener(photoClickListener);
			photos[index].setTag(index);
		}
		
		videoLayout = (FrameLayout)this.findViewById(R.id.video_layout);
		playVideoButton = (ImageButton)this.findViewById(R.id.play_button);
		videoThumbnail = (SmartImageView)this.findViewById(R.id.video_thumbnail);
		
		emojiPagerView = (ViewPager)this.findViewById(R.id.emojiViewPager);
		// The emoji adapter is given the comment field along with the pager.
		emojiPagerAdapter = new EmojiPagerAdapter(this, emojiPagerView, commentEdit);
		emojiPagerView.setAdapter(emojiPagerAdapter);
		
		zanLayout = (LinearLayout)this.findViewById(R.id.zan_layout);
		zanGrid  = (FixGridLayout) this.findViewById(R.id.zan_grid);
		// Cells are 100 by 100, the same as the maximum size refresh gives each liker avatar.
		zanGrid.setmCellHeight(100);
		zanGrid.setmCellWidth(100);
		
	}
	
	public void refresh(){
		// Does nothing until a fetch has stored detailObj.
		if ( detailObj != null ){
			
			try {
				// A note may have a video, photos, or neither; missing keys give null here and are
				// not treated as errors.
				videoObj = detailObj.has("video") ? detailObj.getJSONObject("video") : null;
				
				JSONArray photos = detailObj.has("photos") ? detailObj.getJSONArray("photos") : null;
				
				// Photo views are indexed by list position, one per view in the grid: views past the
				// list are hidden, and photos past the ninth are not shown.
				for (SmartImageView photo : this.photos)
					photo.setVisibility(View.GONE);
				// The loop stops at the shorter of the photo list and the nine views. Four photos
				// show views 0 to 3; twelve photos show only the first nine.
				for (int index = 0; photos!= null && index < photos.length() && index < this.photos.length; index++) {
					this.photos[index].setVisibility(View.VISIBLE);
					try {
						this.photos[index].setImageUrl(photos.getJSONObject(index).getString("thumbnail"), R.drawable.loading_image, R.drawable.loading_image);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
			} catch (JSONException e) {
			}
			
			// A non-empty video object replaces the photo grid with the video thumbnail; otherwise
			// the photo grid is shown.
			if ( videoObj != null && videoObj.length() > 0 ){
				videoLayout.setVisibility(View.VISIBLE);
				photoNine.setVisibility(View.GONE);
				
				String thumbPath;
				try {
					thumbPath = videoObj.getString("thumbnail");
					// Thumbnail paths without an http or https scheme are treated as relative and
					// prefixed with the API base address.
					if (!(thumbPath.startsWith("http://") || thumbPath.startsWith("https://")))
						thumbPath = String.format("%s%s", "https://api.example", thumbPath);
					videoThumbnail.setImageUrl(thumbPath);
				} catch (JSONException e) {
				}

			}else{
				videoLayout.setVisibility(View.GONE);
				photoNine.setVisibility(View.VISIBLE);
			}
			
			try {
				// The grid is cleared first so that a re-fetch does not add the same avatars
				// again.
				zanGrid.removeAllViews();
				boolean bLiked = false;  //是否赞过了
				JSONArray zanArray;
				zanArray = detailObj.getJSONArray("zanArray");
				if ( zanArray.length() > 0 ){
					for ( int index = 0; index < zanArray.length(); index++ ){
						JSONObject obj = zanArray.getJSONObject(index);
						 String avatar = obj.getString("avatar");
						 ImageView image = new ImageView(mContext);
						 image.setMaxWidth(100);
						 image.setMaxHeight(100);
						 image.setPadding(5, 5, 5, 5);
						 image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						 // The default avatar stays visible until ImageLoader finishes loading the
						 // remote one.
						 image.setImageResource(R.drawable.avatar_default);
						 zanGrid.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						 ImageLoader.getInstance().displayImage(avatar, image);
						 
						
						 //判断是否赞过了
						 if ( obj.getInt("uid") == MyApplication.userInfo.getInt("uid")){
							 // The note counts as liked when any liker's uid equals the logged-in
							 // user's uid. A missing uid throws and skips the rest of this block,
							 // including the like label and the comment list.
							 bLiked = true;
						 }
					}
					
					zanLayout.setVisibility(View.VISIBLE);
				}else{
					zanLayout.setVisibility(View.GONE);
				}
				
				
				// The selected state set here also chooses between favour and unfavour in the like
				// handler.
				likeTextView.setText(bLiked ? R.string.cancel : R.string.zan);
				likeTextView.setSelected(bLiked);
				
				// The adapter reads the outer array field, so replacing it and then notifying is
				// enough to rebuild the list.
				array = detailObj.getJSONArray("commentArray");
				adapter.notifyDataSetChanged();
			} catch (JSONException e1) {
			}

			
			try {
				// The "shot" string is reformatted for display with DateDeal's date format.
				dateTextView.setText(DateDeal.format(DateDeal.format_date, detailObj.getString("shot") ));
				nameTextView.setText(detailObj.getString("updater"));
				// The count is compared as the string "0". Any other value shows the count text;
				// zero shows the invite-to-comment text.
				if (!detailObj.getString("commentCount").equals("0")){
					this.commentTextView.setText(String.format(getString(R.string.content), detailObj.getString("commentCount")));
				}else{
					this.commentTextView.setText(this.getString(R.string.i_content));
				}
				
				// This block only ever makes the description visible; an empty description leaves
				// the view's visibility unchanged.
				if ( detailObj.getString("description").length() != 0 ){
					textTextView.setVisibility(View.VISIBLE);
					textTextView.setText(detailObj.getString("description"));
				}
				
				iconView.setImageUrl(detailObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
				

				admin_layout.setVisibility( (isMyChild && MyApplication.CHILD_ROLE == MyApplication.ROLE_ADMIN) ? View.VISIBLE : View.GONE );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			listView.setDividerHeight(0);
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler. It does nothing until refresh has stored a
	 * non-empty video object.
	 */
	public void playButtonClicked(View v){
		if ( videoObj != null && videoObj.length() > 0 ){
			Intent i = new Intent(this, VideoPlayerViewActivity.class);
			i.putExtra("video", videoObj.toString());
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	/**
	 * onBackPressed also comes here, so the keyboard is always hidden before the activity
	 * finishes.
	 */
	public void back(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		finish();
	}
	
	/**
	 * 获取成长记录详情
	 * @param nid
	 * @param bShowProgress
	 */
	public void doGetGrowthRecordInformation(int nid, boolean bShowProgress) {
		
		// A progress indicator is shown only when bShowProgress is true, but hideProgressAfter is
		// called on both success and failure.
		RequestParams params = new RequestParams();
		params.put("token", 	 MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",   JPushInterface.getRegistrationID(mContext));
		params.put("nid",		 nid);
		
		if (bShowProgress) showProgress(null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.example/v1.7/note/get", params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				hideProgressAfter(1000L);
				return;
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000L);
				try {
					if ( stateCode == 200 ){
						JSONObject obj = API.stringToJSONObject(new String(data));
						if ( API.dueWithResponse(GrowDetailActivity.this, obj) ){
							String message = obj.getString("message");
							
							if ( message.equals("success")){
								// detailObj is replaced only when the server reports success, so a
								// failed reload keeps the last note on screen.
								detailObj = obj.getJSONObject("data");
								
								// 评论与赞分开
								JSONArray comments = detailObj.has("comments") ? detailObj.getJSONArray("comments") : null;
								JSONArray zanArray = new JSONArray();
								JSONArray commentArray = new JSONArray();
								
								// Entries with a positive "ncid" are text comments; all others,
								// including ones with no ncid, count as likes. For example,
								// {"ncid":5} goes to commentArray and {"uid":3} goes to zanArray.
								for ( int index = 0; comments != null && index < comments.length(); index++ ){
									JSONObject object = comments.getJSONObject(index);
									if ( object.has("ncid") && object.getInt("ncid") > 0 ){
										commentArray.put(object);
									}else{
										zanArray.put(object);
									}
								}
								
								// Both arrays are stored on detailObj because refresh reads them
								// from there.
								detailObj.put("zanArray", zanArray);
								detailObj.put("commentArray", commentArray);
								
								extsObj = obj.getJSONObject("exts");
								
								// Any exception in this handler is swallowed, so a malformed
								// response leaves the views as they were.
								refresh();
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					}
				} catch (Exception e) {
				}
			}
			
		});
	}
	
	/**
	 * 评论
	 * @param token
	 * @param deviceId
	 * @param nid
	 * @param content
	 */
	public void doCommentGrowthRecord(String token, String deviceId, int nid, String content) {
		
		// The token and device id are passed in by the caller, unlike the other requests, which
		// read them themselves.
		RequestParams params = new RequestParams();
		params.put("token", 	 token);
		params.put("deviceId",   deviceId);
		params.put("nid",		 nid);
		params.put("content",	 content);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.example/v1.7/note/comment", params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				hideProgressAfter(1000L);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000L);
				try {
					if ( stateCode == 200 ){
						JSONObject obj = API.stringToJSONObject(new String(data));
						if ( API.dueWithResponse(GrowDetailActivity.this, obj) ){
							String message = obj.getString("message");
							
							if ( message.equals("success")){
								// After a successful comment the whole note is fetched again, with
								// progress, so the comment count and list update.
								doGetGrowthRecordInformation(nid, true);
								MyApplication.reloadChildInfo = true;
							}else{
								ToastShow(obj.getString("message"));
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					}
				} catch (Exception e) {}
			}
			
		});
	}
	
	/**
	 * 删除动态
	 */
	public void doDeleteGrowthRecordNote(){
		
		// The progress indicator stays up until one of the two callbacks hides it.
		showProgress(null);
		
		RequestParams params = new RequestParams();
		params.put("token", 	 MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",   JPushInterface.getRegistrationID(mContext));
		params.put("nid",		 nid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.example/v1.7/note/remove", params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				hideProgressAfter(1000L);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000L);
				if ( stateCode == 200 ){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if ( API.dueWithResponse(GrowDetailActivity.this, obj) ){
							String message = obj.getString("message");
							if ( message.equals("success")){
								ToastShow(getString(R.string.delete_success));
								// The flag makes screens that check it in onResume reload, this
								// one included, and then this screen closes.
								MyApplication.reloadGrowData = true;
								finish();
							}else{
								ToastShow(obj.getString("message"));
							}
						}else{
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
	 * Shows one row per entry in the outer activity's array field. getCount and getItem read that
	 * field directly, so replacing it changes what the list shows.
	 */
	public class ListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public ListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
         
        @Override
        public int getCount() {
            return array.length();
        }
 
        @Override
        public Object getItem(int position) {
            // An out-of-range position throws a JSONException inside, and getItem returns null
            // instead.
            Object o = null;
            try {
            	o = array.get(position);
			} catch (JSONException e) {}
            return o;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
         
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	InnerItem innerItem = null;
            // A new row is inflated only when there is no view to reuse; reused rows get their
            // holder back from the tag.
            if (convertView == null) {
            	innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_details_comment, null);
                innerItem.content = (TextView)convertView.findViewById(R.id.content);
                innerItem.name = (TextView)convertView.findViewById(R.id.name);
                innerItem.date = (TextView)convertView.findViewById(R.id.date);
                innerItem.icon = (SmartImageView)convertView.findViewById(R.id.icon);
                convertView.setTag(innerItem);
            }else{
            	innerItem = (InnerItem)convertView.getTag();
            }
             
            
            JSONObject obj = (JSONObject)getItem(position);
            
            
            // A null item leaves a reused row's old content in place.
            if ( obj != null ){
            	try {
            		// The creation time is parsed and shown as month and day with localized unit
            		// strings. For example, a date in month 3 on day 14 shows as "3", the month
            		// string, "14", then the day string.
            		Date date = DateDeal.stringToDate(DateDeal.format_time_1, obj.getString("created"));
            		
            		innerItem.content.setText(MyApplication.mEmojiExpressManager.formatEmojiText(obj.getString("content")));
            		innerItem.name.setText(obj.getString("nickname"));
            		innerItem.date.setText(DateDeal.getMonth(date) + getString(R.string.month) + DateDeal.getDay(date) + getString(R.string.day));
            		innerItem.icon.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
            	} catch (JSONException e) {
            	}
            }
            return convertView;
        }
         
        /**
         * Holds the row's views so getView does not look them up again when a row is reused.
         */
        public final class InnerItem{
            public TextView content;
            public SmartImageView icon;
            public TextView name;
            public TextView date;
        }
    }
}
