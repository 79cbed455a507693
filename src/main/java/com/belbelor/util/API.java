/*
 * Collects stateless helpers the screens share. Server replies go through stringToJSONObject and
 * then dueWithResponse before any field is read. Upload images go from compressImageFromFile
 * through getBitmapFromPath and compressImageToFile. Avatars and masks are cut with Porter-Duff
 * modes on a fresh ARGB bitmap. Most methods return null, an empty value or -1 on bad input rather
 * than throwing.
 */
package com.belbelor.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Static helpers: JSON parsing, reply checks, files, images, network, sharing, phone numbers.
 */
public class API {

	/** Folder for temporary files; set by MyApplication at start. */
	public static String TEMP_PATH = "";

	/** Longest side of a compressed upload image. */
	private static final int MAX_IMAGE_SIDE = 1280;

	/** Parses a JSON object; null for null, empty or bad input. */
	public static JSONObject stringToJSONObject(String str) {
		// Trimming first lets a body with surrounding whitespace or line breaks parse. Any parse
		// error is swallowed, so callers must check for null.
		if (str == null || str.trim().length() == 0)
			return null;
		try {
			return new JSONObject(str.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** Parses a JSON array; null for null, empty or bad input. */
	public static JSONArray stringToJSONArray(String str) {
		if (str == null || str.trim().length() == 0)
			return null;
		try {
			return new JSONArray(str.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Judges a server reply: true when it is a JSON object carrying "message", so the caller goes on
	 * to read it. Works with any (or a null) context.
	 */
	public static boolean dueWithResponse(Context context, JSONObject obj) {
		// A missing key and a JSON null under "message" both give false. After a true result,
		// callers can call getString("message") without that call failing.
		return obj != null && obj.has("message") && !obj.isNull("message");
	}

	/** Top-level keys of a JSON object in their order; nested values stay JSONObject/JSONArray. */
	public static Map<String, Object> getMapForJson(String str) {
		JSONObject obj = stringToJSONObject(str);
		if (obj == null)
			return null;
		// LinkedHashMap keeps the order that keys() yields. For {"a":1,"b":{}} the map holds a to
		// 1 and b to a JSONObject, and JSON null values stay as JSONObject.NULL.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, obj.opt(key));
		}
		return map;
	}

	/**
	 * A null list gives an empty string. [a, b, c] with "," gives a,b,c, with the separator only
	 * between items.
	 */
	public static String join(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0)
					sb.append(separator);
				sb.append(list.get(i));
			}
		}
		return sb.toString();
	}

	/** -1 when not connected, else the ConnectivityManager type (TYPE_WIFI is 1). */
	public static int getNetworkType(Context context) {
		// -1 is also returned for a null context or when the connectivity service is not
		// available.
		if (context == null)
			return -1;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected())
			return -1;
		return info.getType();
	}

	/** Creates the parent folders of a file. */
	public static void initFileAndDir(File file) {
		if (file == null)
			return;
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
	}

	/** Decodes an image scaled down to at most MAX_IMAGE_SIDE and writes it as JPEG to dest. */
	public static File compressImageFromFile(String srcPath, File dest) {
		if (srcPath == null || dest == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the width and height, so the size is known without loading
		// pixels. For an unreadable file both are -1, the sample stays 1 and the later decode
		// returns null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// The sample doubles only while halving again still leaves the long side at least
		// MAX_IMAGE_SIDE, so it is always a power of two. A 4000 px side reaches sample 2 (4000/2
		// = 2000), then 4000/4 = 1000 stops the loop, so the image is decoded at about 2000 px.
		while (side / (sample * 2) >= MAX_IMAGE_SIDE)
			sample *= 2;
		Bitmap bitmap = getBitmapFromPath(srcPath, sample);
		if (bitmap == null)
			return null;
		File ret = compressImageToFile(bitmap, dest);
		// Only the written file is returned, so the decoded bitmap is recycled here.
		bitmap.recycle();
		return ret;
	}

	/** Writes a bitmap as JPEG; returns dest, or null on failure. */
	public static File compressImageToFile(Bitmap bitmap, File dest) {
		if (bitmap == null || dest == null)
			return null;
		initFileAndDir(dest);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			// The image is written as JPEG at quality 80. A false return from compress means
			// nothing usable was written.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out))
				return null;
			out.flush();
			return dest;
		} catch (Exception e) {
			return null;
		} finally {
			// The stream is closed on every path and a close failure is ignored, so the result
			// already chosen stands.
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	public static Bitmap getBitmapFromPath(String path, int sampleSize) {
		if (path == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Values below 1 are raised to 1, which decodes at full size.
		opts.inSampleSize = Math.max(1, sampleSize);
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Round (circle) crop of the bitmap's centre square, for avatars. */
	public static Bitmap ImageToRoundCorner(Context context, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A radius of half the side turns the square into a circle. context is not read.
		return roundCorner(bitmap, side, side / 2f);
	}

	/** Rounded corners with the given radius in pixels (capped to a circle). */
	public static Bitmap ImageToRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null)
			return null;
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The radius is capped at half the side, so asking for 50 on a 60 px image gives 30.
		return roundCorner(bitmap, side, Math.min(pixels, side / 2f));
	}

	private static Bitmap roundCorner(Bitmap bitmap, int side, float radius) {
		// The size is at least 1 px, since a zero-sized bitmap cannot be created.
		Bitmap output = Bitmap.createBitmap(Math.max(side, 1), Math.max(side, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, side, side);
		// The rounded square is drawn first as the shape. SRC_IN then keeps the bitmap only where
		// that shape has alpha, which leaves the corners transparent.
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Takes the centre square of the source: a 300 x 200 image gives side 200, left 50 and top
		// 0.
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		return output;
	}

	/** Crops src (centre, scaled) to the mask's size and keeps only the mask's opaque part. */
	public static Bitmap maskImage(Bitmap src, Bitmap mask) {
		if (src == null || mask == null)
			return src;
		int w = mask.getWidth(), h = mask.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The larger ratio makes the source cover the whole mask, like a centre crop. A 100 x 100
		// mask over a 400 x 200 source gives scale 0.5 and a 200 x 200 crop at left 100, top 0.
		float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
		int cw = Math.round(w / scale), ch = Math.round(h / scale);
		int left = (src.getWidth() - cw) / 2, top = (src.getHeight() - ch) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + cw, top + ch), new Rect(0, 0, w, h), paint);
		// DST_IN keeps what is already drawn only where the mask is opaque, weighted by the mask's
		// alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);
		return output;
	}

	/** Local file of a downloaded video: TEMP_PATH/<md5 of url>.mp4. */
	public static String getVideoPath(Context context, String url) {
		// context is not read; the file name is built from url alone.
		return TEMP_PATH + "/" + MD5.getMD5(url) + ".mp4";
	}

	/** MediaStore.Video row for saving a video file to the gallery. */
	public static ContentValues getVideoContentValues(Context context, File file, long time) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, file.getName());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		// time is in milliseconds. DATE_TAKEN stores it as is, while DATE_MODIFIED and DATE_ADDED
		// take seconds, hence the division by 1000.
		values.put(MediaStore.Video.Media.DATE_TAKEN, time);
		values.put(MediaStore.Video.Media.DATE_MODIFIED, time / 1000);
		values.put(MediaStore.Video.Media.DATE_ADDED, time / 1000);
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, file.length());
		return values;
	}

	/** Shares a web page to WeChat through ShareSDK. */
	public static void showShare(Context context, String title, String url, String content) {
		// The SDK is initialised before the platform is looked up. When the platform is not
		// available, nothing is shared and no error is reported.
		ShareSDK.initSDK(context);
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.title = title;
		sp.text = content;
		sp.url = url;
		sp.setShareType(Platform.SHARE_WEBPAGE);
		Platform platform = ShareSDK.getPlatform(Wechat.NAME);
		if (platform != null)
			platform.share(sp);
	}

	/** Keeps digits (and a leading +), then drops a +86 / 0086 / 86 country prefix of a mobile. */
	public static String formatPhoneNumber(String number) {
		if (number == null)
			return "";
		// Every non-digit is removed, including +, spaces and dashes. "+86 138-0000-0000" becomes
		// 8613800000000, which has 13 digits, so the 86 is dropped to give 13800000000. A bare 86
		// prefix is dropped only at that length, so shorter numbers starting with 86 are kept.
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.startsWith("0086"))
			digits = digits.substring(4);
		else if (digits.startsWith("86") && digits.length() == 13)
			digits = digits.substring(2);
		return digits;
	}

	/** True for a dialable number: 3 to 20 digits once spaces, dashes and a country code are removed. */
	public static boolean checkPhoneNumber(String number) {
		// The raw text may hold only digits, spaces, brackets, dashes and one leading +. Letters
		// or other signs fail here, before the digit count is checked.
		if (number == null || !number.trim().matches("\\+?[0-9 ()-]+"))
			return false;
		return formatPhoneNumber(number).matches("[0-9]{3,20}");
	}

	/** Copy of the array without the item at position. */
	public static JSONArray removeFromJsonArray(JSONArray array, int position) {
		if (array == null)
			return null;
		// A new array is built, so the input is left as it is. A position outside 0..length-1
		// gives a full copy.
		JSONArray ret = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != position)
				ret.put(array.opt(i));
		}
		return ret;
	}
}
