/*
 * Plays the shared engine video on a detected target. When playback finishes, it opens a web page
 * whose address comes from the first resource of the first cloud recognition instance. init must
 * run before onWidgetCreate, because creation adds the loading view that init builds. Creation
 * takes the engine's video player, registers this widget for its completion callback, pauses it,
 * and layers the video and a half-size loading indicator. render hides the indicator once the
 * player is PLAYING. Disappearance pauses playback and marks the widget deletable.
 */
package com.bradelix.arwidget;

import HSAR.STATUS;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.arview.ARLoadingView;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.media.MediaEngine;
import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * ARVideoAutoToUrlWidget widget表示视频播放完毕后自动跳转网页
 */
public class ARVideoAutoToUrlWidget extends ARWidget implements MediaPlayer.OnCompletionListener,ARViewTouchEventListener {


    public String themeID;//主题ID
    public String templateID;//模板文件夹
    public String url;//跳转URl
    public Context mContext;
    private ARLoadingView loadView;

    private VideoPlayerHelper videoPlayerHelper = null;
    /**
     * Kept so that onWidgetCreate can register the completion callback on the same player that the
     * video view draws from.
     */
    public MediaPlayer mediaPlayer = null;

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
        mediaPlayer = videoPlayerHelper.mMediaPlayer;
        mediaPlayer.setOnCompletionListener(this);
        arVideo = new ARVideo();
        arVideo.bIsTouchEnable = true;
        arVideo.bIsAnimationOn = false;
        arVideo.videoRatio = videoRatio;
        arVideo.mVideoPlayerHelper = videoPlayerHelper;
        // The player starts paused, so the loading indicator stays visible until render sees the
        // PLAYING state.
        videoPlayerHelper.pause();
        // The video view gets its own empty listener, not this widget, so touches on the video
        // trigger nothing here.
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
    
    public boolean isTouchInSideWhenPlaying() {
		// True only when the last hit point, taken as x and y from intersectionPoint, lies inside
		// the video and the shared player is PLAYING.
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
            // Nothing in this class clears the flag, so the indicator stays hidden even if
            // playback later stops.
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


    // 视频播放完毕后打开第一个资源中配置的网址
    @Override
    public void onCompletion(MediaPlayer arg0) {
        // Needs at least one instance with at least one resource. The resource data is read as
        // JSON with the address under "content".
        String data = getCloudRecoResult().getInstances().get(0).getResources().get(0).getResource_data();

        // A fixed default address, used only when the data fails to parse as JSON.
        String url = "http://www.baidu.com";

        try {
            JSONObject jsonObject = new JSONObject(data);
            url = jsonObject.optString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("url", url);

        SystemOut.print("---web---intent");
        // Uses the Context stored by init, so the web view opens from wherever this widget was
        // initialised.
        mContext.startActivity(intent);
    }


}
