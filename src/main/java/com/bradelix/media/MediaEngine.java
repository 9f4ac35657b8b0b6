/*
 * A lazily made singleton holding one VideoPlayerHelper. Each init or get call checks the
 * tracker's current GLSurfaceView. When it differs from the view last handled, the call queues
 * work on that view's GL thread that creates an external OES texture and hands it to
 * setupSurfaceTexture.
 */
package com.bradelix.media;

import HSAR.HSARToolkit;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.bradelix.VideoPlayback.VideoPlayerHelper;

import java.lang.ref.WeakReference;

/**
 * Holds the one video player the video widgets share. Its OES texture is made on the GL thread of
 * the tracker's GLSurfaceView once that view exists, and again for each new view (a new scanner
 * screen has a new GL context).
 */
public class MediaEngine {
	private static MediaEngine sInstance;
	private VideoPlayerHelper videoPlayer;
	/**
	 * Weak, so a closed screen's view can still be collected; a null or cleared reference never
	 * matches a live view.
	 */
	private WeakReference<GLSurfaceView> textureView = new WeakReference<GLSurfaceView>(null);

	public static synchronized MediaEngine instance() {
		if (sInstance == null) {
			sInstance = new MediaEngine();
		}
		return sInstance;
	}

	public synchronized void initVideoPlayer() {
		if (videoPlayer == null) {
			videoPlayer = new VideoPlayerHelper();
			videoPlayer.init();
			textureView = new WeakReference<GLSurfaceView>(null);
		}
		queueTexture();
	}

	public synchronized VideoPlayerHelper getVideoPlayer() {
		if (videoPlayer == null) {
			initVideoPlayer();
		} else {
			queueTexture();
		}
		return videoPlayer;
	}

	private void queueTexture() {
		GLSurfaceView view = HSARToolkit.instance().glSurfaceView;
		// With no view yet nothing is recorded, so a later call tries again.
		if (view == null || view == textureView.get()) {
			return;
		}
		// Recorded before the event runs, so repeated calls queue only one texture per view.
		textureView = new WeakReference<GLSurfaceView>(view);
		final VideoPlayerHelper player = videoPlayer;
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				int[] ids = new int[1];
				GLES20.glGenTextures(1, ids, 0);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
				GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
				player.setupSurfaceTexture(ids[0]);
			}
		});
	}
}
