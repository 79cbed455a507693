/*
 * Gives every screen a shared set of helpers. mContext is set in onCreate, and showProgress and
 * hideProgressAfter manage one progress dialog. ToastShow posts short toasts, and three methods
 * read, write and clear the default shared preferences as strings. All UI work goes through
 * runOnUiThread, so the progress and toast methods work from network callbacks too.
 */
package com.belbelor.flowerkindergarten;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Base of the app's screens: mContext, one progress dialog, toasts and the default preferences.
 * The progress and toast methods may be called from worker threads.
 */
public class BaseActivity extends Activity {

	/**
	 * Set to the activity itself in onCreate, so it is null before that.
	 */
	protected Context mContext;
	private ProgressDialog progressDialog;
	/**
	 * Bound to the main looper, so the delayed dismiss in hideProgressAfter always runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	// Shows the progress dialog, or updates its text when it is already up.
	public void showProgress(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					// Inside an ActivityGroup the dialog needs the group's window.
					progressDialog = new ProgressDialog(getParent() != null ? getParent() : BaseActivity.this);
					progressDialog.setCanceledOnTouchOutside(false);
				}
				progressDialog.setMessage(text);
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		});
	}

	// Dismisses the dialog showing now after ms; a later showProgress opens a new one.
	public void hideProgressAfter(final long ms) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field is cleared at once, but the captured dialog is dismissed later. A
				// dialog opened by showProgress in between is never touched by this dismiss.
				final ProgressDialog dialog = progressDialog;
				progressDialog = null;
				if (dialog != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}, ms);
				}
			}
		});
	}

	public void ToastShow(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setPreferencesValue(String key, String value) {
		// commit writes synchronously, so the value is stored before the method returns and can be
		// read back at once.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
	}

	// "" when the key is absent.
	public String getPreferencesValue(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
	}

	// Clears all default preferences (used on logout).
	public void cleanPreferences() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
	}
}
