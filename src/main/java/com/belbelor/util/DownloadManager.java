/*
 * Tracks file downloads by URL, with one Download object per URL, and relays that object's
 * callbacks to a single outside listener. startDownload creates and registers an item whose
 * Download reports back through the MyDownloadListener methods here. Those methods drop finished
 * or failed items from the list and keep the last known percentage per URL in a JSON object.
 * getDownloadStatus combines that list with the presence of the destination file and a sibling
 * ".tmp" file, and getDownloadProgress reads the stored percentage.
 */
package com.belbelor.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager implements Download.MyDownloadListener {	
	/**
	 * Codes returned by getDownloadStatus.
	 */
	public static int DOWNLOAD_ERROR = -2;
	public static int DOWNLOAD_UNKNOWN = -1;
	public static int DOWNLOAD_PROCESS = 0;
	public static int DOWNLOAD_COMPLETE = 1;
	
	private Context mContext = null;	
	private DownloadUpdateListener downloadlistener;	
	/**
	 * Active downloads. startDownload reuses an existing entry for the same URL, so each URL
	 * appears at most once.
	 */
	private List<DownloadItem> downloadItemList = new ArrayList<DownloadItem>();
	/**
	 * Maps each URL to its last reported percent; the callbacks write it and getDownloadProgress
	 * reads it.
	 */
	private JSONObject downloadProgressObj = new JSONObject();
		
	public DownloadManager(Context c) {
		mContext = c;
	}
	
	/**
	 * Linear scan by exact URL match; returns null when the URL is not being tracked.
	 */
	public DownloadItem getDownloadItem(String downloadUrl) {
		DownloadItem item = null;
		for(int i=0; i<downloadItemList.size(); i++) {
			if(downloadItemList.get(i).downloadUrl.equals(downloadUrl))
				item = downloadItemList.get(i);
		}
		return item;
	}
	public void startDownload(String downloadUrl, String destFilePath, int callbackindex){
		if(downloadUrl == null || downloadUrl.length() <= 0) 
			return ;
		if(destFilePath == null || destFilePath.length() <= 0)
			return ;
		File downloadFile = new File(destFilePath);
		// An existing destination file counts as already downloaded, so nothing starts.
		if(downloadFile.exists()) 
			return;
		try{
			DownloadItem item = getDownloadItem(downloadUrl);
			// A repeated call for a tracked URL restarts that same Download and keeps its first
			// callbackIndex; the new index passed in is not applied.
			if(item == null) {
				item = new DownloadItem(downloadUrl, destFilePath, true, callbackindex);
				item.download.setDownloadListener(this);
				item.callbackIndex = callbackindex;
				downloadItemList.add(item);
			}
			item.download.start();

		}catch(Exception e){
			
		}
	}
	public void stopDownload(String downloadUrl) {
		try{
			DownloadItem item = getDownloadItem(downloadUrl);
			if(item != null) {
				item.download.stop();
				// Removing the item means a later startDownload builds a fresh one.
				downloadItemList.remove(item); 
			}
		}catch(Exception e){
		
			
		}
	}
	public int getDownloadStatus(String downloadUrl, String destFilePath){
		// Swaps the extension for ".tmp", e.g. "/sd/v/clip.mp4" gives "/sd/v/clip.tmp".
		// destFilePath must contain a '.', because lastIndexOf returns -1 otherwise and substring
		// throws.
		String tmpFilePath = destFilePath.substring(0, destFilePath.lastIndexOf(".")) + ".tmp";
		
		int ret = DOWNLOAD_UNKNOWN;
		DownloadItem item = getDownloadItem(downloadUrl);
		
		// Checks run in order: bad URL, then finished file, then tracked item with a temp file. A
		// temp file for an untracked URL still yields DOWNLOAD_UNKNOWN.
		if(downloadUrl == null || downloadUrl.length() == 0) {
			ret = DOWNLOAD_ERROR;
		}else if(new File(destFilePath).exists()){
			ret = DOWNLOAD_COMPLETE;
		}else if(item != null && new File(tmpFilePath).exists()) {
			ret = DOWNLOAD_PROCESS;
		}else {
			ret = DOWNLOAD_UNKNOWN;
		}
		return ret;
	}
	public int getDownloadProgress(String downloadUrl){
		// Yields 0 for a URL never started or whose entry was removed after an error; after
		// completion, 100 stays stored.
		int progress = 0;
		try {
			progress = downloadProgressObj.getInt(downloadUrl);
		} catch (JSONException e) {
		}
		return progress;
	}
	/**
	 * Declared as an inner (non-static) class so its constructor can hand the outer mContext to
	 * Download.
	 */
	public class DownloadItem{
		public String downloadUrl;
		public String destFilePath;
		
		public Download download;
		public int callbackIndex;
		
		public DownloadItem(String url, String filepath, boolean replace, int callbackindex){
			downloadUrl = url;
			destFilePath = filepath;
			callbackIndex = callbackindex;
			download = new Download(mContext, url, filepath);
		}		
	}
	/**
	 * 	MyDownloadListener
	 */
	@Override
	public void onDownloadStart(String downloadUrl) {
		if(downloadlistener != null)
			downloadlistener.onDownloadStart(downloadUrl);
		try {
			downloadProgressObj.put(downloadUrl, 0);
		} catch (JSONException e) {
		}
	}

	@Override
	public void onDownloadComplete(String downloadUrl) {	
		// The item is dropped before the listener runs. A callbackIndex of -1 tells the listener
		// the URL was not tracked, for example after stopDownload.
		DownloadItem item = getDownloadItem(downloadUrl);
		if(item != null) {
			downloadItemList.remove(item);
		}
		if(downloadlistener != null)
			downloadlistener.onDownloadComplete(downloadUrl, item != null ? item.callbackIndex : -1);
		try {
			downloadProgressObj.put(downloadUrl, 100);
		} catch (JSONException e) {
		}		
	}

	@Override
	public void onDownloadError(String downloadUrl) {		
		DownloadItem item = getDownloadItem(downloadUrl);
		if(item != null) {
			downloadItemList.remove(item);
		}
		if(downloadlistener != null)
			downloadlistener.onDownloadError(downloadUrl);
		// Removing the entry rather than zeroing it makes getDownloadProgress fall back to 0.
		downloadProgressObj.remove(downloadUrl);
	}

	@Override
	public void onDownloadUpdate(String downloadUrl, int progress) {
		try {
			downloadProgressObj.put(downloadUrl, progress);
		} catch (JSONException e) {
		}
		if(downloadlistener != null)
			downloadlistener.onDownloadUpdate(downloadUrl, progress);
	}
	
	public void setDownloadUpdateListener(DownloadUpdateListener lis) {
		downloadlistener = lis;
	}
	
	/**
	 * DownloadUpdateListener
	 */
	public interface DownloadUpdateListener {
        public void onDownloadStart(String url);
        public void onDownloadComplete(String url, int callbackIndex);
        public void onDownloadUpdate(String url, int progress);
        public void onDownloadError(String url);
	}

}
