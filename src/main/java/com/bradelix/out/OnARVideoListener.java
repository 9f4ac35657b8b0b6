/*
 * Callback contract for video playback: preparation, progress ticks, completion, and errors by
 * code.
 */
package com.bradelix.out;

/**
 * Playback events of the full screen video, passed on by OnDistinguish.
 */
public interface OnARVideoListener
{
	void onCompletion();

	void onError(int error);

	void onPrepared();

	void onProgress(int current, int duration);
}
