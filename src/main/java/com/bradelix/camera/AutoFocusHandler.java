/*
 * A daemon thread that sleeps three seconds, then asks its CameraPreviewHandler to focus if that
 * handler's threadsRunning flag is set, and repeats until interrupted.
 */
package com.bradelix.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Refocuses the camera every few seconds while the preview handler's threads run. The loop only
 * runs as its own thread.
 */
public class AutoFocusHandler extends Thread {
	private static final long INTERVAL_MS = 3000;
	private final CameraPreviewHandler handler;
	private final Camera camera;

	public AutoFocusHandler(CameraPreviewHandler handler, Camera camera) {
		this.handler = handler;
		this.camera = camera;
		setDaemon(true);
	}

	@Override
	public void run() {
		// Calling run() directly on another thread returns at once.
		if (Thread.currentThread() != this) {
			return;
		}
		while (!isInterrupted()) {
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			if (handler.threadsRunning) {
				try {
					handler.performAutoFocus();
				} catch (RuntimeException e) {
					// A failed focus is logged and the loop keeps going.
					Log.w("AutoFocusHandler", "focus failed", e);
				}
			}
		}
	}
}
