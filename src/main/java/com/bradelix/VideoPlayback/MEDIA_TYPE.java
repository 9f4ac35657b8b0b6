/*
 * The single media type, and the only one VideoPlayerHelper's texture check accepts.
 */
package com.bradelix.VideoPlayback;

/**
 * Where a video may play: on the AR texture, and full screen.
 */
public enum MEDIA_TYPE {
	ON_TEXTURE_FULLSCREEN
}
