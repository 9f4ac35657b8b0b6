package com.bradelix.camera;

/**
 * Frame-pacing thread slot of CameraPreviewHandler; the handler stops it when it stops its threads.
 */
public class CameraConstFPS extends Thread {
}
