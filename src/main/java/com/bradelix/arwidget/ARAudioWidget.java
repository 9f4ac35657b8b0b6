/*
 * Plays one audio clip in an AR scene and shows play, pause and loading controls over a
 * background. init renders four textures from an Android layout and takes the shared MediaPlayer
 * from AudioEngine, registering this widget for its prepared, completion and error callbacks.
 * onWidgetCreate wraps those textures in AR views, so init must run first. Button taps and player
 * callbacks change the AudioState, and refreshState then shows the control for that state.
 */
package com.bradelix.arwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARView;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.media.AudioEngine;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.utils.SystemOut;

public class ARAudioWidget extends ARWidget implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Shared player from AudioEngine; stop() sets it to null, after which pause() does nothing.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Fixed order: 0 background, 1 play, 2 pause, 3 loading; init fills it and onWidgetCreate
	 * reads it.
	 */
	private Bitmap[] mImageTexture;
	private ARView loadIV;
	private ARButton playBtn;
	private ARButton pauseBtn;
	/**
	 * Starts as LOADING so only the loading view shows until onPrepared moves playback to PLAYING.
	 */
	AudioState state = AudioState.LOADING;

	/**
	 * Shows at most one of loading view, play button and pause button, and lets only the visible
	 * button take touches. The null checks let player callbacks call this before onWidgetCreate
	 * has built the views.
	 */
	private void refreshState() {
		if (state == AudioState.LOADING) {
			if (playBtn != null) {
				playBtn.bIsHidden = true;
				playBtn.setbIsTouchEnable(false);
			}
			if (pauseBtn != null) {
				pauseBtn.bIsHidden = true;
				pauseBtn.setbIsTouchEnable(false);
			}
			if (loadIV != null) {
				loadIV.bIsHidden = false;
			}
		} else if (state == AudioState.PAUSE || state == AudioState.STOP) {
			if (playBtn != null) {
				playBtn.bIsHidden = false;
				playBtn.setbIsTouchEnable(true);
			}
			if (pauseBtn != null) {
				pauseBtn.bIsHidden = true;
				pauseBtn.setbIsTouchEnable(false);
			}
			if (loadIV != null) {
				loadIV.bIsHidden = true;
			}
		} else if (state == AudioState.PLAYING) {
			if (playBtn != null) {
				playBtn.bIsHidden = true;
				playBtn.setbIsTouchEnable(false);
			}
			if (pauseBtn != null) {
				pauseBtn.bIsHidden = false;
				pauseBtn.setbIsTouchEnable(true);
			}
			if (loadIV != null) {
				loadIV.bIsHidden = true;
			}
		}
	}

	protected void continuePlay() {
		mediaPlayer.start();
		state = AudioState.PLAYING;
		refreshState();
	}

	/**
	 * Time of the last accepted tap, shared by both buttons, so a pause tap at 1150 ms after a
	 * play tap at 1000 ms falls inside the 200 ms window and is dropped.
	 */
	long preTime;
	long curTime;

	@Override
	public void init(Context mContext) {

		View mView = AppCommonUtil.findViewByLayoutName(mContext,
				"cysavan_layout_ar_audio");
		TextView textView = (TextView) AppCommonUtil.findViewByIdName(mContext,
				"ar_audio_text", mView);
		textView.setText("测试显示ARAudioWidget控件");

		Bitmap bitmap_bg = getArBitmap(mContext, AppCommonUtil.findViewByIdName(
				mContext, "ar_audio_layout", mView), 290.0f, 100.0f);
		Bitmap bitmap_play = getArBitmap(mContext, AppCommonUtil
				.findViewByIdName(mContext, "ar_audio_play_layout", mView), 290.0f,
				100.0f);
		Bitmap bitmap_pause = getArBitmap(mContext, AppCommonUtil
				.findViewByIdName(mContext, "ar_audio_pause_layout", mView), 290.0f,
				100.0f);
		Bitmap bitmap_load = getArBitmap(mContext,
				AppCommonUtil.findViewByIdName(mContext, "ar_audio_load_layout",
						mView), 290.0f, 100.0f);

		mImageTexture = new Bitmap[4];
		mImageTexture[0] = bitmap_bg;
		mImageTexture[1] = bitmap_play;
		mImageTexture[2] = bitmap_pause;
		mImageTexture[3] = bitmap_load;

		try {
			mediaPlayer = AudioEngine.getMediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.e("mediaPlayer", "onCompletion");
		state = AudioState.STOP;
		refreshState();
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion next, so an error ends in STOP with the
	 * play button shown.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		Log.e("mediaPlayer", "onError");
		return false;
	}

	/**
	 * play() sets the state without refreshing, so this refresh is what replaces the loading view
	 * with the pause button.
	 */
	@Override
	public void onPrepared(MediaPlayer arg0) {
		Log.e("mediaPlayer", "onPrepared");
		play();
		refreshState();
	}

	@Override
	public void onWidgetCreate() {
		ARButton m_backGroundButton = new ARButton();
		m_backGroundButton.setBitmapTexture(mImageTexture[0]);

		loadIV = new ARView();
		loadIV.setBitmapTexture(mImageTexture[3]);

		playBtn = new ARButton();
		playBtn.setBitmapTexture(mImageTexture[1]);
		playBtn.setARViewTouchEventListener(new ARViewTouchEventListener() {

			@Override
			public void onTouchUp() {

			}

			@Override
			public void onTouchDown() {

				curTime = System.currentTimeMillis();
				SystemOut.print("playBtn", curTime - preTime);
				// ignore taps arriving within 200 ms of the previous one
				if (curTime - preTime >= 200) {
					preTime = curTime;
					SystemOut.print("playBtn");
					// A finished clip goes through replay; any other state resumes from the
					// current position.
					if (state == AudioState.STOP) {
						replay();
					} else {
						continuePlay();
					}
				}
			}
		});

		pauseBtn = new ARButton();
		pauseBtn.setBitmapTexture(mImageTexture[2]);
		pauseBtn.setARViewTouchEventListener(new ARViewTouchEventListener() {

			@Override
			public void onTouchUp() {

			}

			@Override
			public void onTouchDown() {

				curTime = System.currentTimeMillis();
				SystemOut.print("pauseBtn", curTime - preTime);
				// ignore taps arriving within 200 ms of the previous one
				if (curTime - preTime >= 200) {
					preTime = curTime;
					if (state == AudioState.PLAYING) {
						SystemOut.print("pauseBtn");
						pause();
					}

				}
			}
		});

		// Applies the initial LOADING state, so play and pause start hidden when the views are
		// added.
		refreshState();
		this.addSubARView(m_backGroundButton);
		this.addSubARView(loadIV);
		this.addSubARView(playBtn);
		this.addSubARView(pauseBtn);
	}

	@Override
	public void onWidgetDestroy() {
		stop();
		AudioEngine.stop();
	}

	@Override
	public void onWidgetDetected() {
		pause();
	}

	@Override
	public void onWidgetDisappear() {
		pause();
		setDeletable(true);
	}

	/**
	 * Acts only while audio is playing, so in LOADING or STOP neither the state nor the controls
	 * change.
	 */
	public void pause() {

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			state = AudioState.PAUSE;
			refreshState();
		}

	}

	public void play() {
		state = AudioState.PLAYING;
		mediaPlayer.start();

	}

	protected void replay() {
		state = AudioState.PLAYING;
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		} else {
			mediaPlayer.start();
		}
		refreshState();

	}

	/**
	 * Stops and releases the player, then clears the field so later pause calls skip it.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}
}
