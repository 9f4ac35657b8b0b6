/*
 * On creation the widget adds one ARView textured with test1.png from the theme folder. It ignores
 * detection and destroy, and on disappearing it only marks itself deletable.
 */
package com.bradelix.arwidget;

import android.content.Context;

import com.bradelix.arview.ARView;
import com.bradelix.utils.FilePath;

/**
 * Widget for "url" content: shows the picture of the link that the host has rendered to
 * theme/test1.png, and goes away with its target.
 */
public class ARUrlWidget extends ARWidget {
	public Context mContext;

	public ARUrlWidget(Context context) {
		mContext = context;
	}

	@Override
	public void onWidgetCreate() {
		ARView urlView = new ARView();
		// The path is fixed, so every URL widget shows the same file.
		urlView.addTextureName(FilePath.oppoar_theme_ + "test1.png");
		addSubARView(urlView);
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
}
