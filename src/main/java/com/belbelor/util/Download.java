/*
 * Streams one URL to disk on a background thread and reports progress to a listener on the main
 * thread. start() spawns a thread that runs download(). That method writes into the .tmp sibling
 * and replaces the destination with it only when the copy finishes without stop(). Every listener
 * call goes through post(), which hops to the main looper and drops events once mStopped is set.
 * mRunning and mStopped are volatile because the worker thread and callers on other threads both
 * read and write them.
 */
package com.belbelor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL on a worker thread into "<dest minus extension>.tmp", renamed to dest when
 * complete. Listener calls arrive on the main thread.
 */
public class Download {

	public interface MyDownloadListener {
		void onDownloadStart(String url);
		void onDownloadComplete(String url);
		void onDownloadError(String url);
		void onDownloadUpdate(String url, int percent);
	}

	private final String mUrl;
	private final File mDestFile;
	private final File mTmpFile;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MyDownloadListener mListener;
	private volatile boolean mRunning = false;
	private volatile boolean mStopped = false;

	public Download(Context context, String url, String destPath) {
		mUrl = url;
		mDestFile = new File(destPath);
		int dot = destPath.lastIndexOf(".");
		// The extension is dropped only when the last dot comes after the last slash, so a dot in
		// a directory name is kept: "/a/c.mp4" gives "/a/c.tmp", "/a.b/c" gives "/a.b/c.tmp".
		mTmpFile = new File((dot > destPath.lastIndexOf("/") ? destPath.substring(0, dot) : destPath) + ".tmp");
	}

	public void setDownloadListener(MyDownloadListener listener) {
		mListener = listener;
	}

	/** Starts the download unless it is already running. */
	public synchronized void start() {
		// mRunning stays true until the worker finishes, so a second start() during a download is
		// ignored; synchronized keeps two callers from both passing this check.
		if (mRunning)
			return;
		mRunning = true;
		// Clearing mStopped lets a stopped download be started again once its worker has ended.
		mStopped = false;
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	/** Stops a running download; no more listener calls follow. */
	public void stop() {
		// Only sets the flag; the worker sees it at its next loop check.
		mStopped = true;
	}

	private void download() {
		// The start event is posted before any network work, so the listener hears of the start
		// even when the connection then fails.
		post(0, 0);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			// getContentLength() is -1 when the server sends no length; total then stays
			// non-positive, every percent is 0 and no update events are posted.
			long total = conn.getContentLength();
			API.initFileAndDir(mTmpFile);
			in = conn.getInputStream();
			out = new FileOutputStream(mTmpFile);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = 0, n;
			// The loop ends on stop() or when read() returns -1 at end of stream.
			while (!mStopped && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				// Example: 50,000 of 200,000 bytes gives 25; an update is posted only when the
				// whole percent changes.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (percent != lastPercent) {
					lastPercent = percent;
					post(3, percent);
				}
			}
			// The stream is closed and nulled before the rename so the file is complete on disk
			// and finally doesn't close it twice.
			out.close();
			out = null;
			// Success needs no stop, the old destination deleted or absent, and a successful
			// rename; any false leaves ok false so the tmp file is removed below.
			ok = !mStopped && (mDestFile.delete() || !mDestFile.exists()) && mTmpFile.renameTo(mDestFile);
		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
		if (!ok)
			mTmpFile.delete();
		// mRunning is cleared before the final event is posted, so onDownloadComplete or
		// onDownloadError can call start() again.
		mRunning = false;
		// The 100 is ignored by the complete and error events, which carry no percent.
		post(ok ? 1 : 2, 100);
	}

	/** 0 start, 1 complete, 2 error, 3 update; nothing after stop(). */
	private void post(final int what, final int percent) {
		mHandler.post(new Runnable() {
			public void run() {
				// The check runs when the event is delivered, not when it is posted, so stop()
				// also cancels events already queued.
				if (mListener == null || mStopped)
					return;
				switch (what) {
				case 0: mListener.onDownloadStart(mUrl); break;
				case 1: mListener.onDownloadComplete(mUrl); break;
				case 2: mListener.onDownloadError(mUrl); break;
				// Any code other than 0 to 2 is treated as an update.
				default: mListener.onDownloadUpdate(mUrl, percent); break;
				}
			}
		});
	}
}
