/*
 * Default creator: for every tracking result it returns a one-element list holding a test widget
 * fed that result. The widget is placed with a fixed small x/y offset, no z offset, no rotation
 * and a scale of 0.6, so every result gets the same placement.
 */
package com.bradelix.arwidget.creator;

import HSAR.TrackableResult;

import com.bradelix.aranimation.ARState;
import com.bradelix.arwidget.ARTestWidget;
import com.bradelix.arwidget.ARWidget;

import java.util.ArrayList;
import java.util.List;

public class WidgetCreator {
	
	public List<ARWidget> buildARWidgetByResult(TrackableResult trackable) {
		List<ARWidget> resultList = new ArrayList<ARWidget>();
		ARTestWidget widget = new ARTestWidget();
		widget.updateTrackableResult(trackable);
		
		ARState state = new ARState();
		state.offsetX = 0.191f;
		state.offsetY = 0.123f;
		state.offsetZ = 0.0f;
		state.rotate = 0.0f;
		state.scale = 0.6f;
		widget.pose = state;
		
		resultList.add(widget);
		return resultList;
	}

}
