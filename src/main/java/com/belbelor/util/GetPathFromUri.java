package com.belbelor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a picked content:// or file:// Uri into a local file path. */
public class GetPathFromUri {

	/** Local path of the Uri: file path, MediaStore DATA column, or else a copy in API.TEMP_PATH; null if none. */
	public static String getPath(Context context, Uri uri) {
		if (context == null || uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme()))
			return null;

		Cursor cursor = null;
		try {
			// Exceptions from providers without this column are swallowed so the copy fallback
			// still runs.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// A path that isn't on disk falls through to the copy below.
				if (path != null && new File(path).exists())
					return path;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Reached when the cursor is empty, the column is null, the file is missing or the query
		// threw.
		return copyToTemp(context, uri);
	}

	/** A file:// Uri for the picked Uri, or null when no local file can be had. */
	public static Uri formatUri(Context context, Uri uri) {
		String path = getPath(context, uri);
		if (path == null || !new File(path).exists())
			return null;
		return Uri.fromFile(new File(path));
	}

	private static String copyToTemp(Context context, Uri uri) {
		String type = context.getContentResolver().getType(uri);
		// Any video MIME type gives .mp4; everything else, including an unknown type, gives .jpg.
		String ext = type != null && type.startsWith("video") ? ".mp4" : ".jpg";
		// The name comes from the MD5 of the Uri string, so picking the same Uri again overwrites
		// the same temp file instead of adding one.
		File dest = new File(API.TEMP_PATH + "/pick_" + MD5.getMD5(uri.toString()) + ext);
		API.initFileAndDir(dest);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return dest.getAbsolutePath();
		} catch (Exception e) {
			// The partial file is removed so a truncated copy is never returned later.
			dest.delete();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}
