/*
 * A lazily made singleton guarding one Camera under its own lock: open opens it once and hands out
 * the same instance, and release frees it.
 */
package com.bradelix.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Owns the one open camera.
 */
public class CameraHolder {
	private static CameraHolder sInstance;
	private Camera camera;

	public static synchronized CameraHolder instance() {
		if (sInstance == null) {
			sInstance = new CameraHolder();
		}
		return sInstance;
	}

	/** The back camera, opened once; null when it cannot be opened. */
	public synchronized Camera open() {
		if (camera == null) {
			// On failure camera stays null, so the next open() tries again.
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				Log.e("CameraHolder", "camera not available", e);
			}
		}
		return camera;
	}

	public synchronized void release() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}
}
