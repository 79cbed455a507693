/*
 * Shows one child's record and lets a guardian change it. The record arrives as JSON text in the
 * "obj" intent extra. A guardian, meaning role 1, can change the avatar, name, birthday and
 * gender, open the family member list, look for or view a school, leave a class or unbind the
 * child. Name, gender and birthday edits go from dialogs built once in DialogCreate to
 * doManagerChild, which posts the change; on success doGetChildInformation fetches the record
 * again and initView redraws it. An avatar goes album (request 10) or camera (request 11), then
 * photoCrop (12), then postImage, then doChangeStudentAvatar. The screen shares the fields stid,
 * name, birthday and gender with every dialog, and sets reload flags on MyApplication so other
 * screens refresh.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberListActivity;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for rows line_1 to line_5; the other buttons get their own anonymous
 * listeners in onCreate.
 */
public class ChildInfoActivity extends BaseActivity implements View.OnClickListener{

	private TextView  childNameTextView = null;
	private TextView  birthdayTextView = null;
	private TextView  sexTextView = null;
	private SmartImageView avatarImageView = null;
	/**
	 * Camera output file, set only when the camera is chosen; deleted once the crop result comes
	 * back.
	 */
	private File picFile;
	
	/**
	 * Cropped bitmap taken from the crop result; it is shown rounded and then compressed to a file
	 * for upload.
	 */
	private Bitmap avatarImageBitmap;
	
	
	/**
	 * These five values are copied from childObj by initView; the dialogs read them when clicked,
	 * not when built.
	 */
	private String name;
	private String birthday;
	private String avatar;
	/**
	 * Stays 0 until initView reads "stid", so a request sent before that carries stid 0.
	 */
	private int stid = 0;
	private int gender = 0;
	
	/**
	 * Gates every row in onClick, and decides the delete, exit-class and school rows' visibility.
	 */
	private boolean isGuardian;
	/**
	 * Current child record; replaced by the server's "data" object after each successful reload.
	 */
	private JSONObject childObj;
	
	/**
	 * The three dialogs are created once in DialogCreate and only shown or cancelled afterwards.
	 */
	private AlertDialog genderDialog;
	private AlertDialog renameDialog;
	
