/*
 * Runs the chat screen for a class's parents group or a school's teachers group, keeping the
 * message list in the local database and the server in step. onCreate finds the chat row for the
 * chat type and class, creating it if it is absent, then restores the saved draft and shows the
 * newest page of messages from the database. Pull-to-refresh places older pages in front of that
 * page. Text, voice and image messages are first inserted locally with a status, and voice and
 * image files are uploaded before the chat post is made. Each network outcome rewrites the row's
 * status and reloads the list, and a broadcast with notificationType "refresh_message" also
 * reloads it. The unsent text and the list of @-mentioned user ids are saved per chat id in
 * onDestroy and read back in initData.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yey.R;
import com.lib.ADInfo;
import com.lib.CycleViewPager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.EmojiPagerAdapter;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references, the chat row (chatObj), the shown page of messages (msgArray) and the
 * pending mention ids (uids) that the UI callbacks and the network callbacks share, all on one
 * activity instance.
 */
@SuppressLint("CutPasteId")
public class MessageListActivity extends BaseActivity {

    /**
     * Message codes for myHandler that end a pull-to-refresh. REFRESH_COMPLETE carries the number
     * of older messages loaded in arg1, and REFRESH_CANCEL only stops the spinner.
     */
    private static final int REFRESH_COMPLETE   = 1;
    private static final int REFRESH_CANCEL     = 2;
	/**
	 * Values of messageToType. They pick the chat row through findChat, the title, the guide
	 * images and the member screen, and they are sent as the "type" request parameter.
	 */
	public static int MESSAGE_TO_TYPE_PARENTS = 1;
	public static int MESSAGE_TO_TYPE_TEACHERS = 2;
    /**
     * Status values written to each message row: text starts at SENDING and media starts at
     * UPLOADING. A row moves UPLOADING to SENDING once the file URL is known, then to
     * SEND_COMPLETE, and it falls back to DEFAULT on any failure.
     */
    public static int MESSAGE_STATUS_DEFAULT = 0;
    public static int MESSAGE_STATUS_UPLOADING = 1;
    public static int MESSAGE_STATUS_SENDING = 2;
    public static int MESSAGE_STATUS_SEND_COMPLETE = 3;
    private ImageView showGuideButton = null;
    private LinearLayout recordingLayout = null;
    private TextView titleTextView = null;
	private LinearLayout keyboardMenuView = null;
	private LinearLayout shareMoreMenuView = null;
	private ViewPager emojiPagerView = null;
	private EmojiPagerAdapter emojiPagerAdapter = null;
	private Button chatModeKeyboardButton = null;
	private Button chatModeVoiceButton = null;
	private Button voiceRecordButton = null;
	private EditText chatMessageEditText = null;
	private Button chatMessageSendButton = null;
	private Button shareMoreSelectButton = null;
	private PullToRefreshListView refreshMessageListView = null;
	private ListView messageListView = null;
	private MessageListAdapter messageListAdapter = null;
	/**
	 * Output file the camera writes to. It is set in shareMoreCameraClicked and read and deleted
	 * in onActivityResult for request code 1.
	 */
	private File picFile = null;
	/**
	 * Recording in progress. Each voiceRecordStart replaces it with a new timestamped .amr file,
	 * and it is deleted when the recording fails or is shorter than a second.
	 */
	private File voiceFile = null;
	/**
	 * Time of the ACTION_DOWN press, in milliseconds, used to work out the voice message length on
	 * ACTION_UP.
	 */
	private long recordStartTime                         = 0;
	/**
	 * Messages currently shown, in the order the adapter lists them. The refresh code treats index
	 * 0 as the oldest shown message and loadMessageData scrolls to the last one as the newest.
	 */
	private JSONArray msgArray = null;
	/**
	 * Number of messages per page, both for the initial load and for each pull-to-refresh.
	 */
	private int pageSize                                  = 20;
	/**
	 * Chat row from the database. Its "id" keys the message queries and the draft preferences, and
	 * its fromId, fromName and toId are copied into every outgoing message.
	 */
	public JSONObject chatObj                             = null;
	private int messageToType                             = MessageListActivity.MESSAGE_TO_TYPE_PARENTS;
	private MediaRecorder mediaRecorder                   = null;
	private BroadcastReceiver msgReceiver                    = null;
    /**
     * User ids picked through @-mentions for the next message, sent as the "userTo" JSON text. The
     * list is emptied after each send and whenever the edit text no longer contains '@'.
     */
    private JSONArray uids = new JSONArray();
    /**
     * Banner images handed to cycleViewPager by showPager.
     */
    private List<ImageView> views = new ArrayList<>();
    private CycleViewPager cycleViewPager = null;
	/**
	 * Order matters here: the chat row must be resolved before initData, because the draft keys
	 * use its id. The draft must be restored before loadMessageData and showPager read the list
	 * and the chat type.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_message_list);

        showGuideButton = (ImageView)findViewById(R.id.show_guide);
        recordingLayout = (LinearLayout)findViewById(R.id.recording_layout);
        titleTextView = (TextView)findViewById(R.id.title);

        // The guide pager fragment starts hidden and is shown only through showGuideButtonClicked.
        cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
        cycleViewPager.hide();

        refreshMessageListView = (PullToRefreshListView)findViewById(R.id.messageList);

        // Pulling down loads the page of messages older than the first one shown and places it in
        // front of the current list.
        refreshMessageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Posted to myHandler, so the list is read and replaced on the UI thread, as
                // loadMessageData does. An empty list cancels the refresh because there is no
                // first message to page back from.
                myHandler.post(new Runnable() {
                    public void run() {

                        if (msgArray.length() == 0) {

                            myHandler.sendEmptyMessage(MessageListActivity.REFRESH_CANCEL);
                        } else {

                            try {

                                JSONObject msgObj = msgArray.getJSONObject(0);

                                // Passes the id of the oldest shown message so the query returns
                                // messages before it, up to pageSize of them. The -1 arguments are
                                // passed as they stand.
                                JSONArray newArray = MyApplication.mDbManager.getMessageArray(chatObj.getInt("id"), -1, -1, msgObj.getInt("id"), pageSize);

                                // The count is taken before the current messages are appended to
                                // newArray, because it is needed later as the scroll position of
                                // the old page's last row.
                                int newMessageCount = newArray.length();
                                if (newMessageCount > 0) {

                                    // The older page's voice files are fetched, as loadMessageData
                                    // does for the newest page.
                                    for (int i = 0; i < newMessageCount; i++) {

                                        msgObj = newArray.getJSONObject(i);

                                        if (msgObj.getInt("mediaType") == 2) {

                                            downloadVoiceFile(msgObj.getString("filePath"));
                                        }
                                    }

                                    // Appends every shown message after the older page, so the
                                    // merged array keeps oldest-first order. Their voice files are
                                    // requested again as well.
                                    for (int i = 0; i < msgArray.length(); i++) {

                                        msgObj = msgArray.getJSONObject(i);

                                        newArray.put(msgObj);

                                        if (msgObj.getInt("mediaType") == 2) {

                                            downloadVoiceFile(msgObj.getString("filePath"));
                                        }
                                    }

                                    msgArray = newArray;

                                    messageListAdapter.setItems(msgArray);
                                    // With 20 older messages loaded, arg1 is 20 and the handler
                                    // selects row 19. That row is the newest of the old page, so
                                    // the message that was on top before sits just below it.
                                    Message msg = myHandler.obtainMessage(MessageListActivity.REFRESH_COMPLETE);
                                    msg.arg1 = newMessageCount;
                                    myHandler.sendMessage(msg);
                                } else {

                                    // The database had nothing older, so only the spinner is
                                    // stopped and the list stays as it is.
                                    myHandler.sendEmptyMessage(MessageListActivity.REFRESH_CANCEL);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        messageListView = refreshMessageListView.getRefreshableView();
        // msgArray is not loaded yet at this point. loadMessageData at the end of onCreate gives
        // the adapter its items.
        messageListAdapter = new MessageListAdapter(this, msgArray);
        messageListView.setAdapter(messageListAdapter);

		// Tapping any message row closes the soft keyboard and any open share or emoji panel.
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

                hideKeyboardAndShareMenu();
			}
		});

        // Placeholder text shown by the ListView while the adapter has no rows. It starts GONE,
        // and setEmptyView controls its visibility from then on.
        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(20);
        emptyView.setTextColor(getResources().getColor(R.color.light_grey));
        emptyView.setText(getString(R.string.empty_message_list));
        emptyView.setVisibility(View.GONE);

        // The height is set to the full display height, so the centred placeholder fills the
        // visible area under the list.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        emptyView.setHeight(dm.heightPixels);

        ((ViewGroup) messageListView.getParent()).addView(emptyView);
        messageListView.setEmptyView(emptyView);

		keyboardMenuView = (LinearLayout)findViewById(R.id.keyboardMenuView);
		shareMoreMenuView = (LinearLayout)findViewById(R.id.shareMoreMenuView);
		chatModeKeyboardButton = (Button)findViewById(R.id.chatModeKeyboard);
		chatModeVoiceButton = (Button)findViewById(R.id.chatModeVoice);
		voiceRecordButton = (Button)findViewById(R.id.voiceRecordButton);
		// Press-and-hold recording: ACTION_DOWN starts the recorder and ACTION_UP stops it, then
		// sends or discards the clip. Returning false leaves the button's own touch handling in
		// place.
		voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:

					voiceRecordStart();

					// The start time is taken after voiceRecordStart returns, so setting up the
					// recorder is not counted in the length.
					recordStartTime = System.currentTimeMillis();

					((Button )v).setText(R.string.finish_record);
					((Button )v).setBackgroundResource(R.drawable.dark_button_background);

					recordingLayout.setVisibility(View.VISIBLE);
					break;
					
				case MotionEvent.ACTION_UP:

					recordingLayout.setVisibility(View.GONE);

					((Button )v).setText(R.string.start_record);
					((Button )v).setBackgroundResource(R.drawable.common_button_background);

	    			voiceRecordFinish();
	    			
	    			long duration = System.currentTimeMillis() - recordStartTime;

	    			// Presses shorter than one second are dropped and their file is deleted.
	    			// Nothing is inserted or uploaded.
	    			if (duration < 1000) {

		    			if (voiceFile != null && voiceFile.exists()) {

							voiceFile.delete();
						}
	    			} else {

						// 发送语音消息
	    				sendVoiceMessage(voiceFile, (int)duration/1000);
	    			}
					break;
				}
				
				return false;
			}
		});
		
		shareMoreSelectButton = (Button)findViewById(R.id.shareMoreSelect);
		chatMessageSendButton = (Button)findViewById(R.id.chatMessageSend);
		chatMessageEditText = (EditText)findViewById(R.id.chatMessageEditText);
		// Touching the input hides the share menu and emoji pager. Returning false lets the
		// EditText still take focus and open the keyboard.
		chatMessageEditText.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				shareMoreMenuView.setVisibility(View.GONE);
				emojiPagerView.setVisibility(View.GONE);
				
				return false;
			}
		});

        // The keyboard's Send action sends the typed text. Every editor action is reported as
        // handled because true is returned for all of them.
        chatMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEND) {

                    chatMessageSendButtonClicked(null);
				}

				return true;
			}
        });

		chatMessageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Matches exactly one newly typed '@' character, not pasted text or replaced text.
                // For users whose role is not parent it opens the member picker, and request code
                // 5 brings the choice back to messageAt.
                if (before == 0 && count == 1 && s.toString().charAt(start) == '@') {

                    if (MyApplication.ROLE != MyApplication.ROLE_PARENT) {

                        hideKeyboardAndShareMenu();

                        Intent intent = new Intent(MessageListActivity.this, MessageMemberListActivity.class);
                        intent.putExtra("messageType", messageToType);
                        startActivityForResult(intent, 5);
                    }
                }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {

				// Shows the send button while there is text and the share-more button when the
				// input is empty.
				if (chatMessageEditText.getText().toString().length() > 0) {

					chatMessageSendButton.setVisibility(View.VISIBLE);
					shareMoreSelectButton.setVisibility(View.GONE);
				} else {

					chatMessageSendButton.setVisibility(View.GONE);
					shareMoreSelectButton.setVisibility(View.VISIBLE);
				}

                // Once every '@' has been removed, the pending mention ids are dropped, so
                // deleting the mentions also drops their recipients.
                if (chatMessageEditText.getText().toString().indexOf("@") < 0) {

                    uids = new JSONArray();
                }
			}
		});

		emojiPagerView = (ViewPager)findViewById(R.id.emojiViewPager);
		emojiPagerAdapter = new EmojiPagerAdapter(this, emojiPagerView, chatMessageEditText);
		emojiPagerView.setAdapter(emojiPagerAdapter);

		// One recorder is reused for every clip. voiceRecordStart calls reset before setting it up
		// again.
		mediaRecorder = new MediaRecorder();

		// Any other notificationType, or none at all, is ignored. Only a refresh notification
		// reloads the newest page.
		msgReceiver = new BroadcastReceiver() {

            @Override
			public void onReceive(Context context, Intent intent) {

				String notificationType = intent.getStringExtra("notificationType");
				if (notificationType != null && notificationType.equalsIgnoreCase("refresh_message")) {

					loadMessageData();
				}
			}
		};

		// UI绑定receve
		IntentFilter intentFilter = new IntentFilter();
		// Listens only for the app-specific action made of the package name plus ".RECEIVER". It
		// is unregistered in onDestroy.
		intentFilter.addAction(getPackageName() + ".RECEIVER");
		registerReceiver(msgReceiver, intentFilter);

		// If the caller passes no type, the chat opens as the parents group.
		messageToType = getIntent().getIntExtra("messageToType", MessageListActivity.MESSAGE_TO_TYPE_PARENTS);

		// A JSONException anywhere in this block ends it quietly. In that case the title and the
		// sync request below are skipped.
		try {

			int classId = 0;

            // The teachers chat is keyed by class id 0. The parents chat uses the current class's
            // cid, or also 0 when no class or no cid is available.
            if (messageToType == MessageListActivity.MESSAGE_TO_TYPE_TEACHERS) {

                classId = 0;
			} else {

                if (MyApplication.currentClass != null && MyApplication.currentClass.has("cid")) {

                    classId = MyApplication.currentClass.getInt("cid");
                }
            }

			chatObj = MyApplication.mDbManager.findChat(classId, messageToType);

			// When no chat row exists yet, one is inserted with fromId set to the class id and
			// toId set to the chat type. It is then read back so that chatObj carries the id the
			// database gave it.
			if (chatObj == null) {

				chatObj = new JSONObject();
				chatObj.put("title", messageToType == MESSAGE_TO_TYPE_PARENTS ? getString(R.string.parents_group) : getString(R.string.teachers_group));
				chatObj.put("description", "");
				chatObj.put("thumbnail", "");
				chatObj.put("fromType", "User");
				chatObj.put("fromId", classId);
				chatObj.put("fromName", "");
				chatObj.put("toType", "Group");
				chatObj.put("toId", messageToType);
				chatObj.put("toName", messageToType == MESSAGE_TO_TYPE_PARENTS ? getString(R.string.parents_group) : getString(R.string.teachers_group));
				MyApplication.mDbManager.insertChat(chatObj);

				chatObj = MyApplication.mDbManager.findChat(classId, messageToType);
			}

			// For example, a school with 12 teachers gives "name(12)". A class shows its name with
			// "(count)" only when memberCount is present. Otherwise the chat row's title is used.
			String titleText = "";
            if (messageToType == MESSAGE_TO_TYPE_TEACHERS && MyApplication.currentSchool != null) {

                titleText = String.format("%s(%d)", MyApplication.currentSchool.getString("name"), MyApplication.currentSchool.getInt("teacherCount"));
            } else if (messageToType == MESSAGE_TO_TYPE_PARENTS && MyApplication.currentClass != null) {

                titleText = String.format("%s%s", MyApplication.currentClass.getString("name"), MyApplication.currentClass.has("memberCount") ? String.format("(%d)", MyApplication.currentClass.getInt("memberCount")) : "");
            } else {

                titleText = chatObj.getString("title");
            }

			titleTextView.setText(titleText);

			// Asks the sync manager to reload this chat's messages for the type and class. The
			// list itself is reloaded by the broadcast receiver and by loadMessageData below.
			MyApplication.mDataSyncManager.reloadMessageData(messageToType, classId, 0);
		} catch (JSONException e) {
		}

        // The guide button is shown to every role except parents.
        showGuideButton.setVisibility(MyApplication.ROLE != MyApplication.ROLE_PARENT ? View.VISIBLE : View.GONE);
        recordingLayout.setVisibility(View.GONE);

		initData();

        loadMessageData();

        showPager();
	}

	/**
	 * Saves the draft, stops any voice playback still running in the adapter's player, and
	 * unregisters the receiver added in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

        saveData();

        if (messageListAdapter.mediaPlayer != null && messageListAdapter.mediaPlayer.isPlaying()) {

        	messageListAdapter.mediaPlayer.stop();
        }
		
		unregisterReceiver(msgReceiver);
	}

    /**
     * Keys include the chat id, for example "ChatEditMessage7" and "uids7". optInt turns a missing
     * id into 0.
     */
    private void saveData() {

        setPreferencesValue("ChatEditMessage" + chatObj.optInt("id"), chatMessageEditText.getText().toString());
        setPreferencesValue("uids" + chatObj.optInt("id"), uids.toString());
    }

