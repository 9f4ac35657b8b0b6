/*
 * Player states whose numeric form is the ordinal, so reordering them changes their numbers.
 */
package com.bradelix.VideoPlayback;

/**
 * Player states; getNumericType gives 0-6 in the declared order.
 */
public enum MEDIA_STATE {
	REACHED_END, PAUSED, STOPPED, PLAYING, READY, NOT_READY, ERROR;

	public int getNumericType() {
		return ordinal();
	}
}
