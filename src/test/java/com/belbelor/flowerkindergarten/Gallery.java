/*
 * A ContentProvider registered under the media authority, so that pictures the app saves go into
 * memory. Each insert makes a numbered row, keeps a copy of its values, and picks a cache file for
 * the row's data. The insert also registers that file as the output stream Robolectric's resolver
 * gives out for the row's uri. Tests read rows and files directly after the app has saved.
 */
package com.belbelor.flowerkindergarten;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Test fixture: the device's media store ("media" authority) where the app saves pictures and videos. */
public class Gallery extends ContentProvider {

	/**
	 * Values of each row by uri, kept in insertion order.
	 */
	public final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
	/**
	 * The file that receives the bytes written for each row, in insertion order, so the first
	 * saved picture comes first.
	 */
	public final Map<Uri, File> files = new LinkedHashMap<>();

	public static Gallery install() {
		return Robolectric.setupContentProvider(Gallery.class, "media");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
		// Copies the values, so later changes to the caller's object do not alter the stored row.
		rows.put(row, new ContentValues(values));
		// The file name carries the row id, for example gallery-1 in the cache dir.
		final File f = new File(getContext().getCacheDir(), "gallery-" + row.getLastPathSegment());
		files.put(row, f);
		// Robolectric's resolver hands out streams registered for a uri (a file descriptor can't be closed here).
		Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
			try {
				return new FileOutputStream(f);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only rows this provider inserted can be updated. Any other uri reports 0 rows.
		if (!rows.containsKey(uri)) {
			return 0;
		}
		// Merges the new values into the stored row, replacing keys that are already there.
		rows.get(uri).putAll(values);
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reports 1 when a row existed and 0 otherwise. The row's entry in files is left in place.
		return rows.remove(uri) != null ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