    /**
     * The draft is set before uids is read back. setText runs the TextWatcher, which would
     * otherwise empty the restored uids when the draft has no '@'. The last call then puts the
     * input in keyboard mode with the matching send/share button.
     */
    private void initData() {
        String chatEditMessage = getPreferencesValue("ChatEditMessage" + chatObj.optInt("id"));

        chatMessageEditText.setText(chatEditMessage);
        uids = API.stringToJSONArray(getPreferencesValue("uids" + chatObj.optInt("id")));
        if (uids == null) {

            uids = new JSONArray();
        }

        chatModeKeyboardButtonClicked(null);
    }

	/**
	 * Closes the keyboard, then closes each open panel by calling its toggle method. Each toggle
	 * runs only when that panel is visible, so a closed panel is never opened by mistake.
	 */
	public void hideKeyboardAndShareMenu() {

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (shareMoreMenuView.getVisibility() == View.VISIBLE) {

			shareMoreSelectButtonClicked(null);
		}

		if (emojiPagerView.getVisibility() == View.VISIBLE) {

			chatModeEmojiButtonClicked(null);
		}
	}
	
	/**
	 * Replaces the list with the newest page: 0 is passed where the refresh passes an oldest id.
	 * Any older pages loaded by pull-to-refresh are dropped, the list scrolls to the last row, and
	 * the chat is marked read. It does nothing when chatObj is null.
	 */
	private void loadMessageData()
	{
    	if (chatObj != null) {

			try {

				msgArray = MyApplication.mDbManager.getMessageArray(chatObj.getInt("id"), -1, -1, 0, pageSize);
						
				for (int i = 0; i < msgArray.length(); i ++) {

					JSONObject msgObj = msgArray.getJSONObject(i);

					if (msgObj != null) {

						if (msgObj.getInt("mediaType") == 2) {

							downloadVoiceFile(msgObj.getString("filePath"));
						}
					}
				}

				messageListAdapter.setItems(msgArray);
				messageListAdapter.notifyDataSetChanged();
                messageListView.setSelection(messageListAdapter.getCount() - 1);

				MyApplication.mDbManager.setChatMessageRead(chatObj.getInt("id"), 0);

			} catch (JSONException e) {
			}
    	}
	}
	
