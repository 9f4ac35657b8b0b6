package com.bradelix.b.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image to be uploaded as a GL texture: a = width, b = height, d = RGBA pixels, e = the GL
 * texture id once generated, g = number of users.
 */
public class a {
	public int a;
	public int b;
	public Buffer d;
	public int[] e = new int[1];
	public int g;

	/** Reads the image file at path; null when it cannot be decoded. */
	public static a a(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		a res = new a();
		res.a = bitmap.getWidth();
		res.b = bitmap.getHeight();
		ByteBuffer pixels = ByteBuffer.allocateDirect(res.a * res.b * 4).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(pixels);
		pixels.position(0);
		res.d = pixels;
		bitmap.recycle();
		return res;
	}
}
