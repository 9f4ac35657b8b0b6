/*
 * Handler in a static field of MyVideoActivity: a PlayVideo message carrying a list of Contents
 * starts MyVideoActivity from curActivity with the first entry's id and source, always with the OK
 * button flag set, and applies the enter animation.
 */
package com.bradelix.out.demo;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bradelix.data.Contents;
import com.bradelix.out.util.ResourceIdByName;

import java.util.List;

class ShowVideoHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    
		// 播放视频
		if (msg.what == MyVideoActivity.PlayVideo) {

			// msg.obj must be a non-empty List<Contents>; the cast is not checked.
			List<Contents> contents = (List<Contents>) msg.obj;

			String videoId = contents.get(0).getData().getId();
			String videoSource = contents.get(0).getData().getSource();
			
			// curActivity must already be set by palyVideo when such a message arrives.
			Intent intent = new Intent(MyVideoActivity.curActivity, MyVideoActivity.class);
			intent.putExtra("videoId", videoId);
			intent.putExtra("videoSource", videoSource);
			intent.putExtra("isShowOkBtn", true);
			MyVideoActivity.curActivity.startActivity(intent);
			int pushDownInAnimationID = ResourceIdByName.getResourseIdByName("com.bradelix.out", "anim",
                    "video_enter");
            MyVideoActivity.curActivity.overridePendingTransition(pushDownInAnimationID, 0);

		} else if (msg.what == MyVideoActivity.ShowToast) {
			// 显示 Toast
		    if (MyVideoActivity.curActivity != null && !MyVideoActivity.curActivity.isFinishing()) {
		    }
		}
	}
}
