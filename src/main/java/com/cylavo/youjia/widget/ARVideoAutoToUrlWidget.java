/*
 * Plays a video on the recognised target and opens WebViewActivity when playback finishes.
 * onWidgetCreate takes the shared player from MediaEngine, adds an ARVideo and a half-scale
 * loading view, makes this widget the player's completion listener and pauses the player. render
 * hides the loading view once the player reaches PLAYING. onCompletion reads a URL from the first
 * recognition resource and starts the web activity with it. init must run first because it
 * supplies the context and the loading view.
 */
package com.cylavo.youjia.widget;

import HSAR.STATUS;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.arview.ARLoadingView;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.media.MediaEngine;
import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class ARVideoAutoToUrlWidget extends ARWidget implements
		ARViewTouchEventListener,MediaPlayer.OnCompletionListener {
	public Context mContext;
	private VideoPlayerHelper videoPlayerHelper = null;

	public String themeID;        // 主题

	public String templateID;

	public String url;

	/**
	 * The MediaPlayer held by the shared helper; this widget registers itself on it for completion
	 * events.
	 */
	public MediaPlayer mediaPlayer = null;
	private ARVideo arVideo = null;

	private ARLoadingView loadView;

	/**
	 * Copied into the ARVideo during onWidgetCreate, so it must be set before that call to take
	 * effect.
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
		this.mediaPlayer = videoPlayerHelper.mMediaPlayer;
		// The listener sits on the shared player instance, so any playback finishing on it reaches
		// onCompletion here.
		this.mediaPlayer.setOnCompletionListener(this);
		this.arVideo = new ARVideo();
		arVideo.bIsTouchEnable = true;
		arVideo.bIsAnimationOn = false;
		arVideo.videoRatio = this.videoRatio;
		arVideo.mVideoPlayerHelper = this.videoPlayerHelper;
		// The video starts paused; the loading view stays visible until the player state becomes
		// PLAYING.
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
		MediaEngine.instance().getVideoPlayer().pause();
		// Playback is paused first, then the widget is flagged for removal.
		setDeletable(true);
	}

	@Override
	public void onWidgetDestroy() {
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
		// Uses the inherited intersectionPoint and result fields. It is true only when the touch
		// lies outside the video and the tracking status is DISAPPEAR.
		return !arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (STATUS.DISAPPEAR == result.mStatus);
	}
	
	public boolean isTouchInSideWhenPlaying()
	{		
		return true == arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING);
	}
	
	@Override
	public void render(GL10 TheGL) {
		// hide the loading indicator once the video is playing
		if( videoPlayerHelper.mCurrentState==MEDIA_STATE.PLAYING )
		{
			// Set once and never cleared in this class, so the indicator does not come back if
			// playback later stops.
			loadView.bIsHidden = true;
		}
 
		// render depends on onWidgetCreate having assigned videoPlayerHelper.
		super.render(TheGL);
	}



	@Override
	public void onCompletion(MediaPlayer mp) {
		CloudRecoResult mCloudRecoResult = getCloudRecoResult();
		// This local shadows the public url field, which stays unchanged. The fallback survives
		// only a parse failure, since a missing "content" key yields an empty string instead.
		String url = "http://www.baidu.com";
		String data = mCloudRecoResult.getInstances().get(0).getResources()
				.get(0).getResource_data();
		JSONObject mJSONObject;
		try {
			mJSONObject = new JSONObject(data);
			url = mJSONObject.optString("content");
			} catch (JSONException e) {
				e.printStackTrace();
		}
		Intent intent = new Intent(mContext, WebViewActivity.class);
    	intent.putExtra("url", url);
		SystemOut.print("---web---intent");
    	// mContext comes from init, so this needs init to have run before playback completes.
    	mContext.startActivity(intent);
		
	}

}
