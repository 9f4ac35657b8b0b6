/*
 * Shows the shared engine video with a loading indicator and adds a button laid out from a named
 * layout resource. Touching the button opens a web page whose address comes from the second
 * resource of the first cloud recognition instance. init must precede onWidgetCreate, because
 * creation uses the stored Context and loading view. render hides the indicator once the player
 * reports PLAYING. Disappearance pauses the shared player and marks the widget deletable. Unlike
 * the auto-to-url widget, nothing listens for playback completion.
 */
package com.bradelix.arwidget;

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
import com.bradelix.media.MediaEngine;
import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.utils.SystemOut;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * ARVideoButtonToUrlWidget widget表示自带图标按钮的视频播放
 */
public class ARVideoButtonToUrlWidget extends ARWidget implements ARViewTouchEventListener { 


    public String themeID;//主题ID
    public String templateID;//模板文件夹
    public String url;//跳转URl
    public Context mContext;
    private ARLoadingView loadView;

    private VideoPlayerHelper videoPlayerHelper = null;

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
        // The player is paused before the views attach; the loading indicator remains until render
        // sees PLAYING.
        videoPlayerHelper.pause();
        // The video view gets an empty listener, so only the button reacts to touches.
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


        //按钮
        View buttonView = AppCommonUtil.findViewByLayoutName(mContext,"demo_ar_button");

        ARButton arButton = new ARButton();
        // The view, Context and the sizes 190 and 40 are passed as given to the button.
        arButton.setView(mContext,buttonView,190,40);
        // Shifts the button by -1.3 on y relative to its default placement, with no x offset, then
        // scales it to 0.9.
        arButton.setOffsetXY(0, -1.3f);
        arButton.setScale(0.9f);
        arButton.setARViewTouchEventListener(new ARViewTouchEventListener() {
            @Override
            public void onTouchUp() {

            }

            // 点击按钮打开第二个资源中配置的网址
            @Override
            public void onTouchDown() {
                // Reads resource index 1, so the first instance needs at least two resources. The
                // data is parsed as JSON with the address under "content".
                String data = getCloudRecoResult().getInstances().get(0).getResources().get(1).getResource_data();

                // The default address survives only when the resource data is not valid JSON.
                String url = "http://www.baidu.com";

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    url = jsonObject.optString("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(mContext,WebViewActivity.class);
                intent.putExtra("url",url);

                SystemOut.print("---web---intent");
                mContext.startActivity(intent);

            }


        });
        addSubARView(arButton);
    }
    
    public boolean isTouchInSideWhenPlaying() {
		// True only when the last hit point lies inside the video and the shared player is
		// PLAYING.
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
            // No code here sets it back, so the indicator stays hidden once playback has started.
            loadView.bIsHidden = true;
        }
        super.render(gl);
    }

    @Override
    public void onWidgetDisappear() {
        // Pauses through the engine rather than the field, which gives the same player
        // onWidgetCreate fetched.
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
