/*
 * Plays a full-screen slideshow of the images passed as a JSON array in the "images" extra, with
 * looping background music and the screen kept on. A Timer fires every playDelayTime ms on its own
 * thread, moves index forward, and posts message 1 to the handler. The handler then runs
 * loadImageAnimation on the main thread. loadImageAnimation shows the item at index: an optional
 * age label that fades in and out, and the picture from a local file or a URL, with a random zoom
 * or pan once a URL image has loaded. onDestroy stops and releases the player and cancels the
 * timer.
 */
package com.belbelor.flowerkindergarten;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordara.yey.R;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycleImageActivity extends BaseActivity {

	private SmartImageView imageView = null;
	private TextView ageText = null;
	private int index = 0;
	/**
	 * One slide lasts 5000 ms; this value also sets the timer period and every animation duration.
	 */
	private int playDelayTime = 5000;
	private Timer timer = null;
	
	private MediaPlayer player = null;
	
	public JSONArray imageItemArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycle_image);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		imageItemArray = API.stringToJSONArray(getIntent().getStringExtra("images"));
		
		imageView = (SmartImageView)findViewById(R.id.image);
		ageText = (TextView)findViewById(R.id.age);
		
		// Shows the first image at once, because the timer's first tick comes only after one full
		// delay.
		loadImageAnimation();
		
		player = MediaPlayer.create(this, R.raw.background);
		player.setLooping(true);
		player.start();
		
		timer =  new Timer();
		timer.schedule(task, playDelayTime, playDelayTime);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stop();
		player.release();
		
		timer.cancel();
	}


	public void backButtonClicked(View v){
		finish();
	}

	/**
	 * Created when the activity is built, so handleMessage runs on the main thread. Only message 1
	 * does anything.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:				
				loadImageAnimation();
				break;
			default:
				break;
			}
		}
	};
	
    /**
     * Runs on the Timer thread, so it changes only index and leaves the view work to the handler.
     */
    private TimerTask task = new TimerTask() {  
        public void run() {              
	        Message message = new Message();        
	        message.what = 1;
	        
	        // Wraps around at the end. With 3 images, index goes 0, 1, 2, 0. A null array keeps
	        // index at 0.
	        if(imageItemArray != null && index < (imageItemArray.length() - 1))
	        	index++;
	        else
	        	index = 0;
	        
	        handler.sendMessage(message); 
	    }  
    };

    private void loadImageAnimation(){
		try {
			if(imageItemArray != null) {
				JSONObject imageObj = imageItemArray.getJSONObject(index);
				if(imageObj != null){
					String age = "";
					if(imageObj.has("age"))
						age = imageObj.getString("age");
					
					ageText.setText(age);
					// A missing or empty "age" hides the label, and the fade below is then
					// skipped.
					ageText.setVisibility(age.length() > 0 ? View.VISIBLE : View.GONE);
					
					if(ageText.getVisibility() == View.VISIBLE){
						AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);  
						// The fade runs 2500 ms in, then reverses for 2500 ms out, so the label
						// disappears just as the 5000 ms slide ends.
						animation.setDuration(playDelayTime / 2); 
						animation.setRepeatCount(1);
						animation.setRepeatMode(Animation.REVERSE);
						ageText.startAnimation(animation);
					}
					
					String filePath = imageObj.getString("filePath");
					if(new File(filePath).exists()){
						// A file that exists on the device is shown directly, and this path starts
						// no zoom or pan animation.
						imageView.setImageBitmap(API.getBitmapFromPath(filePath, 4));
					}else{
						// Relative paths are resolved against the server base address
						if(!filePath.startsWith("http://") && ! filePath.startsWith("https://"))
							filePath = String.format("%s%s", "https://app.kindergarten.example", filePath);
					
						imageView.setImageUrl(filePath, new ImageUrlAsyncTask.OnImageLoadedListener(){
							@Override
							public void onImageLoaded(ImageView view, Bitmap bitmap) {
								AnimationSet animationSet = new AnimationSet(true);
								
								// Picks 0 to 99; an even number zooms, an odd one pans.
								int num = (int)(Math.random() * 100);
								if(num % 2 == 0){
									// Grows from 1.0 to 1.5 times about a random pivot inside the
									// view. The constant 1-to-1 alpha in the same set keeps the
									// image fully opaque.
									ScaleAnimation sa = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
											Animation.RELATIVE_TO_SELF, (float)Math.random(),
									        Animation.RELATIVE_TO_SELF, (float)Math.random());
									sa.setDuration(playDelayTime); 
									animationSet.addAnimation(sa);
									
									AlphaAnimation aa = new AlphaAnimation(1, 1);
									aa.setDuration(playDelayTime);
									animationSet.addAnimation(aa);
									
								}else{
									// Holds a steady 1.5 zoom about the centre while the image
									// moves a quarter of its own size on each axis. Each axis
									// picks its sign at random, for example (+0.25, -0.25).
									ScaleAnimation sa = new ScaleAnimation(1.5f, 1.5f, 1.5f, 1.5f,
											Animation.RELATIVE_TO_SELF, 0.5f,
									        Animation.RELATIVE_TO_SELF, 0.5f);
									sa.setDuration(playDelayTime); 
									animationSet.addAnimation(sa);
									
									TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
								            Animation.RELATIVE_TO_SELF, (int)(Math.random() * 100) % 2 == 0 ? 0.25f : -0.25f,
								        Animation.RELATIVE_TO_SELF, 0.0f,
								        Animation.RELATIVE_TO_SELF, (int)(Math.random() * 100) % 2 == 0 ? 0.25f : -0.25f
								        );
									ta.setDuration(playDelayTime);
									animationSet.addAnimation(ta);
								}
								
								view.startAnimation(animationSet);
							}
						});
					}
				}
			}
		} catch (JSONException e) {
		}
    }
}