	private AlertDialog changeIconDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_info);
		
		childNameTextView = (TextView)findViewById(R.id.text_child);
		birthdayTextView  = (TextView)findViewById(R.id.text_birthday);
		sexTextView       = (TextView)findViewById(R.id.text_sex);
		avatarImageView   = (SmartImageView)findViewById(R.id.image_child);
		
		findViewById(R.id.line_1).setOnClickListener(this);
		findViewById(R.id.line_2).setOnClickListener(this);
		findViewById(R.id.line_3).setOnClickListener(this);
		findViewById(R.id.line_4).setOnClickListener(this);
		findViewById(R.id.line_5).setOnClickListener(this);
		// Running this before the record is parsed works because the listeners read stid, name,
		// birthday and gender at click time.
		DialogCreate();
		try {
			// If this parse gives null, initView does nothing and every row except line_6 ends up
			// hidden or inert.
			childObj  = API.stringToJSONObject(getIntent().getStringExtra("obj"));
			// getInt throws if "role" is present but not a number; the catch below then skips
			// initView and all button setup after it.
			isGuardian = (childObj != null && childObj.has("role") && childObj.getInt("role") == 1);
			
			initView();
			
			// Unbinding is offered only to a guardian, and it always asks for confirmation first.
			findViewById(R.id.delete_child).setVisibility(isGuardian ? View.VISIBLE : View.GONE);
			findViewById(R.id.delete_child).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Dialog alertDialog = new AlertDialog.Builder(ChildInfoActivity.this)
	                .setIcon(R.drawable.warning)
	                .setTitle(R.string.are_you_sure_delete_child)
	                .setPositiveButton(getString(R.string.ok),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog,  int whichButton) {
	                                dialog.dismiss();
	                                deleteChild();
	                            }
	                        })
	                .setNegativeButton(getString(R.string.cancel),
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                dialog.dismiss();
	                            }
	                        })
	                .create();
					alertDialog.show();
				}
			});
			
			// line_6 (search for a kindergarten) is the exact complement of line_7 and the exit
			// button: it is shown unless a guardian's child already has a cid above 0. A
			// non-guardian always sees it.
			findViewById(R.id.line_6).setVisibility(((childObj != null && childObj.optInt("cid") > 0 && isGuardian) ? View.GONE : View.VISIBLE));
			findViewById(R.id.line_6).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChildInfoActivity.this,SearchKindergartenActivity.class);
					// Passes the record as it is now, so after a reload the search screen gets the
					// refreshed data.
					intent.putExtra("obj", childObj.toString());
					startActivity(intent);
				}
			});
			
			
			// Viewing the school needs a class id (cid above 0) and the guardian role; optInt
			// treats a missing cid as 0.
			findViewById(R.id.line_7).setVisibility(((childObj != null && childObj.optInt("cid") > 0 && isGuardian) ? View.VISIBLE : View.GONE));
			findViewById(R.id.line_7).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doGetChildSchoolClassInformation();
				}
			});
			
			
			// Same rule as line_7, so leaving a class is offered only where a class exists.
			findViewById(R.id.exit_class_button).setVisibility(((childObj != null && childObj.optInt("cid") > 0 && isGuardian) ? View.VISIBLE : View.GONE));
			((Button)findViewById(R.id.exit_class_button)).setText(getString(R.string.exit_class));
			findViewById(R.id.exit_class_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Dialog alertDialog = new AlertDialog.Builder(ChildInfoActivity.this)
			                .setIcon(R.drawable.warning)
			                .setTitle(R.string.exit_class_confirm)
			                .setPositiveButton(getString(R.string.ok),
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog,  int whichButton) {
			                                dialog.dismiss();
			                                doExitClass();
			                            }
			                        })
			                .setNegativeButton(getString(R.string.cancel),
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog, int whichButton) {
			                                dialog.dismiss();
			                            }
			                        })
			                .create();
							alertDialog.show();
				}
			});
			
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Fields are assigned in order; if a key is missing, getString or getInt throws and the fields
	 * already set keep their new values while later ones keep old ones.
	 */
	public void initView(){
		try {
			if (childObj != null) {
				
				name     = childObj.getString("name");
				birthday = childObj.getString("birthday");
				gender   = childObj.getInt("gender");
				stid     = childObj.getInt("stid");
				avatar   = childObj.getString("avatar");
				
				childNameTextView.setText(name);
				birthdayTextView.setText(birthday);
				// Gender codes: 1 shows the male label, 2 the female label, and any other value a
				// fixed literal.
				if (gender == 1) {
					sexTextView.setText(getString(R.string.male));
				}else if(gender == 2){
					sexTextView.setText(getString(R.string.female));
				}else{
					sexTextView.setText("未知");
				}
				
					// The default drawable covers both loading and failure, and the login
					// manager's mask shapes the picture.
					avatarImageView.setImageUrl(avatar, R.drawable.avatar_default
							, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the avatar-source, gender and rename dialogs; each one calls back into the request
	 * methods below.
	 */
	public void DialogCreate() {
		LayoutInflater inflater = getLayoutInflater();
		final CharSequence dialogItem[] = {getResources().getString(R.string.album),
				getResources().getString(R.string.camera) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.avatar_source);
		builder.setItems(dialogItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the album and goes to request 10; item 1 is the camera and goes to
				// request 11, matching onActivityResult.
				if (which == 0) {

					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, ""), 10);
					
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					
					// Fixed path under external storage named after the app; every capture
					// overwrites this same file.
					picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                            + getResources().getString(R.string.app_name)
                            + "/Images/new_avatar.jpg");
					API.initFileAndDir(picFile);
					Uri imageUri = Uri.fromFile(picFile);
					// EXTRA_OUTPUT makes the camera write the full photo to picFile, which is why
					// result 11 reads the file rather than the intent data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, 11);
					
				}

			}
		});

		builder.setCancelable(true);
		changeIconDialog = builder.create();
		changeIconDialog.setCanceledOnTouchOutside(true);
		changeIconDialog.setCancelable(true);
		
		
		
		final AlertDialog.Builder builder_gender = new AlertDialog.Builder(this);
		builder_gender.setTitle(getString(R.string.modify_gender));
		View layout = inflater.inflate(R.layout.dialog_raido,
				(ViewGroup) findViewById(R.id.dialog_content));
		RadioButton boy = (RadioButton) layout.findViewById(R.id.radio_boy);
		RadioButton girl = (RadioButton) layout.findViewById(R.id.radio_gril);

		// Tapping a radio button sends the change at once: gender 1 for boy, 2 for girl, with the
		// current name and birthday. Picking the gender the child already has still posts a
		// request.
		boy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDialog.cancel();
				doManagerChild(stid, name, birthday, 1);
			}
		});
		girl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDialog.cancel();
				doManagerChild(stid, name, birthday, 2);
				
			}
		});
		
		
		builder_gender.setView(layout);
		genderDialog = builder_gender.create();
		genderDialog.setCancelable(true);
		genderDialog.setCanceledOnTouchOutside(true);
		
		
		
		
		final AlertDialog.Builder builder_rename = new AlertDialog.Builder(this);
		builder_rename.setTitle(getString(R.string.modify_name));
		View layout_edit_one = inflater.inflate(R.layout.dialog_edit_one, (ViewGroup) findViewById(R.id.dialog_content));
		final EditText editText = (EditText) layout_edit_one.findViewById(R.id.edit_one);
		
		builder_rename.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// This local name hides the field, so the field keeps the old name until the
				// server reload rewrites it.
				String name = editText.getText().toString();
				if(name == null || name.length() == 0){
					ToastShow(getString(R.string.name_error));
					
					
				}else{
					renameDialog.cancel();
					// Sends the typed name with the current birthday and gender; the name field is
					// only updated once doGetChildInformation succeeds.
					doManagerChild(stid, name, birthday, gender);
					
				}
			}
		});
		builder_rename.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				dialog.dismiss();
			}
		});
		
		builder_rename.setView(layout_edit_one);
		renameDialog = builder_rename.create();
		
		
		
		
	}

	@Override
	public void onBackPressed() {
		back(null);
	}
	
	/**
	 * Closes the screen without setting a result.
	 */
	public void back(View view){
		finish();
	}

	@Override
	public void onClick(View v) {
		// A non-guardian's taps on rows 1 to 5 do nothing.
		if (isGuardian) {
			switch (v.getId()) {
			case R.id.line_1:
				changeIconDialog.show();
				break;
			case R.id.line_2:
				renameDialog.show();
				break;
			case R.id.line_3:
				// The birthday text is read as year-month-day joined by dashes; an empty one, or
				// one in another form, opens the picker on today. The month part is reduced by one
				// because DatePicker months count from 0, so a month part of 03 becomes 2.
				String[] dateArray = birthdayTextView.getText().toString().split("-");
				if (!birthdayTextView.getText().toString().matches("\\d+-\\d+-\\d+")) {
					dateArray = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()).split("-");
				}
				final int old_year  = Integer.parseInt(dateArray[0]);
				final int old_month = Integer.parseInt(dateArray[1]) - 1;
				final int old_day   = Integer.parseInt(dateArray[2]);
				DatePickerDialog dateDia = new DatePickerDialog(ChildInfoActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int day) {
						
						// Confirming without changing the date sends nothing. Moving only the day
						// still differs and triggers a save.
						if (old_year != year || old_month != month || old_day != day) {
							// The month is shifted back to 1-based and zero-padded; a picked month
							// index of 2 with day 5 gives a string ending in -03-05.
							birthday = String.format("%d-%02d-%02d",year,month+1,day);
							// The text and field are updated before the server answers, and are
							// later overwritten again by the reload on success.
							birthdayTextView.setText(birthday);
							doManagerChild(stid, name, birthday, gender);
							
						}
					}
				}, old_year,old_month,old_day);
				// Caps the picker at today, so a future birthday cannot be chosen.
				dateDia.getDatePicker().setMaxDate(System.currentTimeMillis());
				dateDia.show();
				break;
			case R.id.line_4:
				genderDialog.show();
				break;
			case R.id.line_5:
				Intent intent = new Intent(this, FamilyMemberListActivity.class);
				// The family list is keyed only by stid, so it shows 0 if the record never loaded.
				intent.putExtra("stid", stid);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album results are not checked against resultCode; a cancel normally returns null data
		// and is ignored here.
		if (requestCode == 10) {
			if (data != null) {
				// GetPathFromUri turns the picker's uri into one the crop step can use; null means
				// it could not, and a toast is shown.
				Uri uri = GetPathFromUri.formatUri(this, data.getData());
				if (uri != null) {
					photoCrop(uri);
				} else {
					Toast.makeText(this, getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
				}
			}	
		}else if (requestCode == 11 && resultCode == RESULT_OK) {
			// A cancelled capture leaves no photo at picFile, so only a taken one goes on to crop.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				photoCrop(Uri.fromFile(picFile));
			} else {
				Toast.makeText(this, getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
			}
		
		}else if (requestCode == 12) {
			// The crop returns its bitmap in the "data" extra because photoCrop asks for
			// return-data.
			if (data != null && data.getParcelableExtra("data") != null) {
				
				avatarImageBitmap = data.getParcelableExtra("data");
                avatarImageView.setImageBitmap(API.ImageToRoundCorner(this, avatarImageBitmap));
				
				// The timestamp in milliseconds gives each upload its own file name, unlike the
				// reused camera file.
				File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/"
						+ getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
				API.initFileAndDir(newAvatarPic);
				// Uploads only when compressImageToFile returns non-null, which this code treats
				// as the file having been written.
				if ( API.compressImageToFile(avatarImageBitmap, newAvatarPic) != null) {
					postImage(newAvatarPic);
				}
			} 
				
			// Runs whether or not the crop produced a bitmap, so the camera file is always
			// removed; after an album pick picFile is null or left from an earlier capture.
			try {
				if (picFile != null && picFile.exists()) {
					picFile.delete();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Uploads the file as multipart field images[0] with the session token and action "1"; the
	 * returned url is then attached to the child by doChangeStudentAvatar.
	 */
	public void postImage(final File image){
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("tag", "");
		params.put("action", "1");
		try {
			// If the file cannot be opened, the request still goes out without the image part.
			params.put("images[0]", image,"image/jpeg"); 
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client =new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		// The timeout is in milliseconds, so this allows a very long upload.
		client.setTimeout(10000000);
		client.post( "https://res.app.example/v1.7/image/upload", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		    	// A failed upload only hides the progress; the rounded preview already shown stays
		    	// on screen.
		    	hideProgressAfter(1000);
		    	
		    }
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		    	hideProgressAfter(1000);
		    	
		    	if (statusCode == 200) {
		    		
		    		JSONObject retObj = API.stringToJSONObject(new String(responseBody));
		    		
		    		try {
						if (API.dueWithResponse(ChildInfoActivity.this, retObj)) {
							if (retObj.getString("message").equals("success")) {
								JSONObject dataObj = retObj.getJSONObject("data");
								// The response "data" is an object whose first entry holds the
								// image record; only that first entry is read for its "url".
								Map<String,Object> mapobj = API.getMapForJson(dataObj.toString());
								Iterator<Map.Entry<String,Object>> iterator = mapobj.entrySet().iterator();	
								// With an empty data map, next throws, the catch below swallows it
								// and no avatar change is sent.
								Map.Entry entry = iterator.next();
								JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
								
								doChangeStudentAvatar(imageObj.getString("url"));
								
								// The local compressed copy is removed only after a successful
								// upload; after a failure it stays on storage.
								image.delete();
							}
						}else{
							ToastShow(retObj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
		    		
		    	}
		    }
		});
	}
	

    /**
     * Starts the system crop activity on the given image and returns through request 12.
     */
    protected void photoCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例，这里设置为1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", avatarImageView.getWidth());
        intent.putExtra("outputY", avatarImageView.getHeight());
        // Asks for a JPEG result, matching the image/jpeg type used in postImage.
        intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // Makes the crop result carry the bitmap itself in the intent rather than writing it to a
        // uri.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 12);
    }
	
	
/**
 * Attaches an uploaded image url to the child given by stid. There is no progress indicator, and
 * failures are silent. The view is not redrawn here because request 12 already showed the cropped
 * bitmap.
 */
public void doChangeStudentAvatar(String avatar) {
	RequestParams params = new RequestParams();
	params.put("token", MyApplication.mLoginManager.getRememberToken());
	params.put("deviceId", JPushInterface.getRegistrationID(mContext));
	params.put("avatar", avatar);
	params.put("stid", stid);
	
	AsyncHttpClient client = new AsyncHttpClient();
	client.post("https://api.app.example/v1.7/student/changeAvatar", params,
			new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int stateCode, Header[] headers,
						byte[] data, Throwable error) {
				}

				@Override
				public void onSuccess(int stateCode, Header[] headers,
						byte[] data) {
					if (stateCode == 200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
								// Tells the child list to refresh; this screen's record is not
								// refetched.
								MyApplication.reloadChildList = true;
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
	 * Values are passed in instead of read from fields so a caller can send one changed value
	 * while the fields still hold the old ones.
	 */
	public void doManagerChild(int stid,String name,String birthday,int gender) {
		showProgress(null);
		RequestParams params = new RequestParams();
		params.put("token",       MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",    JPushInterface.getRegistrationID(mContext));
		params.put("stid",        stid);
		params.put("name",        name);
		params.put("birthday",    birthday);
		params.put("gender",      gender);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/student/modify", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int stateCode, Header[] headers,
							byte[] data, Throwable error) {
						hideProgressAfter(1000);
						
					}

					@Override
					public void onSuccess(int stateCode, Header[] headers,
							byte[] data) {
						hideProgressAfter(1000);
						if (stateCode == 200) {
							JSONObject retObj = API.stringToJSONObject(new String(data));
							try {
								// Success requires both a passing dueWithResponse check and
								// message "success"; any other message is shown in a toast.
								if (API.dueWithResponse(ChildInfoActivity.this, retObj)) {
									if (retObj.getString("message").equals("success")) {
										// Fetching the record again is what finally stores the new
										// name, gender or birthday in the fields.
										doGetChildInformation();
										// Flags tell the child list and child info screens to
										// reload the next time they check.
										MyApplication.reloadChildList = true;
										MyApplication.reloadChildInfo = true;
									}else {
										
										ToastShow(retObj.getString("message"));
									}
								}else{
									ToastShow(retObj.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}
		});
	}
	
	
/**
 * Fetches the record for stid and, on success, replaces childObj and redraws through initView.
 */
public void doGetChildInformation() {
		
		showProgress(null);
		
		
		RequestParams params = new RequestParams();
		params.put("token",       MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",    JPushInterface.getRegistrationID(mContext));
		params.put("stid",        stid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/student/get", params,
				new AsyncHttpResponseHandler() {


					@Override
					public void onFailure(int stateCode, Header[] headers,
							byte[] data, Throwable error) {
						hideProgressAfter(1000);
					}


					@Override
					public void onSuccess(int stateCode, Header[] headers,
							byte[] data) {
						hideProgressAfter(1000);
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
									if (obj.getString("message").equals("success")) {
										
										try {
											// A response with no "data" leaves childObj null;
											// initView then changes nothing and the fields keep
											// their old values.
											childObj = obj.has("data") ?  obj.getJSONObject("data") : null;
											initView();
											
										} catch (JSONException e) {
											e.printStackTrace();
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
 * Removes the child from its class on the server; on success it updates the rows and deletes the
 * local parents' chat for that class.
 */
public void doExitClass() {
	
	showProgress(null);
	
	
	RequestParams params = new RequestParams();
	params.put("token",       MyApplication.mLoginManager.getRememberToken());
	params.put("deviceId",    JPushInterface.getRegistrationID(mContext));
	params.put("stid",        stid);
	
	AsyncHttpClient client = new AsyncHttpClient();
	client.post("https://api.app.example/v1.7/student/exitClass", params,
			new AsyncHttpResponseHandler() {


				@Override
				public void onFailure(int stateCode, Header[] headers,
						byte[] data, Throwable error) {
					hideProgressAfter(1000);
				}


				@Override
				public void onSuccess(int stateCode, Header[] headers,
						byte[] data) {
					hideProgressAfter(1000);
					if (stateCode == 200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
								if (obj.getString("message").equals("success")) {
									
									MyApplication.reloadClassInfo = true;
									MyApplication.reloadChildList = true;
									
									// Leaves the rows in the same state onCreate gives a child
									// with no class: search shown, school view and exit hidden.
									findViewById(R.id.exit_class_button).setVisibility(View.GONE);
									findViewById(R.id.line_6).setVisibility(View.VISIBLE);
									findViewById(R.id.line_7).setVisibility(View.GONE);
									
									
									//清除班级会话
									if (childObj != null && childObj.has("cid") && childObj.getInt("cid") > 0) {
										JSONObject chatObj = MyApplication.mDbManager.
												findChat(childObj.getInt("cid"), MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
										if (chatObj != null) {
											// Only the chat of the parents type for that class is
											// deleted, and only if one exists locally.
											MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
										}
									}
								}else {
									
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
	 * Unbinds the logged-in user, by uid, from this child.
	 */
	public void deleteChild(){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		try {
			// If userInfo has no int "uid", the exception skips the stid line too, and the request
			// goes out without both.
			params.put("uid",  MyApplication.userInfo.getInt("uid"));
			params.put("stid",         stid);
		} catch (JSONException e1) {
		
		}
		
		showProgress(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/relation/unbind", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int stateCode, Header[] headers,
							byte[] data, Throwable error) {
						hideProgressAfter(1000);
						
					}

					@Override
					public void onSuccess(int stateCode, Header[] headers,
							byte[] data) {
						hideProgressAfter(1000);
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
									if (obj.getString("message").equals("success")) {
										MyApplication.reloadChildInfo = true;
										MyApplication.reloadChildList = true;
										// Sets all four reload flags because unbinding changes
										// child and class data.
										MyApplication.reloadClassList = true;
										MyApplication.reloadClassInfo = true;
										// finish only schedules closing, so the chat cleanup below
										// still runs in this callback.
										ChildInfoActivity.this.finish();
										
										//清除班级会话
										if (childObj != null && childObj.has("cid") && childObj.getInt("cid") > 0) {
											JSONObject chatObj = MyApplication.mDbManager.
													findChat(childObj.getInt("cid"), MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
											if (chatObj != null) {
												MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
											}
										}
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
	 * Fetches the child's school and opens it in WebViewActivity. The "weixin" value from the
	 * response becomes the share extra, with a fixed title and isStudy set to false.
	 */
	public void doGetChildSchoolClassInformation(){
		showProgress(null);
		
		
		RequestParams params = new RequestParams();
		params.put("token",       MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId",    JPushInterface.getRegistrationID(mContext));
		params.put("stid",        stid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/school/get", params,
				new AsyncHttpResponseHandler() {


					@Override
					public void onFailure(int stateCode, Header[] headers,
							byte[] data, Throwable error) {
						hideProgressAfter(1000);
					}


					@Override
					public void onSuccess(int stateCode, Header[] headers,
							byte[] data) {
						hideProgressAfter(1000);
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
									if (obj.getString("message").equals("success")) {
										
										Intent intent = new Intent(ChildInfoActivity.this, WebViewActivity.class);
										// A missing "data" or "weixin" throws here; the catch logs
										// it and no screen opens.
										intent.putExtra("share",obj.getJSONObject("data").getString("weixin")); 	//string in webview from API
										intent.putExtra("isStudy",false);  //bool
										intent.putExtra("title","我的学校");  				 //string title in webview
										startActivity(intent);
									} else {
										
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
    
	
}
