/*
 * Runs the staff home screen: five tiles open class management, class photos, notices and
 * homework, the staff message list and the meal plan, and each tile has a red count badge. On
 * creation it posts a school request. A 200 reply to that starts a class list request, and a 200
 * reply to the list starts a current class request. Each step stores its result in
 * MyApplication.currentSchool, classArray or MyApplication.currentClass. Badge counts come from
 * MyApplication.mDataSyncManager and are reread on resume, after the school loads and when a
 * matching broadcast arrives. The class, photo and notice tiles first reload the class list when
 * it is empty.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.ClassEditActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassMemberActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassPhotoActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MealActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.TeacherClassManagerActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.BadgeView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHomeActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * Callback run once both the class list and current class requests have replied with HTTP 200;
	 * the caller then rereads classArray to decide what to do.
	 */
	private interface ReloadClassListener {
		public void OnComplete();
	}

	private SmartImageView iconView = null;
	private TextView nameView = null;
	private TextView title = null;
	/**
	 * Class list from the last successful list reply. It stays null until one arrives and is not
	 * cleared when a later reply fails, so the click guard treats null and empty alike.
	 */
	private JSONArray classArray = null;

	/**
	 * Indexed by tile, not by click order: 0 messages, 1 photos, 2 notices, 3 meal plan, 4 class
	 * management; refreshHintData relies on these slots.
	 */
	private BadgeView[] badgeViews = new BadgeView[5];

	private BroadcastReceiver msgReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_teacher);

		iconView = (SmartImageView) findViewById(R.id.icon);
		nameView = (TextView) findViewById(R.id.name);
		title = (TextView) findViewById(R.id.title);

		findViewById(R.id.teacher_class).setOnClickListener(this);
		findViewById(R.id.teacher_photo).setOnClickListener(this);
		findViewById(R.id.teacher_notice).setOnClickListener(this);
		findViewById(R.id.teacher_group).setOnClickListener(this);
		findViewById(R.id.teacher_cookbook).setOnClickListener(this);

		badgeViews[0] = new BadgeView(this,
				findViewById(R.id.teacher_layout_group));
		badgeViews[1] = new BadgeView(this,
				findViewById(R.id.teacher_layout_photo));
		badgeViews[2] = new BadgeView(this,
				findViewById(R.id.teacher_layout_notice));
		badgeViews[3] = new BadgeView(this,
				findViewById(R.id.teacher_layout_cookbook));
		badgeViews[4] = new BadgeView(this,
				findViewById(R.id.teacher_layout_class));

		for (int i = 0; i < 5; i++) {
			badgeViews[i].setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			// ARGB values: opaque red background with opaque white text.
			badgeViews[i].setBadgeBackgroundColor(0xffff0000);
			badgeViews[i].setTextColor(0xffffffff);
			badgeViews[i].setTextSize(14f);
			badgeViews[i].setBadgeMargin(0);
		}

		// Listens for the action packageName + ".RECEIVER". Only an extra notificationType equal
		// to refresh_hint, in any letter case, triggers a badge recount; other intents on that
		// action are ignored.
		msgReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String notificationType = intent
						.getStringExtra("notificationType");
				if (notificationType != null
						&& notificationType.equalsIgnoreCase("refresh_hint")) {
					refreshHintData();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ".RECEIVER");
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity, not just while it is in front.
		registerReceiver(msgReceiver, intentFilter);

		// Starts the three-request chain; the class list and current class requests follow from
		// its reply.
		doGetSchoolClassInformation();
	}

	protected void onResume() {
		super.onResume();

		// A missing avatar or name key throws JSONException, which is only logged. For example, a
		// missing avatar key also skips setting the name, because the exception is thrown before
		// that line.
		if (MyApplication.userInfo != null) {
			try {
				iconView.setImageUrl(
						MyApplication.userInfo.getString("avatar"),
						R.drawable.avatar_default,
						R.drawable.avatar_default,
						MyApplication.mLoginManager.getAvatarMaskImage());

				nameView.setText(MyApplication.userInfo.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (MyApplication.currentSchool != null) {
			try {
				title.setText(MyApplication.currentSchool.getString("name"));
			} catch (JSONException e1) {
			}
		}

		// Counts may change while another screen is in front, so every resume recounts.
		refreshHintData();
	}

	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(msgReceiver);
	}

	public void onBackPressed() {
		// Back goes through back(View), so both paths simply finish the activity.
		back(null);
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onClick(final View v) {

		// Class-related entries need the class list; reload it first if missing
		if ((v.getId() == R.id.teacher_class
				|| v.getId() == R.id.teacher_photo || v.getId() == R.id.teacher_notice)
				&& (classArray == null || classArray.length() == 0)) {
			// OnComplete reenters onClick with the same view. Once the list is non-empty the guard
			// passes and the switch opens the screen; a still-empty list shows the no-class dialog
			// instead of looping.
			ReloadClassListener listener = new ReloadClassListener() {

				@Override
				public void OnComplete() {
					if (classArray == null || classArray.length() == 0)
						classEmptyAction();
					else
						onClick(v);
				}
			};
			// The listener fires only if both requests reply with HTTP 200. Neither failure
			// callback calls it, so the tap then has no further effect.
			doGetClassList(listener);
			return;
		}
		Intent intent = null;
		switch (v.getId()) {
		case R.id.teacher_class:
			// The guard above ensures classArray is non-empty here. With exactly one class the
			// screen opens directly (parents get the member grid, as ClassListActivity picks it);
			// otherwise the user first picks a class from ClassListActivity.
			if (classArray.length() == 1) {
				intent = new Intent(this, MyApplication.ROLE != MyApplication.ROLE_PARENT ? TeacherClassManagerActivity.class : ClassMemberActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, ClassListActivity.class);
				intent.putExtra("type", 6);
				intent.putExtra("title", "班级管理");
				intent.putExtra("classArray", classArray.toString());
				startActivity(intent);
			}
			break;
		case R.id.teacher_photo:
			// Example: with three classes the user gets ClassListActivity with type 2 and the
			// array as a JSON string; with one class, ClassPhotoActivity opens with no class
			// extra.
			if (classArray.length() == 1) {
				intent = new Intent(this, ClassPhotoActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, ClassListActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("title", "班级相册");
				intent.putExtra("classArray", classArray.toString());
				startActivity(intent);
			}
			break;
		case R.id.teacher_notice:
			if (classArray.length() == 1) {
				intent = new Intent(this, ClassNoticeActivity.class);
				intent.putExtra("isSchool", false);
				startActivity(intent);
			} else {
				intent = new Intent(this, ClassListActivity.class);
				intent.putExtra("type", 3);
				intent.putExtra("title", "公告&作业");
				intent.putExtra("classArray", classArray.toString());
				startActivity(intent);
			}
			break;
		case R.id.teacher_group:
			// Does not use classArray, so this tile needs no reload first.
			intent = new Intent(this, MessageListActivity.class);
			intent.putExtra("messageToType",
					MessageListActivity.MESSAGE_TO_TYPE_TEACHERS);
			startActivity(intent);
			break;
		case R.id.teacher_cookbook:
			intent = new Intent(this, MealActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void doGetSchoolClassInformation() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		// Each request sends the remembered login token and the push registration id.
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		showProgress(null);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/school/get", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						hideProgressAfter(1000);

						// Only a 200 reply continues the chain. The class list is still fetched
						// when the school reply is not a success, because doGetClassList runs
						// after the try block.
						if (statusCode == 200) {
							final JSONObject obj = API
									.stringToJSONObject(new String(
											responseBody));
							try {
								// dueWithResponse gates the reply. Any exception from a missing
								// key is swallowed, leaving currentSchool as it was, since
								// getJSONObject throws before the assignment.
								if (API.dueWithResponse(mContext, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										MyApplication.currentSchool = obj
												.getJSONObject("data");
										if (MyApplication.currentSchool != null) {
											try {
												title.setText(MyApplication.currentSchool
														.getString("name"));
											} catch (JSONException e1) {
											}
										}
										// The cookbook badge is counted per school, so it needs the school.
										refreshHintData();
									}
								}
							} catch (Exception e) {
							}

							doGetClassList(null);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						hideProgressAfter(1000);
					}
				});
	}

	public void doGetClassList(final ReloadClassListener listener) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		showProgress(null);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/clasx/listClasses", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						hideProgressAfter(1000);

						if (statusCode == 200) {
							final JSONObject obj = API
									.stringToJSONObject(new String(
											responseBody));
							try {
								// On a non-success message the old classArray is kept, so a
								// previously loaded list survives a failed reload.
								if (API.dueWithResponse(TeacherHomeActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										classArray = obj.getJSONArray("data");
									}
								} else {
									ToastShow(obj.getString("message"));
								}
							} catch (Exception e) {
							}

							// Cleared before the current class request, so currentClass is left
							// null rather than stale if that request does not succeed.
							MyApplication.currentClass = null;
							doTeacherClassInformation(listener);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						hideProgressAfter(1000);
					}
				});
	}

	public void doTeacherClassInformation(final ReloadClassListener listener) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		showProgress(null);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/clasx/get", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						hideProgressAfter(1000);

						if (statusCode == 200) {
							final JSONObject obj = API
									.stringToJSONObject(new String(
											responseBody));
							try {
								if (API.dueWithResponse(TeacherHomeActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										MyApplication.currentClass = obj
												.getJSONObject("data");
									} else {
										ToastShow(obj.getString("message"));
									}
								} else {
									ToastShow(obj.getString("message"));
								}
							} catch (Exception e) {
							}

							// Runs even when the reply held an error message, so the listener must
							// recheck classArray itself.
							if (listener != null)
								listener.OnComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						hideProgressAfter(1000);
					}
				});
	}

	private void refreshHintData() {
		int hintNumber = 0;

		// Slot 0 holds the staff message count.
		hintNumber = MyApplication.mDataSyncManager
				.getMessageHintNumber(
						MessageListActivity.MESSAGE_TO_TYPE_TEACHERS, 0);

		if (hintNumber != 0) {
			badgeViews[0].show();
			badgeViews[0].setText(String.valueOf(hintNumber));
		} else {
			badgeViews[0].hide();
		}

		// Each count starts at 0, and any exception leaves it there, which hides that badge. For
		// example, before the school loads currentSchool is null, the scid lookup throws and the
		// meal-plan badge stays hidden.
		for (int i = 1; i < 5; i++) {
			hintNumber = 0;

			switch (i) {
			case 1:
				try {
					hintNumber = MyApplication.mDataSyncManager
							.getClassHintNumber(1, 0);
				} catch (Exception e) {
				}
				break;
			case 2:
				try {
					hintNumber = MyApplication.mDataSyncManager
							.getClassHintNumber(2, 0);
				} catch (Exception e) {
				}
				break;
			case 3:
				try {
					hintNumber = MyApplication.mDataSyncManager
							.getSchoolHintNumber(8,
									MyApplication.currentSchool.getInt("scid"));
				} catch (Exception e) {
				}
				break;
			case 4:
				try {
					// The class badge shows the sum of two counts; for example, 2 and 3 give a
					// badge reading 5.
					hintNumber = MyApplication.mDataSyncManager
							.getClassHintNumber(128, 0)
							+ MyApplication.mDataSyncManager.getClassHintNumber(
									16, 0);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}

			// Zero hides the badge; any other value, even a negative one, is shown as text.
			if (hintNumber != 0) {
				badgeViews[i].show();
				badgeViews[i].setText(String.valueOf(hintNumber));
			} else {
				badgeViews[i].hide();
			}
		}
	}
	
	private void classEmptyAction() {
		// Built on the parent activity's context. The button label depends on the role:
		// add_class_now for leaders, get_it for teachers, join_class_now otherwise. Leaders then
		// go to ClassEditActivity in mode 0, and parents to SearchKindergartenActivity.
		AlertDialog myDialog = new AlertDialog.Builder(getParent())
				.setTitle(getString(R.string.have_no_class_hint))
				.setPositiveButton(
						MyApplication.ROLE == MyApplication.ROLE_LEADER ? R.string.add_class_now
								: MyApplication.ROLE == MyApplication.ROLE_TEACHER ? R.string.get_it
										: R.string.join_class_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								if (MyApplication.ROLE == MyApplication.ROLE_LEADER) {
									Intent intent = new Intent(
											TeacherHomeActivity.this,
											ClassEditActivity.class);
									intent.putExtra("mode", 0);
									startActivity(intent);
								} else if (MyApplication.ROLE == MyApplication.ROLE_TEACHER) {

								} else if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
									Intent intent = new Intent(
											TeacherHomeActivity.this,
											SearchKindergartenActivity.class);
									startActivity(intent);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel only closes the dialog.
								dialog.dismiss();
							}
						}).create();

		myDialog.show();
	}
}
