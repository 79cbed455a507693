/*
 * Answers every media store query with one DATA column, listing each path in images in list order,
 * whatever the uri, projection, selection or sort. Tests fill images and then register the
 * provider under the media authority. Writes change nothing: insert and getType return null, and
 * delete and update report 0 rows.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Host part: the device's media store (authority "media") with the files the test put in the gallery. */
public class Gallery extends ContentProvider {
	/**
	 * Static, so the paths a test adds are seen by the provider instance Robolectric creates.
	 */
	static final List<String> images = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		for (String path : images) {
			c.addRow(new Object[] { path });
		}
		return c;
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] args) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
