/*
 * Background thread that turns a source and id into a URL through GetVedioUrl and posts it to the
 * activity's mHandler as a SetVideoUrl message. If a saved file exists for the same source and id,
 * its path is sent instead of the remote URL. A null URL or any exception sends nothing.
 */
package com.bradelix.out.demo;

import android.os.Message;

import com.bradelix.net.GetVedioUrl;
import com.bradelix.utils.FilePath;

import java.io.File;

class VideoLoadThread extends Thread {
	final MyVideoActivity activity;
	
	private final String source;

	private final String id;

	VideoLoadThread(MyVideoActivity inst, String source, String id) {
		this.activity = inst;
		this.source = source;
		this.id = id;
	}

	@Override
	public void run() {
		String url;
		try {
			url = GetVedioUrl.getVedioUrl(source, id);
			if (url != null) {
				Message message = new Message();
				// 设置视频地址
				message.what = activity.SetVideoUrl;
				// 如果之前下载过就使用SD卡上的视频
				String videoPath = FilePath.oppoar_video_ + "temp/" + source + "_" + id + ".mp4";

				boolean isExist = new File(videoPath).exists();

				if (isExist) {
					message.obj = videoPath;
				} else {
					message.obj = url;
				}

				if ("cysavan".equals(source)) {
					message.arg1 = 0;
				} else if ("letv".equals(source)) {
					message.arg1 = 1;
				}
				activity.mHandler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
