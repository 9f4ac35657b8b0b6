/*
 * Supplies the camera preview surface, and its callbacks drive the owning fragment's camera
 * lifecycle. When the surface size is known, it hands its holder to the fragment and starts the
 * preview and handler threads once. When the surface is destroyed, it stops the threads and the
 * preview, then releases the camera. isCalled stays true until a start happens and is reset on
 * destroy, so the next surface starts the preview again.
 */
package com.bradelix.pub;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class Preview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder mHolder;
    Camera mCamera;
    private int screenWidth;
	private int screenHeight;
	final HSARFragment fragment;
	public boolean isCalled=true;
	
    Preview(HSARFragment fragment,Context context){
    	 super(context);
    	 this.fragment=fragment;
    	 mHolder=getHolder();
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder.addCallback(this);
        // Push-buffer type was required for camera preview surfaces on early Android versions;
        // later versions set it automatically and ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    public int getScreenHeight() {
		return screenHeight;
	}


	public int getScreenWidth() {
		return screenWidth;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		screenWidth = width;
		screenHeight = height;
		// Must be set before startPreview, because openCamera passes this holder to the camera.
		fragment.mSurfaceHolder=holder;
		if(fragment.startPreviewRightAway){
			if(isCalled){
				isCalled=false;			
				fragment.startPreview();
				if(fragment.cameraPreviewHandler!=null){
					fragment.cameraPreviewHandler.startThreads();
				}
				System.out.println("camera start preview");
			}
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(fragment.cameraPreviewHandler!=null){
			fragment.cameraPreviewHandler.stopThreads();
		}
		
		fragment.stopPreview();
		fragment.closeCamera();
		fragment.mSurfaceHolder=null;
		isCalled=true;
	}
}
