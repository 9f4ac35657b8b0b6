/*
 * A lazily made static MediaPlayer under the class lock: prepareAsync reloads it with a new
 * source, and stop releases it so that the next call makes a fresh one.
 */
package com.bradelix.media;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Holds the one audio player the audio widgets share.
 */
public class AudioEngine {
	private static MediaPlayer mediaPlayer;

	public static synchronized MediaPlayer getMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	/** Starts preparing the sound at url on the shared player. */
	public static synchronized void prepareAsync(String url) {
		MediaPlayer player = getMediaPlayer();
		try {
			// reset returns the player to idle, where setDataSource is allowed whatever the
			// previous state was.
			player.reset();
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("AudioEngine", "cannot load " + url, e);
		}
	}

	/** Stops and releases the shared player; a widget may already have released it. */
	public static synchronized void stop() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			// already stopped or released
		}
		// Release runs even when stop threw.
		mediaPlayer.release();
		mediaPlayer = null;
	}
}
