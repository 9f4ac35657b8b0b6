/*
 * Builds an editable video widget from a list of view items. An item of type "ARVideo" becomes the
 * video view, bound to the externally set videoPlayerHelper. Any other type, apart from
 * "ARVideoCancelBtn", is instantiated by reflection as an ARView. Texture paths join root and
 * themeID, plus templateID unless the theme is "default". Outside editor mode, creation starts the
 * player if it is READY, and destroy unloads and deinitialises it. setEditOn switches touch
 * handling and the status display of the video between editing and viewing.
 */
package com.bradelix.arwidget;

import HSAR.STATUS;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.aranimation.ARViewItem;
import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARView;
import com.bradelix.arview.ARViewTouchEventListener;

import java.io.File;

/** 
 * ARVideoPlayer widget表示视频播放
 */
public class ARVideoPlayer extends AREditWidget implements ARViewTouchEventListener { 


    public String themeID;//主题ID
    public String templateID;//模板文件夹
    public String url;//跳转URl
    /**
     * Set from outside before onWidgetCreate. That method hands it to the video view, and
     * onWidgetDestroy releases it outside editor mode.
     */
    public VideoPlayerHelper videoPlayerHelper = null;

    private ARVideo arVideo = null;
    private ARButton cancelBtn = null;

    public float videoRatio = 1.0f;

    @Override
    public void onWidgetCreate() {  
    	// A null item list builds nothing and skips autoplay.
    	if(arViewItems != null) {
    		for(int i = 0;i<arViewItems.size();i++) {
    			ARViewItem arViewItem = arViewItems.get(i);
    			if(arViewItem.getType().equals("ARVideo")) {
    				arVideo = new ARVideo(); 
    	    		arVideo.bIsTouchEnable = arViewItem.isTouchEnable();
    	        	arVideo.bIsAnimationOn = arViewItem.isAnimationEnable(); 
    	        	arVideo.state = arViewItem.getArState(); //复制状态
    	        	arVideo.animation = arViewItem.getArAnimation(); // 插入动画
    	        	arVideo.videoRatio = videoRatio;
    	        	if(arEditButton != null) {
    	        		// Places the edit button and point 0 at -videoRatio and points 1 and 2 at
    	        		// +videoRatio. For example, videoRatio 0.5 gives -0.5 and 0.5 and sets
    	        		// editHeightScale to 0.5. arPoints must hold at least three entries.
    	        		arEditButton.state.offsetY = -videoRatio;
    	        		arPoints[0].state.offsetY = -videoRatio;
    	        		arPoints[1].state.offsetY = videoRatio;
    	        		arPoints[2].state.offsetY = videoRatio;
    	        		editHeightScale = videoRatio;
    	        		
    	        	}
    	        	arVideo.mVideoPlayerHelper = videoPlayerHelper;
    	        	// The video view reports touches to this widget, so a touch release marks it
    	        	// deletable.
    	        	arVideo.setARViewTouchEventListener(this);
    	        	//添加纹理
    				if(themeID.equals("default")) {//若是默认主题
    					for (int i1 = 0; i1 < arViewItem.getTextureNames().size(); i1++) {
    						arVideo.addTextureName(root
    								+ themeID + File.separator
    								+ arViewItem.getTextureNames().get(i1));
    					}
    				} else {
    					for (int i1 = 0; i1 < arViewItem.getTextureNames().size(); i1++) {
    						arVideo.addTextureName(root
    								+ themeID + File.separator
    								+ templateID + File.separator 
    								+ arViewItem.getTextureNames().get(i1));
    					}
    				}
        			addSubARView(arVideo);
    			} else if(arViewItem.getType().equals("ARVideoCancelBtn")) {
    				if(isEditor) {
    				}
    			} else {
    				try {
    					// The type must name a class in com.bradelix.arview that extends ARView and
    					// has a public no-argument constructor; any failure is printed and that
    					// item is skipped.
    					ARView arView = (ARView)Class.forName("com.bradelix.arview."+arViewItem.getType()).newInstance();
    					// The ratio is applied before the item's state and animation are assigned
    					// to the view.
    					arView.calculateScaleByRatio(videoRatio);
    					arView.bIsTouchEnable = arViewItem.isTouchEnable();
        	        	arView.bIsAnimationOn = arViewItem.isAnimationEnable();
        	        	arView.state = arViewItem.getArState(); // 复制状态
        	        	arView.animation = arViewItem.getArAnimation(); // 插入动画
            	
        	        	//添加纹理
        				if(themeID.equals("default")) {//若是默认主题
        					for (int i2 = 0; i2 < arViewItem.getTextureNames().size(); i2++) {
        						arView.addTextureName(root
        								+ themeID + File.separator
        								+ arViewItem.getTextureNames().get(i2));
        					}
        				} else {
        					for (int i3 = 0; i3 < arViewItem.getTextureNames().size(); i3++) {
        						arView.addTextureName(root
        								+ themeID + File.separator
        								+ templateID + File.separator 
        								+ arViewItem.getTextureNames().get(i3));
        					}
        				}
            				
        				addSubARView(arView);
    				}catch(Exception e) {
    					// A failed item is only printed; the loop goes on to the next item.
    					e.printStackTrace();
    				}
    				
    			}
    		}
    		// Autoplay happens only outside editor mode and only when the player reports READY.
    		// The call is made with false and position 0.
    		if(!isEditor&&arVideo.mVideoPlayerHelper.getStatus() == MEDIA_STATE.READY) {
    			arVideo.mVideoPlayerHelper.play(false, 0); // 播放
    		}
    	} 
    }  

    @Override
    public void onWidgetDetected() {
    	if(cancelBtn != null) {
    		// The button is hidden while the target is detected and shown again in
    		// onWidgetDisappear.
    		cancelBtn.setbIsHidden(true);
    	}
    }

    @Override
    public void onWidgetDisappear() {
    	if(cancelBtn != null) {
    		cancelBtn.setbIsHidden(false);
    	}
    } 

    @Override
    public void onWidgetDestroy() {
        arVideo = null;
        // In editor mode the player is left loaded, and only this widget's reference is dropped.
        if(!isEditor) {
            videoPlayerHelper.unload();
            videoPlayerHelper.deinit();
        }
        videoPlayerHelper = null;
    }


    @Override
    public void onTouchUp() {
        setDeletable(true);
    }


    @Override
    public void onTouchDown() {
    }
    
    /**
     * Does nothing before onWidgetCreate has built a video view, or after destroy has cleared it.
     */
    public void requestLoad(String url,int seekTo,boolean playImmediately) {
    	if(arVideo != null) {
    		arVideo.requestLoad(url, seekTo, playImmediately);
    	}
    }
    
    public boolean isTouchInSideWhenPlaying() {
		// True only when the hit point lies inside the video and the player is PLAYING.
		return ((arVideo.isPointInside(intersectionPoint[0],intersectionPoint[1]))&&videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING);
	}

	public boolean isTouchOutSideWhenDisappear() {
		return (!arVideo.isPointInside(intersectionPoint[0],intersectionPoint[1])&&result.mStatus == STATUS.DISAPPEAR);
	}



    @Override
    public void setEditOn(boolean onOrOff) { 
        super.setEditOn(onOrOff);
        if(onOrOff) {
        	// Editing turns off touches on the video and hides its status; leaving edit mode
        	// restores both.
        	arVideo.setbIsTouchEnable(false);
        	arVideo.mShowStatus = false;
        } else {
        	arVideo.setbIsTouchEnable(true);
        	arVideo.mShowStatus = true;
        }
        // Recorded after the parent has handled the switch.
        editOn = onOrOff;
    }




}
