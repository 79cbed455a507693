/*
 * Keeps one static listener that ChooseAlbumActivity calls with the ticked paths; setting another
 * replaces the previous one, and null makes deliver() drop results.
 */
package com.belbelor.util.choosePhoto;

import android.app.Activity;

import java.util.List;

/** Holds the listener that receives the paths picked in ChooseAlbumActivity. */
public class ChooseImageActivity extends Activity {

	public interface OnChooseImageListener {
		void onChoose(List<String> paths);
	}

	private static OnChooseImageListener listener = null;

	public static void setOnChooseImageListener(OnChooseImageListener l) {
		listener = l;
	}

	/** Hands the chosen local paths to the registered listener. */
	static void deliver(List<String> paths) {
		if (listener != null)
			listener.onChoose(paths);
	}
}
