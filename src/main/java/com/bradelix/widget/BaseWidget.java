/*
 * Base for flat widgets anchored to a tracked target. Each render starts from the target's pose
 * and applies the widget's offset and size; subclasses draw after calling it.
 */
package com.bradelix.widget;

import HSAR.TrackableResult;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * A 2-D widget: a width x height rectangle at (offsetX, offsetY) on its target, in target units.
 * It places itself each frame; subclasses draw and react.
 */
public abstract class BaseWidget extends Widget {
	public float offsetX;
	public float offsetY;
	public float width;
	public float height;

	public BaseWidget(TrackableResult result) {
		super(result);
	}

	/** Centred on the target, one unit square. */
	public void initValue() {
		offsetX = 0;
		offsetY = 0;
		width = 1;
		height = 1;
	}

	@Override
	public void initRendering() {
		bIsInitialed = true;
	}

	@Override
	public void render(GL10 gl) {
		if (result == null) {
			return;
		}
		if (!bIsInitialed) {
			initRendering();
		}
		// Cloned, so the translate and scale leave the pose in result unchanged for other readers.
		mModelViewMatrix = result.mTrackablePose.clone();
		Matrix.translateM(mModelViewMatrix, 0, offsetX, offsetY, 0);
		Matrix.scaleM(mModelViewMatrix, 0, width / 2, height / 2, 1);
	}

	@Override
	public void destroy() {
		// With result null, later render calls return at once.
		result = null;
	}
}
