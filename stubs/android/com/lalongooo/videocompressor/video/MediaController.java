// Stand-in for com.lalongooo.videocompressor (video compressor library), which can't be had here.
package com.lalongooo.videocompressor.video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transcoding needs the device's codecs, so convertVideo copies the source to the destination,
 * reporting start, progress and end to the listener on the calling thread.
 */
public class MediaController {

	public interface VideoCompressListener {
		void onCompressStart();
		void onCompressProgress(long current, long max);
		void onCompressEnd();
	}

	private static MediaController instance;

	public static synchronized MediaController getInstance() {
		if (instance == null) {
			instance = new MediaController();
		}
		return instance;
	}

	// Returns once the copy is done; false when it failed.
	public boolean convertVideo(String sourcePath, String destinationPath, VideoCompressListener listener) {
		listener.onCompressStart();
		long max = new File(sourcePath).length();
		long current = 0;
		try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(destinationPath)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				current += n;
				listener.onCompressProgress(current, max);
			}
		} catch (IOException e) {
			return false;
		}
		listener.onCompressEnd();
		return true;
	}
}
