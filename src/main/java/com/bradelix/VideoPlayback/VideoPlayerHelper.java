/*
 * Wraps a MediaPlayer whose frames go to a SurfaceTexture, and tracks playback itself in
 * mCurrentState. Callers load a URL, give the GL texture through setupSurfaceTexture, and on the
 * GL thread call updateVideoData and getSurfaceTextureTransformMatrix each frame. The lock keeps
 * those calls from racing with deinit releasing the texture. Preparation is asynchronous: load
 * returns at once, and onPrepared later sets READY, optionally starts playback and informs the
 * listener. deinit unloads, then releases the player and the texture.
 */
package com.bradelix.VideoPlayback;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays a video into a SurfaceTexture on a GL_TEXTURE_EXTERNAL_OES texture, for ARVideo to draw.
 * The state follows the MediaPlayer: NOT_READY while loading, READY once prepared, then PLAYING,
 * PAUSED, STOPPED, REACHED_END or ERROR.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = "VideoPlayerHelper";

	/**
	 * Changed both by the control methods and by the MediaPlayer callbacks; the control methods
	 * check it before calling into the player.
	 */
	public MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
	public String mMovieUrl;
	public MediaPlayer mMediaPlayer;
	/**
	 * Stays -1 until setupSurfaceTexture gives a texture.
	 */
	public int mVideoTextureID = -1;
	/**
	 * Guards mSurfaceTexture between the GL thread's per-frame calls and setup or release.
	 */
	public Lock mSurfaceTextureLock = new ReentrantLock();
	public SurfaceTexture mSurfaceTexture;

	private MEDIA_TYPE mVideoType;
	/**
	 * Read by onPrepared to decide whether preparation ends in playback.
	 */
	private boolean mShouldPlayImmediately;
	private int mSeekPosition;
	/**
	 * Set by the frame callback and cleared when the frame is latched, so updateTexImage runs only
	 * for new frames.
	 */
	private boolean mFrameAvailable;
	private OnVideoPlayerHelperListener mListener;

	public boolean init() {
		// Idempotent; an existing player is kept.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		return true;
	}

	public boolean deinit() {
		// The player is reset before it is released, and the texture is released last under the
		// lock so a frame update cannot use it mid-release.
		unload();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mSurfaceTextureLock.lock();
		try {
			if (mSurfaceTexture != null) {
				mSurfaceTexture.release();
				mSurfaceTexture = null;
			}
		} finally {
			mSurfaceTextureLock.unlock();
		}
		return true;
	}

	/** Makes the OES texture textureID the player's output. Must run on the GL thread. */
	public boolean setupSurfaceTexture(int textureID) {
		mSurfaceTextureLock.lock();
		try {
			mSurfaceTexture = new SurfaceTexture(textureID);
			mSurfaceTexture.setOnFrameAvailableListener(this);
			mVideoTextureID = textureID;
			if (mMediaPlayer != null) {
				// Attaches the texture to a player that already exists. load attaches it again
				// after each reset.
				mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
			}
		} finally {
			mSurfaceTextureLock.unlock();
		}
		return true;
	}

	/**
	 * Starts preparing url. When prepared the state is READY; with playNow it plays from
	 * seekPosition at once.
	 */
	public boolean load(String url, MEDIA_TYPE type, boolean playNow, int seekPosition) {
		init();
		// Any earlier load is reset first, because setDataSource needs a player in its idle state.
		if (mCurrentState != MEDIA_STATE.NOT_READY || mMovieUrl != null) {
			unload();
		}
		mMovieUrl = url;
		mVideoType = type;
		mShouldPlayImmediately = playNow;
		mSeekPosition = seekPosition;
		mCurrentState = MEDIA_STATE.NOT_READY;
		try {
			mMediaPlayer.setDataSource(url);
			if (mSurfaceTexture != null) {
				mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
			}
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			// Returns at once. onPrepared or onError later moves the state out of NOT_READY.
			mMediaPlayer.prepareAsync();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot load " + url, e);
			mCurrentState = MEDIA_STATE.ERROR;
			if (mListener != null) {
				mListener.onVideoPlayerHelperError();
			}
			return false;
		}
	}

	/** Drops the loaded video; the player can load another. */
	public boolean unload() {
		if (mMediaPlayer != null) {
			try {
				// reset can throw when the player is in an unexpected state. The failure is
				// logged, and the state is still cleared to NOT_READY.
				mMediaPlayer.reset();
			} catch (IllegalStateException e) {
				Log.w(TAG, "reset failed", e);
			}
		}
		mCurrentState = MEDIA_STATE.NOT_READY;
		return true;
	}

	/**
	 * Plays on the texture from a READY, PAUSED, STOPPED or REACHED_END state. A seekPosition above
	 * 0 (ms) seeks there first; 0 goes on from where the video is. Full screen is not played here.
	 */
	public boolean play(boolean fullScreen, int seekPosition) {
		if (fullScreen || mMediaPlayer == null) {
			return false;
		}
		// A stopped player has to be prepared again, so the video is reloaded with playNow true
		// and the seek is carried over.
		if (mCurrentState == MEDIA_STATE.STOPPED) {
			return load(mMovieUrl, mVideoType, true, seekPosition);
		}
		if (mCurrentState != MEDIA_STATE.READY && mCurrentState != MEDIA_STATE.PAUSED
				&& mCurrentState != MEDIA_STATE.REACHED_END) {
			return false;
		}
		// 0 or a negative position keeps the current position, so replay after REACHED_END needs
		// an explicit seek to restart.
		if (seekPosition > 0) {
			mMediaPlayer.seekTo(seekPosition);
		}
		mMediaPlayer.start();
		mCurrentState = MEDIA_STATE.PLAYING;
		return true;
	}

	public boolean pause() {
		// This is false in every state other than PLAYING, including while the video is still
		// loading.
		if (mCurrentState != MEDIA_STATE.PLAYING) {
			return false;
		}
		mMediaPlayer.pause();
		mCurrentState = MEDIA_STATE.PAUSED;
		return true;
	}

	public boolean stop() {
		if (mCurrentState != MEDIA_STATE.PLAYING && mCurrentState != MEDIA_STATE.PAUSED
				&& mCurrentState != MEDIA_STATE.READY && mCurrentState != MEDIA_STATE.REACHED_END) {
			return false;
		}
		// After this only load, or play via the STOPPED branch, can resume playback.
		mMediaPlayer.stop();
		mCurrentState = MEDIA_STATE.STOPPED;
		return true;
	}

	public MEDIA_STATE getStatus() {
		return mCurrentState;
	}

	/** Video width in pixels; -1 while nothing is prepared. */
	public int getVideoWidth() {
		// NOT_READY and ERROR return -1 because the player has no prepared video to measure.
		if (mMediaPlayer == null || mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
			return -1;
		}
		return mMediaPlayer.getVideoWidth();
	}

	public int getVideoHeight() {
		if (mMediaPlayer == null || mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
			return -1;
		}
		return mMediaPlayer.getVideoHeight();
	}

	/** True when the video has a texture to play on. */
	public boolean isPlayableOnTexture() {
		// False until a texture exists, whatever the media type.
		return mSurfaceTexture != null && mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
	}

	/** Latches the newest video frame into the texture. Must run on the GL thread. */
	public void updateVideoData() {
		mSurfaceTextureLock.lock();
		try {
			if (mSurfaceTexture != null && mFrameAvailable) {
				// The flag is cleared before latching, so a frame arriving during updateTexImage
				// sets it again for the next call.
				mFrameAvailable = false;
				mSurfaceTexture.updateTexImage();
			}
		} finally {
			mSurfaceTextureLock.unlock();
		}
	}

	public void getSurfaceTextureTransformMatrix(float[] matrix) {
		mSurfaceTextureLock.lock();
		try {
			if (mSurfaceTexture != null) {
				// Leaves the caller's array untouched when there is no texture.
				mSurfaceTexture.getTransformMatrix(matrix);
			}
		} finally {
			mSurfaceTextureLock.unlock();
		}
	}

	public void setOnVideoPlayerHelperListener(OnVideoPlayerHelperListener listener) {
		mListener = listener;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before play, because play refuses any state other than READY, PAUSED or REACHED_END.
		mCurrentState = MEDIA_STATE.READY;
		if (mShouldPlayImmediately) {
			play(false, mSeekPosition);
		} else if (mSeekPosition > 0) {
			// Without immediate playback, the position is still applied so a later play(false, 0)
			// starts there.
			mp.seekTo(mSeekPosition);
		}
		if (mListener != null) {
			mListener.onVideoPlayerHelperPrepared();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "error " + what + "/" + extra + " on " + mMovieUrl);
		mCurrentState = MEDIA_STATE.ERROR;
		if (mListener != null) {
			mListener.onVideoPlayerHelperError();
		}
		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mCurrentState = MEDIA_STATE.REACHED_END;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Only sets the flag, because the texture may be touched only on the GL thread in
		// updateVideoData.
		mFrameAvailable = true;
	}
}
