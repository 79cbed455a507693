/*
 * Loads a picture into this view through ImageUrlAsyncTask, from a URL or a local path. Every
 * setImageUrl overload calls load and passes 0 or null for the options it does not take. load
 * cancels the task kept in currentTask before doing anything else. An empty url and a cached
 * bitmap are both handed to ImageUrlAsyncTask.deliver at once, on the calling thread. Only a cache
 * miss shows the placeholder and starts a background task.
 */
package com.belbelor.util.view.webImageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that loads its image from a URL or a local file path. A new call replaces a load
 * still running (rows are recycled). failRes is shown when loading fails, loadingRes meanwhile.
 */
public class SmartImageView extends ImageView {

	/**
	 * The one load this view still waits for, or null. It is cleared on cancel, and again when a
	 * new task replaces it.
	 */
	private ImageUrlAsyncTask currentTask;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		load(url, 0, 0, null, null);
	}

	public void setImageUrl(String url, ImageUrlAsyncTask.OnImageLoadedListener listener) {
		load(url, 0, 0, null, listener);
	}

	public void setImageUrl(String url, int failRes, int loadingRes) {
		load(url, failRes, loadingRes, null, null);
	}

	public void setImageUrl(String url, int failRes, int loadingRes, Bitmap mask) {
		load(url, failRes, loadingRes, mask, null);
	}

	public void setImageUrl(String url, int failRes, int loadingRes, ImageUrlAsyncTask.OnImageLoadedListener listener) {
		load(url, failRes, loadingRes, null, listener);
	}

	private void load(String url, int failRes, int loadingRes, Bitmap mask,
			ImageUrlAsyncTask.OnImageLoadedListener listener) {
		if (currentTask != null) {
			// AsyncTask.cancel(true) also interrupts the worker if it is running. A cancelled
			// AsyncTask gets onCancelled instead of onPostExecute, so a stale image from an
			// earlier url should not land in a reused row.
			currentTask.cancel(true);
			currentTask = null;
		}
		if (url == null || url.length() == 0) {
			// A null or empty url skips the cache and the network and goes straight to delivery
			// with a null bitmap and failRes.
			ImageUrlAsyncTask.deliver(this, null, failRes, listener);
			return;
		}
		Bitmap cached = ImageUrlAsyncTask.getCached(url);
		if (cached != null) {
			// On a cache hit the mask is applied again on every call, and loadingRes is never
			// shown.
			ImageUrlAsyncTask.deliver(this, ImageUrlAsyncTask.applyMask(cached, mask), failRes, listener);
			return;
		}
		// With 0 no placeholder is set, so the view keeps whatever it showed until delivery.
		if (loadingRes != 0) {
			setImageResource(loadingRes);
		}
		currentTask = new ImageUrlAsyncTask(this, failRes, mask, listener);
		// THREAD_POOL_EXECUTOR lets several views download in parallel instead of queuing on
		// AsyncTask's default serial executor.
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
}
