/*
 * Bitmap helpers: one renders a view off screen into a bitmap of a fixed size, one decodes a
 * drawable found by name, one makes a desaturated copy.
 */
package com.bradelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

public class ImageUtil {

	/** Draws view, laid out at width x height pixels, into a bitmap. */
	public static Bitmap getArBitmap(Context context, View view, int width, int height) {
		// A view that was never attached has no size. Measuring it with EXACTLY specs and laying
		// it out at the origin gives it the requested size before drawing.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap getArBitmap(Context context, View view, float width, float height) {
		// Float sizes are truncated, so 99.9 becomes 99 pixels.
		return getArBitmap(context, view, (int) width, (int) height);
	}

	/** The drawable of that name in the app package, decoded; null when there is none. */
	public static Bitmap getBitmapByIdName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/** A grey copy of bitmap. */
	public static Bitmap bitmap2Gray(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap grey = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its luminance and keeps alpha.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		// The copy has the source's dimensions, and the source bitmap is not modified.
		new Canvas(grey).drawBitmap(bitmap, 0, 0, paint);
		return grey;
	}
}
