/*
 * Wraps one MediaPlayer for a video screen, sending state codes to the callback Handler and
 * driving an optional SeekBar and time label. playUrl() resets and prepares asynchronously;
 * onPrepared starts playback and begins a 500 ms progress loop on the main looper. The prepared
 * flag gates every call that needs a prepared player. released makes the object unusable once
 * stop() has released the MediaPlayer, so playing again needs a new Player.
 */
package com.belbelor.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * MediaPlayer wrapper for the video screen. Messages sent to callback: 0 started (video size
 * known), 1 paused, 3 playing, 4 completed, 5 stopped or failed.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public MediaPlayer mediaPlayer;
	public SeekBar skbProgress;
	public TextView timeText;
	public Handler callback;

	private SurfaceHolder holder;
	/**
	 * True only between onPrepared and the next reset, error or stop; play, seekTo and progress
	 * updates do nothing while false.
	 */
	private boolean prepared = false;
	private boolean released = false;
	private final Handler progressHandler = new Handler(Looper.getMainLooper());
	private final Runnable progressTask = new Runnable() {
		public void run() {
			updateProgress();
			// The task reschedules itself only while prepared, so the loop ends by itself after an
			// error or stop.
			if (!released && prepared)
				progressHandler.postDelayed(this, 500);
		}
	};

	public Player() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	public void setDisplay(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		if (!released) {
			try {
				mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
			}
		}
	}

	/** Plays a local file or URL from the start. */
	public void playUrl(String path) {
		if (released)
			return;
		try {
			prepared = false;
			// reset() returns the player to idle, so playUrl can be called again on a player that
			// is playing or in error.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			// A holder given earlier through setDisplay is attached here.
			if (holder != null)
				mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// A bad path or state is reported as code 5, like a playback error.
			send(5);
		}
	}

	public boolean isPlaying() {
		try {
			return !released && prepared && mediaPlayer.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	public void play() {
		if (released || !prepared)
			return;
		mediaPlayer.start();
		// Removing before posting keeps a single progress loop even when play() is called
		// repeatedly.
		progressHandler.removeCallbacks(progressTask);
		progressHandler.post(progressTask);
		send(3);
	}

	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			send(1);
		}
	}

	public void seekTo(int msec) {
		if (!released && prepared)
			mediaPlayer.seekTo(msec);
	}

	/** Stops and releases the player; later calls do nothing. */
	public void stop() {
		if (released)
			return;
		released = true;
		prepared = false;
		progressHandler.removeCallbacks(progressTask);
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
		}
		// release() is outside the try so it runs even when stop() throws in an invalid state.
		mediaPlayer.release();
		send(5);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (released)
			return;
		prepared = true;
		mp.start();
		if (skbProgress != null)
			skbProgress.setMax(Math.max(mp.getDuration(), 0));
		progressHandler.removeCallbacks(progressTask);
		progressHandler.post(progressTask);
		// 0 makes the screen size the surface from the video, so it needs a known width.
		send(mp.getVideoWidth() > 0 ? 0 : 3);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A last update before code 4 so the bar and label show the final position.
		updateProgress();
		send(4);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared = false;
		send(5);
		// Returning true marks the error as handled, so MediaPlayer doesn't also call
		// onCompletion.
		return true;
	}

	private void updateProgress() {
		if (released || !prepared)
			return;
		int position = mediaPlayer.getCurrentPosition();
		int duration = Math.max(mediaPlayer.getDuration(), 0);
		if (skbProgress != null)
			skbProgress.setProgress(position);
		if (timeText != null)
			timeText.setText(formatTime(position) + "/" + formatTime(duration));
	}

	private static String formatTime(int msec) {
		// Example: 125,400 ms is 125 s, printed "02:05"; minutes aren't capped, so 90 minutes
		// prints "90:00".
		int sec = msec / 1000;
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	private void send(int what) {
		if (callback != null)
			callback.sendEmptyMessage(what);
	}
}
