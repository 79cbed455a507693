/*
 * Shows a web page in a WebView with a title bar and, for pages that are not study pages, a share
 * button. The address is the "url" of the JSON in the "share" extra when that extra parses, and
 * otherwise the "webUrl" extra. Links open in the same view, and a progress indicator covers each
 * load. An inner chrome client moves full-screen web content into the main container in landscape
 * and restores the page afterwards.
 */
package com.belbelor.flowerkindergarten;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordara.yey.R;
import com.belbelor.util.API;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
	private String webUrl = "";
	private String title = "";
	/**
	 * Defaults to true when the intent has no "isStudy" extra, which hides the share button.
	 */
	private boolean isStudy = true;
	private JSONObject shareObj = null;
	private WebView studyWebView = null;
	private TextView titleTextView = null;
	private RelativeLayout headerLayout;
	private LinearLayout mainContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview);

		shareObj = API.stringToJSONObject(getIntent().getStringExtra("share"));
		
		title = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title"):"";
		isStudy = getIntent().getBooleanExtra("isStudy", true);
		
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);
		
		// Only non-study pages make the header visible and wire up the share button; study pages
		// hide the share button and leave the header as the layout sets it.
		if (isStudy == false) {
			findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
			
			final View shareImageview = findViewById(R.id.share_imageView);
			shareImageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Sharing needs "title", "url" and "content" in the share object; if any
						// of them is missing, the JSONException is printed and nothing is shared.
						if (shareObj != null) {
							String title = shareObj.getString("title");
							String url = shareObj.getString("url");
							String content = shareObj.getString("content");
							
							API.showShare(WebViewActivity.this, title, url, content);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else {
			findViewById(R.id.share_imageView).setVisibility(View.GONE);
		}
		
        headerLayout = (RelativeLayout) this.findViewById(R.id.header_layout);
        mainContainer = (LinearLayout) this.findViewById(R.id.main_container);

	    studyWebView = (WebView) findViewById(R.id.study_webView);
		WebSettings webSetting = studyWebView.getSettings();
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(false);
		webSetting.setUseWideViewPort(true);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		studyWebView.setWebChromeClient(new MyWebChromeClient());
		studyWebView.setWebViewClient(new WebViewClient() { 
		    // Every link is loaded in this WebView rather than handed to another app.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			    view.loadUrl(url);
			    return true;
		    }
		    
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	showProgress(null);
	    	}
	 
		    public void onPageFinished(WebView view, String url) {
		    	// The progress indicator stays up for one more second after the page finishes or
		    	// fails to load.
		    	hideProgressAfter(1000L);
	    	}
	    	
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		hideProgressAfter(1000L);
	    	}
		});
		
		try {
			// If the share object has no "url", the exception skips loadUrl and nothing is loaded.
			webUrl = shareObj != null ? shareObj.getString("url") : getIntent().getStringExtra("webUrl");
			
			studyWebView.loadUrl(webUrl);
		} catch (JSONException e) { }
	}
	
	@Override
    public void onPause() { 
		super.onPause(); 
		studyWebView.onPause();
	}
	
	@Override
    public void onResume() { 
		super.onResume(); 
		studyWebView.onResume();
	} 
	
	public void back(View v) {
		studyWebView.onPause();
		finish();
	}
	
	/**
	 * Back always closes the activity, even when the WebView has history it could go back through.
	 */
	public void onBackPressed() {
		back(null);
	}
	
	class MyWebChromeClient extends WebChromeClient {
		private View mCustomView = null;
    	private CustomViewCallback mCustomViewCallback;
    	private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	@Override
    	public void onReceivedTitle(WebView view, String title) {
    		super.onReceivedTitle(view, title);
    		// The page's own title is used only when the intent supplied no title.
    		if (titleTextView.getText().length() == 0) titleTextView.setText(title);
    	}
    	
        /**
         * The two-argument form goes through the orientation-aware overload with the last saved
         * orientation, and then calls the superclass.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
        	onShowCustomView(view, mOriginalOrientation, callback);
        	super.onShowCustomView(view, callback);
        }
        
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
        	// A second custom view that arrives while one is shown is refused at once through its
        	// callback.
        	if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
            	try {
            		// The current orientation is saved so that onHideCustomView can restore it
            		// after the forced landscape.
            		mOriginalOrientation = getRequestedOrientation();
            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                mainContainer.addView(view);
	                
	                mCustomView = view;
	                mCustomViewCallback = callback;
	                studyWebView.setVisibility(View.GONE);
	                headerLayout.setVisibility(View.GONE);
		        } catch (Exception e) { }
            }
		}
        
		@Override
        public void onHideCustomView() {
        	try {
        		// The orientation and visibility are restored even when no custom view is shown;
        		// the callback is told only when one was.
        		setRequestedOrientation(mOriginalOrientation);
        		headerLayout.setVisibility(View.VISIBLE);
        		studyWebView.setVisibility(View.VISIBLE);
        		if (mCustomView != null) {
        			mainContainer.removeView(mCustomView);
	            	mCustomView = null;
	            	mCustomViewCallback.onCustomViewHidden();
        		}
	        } catch (Exception e) { }
        }
    }
}
