/*
 * Plays one video described by a JSON string passed in the "video" intent extra, after the file
 * has been downloaded to local storage through the app-wide download manager. onCreate parses the
 * extra and shows the thumbnail. If the file is not yet complete, it starts a download, first
 * asking the user unless the network type is 1. A listener on the download manager switches
 * between the player layout and the download-progress layout, and it starts playback when the
 * matching download finishes. Playback also starts on the first surface creation, and in both
 * paths playVideo plays only a completed file. A dim wake lock follows the foreground lifecycle,
 * and a completed file can be copied into the media store.
 */
package com.belbelor.flowerkindergarten;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yey.R;
import com.belbelor.util.API;
import com.belbelor.util.DownloadManager;
import com.belbelor.util.Player;
import com.belbelor.util.view.RoundProgressBar;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerViewActivity extends BaseActivity implements SurfaceHolder.Callback {
	private FrameLayout playerLayout = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private Button playButton = null;
	private SeekBar seekBar = null;
	private TextView timeText = null;
	private Player player = null;
	

	private JSONObject videoObj = null;
	private FrameLayout videoLayout = null;
	private SmartImageView videoThumbnail = null;
	private RoundProgressBar downloadProgress = null;

	/**
	 * Set on the first surfaceCreated, so that only the first surface creation starts playback;
	 * later recreations of the surface only reattach the display.
	 */
	private boolean playerInitComplete = false;
	private PowerManager.WakeLock mWakeLock = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_player_view);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoPlayer");
        mWakeLock.setReferenceCounted(false);
		
		playerLayout = (FrameLayout) findViewById(R.id.player_layout);
		videoLayout = (FrameLayout) findViewById(R.id.video_layout);
		videoThumbnail = (SmartImageView) findViewById(R.id.video_thumbnail);
		downloadProgress = (RoundProgressBar) findViewById(R.id.download_progress);

		seekBar = (SeekBar) findViewById(R.id.playprogress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(
				SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek the player; programmatic progress changes, such as
				// the reset to 0 below, leave the playback position alone.
				if (fromUser) {
					player.seekTo(progress);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		seekBar.setProgress(0);
		timeText = (TextView) findViewById(R.id.time_text);
		
		// The listener is registered on the shared download manager before videoObj is parsed, and
		// until then videoObj is null so every event is ignored. Each callback reacts only when
		// the event's url equals this video's url, ignoring case. A video object without a "url"
		// key throws JSONException, which is swallowed, so the event is dropped. onDestroy clears
		// the listener again.
		MyApplication.mDownloadManager.setDownloadUpdateListener(new DownloadManager.DownloadUpdateListener() {

        	@Override
        	public void onDownloadStart(String url) {
				try {
					if (videoObj != null && url.equalsIgnoreCase(videoObj.getString("url"))) {
						// While the file downloads, the player is hidden and the thumbnail is
						// shown with its progress ring reset to 0.
						playerLayout.setVisibility(View.GONE);
						videoLayout.setVisibility(View.VISIBLE);

						downloadProgress.setProgress(0);
					}
				} catch (JSONException e) {
				}
        	}

        	@Override
        	public void onDownloadComplete(String url, int size) {
				try {
					if (videoObj != null && url.equalsIgnoreCase(videoObj.getString("url"))) {
						playerLayout.setVisibility(View.VISIBLE);
						videoLayout.setVisibility(View.GONE);

						// playVideo checks the download status again, so playback starts only if
						// the manager reports the file as complete.
						playVideo();
					}
				} catch (JSONException e) {
				}
        	}

        	@Override
        	public void onDownloadError(String url) {
				try {
					if (videoObj != null && url.equalsIgnoreCase(videoObj.getString("url"))) {
						// On failure the player layout comes back but nothing is played.
						playerLayout.setVisibility(View.VISIBLE);
						videoLayout.setVisibility(View.GONE);
						
						ToastShow("视频下载失败！");
					}
				} catch (JSONException e) {
				}
        	}

        	@Override
        	public void onDownloadUpdate(String url, int percent) {
				try {
					if (videoObj != null && url.equalsIgnoreCase(videoObj.getString("url"))) {
						downloadProgress.setProgress(percent);
					}
				} catch (JSONException e) {
				}
        	}
        	
        });
		
		videoObj = API.stringToJSONObject(getIntent().getStringExtra("video"));
		
		playerLayout.setVisibility(View.VISIBLE);
		videoLayout.setVisibility(View.GONE);
		
		if (videoObj != null && videoObj.length() > 0) {
			try {
				String thumbUrl = videoObj.optString("thumbnail");
				if (!thumbUrl.startsWith("http://") && !thumbUrl.startsWith("https://")) thumbUrl = String.format("%s%s", "https://app.kindergarten.example", thumbUrl);
				videoThumbnail.setImageUrl(thumbUrl);

				final String url = videoObj.getString("url");
				final String filePath = API.getVideoPath(this, url);
				if (MyApplication.mDownloadManager.getDownloadStatus(url, filePath) !=
						DownloadManager.DOWNLOAD_COMPLETE) {
					// For any network type other than 1, the user must confirm before the download
					// starts, and choosing cancel closes the activity; with type 1 the download
					// starts at once.
					if (API.getNetworkType(this) != 1) {
						Dialog alertDialog = new AlertDialog.Builder(this)
								.setIcon(R.drawable.warning)
								.setTitle(getString(R.string.are_you_sure_download_video))
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
												MyApplication.mDownloadManager.startDownload(url, filePath, 0);
											}
										}).setNegativeButton(getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.dismiss();
													finish();
												}
												}).create();
						alertDialog.show();
					}
					else {
						MyApplication.mDownloadManager.startDownload(url, filePath, 0);
					}
				}
			}
			catch (JSONException e) { }
		}

		// Until this point player is null, and playVideo returns without playing in that case.
		player = new Player();
		player.skbProgress = seekBar;
		player.callback = playerCallback;
		// The player receives the seek bar, the time label and the handler; the handler's messages
		// drive the play button icon and the surface size below.
		player.timeText = timeText;
				
		playButton = (Button)this.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only toggles playback; the button icon is changed by playerCallback messages,
				// not here.
				if (player.isPlaying()) {
					player.pause();
				}
				else {
					player.play();
				}				
			}
		});
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);	
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The dim wake lock is held while the activity is in front: released in onPause, taken again
		// in onResume (it is not reference counted, so a second acquire or release does nothing).
		mWakeLock.acquire();
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the listener keeps later download events from reaching this finished activity.
        player.stop();
        MyApplication.mDownloadManager.setDownloadUpdateListener(null);

        mWakeLock.release();
    }
		
	protected void onPause()
	{
        super.onPause();
        
        // Because surfaceCreated starts playback only once, a video paused here stays paused on
        // return until the play button is pressed.
        player.pause();
        mWakeLock.release();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mWakeLock.acquire();
	}
	
	/**
	 * Called from the first surfaceCreated and from onDownloadComplete; it plays the local file
	 * only when the download manager reports it complete, so a call made while the file is still
	 * downloading does nothing.
	 */
	private void playVideo() {
		if (videoObj != null && player != null) {
			try {
				String url = videoObj.getString("url");
				String filePath = API.getVideoPath(this, url);
				if (MyApplication.mDownloadManager.getDownloadStatus(url, filePath) == 
						DownloadManager.DOWNLOAD_COMPLETE) {
					player.playUrl(filePath);
				}
			}
			catch (JSONException e) { }
		}
	}
	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
	/**
	 * Handles messages sent by Player, keyed by msg.what: 0 and 3 switch the button to the pause
	 * icon, 1, 4 and 5 switch it to the play icon, and 2 is ignored. Only 0 also resizes the
	 * surface.
	 */
	Handler playerCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				playButton.setBackgroundResource(R.drawable.player_pause);
				
				// Scale the surface to the screen width, keeping the video's aspect ratio
				DisplayMetrics dm = new DisplayMetrics();    
	            getWindowManager().getDefaultDisplay().getMetrics(dm);
	            int width = dm.widthPixels;
	            // The height keeps the video's aspect ratio at full screen width and uses integer
	            // division: a 1080-pixel-wide screen and a 640x360 video give 1080 * 360 / 640 =
	            // 607 pixels.
	            int height = dm.widthPixels * player.mediaPlayer.getVideoHeight() / player.mediaPlayer.getVideoWidth();
	            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                surfaceView.setLayoutParams(params);
				break;
			case 1:
				playButton.setBackgroundResource(R.drawable.player_play);
				break;
			case 2:
				break;
			case 3:
				playButton.setBackgroundResource(R.drawable.player_pause);
				break;
			case 4:
				playButton.setBackgroundResource(R.drawable.player_play);
				break;
				
			case 5:
				playButton.setBackgroundResource(R.drawable.player_play);
    			break;
			}
		}
	};	

	/*
	 * 停止并返回前一页
	 */
	public void stopAndBack(View v) {
		player.stop();
		finish();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            // Back is consumed and goes through stopAndBack; every other key returns false without
            // calling the superclass handler.
            case KeyEvent.KEYCODE_BACK:
            {
            	stopAndBack(null);
                ret = true;
                break;
            }

        }

        return ret;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// The display is attached on every surface creation, before the one-time playback start,
		// so the player draws into the current surface.
		player.setDisplay(surfaceholder);
		
		if (playerInitComplete == false) {
			playerInitComplete = true;
			
			playVideo();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Does nothing unless the video is fully downloaded; in that case the local file is registered
	 * in the media store.
	 */
	public void downloadButtonClicked(View v) {
		if(videoObj != null && videoObj.length() > 0) {
			try {
				final String url = videoObj.getString("url");
				final String filePath = API.getVideoPath(mContext, url);
				if(MyApplication.mDownloadManager.getDownloadStatus(url, filePath) 
						== DownloadManager.DOWNLOAD_COMPLETE) {
					saveVideo(filePath);
				}
			} catch (JSONException e) { }
		}	
	}

	private void saveVideo(String videofile){
		
		if (videofile != null && videofile.length() > 0) {
			File file = new File(videofile);
			if (file.exists()) {
				ContentResolver localContentResolver = getContentResolver();
				// The metadata for the insert comes from API.getVideoContentValues, with the
				// current time passed as its timestamp argument.
				ContentValues localContentValues = API.getVideoContentValues(this, file, System.currentTimeMillis());
		    	Uri localUri 	= localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);

		    	if (localUri != null)
		    	{						
		        	Toast.makeText(this,getString(R.string.video_save_success), Toast.LENGTH_LONG).show();
		        	// The media scanner is notified with the content URI that the insert returned.
		        	// A missing file or an empty path shows no message at all.
		        	sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri));
		    	}
		    	else
		    	{
		        	Toast.makeText(this,getString(R.string.video_save_failed), Toast.LENGTH_SHORT).show();
		    	}
			}
		}
	}
	
}
