/*
 * doInBackground takes the image from a shared in-memory cache keyed by URL, or else reads it over
 * HTTP or from a file and decodes it with subsampling. It caches the plain bitmap, then applies
 * the optional mask. onPostExecute passes the result to deliver(), which sets it, or the failure
 * drawable, on the view and calls the listener. getCached, applyMask and deliver are static and
 * can be used without running a task.
 */
package com.belbelor.util.view.webImageview;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.belbelor.util.API;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads one image (http(s) URL or local file path) off the UI thread, masks it if a mask is given,
 * and sets it on the view; the listener is then called on the UI thread with that view.
 */
public class ImageUrlAsyncTask extends AsyncTask<String, Void, Bitmap> {

	public interface OnImageLoadedListener {
		void onImageLoaded(ImageView view, Bitmap bitmap);
	}

	private static final int MAX_SIDE = 2048;

	// Decoded images by URL, unmasked.
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final ImageView view;
	private final int failRes;
	private final Bitmap mask;
	private final OnImageLoadedListener listener;

	public ImageUrlAsyncTask(ImageView view, int failRes, Bitmap mask, OnImageLoadedListener listener) {
		this.view = view;
		this.failRes = failRes;
		this.mask = mask;
		this.listener = listener;
	}

	public static Bitmap getCached(String url) {
		return cache.get(url);
	}

	public static Bitmap applyMask(Bitmap bitmap, Bitmap mask) {
		if (bitmap == null || mask == null) {
			return bitmap;
		}
		try {
			Bitmap masked = API.maskImage(bitmap, mask);
			// A null result or an exception from masking falls back to the unmasked bitmap, so a
			// mask problem never becomes a load failure.
			return masked != null ? masked : bitmap;
		} catch (Exception e) {
			return bitmap;
		}
	}

	/** Shows the bitmap, or the failure drawable when it is null, then calls the listener. */
	public static void deliver(ImageView view, Bitmap bitmap, int failRes, OnImageLoadedListener listener) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (failRes != 0) {
			view.setImageResource(failRes);
		}
		if (listener != null) {
			// The listener is also called on failure, with a null bitmap.
			listener.onImageLoaded(view, bitmap);
		}
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String url = urls[0];
		Bitmap bitmap = cache.get(url);
		if (bitmap == null) {
			bitmap = load(url);
			if (bitmap != null) {
				// Only unmasked bitmaps are cached, so one URL can be shown with different masks;
				// failures aren't cached and are retried on the next call.
				cache.put(url, bitmap);
			}
		}
		return applyMask(bitmap, mask);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		deliver(view, bitmap, failRes, listener);
	}

	private static Bitmap load(String url) {
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				// Any status other than 200 counts as a failure.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The whole body is held in memory so it can be decoded twice, once for size and once
			// for pixels.
			byte[] data = out.toByteArray();

			// Large images are subsampled so the longer side stays within MAX_SIDE.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Example: a 5000-pixel-wide image is still above 2048 at sample 1 (5000) and 2
			// (2500), but not at 4 (1250), so sample is 4. If the bounds decode failed, outWidth
			// is -1 and sample stays 1.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			// Fresh options turn inJustDecodeBounds off, so this decode returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
