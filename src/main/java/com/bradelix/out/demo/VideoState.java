/*
 * Playback states of MyVideoActivity, changed by its control methods and player listeners.
 */
package com.bradelix.out.demo;

enum VideoState {
	PLAYING, PAUSE, STOP;
}
