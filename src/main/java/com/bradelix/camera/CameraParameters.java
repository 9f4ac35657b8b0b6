/*
 * Picks a preview size at most 1280 wide whose aspect ratio best matches the surface, preferring
 * the wider size on a tie, then NV21 and continuous-video focus when supported. The surface height
 * is the second argument and the width the third.
 */
package com.bradelix.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

/**
 * Preview settings for tracking: NV21 frames, the preview size whose shape is closest to the
 * (portrait) surface, continuous focus where offered.
 */
public class CameraParameters {
	private static final int MAX_WIDTH = 1280;

	public static void setCameraParameters(Camera camera, int surfaceHeight, int surfaceWidth) {
		Camera.Parameters p = camera.getParameters();
		// The preview is landscape and turned 90 degrees on screen, so its width runs along the
		// surface height.
		float wanted = surfaceWidth > 0 ? surfaceHeight * 1f / surfaceWidth : 4f / 3f;
		Camera.Size best = null;
		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (s.width > MAX_WIDTH) continue;
				// The target is surface height / width: a 1080 x 1920 surface gives 1.78, so 1280
				// x 720 (1.78) beats 640 x 480 (1.33); a zero width falls back to 4:3.
				if (best == null || Math.abs(s.width * 1f / s.height - wanted) < Math.abs(best.width * 1f / best.height - wanted)
						|| (Math.abs(s.width * 1f / s.height - wanted) == Math.abs(best.width * 1f / best.height - wanted)
								&& s.width > best.width)) {
					best = s;
				}
			}
		}
		// With no size chosen, the camera keeps its current preview size.
		if (best != null) {
			p.setPreviewSize(best.width, best.height);
		}
		List<Integer> formats = p.getSupportedPreviewFormats();
		if (formats == null || formats.contains(ImageFormat.NV21)) {
			p.setPreviewFormat(ImageFormat.NV21);
		}
		List<String> focus = p.getSupportedFocusModes();
		if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		camera.setParameters(p);
	}
}
