/*
 * Shows one homework item passed in the "homework" extra: its title, its editable content, and its
 * page in a WebView, along with the author's name and avatar from the "author" extra. The complete
 * control hides the keyboard and asks for confirmation when the content is empty. It then posts to
 * the modify request when homeworkObj has a positive bid and to the publish request otherwise.
 * After a successful response, either path sets the shared reload flags for notices and homework
 * and finishes, which makes HomeWorkActivity refetch its list on resume.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkDetailActivity extends BaseActivity {
	private TextView title = null;
	private EditText content = null;
	private SmartImageView avatar = null;
	private TextView name = null;		
	private WebView webview = null;
	/**
	 * Parsed from the intent extra. It holds title, content, id (the template's taid), url and,
	 * for modify, bid. The null checks below allow for it being null.
	 */
	private JSONObject homeworkObj = null;
	private JSONObject authorUserObj = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_homework_detail);			
		title = (TextView)findViewById(R.id.title);
		content = (EditText)findViewById(R.id.content);
		avatar = (SmartImageView)findViewById(R.id.avatar);
		name = (TextView)findViewById(R.id.name);
		webview = (WebView)findViewById(R.id.webview);
		// Zoom is allowed by gesture with no on-screen controls, the page's viewport tag is
		// honoured, and JavaScript and DOM storage are enabled for the loaded page.
		WebSettings webSettings = webview.getSettings();   
		webSettings.setSupportZoom(true);           
		webSettings.setBuiltInZoomControls(false);         
		
		webSettings.setUseWideViewPort(true);  
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setDomStorageEnabled(true);     
		webview.setWebChromeClient(new WebChromeClient());     
		
		webview.setWebViewClient(new WebViewClient(){       
	        @Override       
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {      
	            // Links are opened inside this WebView rather than handed to an external browser.
	            // Returning true tells the WebView the load is handled, so it is not loaded twice.
	            view.loadUrl(url);          
	            return true;       
	        }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Progress is shown at each page start and hidden when the page finishes or fails.
				showProgress(null);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgressAfter(1000);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				hideProgressAfter(1000);
			}
		});
		
		findViewById(R.id.complete_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The keyboard is hidden first on both branches, so it doesn't cover the dialog or
				// the progress display.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(content.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        
		       if(content.getText().length()>0){
		    	   try {
						// A bid must be present and positive to modify. Payloads from
						// HomeWorkActivity have no bid and publish. A bid of 0 also publishes,
						// while a bid of 5 modifies.
						boolean isModify = (homeworkObj != null && homeworkObj.has("bid") && 
								homeworkObj.getInt("bid") > 0);
						if (isModify){
							doModifyNotice();
						}else{
							doAnnouncementNotice();													
						}
					} catch (JSONException e) {
						
					}
		       }else{
			        // Empty content needs confirmation. OK runs the same modify-or-publish choice,
			        // and Cancel only dismisses the dialog.
			        AlertDialog alertDialog =  new AlertDialog.Builder(mContext)
			         .setIcon(R.drawable.warning)
			       .setTitle("您未填写作业要求，确定发布吗？" )         
			         .setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {         
			    
			             @Override         
			             public void onClick(DialogInterface dialog, int whichButton) {      
			                 dialog.dismiss();
				    		   try {
									boolean isModify = (homeworkObj != null && homeworkObj.has("bid") && 
											homeworkObj.getInt("bid") > 0);
									if (isModify){
										doModifyNotice();
									}else{
										doAnnouncementNotice();													
									}
								} catch (JSONException e) {
									
								}

			             }         
			         }).setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener() {         
			             
			             @Override         
			             public void onClick(DialogInterface dialog, int whichButton) {      
			                 dialog.dismiss();
			             }         
			        }).create();              //创建AlertDialog对象         
			       alertDialog.show();                  //显示对话框
		       }
			}
		});

	  	// A missing key stops filling at that point. For example, a payload without url leaves the
	  	// WebView empty, although the title and content are already set.
	  	homeworkObj = API.stringToJSONObject(getIntent().getStringExtra("homework"));
		if (homeworkObj != null ){
			try {
				title.setText(homeworkObj.getString("title"));
				content.setText(homeworkObj.getString("content"));
				webview.loadUrl(homeworkObj.getString("url"));
			} catch (JSONException e1) {
				
			}
		}
		this.authorUserObj = API.stringToJSONObject(getIntent().getStringExtra("author"));
		
		if (authorUserObj != null){
			try {
				String nickname = "";
				// nickname is preferred over name. If neither exists, the label is cleared.
				if (authorUserObj.has("nickname")){
					nickname = authorUserObj.getString("nickname");
				}else if(authorUserObj.has("name")){
					nickname = authorUserObj.getString("name");
				}
				name.setText(nickname);
				avatar.setImageUrl(authorUserObj.getString("avatar"),R.drawable.avatar_default,R.drawable.avatar_default);
			} catch (JSONException e) {
				
			}
		}
    }

    //提交请求 的方法
    public void doModifyNotice() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		try {
			// The parameters are added in order, so a missing bid also skips title and taid. The
			// request is still sent without them.
			params.put("bid", homeworkObj.getInt("bid"));
			params.put("title", homeworkObj.getString("title"));
			params.put("taid", homeworkObj.getInt("id"));
		} catch (JSONException e1) {
		}
		// The content comes from the EditText at send time, not from homeworkObj, so the user's
		// edits are what gets sent.
		params.put("content", content.getText());
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();  
		client.post("https://app.school.example/v1.7/bulletin/modify", params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				// A failure only hides the progress. The screen stays open with the text intact so
				// the user can try again.
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200){
					JSONObject o = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(HomeWorkDetailActivity.this,o)){
							if (o.getString("message").equals("success")){
								ToastShow("修改成功");
								// These shared flags make the notice list, notice details and
								// homework list reload on their next resume.
								MyApplication.reloadNoticeList = true;
								MyApplication.reloadNoticeInfo = true;
								MyApplication.reloadHomeWorkInfo = true;
								finish();
							}else{
								Toast.makeText(HomeWorkDetailActivity.this, o.getString("message"), Toast.LENGTH_SHORT).show();
							}
						}else{
							ToastShow(o.getString("message"));
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}					  
			} 
		});

    }
    /**
     * Sends the same fields as doModifyNotice except bid, which creates a new post from the
     * template id.
     */
    public void doAnnouncementNotice() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		try {
			params.put("title", homeworkObj.getString("title"));
			params.put("taid", homeworkObj.getInt("id"));
		} catch (JSONException e1) {
		}
		params.put("content", content.getText());
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();  
		client.post("https://app.school.example/v1.7/bulletin/publish", params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if(stateCode == 200){
					JSONObject o = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(HomeWorkDetailActivity.this,o)){
							if (o.getString("message").equals("success")){
								ToastShow("发布成功");
								MyApplication.reloadNoticeList = true;
								MyApplication.reloadNoticeInfo = true;
								MyApplication.reloadHomeWorkInfo = true;
								// finish() doesn't stop this callback, so the analytics event
								// below is still recorded after the screen starts closing.
								finish();

								// The event is sent only when a current school is set. If it has
								// no scid, getString throws into the outer catch, and the event is
								// skipped.
								if (MyApplication.currentSchool != null){
									HashMap<String, String> notifyMap = new HashMap<String, String>();
									notifyMap.put("scid", MyApplication.currentSchool.getString("scid"));
									notifyMap.put("type", "CLASS_NOTIFY");
									MobclickAgent.onEvent(HomeWorkDetailActivity.this, "SCHOOL_EVENT_COUNT", notifyMap);
								}
							}else{
								// A publish rejected by the server shows a fixed string resource
								// instead of the server's message.
								Toast.makeText(HomeWorkDetailActivity.this, getString(R.string.announcement_notice_error), Toast.LENGTH_SHORT).show();
							}
						}else{
							ToastShow(o.getString("message"));
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}					  
			}
		});

    }
	
	@Override 
	public void onBackPressed() { 
		// The back key takes the same path as back(View).
		back(null);
	} 
	
	public void back(View v) { 
		finish(); 
	}
	
}
