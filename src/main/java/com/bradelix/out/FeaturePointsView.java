/*
 * Draws tracked feature points from HSARToolkit's state on a transparent surface kept above other
 * views, on its own thread about every 100 ms. Construction loads the point bitmap and starts that
 * thread at once. The toolkit reference is only set in surfaceCreated, and until then myDraw's
 * catch swallows the failures. pause stops drawing and clears the surface, resume turns drawing
 * back on, and the loop runs while the static flag stays true.
 */
package com.bradelix.out;

import HSAR.Features;
import HSAR.HSARToolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bradelix.out.util.ResourceIdByName;
import com.bradelix.renderer.HSARRenderer;

public class FeaturePointsView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;

	private Thread thread;

	private Canvas canvas;

	private Paint paint;

	private boolean bDraw = true;

	/**
	 * Static, so it is shared by all instances; surfaceCreated sets it.
	 */
	public static HSARToolkit mHSARToolkit;

	private Bitmap bmpPoint;

	private BitmapFactory.Options opts;
	
	/**
	 * Static loop switch for every instance's drawing thread; init sets it true, and clearing it
	 * ends all loops.
	 */
	public static boolean flag;
	String packageName;
	public FeaturePointsView(Context context) {
		super(context);
		packageName = context.getPackageName();
		init();
	}

	public FeaturePointsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		packageName = context.getPackageName();
		init();
	}

	private void init() {
		holder = this.getHolder();
		holder.addCallback(this);
		paint = new Paint();

		flag = true;
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		initView();

	}

	private void initView() {
		opts = new BitmapFactory.Options();
		// Looks up the drawable named character_point in the app's own package.
		int  res_id =  ResourceIdByName.getResourseIdByName(packageName, "drawable", "character_point");
		bmpPoint = BitmapFactory.decodeResource(getResources(),
				res_id, opts);
		thread = new Thread(this);
		thread.start();
	}
	public void clearCanvas() {
		// CLEAR wipes the surface to transparent; SRC_OVER is then restored so the point bitmaps
		// blend normally.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}

	public void myDraw() {
		if (!bDraw)
			return;
		try {
			canvas = holder.lockCanvas();
			if (canvas == null)
				return;
			clearCanvas();
			Features f = mHSARToolkit.mState.mFeatures;
			float scaleX = 1.0f * mHSARToolkit.screenWidth
					/ mHSARToolkit.frameWidth;
			// Draws at most 100 points, thinned by step: a count of 100 gives step 11 and draws
			// indices 0, 11, … 99, ten points; a count of 5 gives step 1 and draws all 5.
			int count = Math.min(f.featureCount, 100);
			// draw at most about ten evenly spaced points
			int step = count / 10 + 1;
			for (int i = 0; i < count; ++i) {
				if ( i % step == 0) {
					// The axes are swapped: the frame's X becomes screen y and its Y is mirrored
					// into x. With configHeight 1920 and screenHeight 1800 the base is 1860, so x
					// = 1860 − pointY·scaleX/relativeScale; both axes use scaleX.
					float y = f.pointX[i] * scaleX / f.relativeScale;
					float x = (HSARRenderer.configHeight - (HSARRenderer.configHeight-mHSARToolkit.screenHeight)/2.0f) - f.pointY[i] * scaleX / f.relativeScale;
					canvas.drawBitmap(bmpPoint, x, y, paint);
				}
			}
		} catch (Exception e) {

		} finally {
			// Unlocks only when the lock succeeded, and an unlock failure is ignored.
			if (canvas != null)
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {

				}
		}
	}

	public void pause() {
		bDraw = false;
		try {
			canvas = holder.lockCanvas();
			if (canvas == null)
				return;
			clearCanvas();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}
	public void resume() {
		bDraw = true;
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHSARToolkit = HSARToolkit.instance();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void run() {
		while (flag) {
			long startTime = System.currentTimeMillis();
			myDraw();
			long endTime = System.currentTimeMillis();
			// A frame slower than 100 ms starts the next one at once; otherwise the loop sleeps
			// the remainder, so a 30 ms draw sleeps 70 ms.
			if (endTime - startTime > 100) 
				continue;
			try {
				Thread.sleep(startTime + 100 - endTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