    /**
     * A relative path gets the server base prefixed. The local name is the MD5 of the full URL
     * plus the extension from its last '.', so "/x/a.amr" becomes "<md5>.amr" under the app's
     * Sound folder on external storage. Empty or null paths are skipped.
     */
    private void downloadVoiceFile(String url)
    {
    	if (url != null && url.length() > 0) {

            if (!url.startsWith("http://") && !url.startsWith("https://")) {

                url = String.format("%s%s", "https://app.kindergarten.example", url);
            }

            String filePath= Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Sound/" + MD5.getMD5(url) + url.substring(url.lastIndexOf("."));
    		MyApplication.mDownloadManager.startDownload(url, filePath, 0);
    	}
    }

	/**
	 * MediaRecorder needs this order: source, output format, encoder, output file, prepare, start.
	 * Any failure shows a toast, and voiceFile still points at the new file.
	 */
	@SuppressLint("InlinedApi")
	public void voiceRecordStart() {

		if (mediaRecorder != null) {
			
			try {

				mediaRecorder.reset();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
	            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	            voiceFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Audios/" + System.currentTimeMillis() + ".amr");
	            API.initFileAndDir(voiceFile);

	            mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());
	            mediaRecorder.prepare();
	            mediaRecorder.start();
			} catch (Exception e) {
				
				ToastShow("麦克风初始化失败！");
			}
        }
	}
	
	/**
	 * Stops and resets the recorder. A RuntimeException from stop leads to the recording being
	 * deleted, and any other exception is ignored.
	 */
	public void voiceRecordFinish() {
		
		if (mediaRecorder != null) {
			
			try {
				
				mediaRecorder.stop();
	            mediaRecorder.reset();
			} catch (RuntimeException stopException) {
				
	            //没采集的数据无效，会造成录制的文件也无效,所以这里必须删除该文件
	            if (voiceFile != null && voiceFile.exists()) {

					voiceFile.delete();
				}
	        } catch (Exception e) {
			}
		}
	}
	
	/**
	 * Shows the guide pager from its first page and closes the keyboard and panels so they do not
	 * cover it.
	 */
	public void showGuideButtonClicked(View v) {

        cycleViewPager.show();
        cycleViewPager.setPagerNumber(0);
        hideKeyboardAndShareMenu();
    }
	
	/**
	 * Toggles the share menu, hiding the keyboard and closing the emoji pager first. The same 200
	 * ms overshoot animation moves the menu and the input bar together by the menu's height. The
	 * menu is made visible when sliding in starts and GONE when sliding out ends.
	 */
	public void shareMoreSelectButtonClicked(View v) {

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (emojiPagerView.getVisibility() == View.VISIBLE) {

			chatModeEmojiButtonClicked(null);
		}

		if (shareMoreMenuView.getVisibility() == View.VISIBLE) {

			TranslateAnimation slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, shareMoreMenuView.getHeight());
			slideOutAnimation.setInterpolator(new OvershootInterpolator());
			slideOutAnimation.setDuration(200);
			slideOutAnimation.setStartOffset(0);
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					shareMoreMenuView.setVisibility(View.GONE);
				}
			});
			
			shareMoreMenuView.startAnimation(slideOutAnimation);
			keyboardMenuView.startAnimation(slideOutAnimation);
		} else {

			TranslateAnimation slideInAnimation = new TranslateAnimation(0.0f, 0.0f, shareMoreMenuView.getHeight(), 0.0f);
			slideInAnimation.setInterpolator(new OvershootInterpolator());
			slideInAnimation.setDuration(200);
			slideInAnimation.setStartOffset(0);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                    shareMoreMenuView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {


                }
            });
			
			shareMoreMenuView.startAnimation(slideInAnimation);
			keyboardMenuView.startAnimation(slideInAnimation);
		}
	}
	
	/**
	 * Switches to text input: any open panel is closed, the voice button and the EditText are
	 * shown, and send or share-more is shown depending on whether there is text.
	 */
	public void chatModeKeyboardButtonClicked(View v) {
		
		if (shareMoreMenuView.getVisibility() == View.VISIBLE) {
			
			shareMoreSelectButtonClicked(null);
		}
		
		if (emojiPagerView.getVisibility() == View.VISIBLE) {
			
			chatModeEmojiButtonClicked(null);
		}
		
		chatModeKeyboardButton.setVisibility(View.GONE);
		chatModeVoiceButton.setVisibility(View.VISIBLE);
		
		chatMessageEditText.setVisibility(View.VISIBLE);
		voiceRecordButton.setVisibility(View.GONE);
		
		if (chatMessageEditText.getText().toString().length() > 0) {
			
			chatMessageSendButton.setVisibility(View.VISIBLE);
			shareMoreSelectButton.setVisibility(View.GONE);
		} else {
			
			chatMessageSendButton.setVisibility(View.GONE);
			shareMoreSelectButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Toggles the emoji pager and also switches the bar back to text mode, since emoji go into the
	 * EditText. On opening, the pager's data is refreshed and it jumps back to page 0 as the
	 * slide-in starts.
	 */
	public void chatModeEmojiButtonClicked(View v) {
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		if (shareMoreMenuView.getVisibility() == View.VISIBLE) {

			shareMoreSelectButtonClicked(null);
		}
		
		chatModeKeyboardButton.setVisibility(View.GONE);
		chatModeVoiceButton.setVisibility(View.VISIBLE);
		
		chatMessageEditText.setVisibility(View.VISIBLE);
		voiceRecordButton.setVisibility(View.GONE);
		
		if (chatMessageEditText.getText().toString().length() > 0) {
			
			chatMessageSendButton.setVisibility(View.VISIBLE);
			shareMoreSelectButton.setVisibility(View.GONE);
		} else {
			
			chatMessageSendButton.setVisibility(View.GONE);
			shareMoreSelectButton.setVisibility(View.VISIBLE);
		}
		
		if (emojiPagerView.getVisibility() == View.VISIBLE) {
			
			TranslateAnimation slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, emojiPagerView.getHeight());
			slideOutAnimation.setInterpolator(new OvershootInterpolator());
			slideOutAnimation.setDuration(200);
			slideOutAnimation.setStartOffset(0);
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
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
			keyboardMenuView.startAnimation(slideOutAnimation);
		} else {

			TranslateAnimation slideInAnimation = new TranslateAnimation(0.0f, 0.0f, emojiPagerView.getHeight(), 0.0f);
			slideInAnimation.setInterpolator(new OvershootInterpolator());
			slideInAnimation.setDuration(200);
			slideInAnimation.setStartOffset(0);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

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
			keyboardMenuView.startAnimation(slideInAnimation);
		}
	}
	
	/**
	 * Switches to hold-to-talk: the keyboard and panels are closed, the EditText is replaced by
	 * the record button, and share-more is always shown.
	 */
	public void chatModeVoiceButtonClicked(View v) {
		
		hideKeyboardAndShareMenu();
		
		chatModeKeyboardButton.setVisibility(View.VISIBLE);
		chatModeVoiceButton.setVisibility(View.GONE);
		
		chatMessageEditText.setVisibility(View.GONE);
		voiceRecordButton.setVisibility(View.VISIBLE);
		
		chatMessageSendButton.setVisibility(View.GONE);
		shareMoreSelectButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * sendTextMessage ignores empty text. Clearing the field afterwards runs the TextWatcher,
	 * which finds no '@' and empties uids again.
	 */
	public void chatMessageSendButtonClicked(View v) {

		sendTextMessage(chatMessageEditText.getText().toString());

		chatMessageEditText.setText("");
		chatMessageSendButton.setVisibility(View.GONE);
		shareMoreSelectButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens a picker for any image type. The result returns with request code 0.
	 */
	public void shareMorePictureClicked(View v) {
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.addCategory(Intent.CATEGORY_OPENABLE);
    	intent.setType("image/*");
    	startActivityForResult(Intent.createChooser(intent, ""), 0);
	}
	
    /**
     * The camera writes into a new timestamped file under the app's Images folder. The result
     * returns with request code 1.
     */
    public void shareMoreCameraClicked(View v) {

    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
        picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
        API.initFileAndDir(picFile);

        Uri imageUri = Uri.fromFile(picFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		
    	startActivityForResult(intent, 1);
    }
    
    public void backButtonClicked(View v) {

        hideKeyboardAndShareMenu();
		finish();
    }
    
    /**
     * A parents chat opens the class member screen, and any other chat type opens the message
     * member screen.
     */
    public void userButtonClicked(View v) {
    	
    	if (messageToType == MessageListActivity.MESSAGE_TO_TYPE_PARENTS) {

    		Intent intent = new Intent(this, ClassMemberActivity.class);
            startActivity(intent);
    	} else {
    		
        	Intent intent = new Intent(this, MessageMemberActivity.class);
            startActivity(intent);
    	}
    }
	
	/**
	 * Back closes the share menu first, then the emoji pager, and leaves the screen only when
	 * neither is open. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean eventConsumed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (shareMoreMenuView.getVisibility() == View.VISIBLE) {

                shareMoreSelectButtonClicked(null);
            } else if (emojiPagerView.getVisibility() == View.VISIBLE) {

                chatModeEmojiButtonClicked(null);
            } else {

                backButtonClicked(null);
            }

        } else {

            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
	}
	
    /**
     * Request codes: 0 is an image picked from the gallery, 1 is a camera capture into picFile,
     * and 5 is a member picked for an @-mention. Each image is compressed into a new timestamped
     * file before it is sent.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// 上传图片
    	if (requestCode == 0) {

    		// The gallery branch does not check resultCode. A missing intent means nothing was
    		// picked, and an unresolvable path shows an error toast.
    		if (data != null) {

                File newImageFile = null;

    			Uri uri = data.getData();

                String imagePath = GetPathFromUri.getPath(this, uri);
                if (imagePath != null && imagePath.length() > 0) {

                    newImageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
                    API.initFileAndDir(newImageFile);

                    File compressFile = API.compressImageFromFile(imagePath, newImageFile);

                    sendImageMessage(compressFile);
                } else {

                    Toast.makeText(this, getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
                }
    		}
    	} else if (requestCode == 1 && resultCode == RESULT_OK && picFile != null) { // 拍照

    		// The camera branch needs external storage mounted. After the compressed copy is made,
    		// the camera original is deleted.
    		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    		if (sdCardExist) {

                File newImageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
                API.initFileAndDir(newImageFile);

                File compressFile = API.compressImageFromFile(picFile.getAbsolutePath(), newImageFile);

                sendImageMessage(compressFile);
                
                if (picFile != null && picFile.exists()) {

					picFile.delete();
				}
			} else {

				Toast.makeText(this, "找不到SD卡", Toast.LENGTH_SHORT).show();
			}
    	} else if (requestCode== 5) {

            if (data != null) {

                // A missing nickname or uid reaches messageAt as null or 0, which it rejects.
                String nickname = data.getStringExtra("nickname");
                int uid = data.getIntExtra("uid", 0);

                messageAt(nickname, uid);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // 发送语音消息
    public void sendVoiceMessage(File voiceFile, int duration) {

        // Inserts the message with status UPLOADING, shows it at once through loadMessageData,
        // then uploads the file. postVoiceFile drives the rest of the status changes.
        if (voiceFile != null && voiceFile.exists()) {

            try {

                JSONObject messageObj = new JSONObject();
                // The creation time in milliseconds serves as the local message id. Every later
                // updateMessageStatus and deleteMessage call finds the row by this value.
                messageObj.put("messageId", System.currentTimeMillis());
                messageObj.put("JPushMsgID", "");
                messageObj.put("fromId", chatObj.getInt("fromId"));
                messageObj.put("userFrom", chatObj.getString("fromName"));
                messageObj.put("toId", chatObj.getInt("toId"));
                // The mention ids are stored as JSON text, for example "[5,9]". sendChatMessage
                // parses it back into uids[i] request fields.
                messageObj.put("userTo", uids.toString());
                messageObj.put("chatId", chatObj.getInt("id"));
                messageObj.put("image", MyApplication.userInfo != null && MyApplication.userInfo.has("avatar") ? MyApplication.userInfo.getString("avatar") : null);
                messageObj.put("content", "");
                messageObj.put("filePath", voiceFile.getAbsolutePath());
                messageObj.put("duration", duration);
                messageObj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                messageObj.put("messageType", 1);
                messageObj.put("mediaType", 2);
                messageObj.put("status", MessageListActivity.MESSAGE_STATUS_UPLOADING);
                messageObj.put("external", "");
                // The File object travels inside the JSON so postVoiceFile can attach it and
                // delete it after a successful send.
                messageObj.put("voiceFile", voiceFile);

                MyApplication.mDbManager.insertMessage(messageObj);

                // Mentions apply only to this message, so they are cleared once it has been
                // stored.
                uids = new JSONArray();

                loadMessageData();

                postVoiceFile(messageObj);

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Uploads the recording with action "1" as voices[0]. On success the row becomes SENDING with
     * the returned URL and the chat post is made. Every other outcome resets the row to DEFAULT
     * and reloads the list.
     */
    public void postVoiceFile(final JSONObject messageObj) {

        try {

            RequestParams params = new RequestParams();

            params.put("token", MyApplication.mLoginManager.getRememberToken());
            params.put("action", "1");

            try {

                // A file that cannot be opened is only logged, and the request is still posted
                // without it.
                params.put("voices[0]", (File) messageObj.get("voiceFile"), "audio/amr");
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("Connection", "Keep-Alive");
            client.setTimeout(10000000);
            client.post("https://res.kindergarten.example/v1.7/voice/upload", params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error)
                {
                    try {

                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MessageListActivity.MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
                        loadMessageData();
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody)
                {
                    try {

                        if (stateCode == 200) {

                            try {

                                JSONObject retObj = API.stringToJSONObject(new String(responseBody)); //转成JSON对象

                                if (API.dueWithResponse(MessageListActivity.this, retObj)) {

                                    if (retObj.getString("message").equals("success")) {

                                        JSONObject dataObj = retObj.getJSONObject("data");
                                        // Uses the object under the first key of "data" and reads
                                        // its "url".
                                        JSONObject voiceObj = dataObj.getJSONObject(dataObj.keys().next());
                                        String url = voiceObj.getString("url");

                                        MyApplication.mDbManager.updateMessageStatus(url, "", MessageListActivity.MESSAGE_STATUS_SENDING, 0, messageObj.getLong("messageId"), messageObj.getString("external"));

                                        // From here on the message carries the server URL. The
                                        // status updates made by sendChatMessage then keep the URL
                                        // in the row instead of the local path.
                                        messageObj.put("filePath", url);

                                        sendChatMessage(messageObj);

                                        ((File)messageObj.get("voiceFile")).delete();

                                        // Returning skips the DEFAULT reset below, which runs for
                                        // a non-200 code, a rejected response, a message other
                                        // than "success", or any exception while parsing.
                                        return;
                                    }
                                } else {

                                    ToastShow(retObj.getString("message"));
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MessageListActivity.MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
                        loadMessageData();
                    } catch (JSONException e) {
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    // 发送图片消息
    public void sendImageMessage(File imageFile) {

        // inJustDecodeBounds reads only the image size without loading the pixels. The "duration"
        // field is reused as an orientation flag: 1600x1200 stores 1 and 1200x1600 stores 0.
        if (imageFile != null && imageFile.exists()) {

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                JSONObject messageObj = new JSONObject();
                messageObj.put("messageId", System.currentTimeMillis());
                messageObj.put("JPushMsgID", "");
                messageObj.put("fromId", chatObj.getInt("fromId"));
                messageObj.put("userFrom", chatObj.getString("fromName"));
                messageObj.put("toId", chatObj.getInt("toId"));
                messageObj.put("userTo", uids.toString());
                messageObj.put("chatId", chatObj.getInt("id"));
                messageObj.put("image", MyApplication.userInfo != null && MyApplication.userInfo.has("avatar") ? MyApplication.userInfo.getString("avatar") : "");
                messageObj.put("content", "");
                messageObj.put("filePath", imageFile.getAbsolutePath());
                messageObj.put("duration", options.outWidth > options.outHeight ? 1 : 0);
                messageObj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                messageObj.put("messageType", 1);
                messageObj.put("mediaType", 1);
                messageObj.put("status", MessageListActivity.MESSAGE_STATUS_UPLOADING);
                messageObj.put("external", "");
                messageObj.put("imageFile", imageFile);

                MyApplication.mDbManager.insertMessage(messageObj);

                uids = new JSONArray();

                loadMessageData();

                postImageFile(messageObj);

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Uploads the image with action "3" as images[0]. On success the row gets the URL, status
     * SENDING and the thumbnail in its external field before the chat post is made. Every other
     * outcome resets the row to DEFAULT.
     */
    public void postImageFile(final JSONObject messageObj) {

        try {

            RequestParams params = new RequestParams();

            params.put("token", MyApplication.mLoginManager.getRememberToken());
            params.put("action", "3");

            try {

                params.put("images[0]", (File) messageObj.get("imageFile"), "image/jpeg");
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("Connection", "Keep-Alive");
            client.setTimeout(10000000);
            client.post("https://res.kindergarten.example/v1.7/image/upload", params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error)
                {
                    try {

                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MessageListActivity.MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
                        loadMessageData();
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody)
                {
                    try {

                        if (stateCode == 200) {

                            try {

                                JSONObject retObj = API.stringToJSONObject(new String(responseBody)); //转成JSON对象

                                if (API.dueWithResponse(MessageListActivity.this, retObj)) {

                                    if (retObj.getString("message").equals("success")) {

                                        JSONObject dataObj = retObj.getJSONObject("data");
                                        JSONObject imageObj = dataObj.getJSONObject(dataObj.keys().next());
                                        String url = imageObj.getString("url");
                                        JSONObject thumbnailsObj = imageObj.getJSONObject("thumbnails");
                                        // Takes the value under the first key of "thumbnails" as
                                        // the thumbnail URL. It is stored as the message's
                                        // "external" field.
                                        String thumbnail = thumbnailsObj.getString(thumbnailsObj.keys().next());

                                        MyApplication.mDbManager.updateMessageStatus(url, "", MessageListActivity.MESSAGE_STATUS_SENDING, 0, messageObj.getLong("messageId"), thumbnail);

                                        messageObj.put("filePath", url);
                                        messageObj.put("external", thumbnail);

                                        sendChatMessage(messageObj);

                                        ((File) messageObj.get("imageFile")).delete();

                                        return;
                                    }
                                } else {

                                    ToastShow(retObj.getString("message"));
                                }
                            } catch (Exception e) {
                            }
                        }

                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MessageListActivity.MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
                        loadMessageData();
                    } catch (JSONException e) {
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    // 发送文本消息
    public void sendTextMessage(final String msgText) {

        // Null or empty text is ignored. Text has no upload step, so it is stored directly with
        // status SENDING and posted at once.
        if (!(msgText == null || msgText.length() == 0)) {

            try {

                JSONObject messageObj = new JSONObject();
                messageObj.put("messageId", System.currentTimeMillis());
                messageObj.put("JPushMsgID", "");
                messageObj.put("fromId", chatObj.getInt("fromId"));
                messageObj.put("userFrom", chatObj.getString("fromName"));
                messageObj.put("toId", chatObj.getInt("toId"));
                messageObj.put("userTo", uids.toString());
                messageObj.put("chatId", chatObj.getInt("id"));
                messageObj.put("image", MyApplication.userInfo != null && MyApplication.userInfo.has("avatar") ? MyApplication.userInfo.getString("avatar") : "");
                messageObj.put("content", msgText);
                messageObj.put("filePath", "");
                messageObj.put("duration", 0);
                messageObj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                messageObj.put("messageType", 1);
                messageObj.put("mediaType", 0);
                messageObj.put("status", MessageListActivity.MESSAGE_STATUS_SENDING);
                messageObj.put("external", "");

                MyApplication.mDbManager.insertMessage(messageObj);

                uids = new JSONArray();

                loadMessageData();

                sendChatMessage(messageObj);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Posts the message with one content field chosen by mediaType: 0 sends "text", 1 sends
     * "image" (the URL) and 2 sends "voice" (the URL). Success marks the row SEND_COMPLETE with
     * the server id and records an analytics event. Any failure resets the row to DEFAULT.
     */
    public void sendChatMessage(final JSONObject messageObj) {

        if (messageObj != null) {

            RequestParams params = new RequestParams();

            params.put("token", MyApplication.mLoginManager.getRememberToken());
            // The push registration id of this device is sent as deviceId.
            params.put("deviceId", JPushInterface.getRegistrationID(mContext));
            params.put("type", messageToType);

            try {

                if (messageObj.getInt("mediaType") == 0) {

                    params.put("text", messageObj.getString("content"));
                } else if (messageObj.getInt("mediaType") == 1) {

                    params.put("image", messageObj.getString("filePath"));
                } else if (messageObj.getInt("mediaType") == 2) {

                    params.put("voice", messageObj.getString("filePath"));
                }

                // Wraps the duration in JSON, for example {"duration":3} for a 3-second clip.
                // Images send 0 or 1 as their orientation flag, and text sends 0.
                JSONObject externObj = new JSONObject();
                externObj.put("duration", messageObj.getInt("duration"));

                params.put("external", externObj.toString());

                // "[5,9]" becomes the fields uids[0]=5 and uids[1]=9. An empty or unparsable list
                // adds no fields.
                JSONArray userToIds = API.stringToJSONArray(messageObj.getString("userTo"));
                if (userToIds != null && userToIds.length() > 0) {

                    for (int i = 0; i < userToIds.length(); i ++) {

                        params.put("uids[" + i + "]", userToIds.getInt(i));
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("Connection", "Keep-Alive");
            client.setTimeout(10000000);
            client.post("https://app.kindergarten.example/v1.7/chat/send", params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {

                    try {

                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MessageListActivity.MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
                        loadMessageData();
                    } catch (JSONException ignored) {

                    }
                }

                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                    try {

                        if (stateCode == 200) {

                            try {

                                JSONObject retObj = API.stringToJSONObject(new String(responseBody)); //转成JSON对象

                                if (API.dueWithResponse(MessageListActivity.this, retObj)) {

                                    if (retObj.getString("message").equals("success")) {

                                        JSONObject dataObj = retObj.getJSONObject("data");
                                        // The server's message id is stored in the JPushMsgID
                                        // column. revokeMessage later sends it back as "id".
                                        String JPushMsgID = dataObj.getString("id");

                                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), JPushMsgID, MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE, 0, messageObj.getLong("messageId"), messageObj.getString("external"));

                                        loadMessageData();

                                        // The analytics event is recorded only when a current
                                        // school is known. It carries the school's scid and which
                                        // group the message went to.
                                        if (MyApplication.currentSchool != null) {

                                            Map<String, String> messageMap = new HashMap<>();
                                            messageMap.put("scid", MyApplication.currentSchool.getString("scid"));
                                            messageMap.put("type", messageToType == MessageListActivity.MESSAGE_TO_TYPE_PARENTS ? "MESSAGE_PARENTS" : "MESSAGE_TEACHERS");

                                            MobclickAgent.onEvent(MessageListActivity.this, "SCHOOL_EVENT_COUNT", messageMap);
                                        }

                                        return;
                                    }

                                } else {

                                    ToastShow(retObj.getString("message"));
                                }
                            } catch (Exception ignored) {

                            }
                        }

                        MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MessageListActivity.MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
                        loadMessageData();
                    } catch (JSONException ignored) {

                    }
                }
            });
        }
    }

    /**
     * Asks the server to withdraw a sent message by its stored server id. The local row is deleted
     * only after a "success" reply, and failures leave it as it is.
     */
    public void revokeMessage(final JSONObject messageObj) {

        if (messageObj != null) {

            RequestParams params = new RequestParams();

            params.put("token", MyApplication.mLoginManager.getRememberToken());
            params.put("deviceId", JPushInterface.getRegistrationID(mContext));
            params.put("type", messageToType);

            try {

                params.put("id", messageObj.getString("JPushMsgID"));
            } catch (JSONException e) {

                e.printStackTrace();
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("Connection", "Keep-Alive");
            client.setTimeout(10000000);
            client.post("https://app.kindergarten.example/v1.7/chat/revoke", params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                }

                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {

                    try {

                        if (stateCode == 200) {

                            JSONObject retObj = API.stringToJSONObject(new String(responseBody)); //转成JSON对象

                            if (API.dueWithResponse(MessageListActivity.this, retObj)) {

                                if (retObj.getString("message").equals("success")) {

                                    deleteMessage(messageObj);
                                }
                            } else {

                                ToastShow(retObj.getString("message"));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Deletes the row by its local message id and reloads the newest page.
     */
    public void deleteMessage(JSONObject messageObj) {

        try {

            MyApplication.mDbManager.deleteMessage(messageObj.getLong("messageId"), "");
            loadMessageData();
        } catch (JSONException ignored) {

        }
    }

    public void messageAt(String nickname, int uid) {

        if (MyApplication.ROLE != MyApplication.ROLE_PARENT) {

            if (nickname != null && nickname.length() > 0 && uid > 0) {

                try {

                    String messageContent = chatMessageEditText.getText().toString();

                    boolean uidExist = false;

                    for (int i = 0; i < uids.length(); i ++) {

                        if (uids.getInt(i) == uid) {

                            uidExist = true;
                            break;
                        }
                    }

                    if (!uidExist) {

                        uids.put(uid);

                        int selectionEnd = chatMessageEditText.getSelectionEnd();
                        // setText replaces the whole text, so the TextWatcher's single-'@' check
                        // does not fire again. The text still contains '@', so uids is kept.
                        chatMessageEditText.setText(String.format("%s%s %s", messageContent.substring(0, selectionEnd), nickname, messageContent.substring(selectionEnd)));
                        chatMessageEditText.setSelection(selectionEnd + nickname.length() + 1);
                    }

                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Created while the activity is constructed, so it handles messages on the thread that built
     * the activity. Both cases stop the refresh spinner, and only a completed refresh updates and
     * scrolls the list.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what) {

                case REFRESH_COMPLETE:

                    refreshMessageListView.onRefreshComplete();

                    messageListAdapter.notifyDataSetChanged();
                    // Scrolls to the last row of the newly placed older page, using the count sent
                    // as arg1.
                    messageListView.setSelection(msg.arg1 - 1);
                    break;

                case REFRESH_CANCEL:

                    refreshMessageListView.onRefreshComplete();
                    break;
            }

        }
    };

    /**
     * Builds two guide images: the first depends on the chat type and the second is the same for
     * both. Tapping either one hides the pager. Each call adds two more images to views.
     */
    private void showPager() {



        ImageView imageView1 = (ImageView)LayoutInflater.from(this).inflate(R.layout.view_banner, null);
        ImageView imageView2 = (ImageView)LayoutInflater.from(this).inflate(R.layout.view_banner, null);

        if (messageToType == MESSAGE_TO_TYPE_PARENTS) {

            imageView1.setImageResource(R.drawable.msg_guide);
        } else {

            imageView1.setImageResource(R.drawable.msg_guide2);
        }

        imageView2.setImageResource(R.drawable.msg_guide3);

        views.add(imageView1);
        views.add(imageView2);

        // No ADInfo list is passed, only the views. The click listener hides the pager for any
        // image tapped.
        cycleViewPager.setData(views, null, new CycleViewPager.ImageCycleViewListener() {

            @Override
            public void onImageClick(ADInfo info, int position, View imageView) {

                cycleViewPager.hide();
            }
        });

        cycleViewPager.setIndicatorCenter();
    }
}
