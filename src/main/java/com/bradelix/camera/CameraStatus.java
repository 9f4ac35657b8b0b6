/*
 * One public flag, false until set; both holders share this object.
 */
package com.bradelix.camera;

/**
 * Camera state shared by a host fragment and its CameraPreviewHandler.
 */
public class CameraStatus {
	public boolean previewing = false;
}
