/*
 * Adds one ARTargetBorder view at creation and marks itself deletable on disappear; render only
 * defers to the superclass.
 */
package com.bradelix.arwidget;

import com.bradelix.arview.ARTargetBorder;

import javax.microedition.khronos.opengles.GL10;

public class ARTestWidget extends ARWidget {

	@Override
	public void onWidgetCreate() {
		addSubARView(new ARTargetBorder());
	}

	@Override
	public void onWidgetDetected() {

	}

	@Override
	public void onWidgetDisappear() {
		setDeletable(true);
	}

	@Override
	public void onWidgetDestroy() {

	}

	@Override
	public void render(GL10 gl) {
		super.render(gl);
	}

}
