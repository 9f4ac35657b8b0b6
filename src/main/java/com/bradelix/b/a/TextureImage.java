/*
 * Loads an image file through BitmapFactory into a direct pixel buffer ready for a GL upload,
 * freeing the bitmap once its pixels are copied; textureId and refCount are left for the GL side
 * to fill and count.
 */
package com.bradelix.b.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image to be uploaded as a GL texture: its RGBA pixels, the GL texture id once generated,
 * and the number of users.
 */
public class TextureImage {
	public int width;
	public int height;
	public Buffer pixels;
	public int[] textureId = new int[1];
	public int refCount;

	/** Reads the image file at path; null when it cannot be decoded. */
	public static TextureImage fromFile(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		TextureImage res = new TextureImage();
		res.width = bitmap.getWidth();
		res.height = bitmap.getHeight();
		// Four bytes per pixel: a 256 x 128 image needs 131072 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(res.width * res.height * 4).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(pixels);
		// copyPixelsToBuffer advances the position; rewinding lets a reader start at the first
		// pixel.
		pixels.position(0);
		res.pixels = pixels;
		bitmap.recycle();
		return res;
	}
}
