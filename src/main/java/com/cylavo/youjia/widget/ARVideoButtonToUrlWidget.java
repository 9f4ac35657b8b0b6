/*
 * Overlays a paused video on the recognised target, adds a loading indicator, and adds a link
 * button built from the "demo_ar_button" layout. Touching the button reads the "content" value
 * from the second recognition resource and opens WebViewActivity on it. Both handlers depend on
 * init supplying mContext and the loading view. render depends on onWidgetCreate having set
 * videoPlayerHelper, which it reads each frame to hide the indicator once playback reaches
 * PLAYING.
 */
package com.cylavo.youjia.widget;

import HSAR.STATUS;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARLoadingView;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.media.MediaEngine;
import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class ARVideoButtonToUrlWidget extends ARWidget implements
		ARViewTouchEventListener {
	public Context mContext;
	private VideoPlayerHelper videoPlayerHelper = null;

	public String themeID;        // 主题

	public String templateID;

	public String url;


	private ARVideo arVideo = null;

	private ARLoadingView loadView;

	/**
	 * Copied into the ARVideo in onWidgetCreate; later changes do not reach the video.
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
		// Leaves the shared player paused, so the loading view stays until the state becomes
		// PLAYING.
		videoPlayerHelper.pause();
		
		// The video's own touch handler does nothing; only the button reacts to touches.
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
		
		// The button's appearance comes from an app layout looked up by name, which needs the
		// context set in init.
		View buttonView = AppCommonUtil.findViewByLayoutName(mContext, "demo_ar_button");

		ARButton linkButton = new ARButton();
		// The view is attached with the size arguments 190 and 40. The offset and scale below then
		// position and shrink the button relative to the widget.
		linkButton.setView(mContext, buttonView,190,40);
	   linkButton.setOffsetXY(0, -1.3f);
		linkButton.setScale(0.9f);
		linkButton.setARViewTouchEventListener(new ARViewTouchEventListener() {
			
			@Override
			public void onTouchUp() {
			}
			
			@Override
			public void onTouchDown() {
				// The URL is resolved at touch time, so it reflects the current recognition
				// result.
				CloudRecoResult mCloudRecoResult = getCloudRecoResult();
				// Kept only if the JSON fails to parse; a missing "content" key gives an empty
				// string. The local shadows the public url field.
				String url = "http://www.baidu.com";
				// the link target is held in the second resource
				String data = mCloudRecoResult.getInstances().get(0).getResources()
						.get(1).getResource_data();
				JSONObject mJSONObject;
				try {
					mJSONObject = new JSONObject(data);
					url = mJSONObject.optString("content");
					} catch (JSONException e) {
						e.printStackTrace();
				}
				Intent intent = new Intent(mContext, WebViewActivity.class);
		    	// The "url" extra carries the page address to WebViewActivity.
		    	intent.putExtra("url", url);
				SystemOut.print("---web---intent");
		    	mContext.startActivity(intent);
			}
		});
		addSubARView(linkButton);

	}
	
	

	@Override
	public void onWidgetDisappear() {
		MediaEngine.instance().getVideoPlayer().pause();
		// The shared player is paused before the widget is flagged for removal.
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
		// True only when the inherited intersection point is outside the video and the tracking
		// status is DISAPPEAR.
		return !arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (STATUS.DISAPPEAR == result.mStatus);
	}
	
	public boolean isTouchInSideWhenPlaying()
	{		
		// True only when the point is inside the video and the player reports PLAYING.
		return true == arVideo.isPointInside(intersectionPoint[0], intersectionPoint[1])
				&& (videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING);
	}
	
	@Override
	public void render(GL10 TheGL) {
		// hide the loading indicator once the video is playing
		if( videoPlayerHelper.mCurrentState==MEDIA_STATE.PLAYING )
		{
			// Never reset here, so once hidden the indicator stays hidden.
			loadView.bIsHidden = true;
		}

		super.render(TheGL);
	}

}
