package com.bradelix.texture;

import android.opengl.GLES20;

/**
 * Filled in by the native loader. iCount is maintained by NativeTextureManager.
 */
public class NativeTexture {
	// Texture width in pixels
	public int mWidth;

	// Texture height in pixels
	public int mHeight;

	// Number of color channels
	public int mChannels;

	// Native texture id
	public int mTextureID;

	// Number of users of this texture
	public int iCount;

	/**
	 * Frees the GL texture; must run on the GL thread.
	 */
	public void delete() {
		GLES20.glDeleteTextures(1, new int[] { mTextureID }, 0);
		mTextureID = 0;
	}
}
