/*
 * Callbacks VideoPlayerHelper makes after asynchronous preparation succeeds, or when a load or
 * playback error occurs.
 */
package com.bradelix.VideoPlayback;

/**
 * Told when the video a VideoPlayerHelper loads is prepared, or fails.
 */
public interface OnVideoPlayerHelperListener {
	void onVideoPlayerHelperError();

	void onVideoPlayerHelperPrepared();
}
