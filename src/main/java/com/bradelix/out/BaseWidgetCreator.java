/*
 * Turns a WidgetCreator into a callback. Each build method forwards the trackable result to the
 * current OnTrackableResultListener and copies the list it returns into a new ArrayList. With no
 * listener, or a null list from it, the result is an empty list rather than null, so callers can
 * iterate without checks.
 */
package com.bradelix.out;

import HSAR.TrackableResult;

import com.bradelix.arwidget.ARWidget;
import com.bradelix.arwidget.creator.WidgetCreator;
import com.bradelix.widget.Widget;

import java.util.ArrayList;
import java.util.List;

public class BaseWidgetCreator extends WidgetCreator{
	private OnTrackableResultListener mOnTrackableResultListener;
	public interface OnTrackableResultListener {
		public List<Widget> onTrackableResult(TrackableResult trackableResult);
		public List<ARWidget> onARTrackableResult(TrackableResult trackableResult);
	}
	public BaseWidgetCreator(OnTrackableResultListener onTrackableResultListener) {
		this.mOnTrackableResultListener = onTrackableResultListener;
	}
	@Override
	public List<ARWidget> buildARWidgetByResult(TrackableResult result) {
		List<ARWidget> arWidgets =  new ArrayList<ARWidget>();
		if (mOnTrackableResultListener != null) {
			List<ARWidget> list = mOnTrackableResultListener.onARTrackableResult(result);
			if(list != null) arWidgets.addAll(list);
		}
		return arWidgets;
	}

	public List<Widget> buildWidgetByResult(TrackableResult result) {
		List<Widget> widgets = new ArrayList<Widget>();
		if (mOnTrackableResultListener != null) {
			List<Widget> list = mOnTrackableResultListener.onTrackableResult(result);
			if(list != null) widgets.addAll(list);
		}
		return widgets;
	}
	public void setOnTrackableResultListener (OnTrackableResultListener onTrackableResultListener) {
		this.mOnTrackableResultListener = onTrackableResultListener;
	}
}
