/*
 * Takes VideoLoadThread's SetVideoUrl message on the activity's thread and passes the path or URL,
 * plus the source type, to setVideoUrl.
 */
package com.bradelix.out.demo;

import android.os.Handler;
import android.os.Message;

class VideoUrlHandler extends Handler {
	final MyVideoActivity activity;

	VideoUrlHandler(MyVideoActivity inst) {
		this.activity = inst;
	}

	@Override
	public void handleMessage(Message msg) {
		// 设置视频地址
		if (msg.what == activity.SetVideoUrl) {
			activity.setVideoUrl((String) msg.obj, msg.arg1);

		}
	}

}
