/*
 * Camera preview surface under the fragment's GL layer, which drives the camera from its own
 * surface callbacks. surfaceChanged records the size, hands the holder to the fragment, then
 * starts the preview and handler threads once per surface. surfaceDestroyed stops the threads and
 * preview, closes the camera, clears the holder and resets isCalled, so the next surface starts
 * the camera again.
 */
package com.bradelix.texture;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class Preview extends SurfaceView implements SurfaceHolder.Callback {
	public boolean isCalled = true;
	final HSARFragment fragment;
	private int width;
	private int height;
	Camera mCamera;

	Preview(HSARFragment frag, Context context) {
		super(context);
		fragment = frag;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	SurfaceHolder mHolder;

	public int getScreenHeight() {
		return height;
	}

	public int getScreenWidth() {
		return width;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		width = w;
		height = h;
		fragment.mSurfaceHolder = holder;

		// isCalled also tells HSARFragment.onResume that a live surface has already started once.
		if (fragment.startPreviewRightAway && isCalled) {
			isCalled = false;
			fragment.startPreview();
			if (fragment.cameraHandler != null) {
				fragment.cameraHandler.startThreads();
			}

			System.out.println("camera start preview");
		}

	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (fragment.cameraHandler != null) {
			fragment.cameraHandler.stopThreads();
		}
		fragment.stopPreview();
		fragment.closeCamera();

		fragment.mSurfaceHolder = null;
		isCalled = true;
	}

}
