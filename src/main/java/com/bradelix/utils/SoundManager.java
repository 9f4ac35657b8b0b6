/*
 * Gives feedback as a short tone plus a vibration; the tone is skipped when the ringer is not in
 * normal mode.
 */
package com.bradelix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * The beep and vibration given when a target is found.
 */
public class SoundManager {
	private static final long VIBRATE_MS = 200L;
	private final Context context;

	public SoundManager(Context context) {
		this.context = context;
	}

	public void playBeepSoundAndVibrate() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The tone also plays when no audio service is found; silent and vibrate ringer modes get
		// only the vibration.
		if (audio == null || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			// The 150 ms tone is shorter than the VIBRATE_MS vibration of 200 ms.
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_MS);
		}
	}
}
