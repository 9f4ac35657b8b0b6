/*
 * Plays audio from a shared MediaPlayer and shows a label, a loading view and play/pause buttons
 * drawn from Android layouts. init renders four layouts to bitmaps and wires the player's
 * callbacks. onWidgetCreate builds the views from those bitmaps, so init must run first. The state
 * field moves through LOADING, PLAYING, PAUSE and STOP as callbacks and taps arrive, and
 * refreshState turns each state into which view is shown and touchable.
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

public class ARMusicWidget extends ARWidget implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	enum AUDIO_STATE {

		LOADING, PLAYING, PAUSE, STOP;
	}

	private Bitmap mImageTexture[];
	public MediaPlayer mediaPlayer;
	AUDIO_STATE state = AUDIO_STATE.LOADING;
	private ARButton playBtn;
	private ARButton pauseBtn;
	private ARView loadIV;

	/**
	 * LOADING shows only the loader, PAUSE and STOP show only the play button, and PLAYING shows
	 * only the pause button; hidden buttons also stop taking touches. Null checks allow calls
	 * before the views exist.
	 */
	private void refreshState() {
		if (state == AUDIO_STATE.LOADING) {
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
		} else if (state == AUDIO_STATE.PAUSE || state == AUDIO_STATE.STOP) {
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

		} else if (state == AUDIO_STATE.PLAYING) {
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

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			state = AUDIO_STATE.PAUSE;
			refreshState();
		}
	}

	/**
	 * Does not refresh the views; onPrepared calls refreshState right after.
	 */
	public void play() {
		state = AUDIO_STATE.PLAYING;
		mediaPlayer.start();
	}

	protected void continuePlay() {
		mediaPlayer.start();
		state = AUDIO_STATE.PLAYING;
		refreshState();
	}

	/**
	 * When playing, seeks to the start; otherwise start() is used, which from the completed state
	 * plays from the beginning.
	 */
	protected void replay() {

		state = AUDIO_STATE.PLAYING;
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		} else {
			mediaPlayer.start();
		}
		refreshState();
	}

	/**
	 * Releases the player and clears the field, so that player cannot be started again.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void init(Context context) {
		View audioView = AppCommonUtil.findViewByLayoutName(context, "cysavan_layout_ar_music");
		TextView audioTV = (TextView) AppCommonUtil.findViewByIdName(context, "ar_music_text", audioView);
		audioTV.setText("测试显示ARMusicWidget控件");
		View audioLayout = AppCommonUtil.findViewByIdName(context, "ar_music_layout", audioView);
		View audioLayout2 = AppCommonUtil.findViewByIdName(context, "ar_music_play_layout", audioView);
		View audioLayout3 = AppCommonUtil.findViewByIdName(context, "ar_music_pause_layout", audioView);
		View audioLayout4 = AppCommonUtil.findViewByIdName(context, "ar_music_load_layout", audioView);
		// Bitmaps are stored by index as 0 label, 1 play, 2 pause and 3 loading, which
		// onWidgetCreate relies on.
		Bitmap musicTextuture = getArBitmap(context, audioLayout, 290, 100);
		Bitmap musicTextutur2 = getArBitmap(context, audioLayout2, 290, 100);
		Bitmap musicTextutur3 = getArBitmap(context, audioLayout3, 290, 100);
		Bitmap musicTextutur4 = getArBitmap(context, audioLayout4, 290, 100);
		mImageTexture = new Bitmap[4];
		mImageTexture[0] = musicTextuture;
		mImageTexture[1] = musicTextutur2;
		mImageTexture[2] = musicTextutur3;
		mImageTexture[3] = musicTextutur4;
		try {
			// Setup errors are only logged, leaving the state at LOADING with no prepared callback
			// to leave it.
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
		state = AUDIO_STATE.STOP;
		refreshState();
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		Log.e("mediaPlayer", "onError");
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		Log.e("mediaPlayer", "onPrepared");

		play();
		refreshState();
	}

	/**
	 * preTime is shared by both buttons, so the 200 ms guard spans them: a play tap at 1000 ms
	 * followed by a pause tap at 1150 ms ignores the pause.
	 */
	long preTime;
	long curTime;

	@Override
	public void onWidgetCreate() {
		ARButton ar_text = new ARButton();
		ar_text.setBitmapTexture(mImageTexture[0]);

		loadIV = new ARView();
		loadIV.setBitmapTexture(mImageTexture[3]);

		playBtn = new ARButton();
		playBtn.setBitmapTexture(mImageTexture[1]);
		playBtn.setARViewTouchEventListener(new ARViewTouchEventListener() {

			@Override
			public void onTouchDown() {
				curTime = System.currentTimeMillis();

				SystemOut.print("playBtn", (curTime - preTime));

				// ignore touches within 200 ms of the previous one
				if ((curTime - preTime) >= 200) {
					preTime = curTime;

					SystemOut.print("playBtn");
					// After completion, STOP restarts from the beginning; from PAUSE, playback
					// resumes where it stopped.
					if (state == AUDIO_STATE.STOP) {
						replay();

					} else {
						continuePlay();
					}

				}

			}

			@Override
			public void onTouchUp() {

			}
		});
		pauseBtn = new ARButton();
		pauseBtn.setBitmapTexture(mImageTexture[2]);
		pauseBtn.setARViewTouchEventListener(new ARViewTouchEventListener() {

			@Override
			public void onTouchDown() {

				curTime = System.currentTimeMillis();

				SystemOut.print("pauseBtn", (curTime - preTime));
				if ((curTime - preTime) >= 200) {
					preTime = curTime;
					// Pause acts only while PLAYING, but the timestamp is already updated, so the
					// tap still counts for the 200 ms guard.
					if (state == AUDIO_STATE.PLAYING) {

						SystemOut.print("pauseBtn");
						pause();
					}
				}

			}

			@Override
			public void onTouchUp() {

			}
		});
		refreshState();
		addSubARView(ar_text);
		addSubARView(loadIV);
		addSubARView(playBtn);
		addSubARView(pauseBtn);
	}

	@Override
	public void onWidgetDestroy() {
		// Releases this widget's player before stopping the shared audio engine.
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
		this.setDeletable(true);
	}

}
