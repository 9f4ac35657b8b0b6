/*
 * Overlays a paused video and a half-scale loading indicator on the recognised target. Touching
 * the video starts full-screen playback through MyVideoActivity, using the movie URL held by the
 * shared player from MediaEngine. init must run before onWidgetCreate, since it supplies the
 * context and the loading view. render needs onWidgetCreate to have assigned videoPlayerHelper,
 * which it checks each frame to hide the indicator once the state is PLAYING.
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
import com.bradelix.out.demo.MyVideoActivity;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

public class ARVideoToFullScreenWidget extends ARWidget implements
		ARViewTouchEventListener {
	public Context mContext;
	private VideoPlayerHelper videoPlayerHelper = null;

	public String themeID;        // 主题

	public String templateID;

	public String url;


	private ARVideo arVideo = null;

	private ARLoadingView loadView;

	/**
	 * Copied into the ARVideo during onWidgetCreate, so it must be set before that call.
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
		// The shared player is paused at creation; the loading view remains until playback is
		// PLAYING.
		videoPlayerHelper.pause();
		
		arVideo.setARViewTouchEventListener(new ARViewTouchEventListener() {
			
			@Override
			public void onTouchUp() {
			}
			
			@Override
			public void onTouchDown() {
				// The URL is read at touch time from the shared helper, not from this widget's url
				// field.
				MyVideoActivity.palyVideoWithUrl(mContext,videoPlayerHelper.mMovieUrl,false);
			}
		});
		addSubARView(arVideo);
        
		loadView.setScale(0.5f);
		addSubARView(loadView);

	}
	
	

	@Override
	public void onWidgetDisappear() {
		// Pauses the shared player from MediaEngine, then marks the widget removable.
		MediaEngine.instance().getVideoPlayer().pause();
		setDeletable(true);
	}

	@Override
	public void onWidgetDestroy() {
		// Dropping these references makes render or the touch checks fail if they are called
		// afterwards.
		this.arVideo = null;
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
		// True only when the touch is outside the video and tracking reports DISAPPEAR.
		return !arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (STATUS.DISAPPEAR == result.mStatus);
	}
	
	public boolean isTouchInSideWhenPlaying()
	{		
		// True only when the touch is inside the video and the player state is PLAYING.
		return true == arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING);
	}
	
	@Override
	public void render(GL10 TheGL) {
		// hide the loading indicator once the video is playing
		if( videoPlayerHelper.mCurrentState==MEDIA_STATE.PLAYING )
		{
			// Not reset in this class once set.
			loadView.bIsHidden = true;
		}

		super.render(TheGL);
	}

}
