/*
 * Shows the activity's replay button when playback reaches the end and sets its state to STOP, so
 * the next tap on the video replays it.
 */
package com.bradelix.out.demo;

import android.media.MediaPlayer;
import android.view.View;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final MyVideoActivity activity;

	CompletionListener(MyVideoActivity inst) {
		this.activity = inst;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		activity.btn_replay.setVisibility(View.VISIBLE);

		activity.state = VideoState.STOP;

	}
}
