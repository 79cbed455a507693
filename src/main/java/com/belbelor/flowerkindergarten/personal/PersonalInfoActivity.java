/*
 * Shows a user's profile screen. For the signed-in user it lets them change the avatar, name,
 * gender and password. For another user (the isMySelf extra is false) it only loads and displays
 * that user's profile by uid. Every edit goes through doModifyInformation, which posts the changed
 * fields and, on success, calls doLoginUserInformation to refetch the profile, store it in
 * MyApplication.userInfo and redraw it with initInformation. Avatar changes run as a chain of
 * activity results: the album (request 0) or camera (request 1) feeds photoCrop, and its crop
 * result (request 2) is saved as a JPEG and uploaded by postImage, whose returned URL is then sent
 * to doModifyInformation.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.LoginManager;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity implements OnClickListener {

	/**
	 * Filled by initInformation from userObj. cacheNameTextView is only ever cleared in onCreate,
	 * and versionTextView gets the result of getVersion.
	 */
	private TextView userNameTextView = null;
	private TextView phoneNumTextView = null;
	private TextView sexTextView = null;
	private TextView cacheNameTextView = null;
	private TextView versionTextView = null;
	private SmartImageView avatarImageView = null;

	/**
	 * Clickable profile rows. Their listeners are attached only when isMySelf is true, so on
	 * another user's profile tapping them does nothing.
	 */
	private RelativeLayout avatarLayout = null;
	private RelativeLayout nameLayout = null;
	private RelativeLayout passwordLayout = null;
	private RelativeLayout genderLayout = null;

	/**
	 * Created once by DialogCreate and reused on every tap. They stay null when isMySelf is false;
	 * in that case onClick, which shows them, is never registered.
	 */
	private AlertDialog changeIconDialog = null;
	private AlertDialog renameDialog = null;
	private AlertDialog changePasswordDialog = null;
	private AlertDialog genderDialog=null;
	
	/**
	 * Set by the new-password dialog right after it starts the modify request. The modify success
	 * handler reads it to decide whether to update the stored login password, then resets it.
	 */
	private boolean changePassword=false;
	
	/**
	 * File the camera is told to write to (request 1). It is kept in a field because the camera
	 * result carries no path back; onActivityResult reads it for cropping and deletes it once the
	 * crop result arrives.
	 */
	private File picFile = null;
	/**
	 * Cropped bitmap taken from the crop activity's "data" extra. It is shown with rounded
	 * corners, then compressed into a file for upload.
	 */
	private Bitmap AvatarImageBitmap = null;
	
	/**
	 * Profile currently shown: MyApplication.userInfo for the signed-in user, or the first entry
	 * of the find response for another user. initInformation reads avatar, name, mobile and gender
	 * from it.
	 */
	private JSONObject userObj=null;
	
	/**
	 * Read from the "isMySelf" intent extra, defaulting to true. It chooses between the editable
	 * own-profile mode and a read-only load by uid.
	 */
	private boolean isMySelf=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_information);
		userNameTextView = (TextView) findViewById(R.id.text_name);
		phoneNumTextView = (TextView) findViewById(R.id.text_phone);
		versionTextView = (TextView) findViewById(R.id.text_version);
		cacheNameTextView = (TextView) findViewById(R.id.text_cache);
		sexTextView = (TextView) findViewById(R.id.text_sex);
		avatarImageView = (SmartImageView) findViewById(R.id.image_line1_1);
		avatarLayout = (RelativeLayout) findViewById(R.id.line_1);
		nameLayout = (RelativeLayout) findViewById(R.id.line_2);
		passwordLayout = (RelativeLayout) findViewById(R.id.line_4);
		genderLayout = (RelativeLayout) findViewById(R.id.line_5);
		
		// Clearing the cache asks for confirmation first. Confirming clears only the image
		// loader's disk cache, not its memory cache.
		findViewById(R.id.line_6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog alertDialog = new AlertDialog.Builder(PersonalInfoActivity.this).setIcon(R.drawable.warning).setTitle(PersonalInfoActivity.this.getString(R.string.are_you_sure_clear_cache))
						.setPositiveButton(PersonalInfoActivity.this.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										ImageLoader.getInstance().clearDiskCache();
									}
								})
						.setNegativeButton(PersonalInfoActivity.this.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create();
					alertDialog.show();
			}
		});
		
		findViewById(R.id.line_10).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PersonalInfoActivity.this,AboutUsViewActivity.class);
				startActivity(intent);
			}
		});
		
		cacheNameTextView.setText("");
		versionTextView.setText(getVersion());
		
		// The logout callback on the shared login manager starts NormalActivityGroup with NEW_TASK
		// and CLEAR_TASK. That drops the whole back stack, this screen included, once logout
		// finishes.
		MyApplication.mLoginManager.setLogoutListener(new LoginManager.OnLogoutListener(){

			@Override
			public void logout(JSONObject obj) {
				hideProgressAfter(1000);
				Intent intent = new Intent(PersonalInfoActivity.this, NormalActivityGroup.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		
		// Logout is confirmed first. The progress shown before doLogout is hidden by the logout
		// listener registered above.
		findViewById(R.id.logout_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog alertDialog = new AlertDialog.Builder(PersonalInfoActivity.this).setIcon(R.drawable.warning).setTitle(R.string.logout_confirm)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										showProgress(null);
										MyApplication.mLoginManager.doLogout();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create();
					// 显示对话框
					alertDialog.show();
			}
		});
		
		// The "myself_lines" group holds the editable rows and is hidden entirely when viewing
		// someone else.
		isMySelf=getIntent().getBooleanExtra("isMySelf", true);
		findViewById(R.id.myself_lines).setVisibility(isMySelf?View.VISIBLE:View.GONE);
		if(isMySelf)
		{
			avatarLayout.setOnClickListener(this);
			nameLayout.setOnClickListener(this);
			passwordLayout.setOnClickListener(this);
			genderLayout.setOnClickListener(this);
			// DialogCreate must run before any row can be tapped, because onClick shows the
			// dialogs it builds.
			DialogCreate();
			userObj=MyApplication.userInfo;
			initInformation();
		}
		else
		{
			// uid defaults to 0 when the extra is missing. The profile arrives asynchronously and
			// fills userObj later.
			doLoadUserInformation(getIntent().getIntExtra("uid", 0));
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes follow the avatar-source item index (0 album, 1 camera); 2 is the crop
		// started by photoCrop. Any other request code is ignored.
		if (requestCode == 0) {
			if (data != null) {
				// The picker's URI is passed through GetPathFromUri.formatUri. A null result shows
				// a load error instead of starting the crop.
				Uri uri = GetPathFromUri.formatUri(this, data.getData());
				if (uri != null)
					photoCrop(uri);
				else
				{
					Toast.makeText(this, getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 1) {
			// The camera wrote to picFile on external storage, so cropping starts only while that
			// storage is mounted.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if (sdCardExist)
				photoCrop(Uri.fromFile(picFile));
			else
				Toast.makeText(this, getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
		} else if (requestCode == 2) {
			// The crop was requested with return-data true, so the cropped image comes back as a
			// Bitmap in the "data" extra, not as a file.
			if (data != null&&data.getParcelableExtra("data")!=null) {
				AvatarImageBitmap = (Bitmap) data.getParcelableExtra("data");
				avatarImageView.setImageBitmap(API.ImageToRoundCorner(
						PersonalInfoActivity.this, AvatarImageBitmap));
				// The name uses the current millisecond time, so each upload gets a new file under
				// the app's Images folder instead of reusing the camera file.
				File newAvatarPic = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/"
						+ getResources().getString(R.string.app_name)
						+ "/Images/"
						+ System.currentTimeMillis() + ".jpg");
				API.initFileAndDir(newAvatarPic);
				// The upload starts only when compression returns non-null, that is, when the file
				// was written.
				if (API.compressImageToFile(AvatarImageBitmap, newAvatarPic) != null)
					postImage(newAvatarPic);
			}
			// The camera capture file is removed after every crop result, whether or not a bitmap
			// came back.
			try {
				if (picFile != null) {
					if (picFile.exists())
						picFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Uploads the JPEG as "images[0]" with action "1" and an empty tag. On success it takes the
	 * first entry of the response's data object, reads its "url" and sends that as the new avatar.
	 * The local file is deleted only after that second request has been started.
	 */
	public void postImage(final File image) {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("tag", "");
		params.put("action", "1");
		try {
			// If the file is missing, the exception is only logged and the request is still sent
			// without an image part.
			params.put("images[0]", image, "image/jpeg");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		// The timeout is in milliseconds, so 10000000 is about 2.8 hours.
		client.setTimeout(10000000);
		client.post("https://res.kindergarten.example/v1.7/image/upload", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						hideProgressAfter(1000);
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						// Progress is hidden on any response, but only HTTP 200 bodies are parsed.
						hideProgressAfter(1000);
						if (stateCode == 200) {
							JSONObject retObj = API.stringToJSONObject(new String(
									data));
							try {
								// When API.dueWithResponse returns false, the server's "message"
								// is toasted. A non-"success" message while it returns true is
								// ignored.
								if (API.dueWithResponse(PersonalInfoActivity.this,
										retObj)) {
									if (retObj.getString("message").equals(
											"success")) {
										JSONObject dataObj = retObj
												.getJSONObject("data");
										// The data object is turned into a map and only the first
										// entry its iterator yields is used. An empty map makes
										// next() throw, which the catch below only logs.
										Map<String, Object> mapobj = API
												.getMapForJson(dataObj.toString());
										Iterator<?> iterator = mapobj.entrySet()
												.iterator();
										Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator
												.next();

										JSONObject imageObj = API
												.stringToJSONObject(entry.getValue()
														.toString());
										// Empty strings mean "leave unchanged", because
										// doModifyInformation sends only non-empty fields. Here
										// only the avatar is modified.
										doModifyInformation("", "", imageObj.getString("url"), "");
										image.delete();
									}
								} else
									ToastShow(retObj.getString("message"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Launches the system crop action on the image with a 1:1 aspect ratio. The output size equals
	 * the avatar view's current width and height in pixels, so an unlaid-out view would request
	 * 0x0. The result comes back inline as request 2.
	 */
	protected void photoCrop(Uri uri) {
		// 剪切图片
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪切图片的宽高
		intent.putExtra("outputX", avatarImageView.getWidth());
		intent.putExtra("outputY", avatarImageView.getHeight());
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * Both this handler and the hardware back key just finish the activity.
	 */
	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.line_1:
			changeIconDialog.show();
			break;
		case R.id.line_2:
			// Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the dialog's EditText
			// take focus, and SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog appears.
			renameDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			renameDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			renameDialog.show();
			break;
		case R.id.line_4:
			// Changing the password takes two steps. A dialog built fresh on each tap compares the
			// typed current password with the "password" value in default shared preferences, and
			// only a match opens changePasswordDialog.
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.check_password));
			View view=getLayoutInflater().inflate(R.layout.dialog_edit_one, (ViewGroup) findViewById(R.id.dialog_content));
			final EditText editText=(EditText)view.findViewById(R.id.edit_one);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setHint("请输入原密码");
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							editText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					String password = editText.getText().toString();
					String originalPassword=PreferenceManager.getDefaultSharedPreferences(mContext).getString("password", "");
					// On a mismatch only a toast is shown and the new-password dialog is not
					// opened.
					if(password.equals(originalPassword))
					{
						dialog.dismiss();
						changePasswordDialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						changePasswordDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						changePasswordDialog.show();
					}
					else
					{
						ToastShow(getString(R.string.check_password_fail));
					}
				}});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							editText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					dialog.dismiss();
				}});
			builder.setView(view);
			Dialog dlg=builder.create();
			// Same focus and keyboard flags as the rename dialog, so the password field can be
			// typed into right away.
			dlg.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dlg.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dlg.show();
			break;
		case R.id.line_5:
			genderDialog.show();
			break;
		}
	}

	/**
	 * Builds four reusable dialogs: avatar source, gender, rename and new password. Each keeps its
	 * own inflated view, and the listeners capture its EditTexts as final locals, so text typed
	 * earlier is still there when a dialog is shown again.
	 */
	public void DialogCreate() {
		LayoutInflater inflater = getLayoutInflater();
		CharSequence[] items = {
				getResources().getString(R.string.album),
				getResources().getString(R.string.camera) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.avatar_source);
		// The item index is passed straight through as the request code, so the item order (album,
		// then camera) must match the 0 and 1 branches of onActivityResult.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// GET_CONTENT with CATEGORY_OPENABLE asks for any image that can be opened as
					// a stream. It is wrapped in a chooser with an empty title.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, ""), which);
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera always writes to the same file name, so a new capture overwrites
					// the previous one.
					picFile = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/Images/new_avatar.jpg");
					API.initFileAndDir(picFile);
					Uri imageUri = Uri.fromFile(picFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, which);
				}
			}
		});
		changeIconDialog=builder.create();
		changeIconDialog.setCanceledOnTouchOutside(true);
		changeIconDialog.setCancelable(true);
		
		AlertDialog.Builder genderBuilder=new AlertDialog.Builder(this);
		genderBuilder.setTitle("修改性别");
		View view=inflater.inflate(R.layout.dialog_raido, (ViewGroup) findViewById(R.id.dialog_content));
		RadioButton radioBoy=(RadioButton)view.findViewById(R.id.radio_boy);
		RadioButton radioGirl=(RadioButton)view.findViewById(R.id.radio_gril);
		// Boy sends "1" and girl sends "2", the same codes initInformation maps to male and
		// female. The dialog is cancelled first so it closes at once.
		radioBoy.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				genderDialog.cancel();
				doModifyInformation("", "1", "", "");
			}});
		radioGirl.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				genderDialog.cancel();
				doModifyInformation("", "2", "", "");
			}});
		genderBuilder.setView(view);
		genderDialog=genderBuilder.create();
		genderDialog.setCancelable(true);
		genderDialog.setCanceledOnTouchOutside(true);
		
		builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.modify_name));
		view=inflater.inflate(R.layout.dialog_edit_one, (ViewGroup) findViewById(R.id.dialog_content));
		final EditText editText=(EditText)view.findViewById(R.id.edit_one);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				String name=editText.getText().toString();
				// Only a non-empty name is sent; whitespace-only text passes this check as is.
				if (name == null || name.length() == 0) {
					ToastShow(getString(R.string.name_error));
				} else {
					dialog.dismiss();
					doModifyInformation(name, "", "", "");
				}
			}});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.dismiss();
			}});
		builder.setView(view);
		renameDialog=builder.create();
		
		builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.modify_password));
		view=inflater.inflate(R.layout.dialog_edit_password, (ViewGroup) findViewById(R.id.dialog_content));
		final EditText editText_one=(EditText)view.findViewById(R.id.edit_one);
		final EditText editText_two=(EditText)view.findViewById(R.id.edit_two);
		TextView title=(TextView)view.findViewById(R.id.title);
		TextView title_two=(TextView)view.findViewById(R.id.title_two);
		title.setText(getString(R.string.enter_new_password));
		title_two.setText(getString(R.string.again_password));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText_one.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText_two.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				String password=editText_one.getText().toString();
				String confirm=editText_two.getText().toString();
				// Equal and non-empty sends the request and sets changePassword. Equal and empty
				// shows password_error. Different with the first field filled shows "not
				// consistent"; different with the first field empty shows password_error. For
				// example, "abc" and "abd" gives "not consistent", while "" and "abc" gives
				// password_error.
				if(password.equals(confirm))
				{
					if (password == null || password.length() == 0) {
						ToastShow(getString(R.string.password_error));
					} else {
						doModifyInformation("", "", "", password);
						// The response handler runs later on the main thread, so it sees this flag
						// even though it is set after the request has started.
						changePassword=true;
						dialog.dismiss();
					}
				}
				else
				{
					if(password.length()!=0)
						ToastShow(getString(R.string.password_not_consistent));
					else
					{
						ToastShow(getString(R.string.password_error));
					}
				}
			}});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText_one.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText_two.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.dismiss();
			}});
		builder.setView(view);
		changePasswordDialog=builder.create();
	}

	/**
	 * Always sends the token and the push registration ID, plus each argument that is non-empty;
	 * callers pass "" for fields to keep. A null argument would throw at length(). On success it
	 * updates the saved password if needed, shows a toast, refetches the signed-in profile and
	 * sets MyApplication.reloadUserInfo.
	 */
	public void doModifyInformation(final String name,String gender,String avatar,final String password) {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",JPushInterface.getRegistrationID(mContext));
		if(name.length()!=0)
			params.put("name", name);
		if(gender.length()!=0)
			params.put("gender", gender);
		if(avatar.length()!=0)
			params.put("avatar", avatar);
		if(password.length()!=0)
			params.put("password", password);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.kindergarten.example/v1.7/user/modify", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(PersonalInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								// Both conditions are required, so name, gender and avatar updates
								// never touch the saved login password.
								if(changePassword && password.length()!=0)//修改保存的登录密码
								{
									MyApplication.mLoginManager.setPassword(password);
									changePassword=false;
								}
								ToastShow(getString(R.string.modify_success));
								doLoginUserInformation();
								MyApplication.reloadUserInfo=true;
							}
							else
								ToastShow(obj.getString("message"));
						}
						else
							ToastShow(obj.getString("message"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Refetches the signed-in user's profile. The data object is stored in both userObj and
	 * MyApplication.userInfo, persisted through saveUserInfo and then drawn.
	 */
	public void doLoginUserInformation() {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",JPushInterface.getRegistrationID(mContext));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.kindergarten.example/v1.7/user/get", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(PersonalInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								userObj=MyApplication.userInfo=obj
										.getJSONObject("data");
								MyApplication.mLoginManager.saveUserInfo();
								initInformation();
							}
						}
						else
							ToastShow(obj.getString("message"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Looks up one user by sending the uid as "uids[0]" and shows element 0 of the returned array.
	 * An empty array throws a JSONException, which is only logged and leaves the screen blank.
	 * Unlike doLoginUserInformation, it never changes MyApplication.userInfo.
	 */
	public void doLoadUserInformation(final int uid) {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",JPushInterface.getRegistrationID(mContext));
		params.put("uids[0]", uid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.kindergarten.example/v1.7/user/find", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				hideProgressAfter(1000);
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgressAfter(1000);
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(PersonalInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								userObj=obj.getJSONArray("data").getJSONObject(0);
								initInformation();
							}
						}
						else
							ToastShow(obj.getString("message"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Does nothing while userObj is null, for example before a find response arrives. Fields are
	 * read in order (avatar, name, mobile, gender) with getString, so a missing key throws and
	 * leaves the remaining views unchanged.
	 */
	public void initInformation() {
		if(userObj!=null)
		{
			try {
				avatarImageView.setImageUrl(userObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());
				userNameTextView.setText(userObj.getString("name"));
				phoneNumTextView.setText(userObj.getString("mobile"));
				// A gender other than "1" or "2" leaves the previous sex text in place.
				if(userObj.getString("gender").equals("1"))
				{
					sexTextView.setText(getString(R.string.male));
				}
				else if (userObj.getString("gender").equals("2"))
				{
					sexTextView.setText(getString(R.string.female));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the versionName of this app's own package, or the get_error string if the lookup
	 * throws.
	 */
	public String getVersion() {
		PackageManager manager;
		PackageInfo info = null;
		String version = "";
		try {
			manager = this.getPackageManager();
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			version = getString(R.string.get_error);
		}
		return version;
	}

}
