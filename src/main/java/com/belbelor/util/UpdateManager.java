/*
 * Keeps the Context it is given and does nothing else with it.
 */
package com.belbelor.util;

import android.content.Context;

/** App update holder; only constructed by MyApplication. */
public class UpdateManager {

	private Context mContext = null;

	public UpdateManager(Context context) {
		mContext = context;
	}
}
