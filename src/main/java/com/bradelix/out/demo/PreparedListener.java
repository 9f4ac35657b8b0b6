/*
 * Runs when VideoView has prepared a video: it hands the MediaPlayer to the activity, records the
 * first video size, centres the VideoView and sizes the placeholder to the video's aspect ratio
 * across the screen width. It then makes the placeholder the tap target and clears its image.
 */
package com.bradelix.out.demo;

import android.media.MediaPlayer;
import android.widget.RelativeLayout;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final MyVideoActivity activity;

	PreparedListener(MyVideoActivity inst) {
		this.activity = inst;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		activity.mMediaPlayer = mediaplayer;
		if (activity.videoWidth == 0) {
			activity.videoWidth = mediaplayer.getVideoWidth();
		}
		if (activity.videoHeight == 0) {
			activity.videoHeight = mediaplayer.getVideoHeight();
		}

		activity.setTextureViewParams();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.default_video.getLayoutParams();
		if (activity.videoWidth == 0) {
			// A stream with no video width (audio only) keeps the placeholder's size.
		} else if (activity.isScreenChange()) {
			// In landscape, the screenHeight captured in onCreate is used as the width.
			layoutParams.width = activity.screenHeight;
			// Integer math: with a 1280x720 video and a 1080 screen side, the height is
			// 1080*720/1280 = 607.
			layoutParams.height = layoutParams.width * activity.videoHeight / activity.videoWidth;
		} else {
			layoutParams.width = activity.screenWidth;
			layoutParams.height = layoutParams.width * activity.videoHeight / activity.videoWidth;

		}
		activity.default_video.setLayoutParams(layoutParams);
		activity.default_video.setOnClickListener(activity);

		activity.default_video.setImageBitmap(null);
	}
}
