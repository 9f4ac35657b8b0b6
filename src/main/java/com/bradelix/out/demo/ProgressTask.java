/*
 * Timer task that, while the prepared player is playing, reports its current position and duration
 * in milliseconds to the OnDistinguish singleton; at other times each run does nothing.
 */
package com.bradelix.out.demo;

import com.bradelix.out.OnDistinguish;

import java.util.TimerTask;

class ProgressTask extends TimerTask {
	final MyVideoActivity activity;

	ProgressTask(MyVideoActivity inst) {
		this.activity = inst;
	}

	@Override
	public void run() {
		if (activity.mVideoView != null && activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying()) {
			int currentPosition = activity.mMediaPlayer.getCurrentPosition();
			int duration = activity.mMediaPlayer.getDuration();
			OnDistinguish.getInstance().onPregress(currentPosition, duration);
		}

	}
}
