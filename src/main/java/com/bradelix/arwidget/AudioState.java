/*
 * Playback phases that decide which controls ARAudioWidget shows.
 */
package com.bradelix.arwidget;

enum AudioState {
	LOADING, PLAYING, PAUSE, STOP
}
