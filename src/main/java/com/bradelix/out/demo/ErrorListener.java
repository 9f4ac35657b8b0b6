/*
 * On any player error, sets the activity's state to STOP and returns false, so the error counts as
 * not handled here.
 */
package com.bradelix.out.demo;

import android.media.MediaPlayer;

class ErrorListener implements MediaPlayer.OnErrorListener {
	final MyVideoActivity activity;

	ErrorListener(MyVideoActivity inst) {
		this.activity = inst;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		activity.state = VideoState.STOP;
		return false;
	}
}
