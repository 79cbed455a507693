// Stand-in for com.lalongooo.videocompressor (video compressor library), which can't be had here.
package com.lalongooo.videocompressor.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

	// Makes the folder the callers write compressed videos to.
	public static void createApplicationFolder(Context context) {
		new File(Environment.getExternalStorageDirectory(), "VideoCompressor/Compressed Videos").mkdirs();
	}
}
