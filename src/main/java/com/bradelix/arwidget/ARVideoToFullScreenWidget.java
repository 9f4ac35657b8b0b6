/*
 * Shows the shared engine video with a loading indicator. A touch on the video opens the player's
 * current movie URL in a full-screen activity. init must precede onWidgetCreate, because creation
 * uses the stored Context and loading view. render hides the indicator once the player reports
 * PLAYING. Disappearance pauses the shared player and marks the widget deletable.
 */
package com.bradelix.arwidget;

import HSAR.STATUS;

import android.content.Context;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.arview.ARLoadingView;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.media.MediaEngine;
import com.bradelix.out.demo.MyVideoActivity;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

/** 
 * ARVideoToFullScreenWidget widget表示点击视频后全屏播放
 */
public class ARVideoToFullScreenWidget extends ARWidget implements ARViewTouchEventListener { 


    public String themeID;//主题ID
    public String templateID;//模板文件夹
    public String url;//跳转URl
    public Context mContext;
    private ARLoadingView loadView;

    VideoPlayerHelper videoPlayerHelper = null;
  

    private ARVideo arVideo = null;

    public float videoRatio = 1.0f;

    @Override
    public void init(Context context) {
        mContext = context;
        loadView = new ARLoadingView(mContext);
    }

    @Override
    public void onWidgetDetected() {

    }

    @Override
    public void onWidgetCreate() {
        videoPlayerHelper = MediaEngine.instance().getVideoPlayer();
        arVideo = new ARVideo();
        arVideo.bIsTouchEnable = true;
        arVideo.bIsAnimationOn = false;
        arVideo.videoRatio = videoRatio;
        arVideo.mVideoPlayerHelper = videoPlayerHelper;
        // Starts paused, so the indicator stays until render sees PLAYING.
        videoPlayerHelper.pause();
        arVideo.setARViewTouchEventListener(new ARViewTouchEventListener() {
            @Override
            public void onTouchUp() {
            }

            @Override
            public void onTouchDown() {
            	// Passes the URL currently loaded in the shared player, with false as given, to
            	// the full-screen activity. The AR view itself keeps its state.
            	MyVideoActivity.palyVideoWithUrl(mContext, videoPlayerHelper.mMovieUrl, false);
            }
        });
        addSubARView(arVideo);
        loadView.setScale(0.5f);
        addSubARView(loadView);
    }
    
    public boolean isTouchInSideWhenPlaying() {
		// True only when the hit point lies inside the video and the player is PLAYING.
		return ((arVideo.isPointInside(intersectionPoint[0],intersectionPoint[1]))&&videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING);
	}

	public boolean isTouchOutSideWhenDisappear() {
		// True when the hit point lies outside the video and the recognition result reports
		// DISAPPEAR.
		return (!arVideo.isPointInside(intersectionPoint[0],intersectionPoint[1])&&result.mStatus == STATUS.DISAPPEAR);
	}

    @Override
    public void render(GL10 gl) {
    	if(videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING) {
            // Nothing here clears the flag again, so the indicator stays hidden after playback
            // starts.
            loadView.bIsHidden = true;
        }
        super.render(gl);
    }

    @Override
    public void onWidgetDisappear() {
        MediaEngine.instance().getVideoPlayer().pause();
        setDeletable(true);
    }

    @Override
    public void onWidgetDestroy() {
        videoPlayerHelper = null;
        arVideo = null;

    }


    @Override
    public void onTouchUp() {
        setDeletable(true);
    }


    @Override
    public void onTouchDown() {
        SystemOut.print("onTouchDown");
    } 

}
