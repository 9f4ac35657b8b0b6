/*
 * Builds widget lists for a tracking result: the plain-widget list is always empty, while the AR
 * list holds one test widget at a fixed pose.
 */
package com.bradelix.widget;

import HSAR.TrackableResult;

import com.bradelix.aranimation.ARState;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.arwidget.ARTestWidget;

import java.util.ArrayList;
import java.util.List;

public class WidgetCreator
{
	
	public List<Widget> buildWidgetByResult(TrackableResult result)
	{
		return new ArrayList<Widget>();
	}

	public List<ARWidget> buildARWidgetByResult(TrackableResult result)
	{
		List<ARWidget> res = new ArrayList<ARWidget>();
		ARTestWidget widget = new ARTestWidget();
		widget.updateTrackableResult(result);
		ARState pos = new ARState();
		// The same pose is used for every result passed in.
		pos.offsetX = 0.191f;
		pos.offsetY = 0.123f;
		pos.offsetZ = 0;
		pos.rotate = 0;
		pos.scale = 0.6f;
		widget.pose = pos;
		res.add(widget);

		return res;
		
	}	
}
