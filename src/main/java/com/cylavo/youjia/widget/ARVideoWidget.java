/*
 * Overlays a video on the recognised target, using the player shared through MediaEngine, together
 * with a half-scale loading indicator. onWidgetCreate builds the ARVideo, passes it the ratio and
 * player helper, and pauses the player; the video's own touch handler does nothing. render hides
 * the indicator once the player state is PLAYING and then draws the views through the superclass.
 * init must precede onWidgetCreate, and render needs the helper assigned there.
 */
package com.cylavo.youjia.widget;

import HSAR.STATUS;

import android.content.Context;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.arview.ARLoadingView;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.media.MediaEngine;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

public class ARVideoWidget extends ARWidget implements
		ARViewTouchEventListener {
	public Context mContext;
	private VideoPlayerHelper videoPlayerHelper = null;

	public String themeID;        // 主题

	public String templateID;

	public String url;


	private ARVideo arVideo = null;

	private ARLoadingView loadView;

	/**
	 * Copied into the ARVideo at creation; changing it afterwards has no effect on the video.
	 */
	public float videoRatio = 1.0f;

	@Override
	public void init(Context TheContext) {
		this.mContext = TheContext;
		loadView = new ARLoadingView(TheContext);
	}
	
	@Override
	public void onWidgetDetected() {

	}

	@Override
	public void onWidgetCreate() {
		this.videoPlayerHelper = MediaEngine.instance().getVideoPlayer();

		this.arVideo = new ARVideo();
		arVideo.bIsTouchEnable = true;
		arVideo.bIsAnimationOn = false;
		arVideo.videoRatio = this.videoRatio;
		arVideo.mVideoPlayerHelper = this.videoPlayerHelper;
		// The widget starts paused, so the loading view shows until the player reaches PLAYING.
		videoPlayerHelper.pause();
		
		arVideo.setARViewTouchEventListener(new ARViewTouchEventListener() {
			
			@Override
			public void onTouchUp() {
			}
			
			@Override
			public void onTouchDown() {
			}
		});
		
		
		
		addSubARView(arVideo);
        
		loadView.setScale(0.5f);
		addSubARView(loadView);

	}
	
	

	@Override
	public void onWidgetDisappear() {
		// Pauses through MediaEngine, so it works even if the field has been cleared.
		MediaEngine.instance().getVideoPlayer().pause();
		setDeletable(true);
	}

	@Override
	public void onWidgetDestroy() {
		this.arVideo = null;
		// After this, render and the touch checks can no longer use these references.
		this.videoPlayerHelper = null;
	}

	@Override
	public void onTouchDown() {
		SystemOut.print("onTouchDown");
	}

	@Override
	public void onTouchUp() {
		setDeletable(true);
	}

	public  boolean isTouchOutSideWhenDisappear()
	{		
		// Uses the inherited intersectionPoint and result fields; true only when outside the video
		// and the status is DISAPPEAR.
		return !arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (STATUS.DISAPPEAR == result.mStatus);
	}
	
	public boolean isTouchInSideWhenPlaying()
	{		
		// True only when the touch is inside the video and playback is in the PLAYING state.
		return true == arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING);
	}
	
	@Override
	public void render(GL10 TheGL) {
		// hide the loading indicator once the video is playing
		if( videoPlayerHelper.mCurrentState==MEDIA_STATE.PLAYING )
		{
			// Hidden once and never shown again in this class.
			loadView.bIsHidden = true;
		}

		super.render(TheGL);
	}

}
