/*
 * Extends WidgetCreator so that a caller-supplied listener decides which widgets a tracking result
 * produces, in place of the parent's fixed test widget. The listener can be given in the
 * constructor or swapped later through the setter.
 */
package com.bradelix.arwidget.creator;

import HSAR.TrackableResult;

import com.bradelix.arwidget.ARWidget;

import java.util.ArrayList;
import java.util.List;

public class BaseWidgetCreator extends WidgetCreator {

	private OnTrackableResultListener mOnTrackableResultListener;
	
	public BaseWidgetCreator(OnTrackableResultListener onTrackableResultListener){
		this.mOnTrackableResultListener = onTrackableResultListener;
	}
	
	@Override
	public List<ARWidget> buildARWidgetByResult(TrackableResult result) {
		List<ARWidget> resultList = new ArrayList<ARWidget>();
		// With no listener set, the empty list is returned, never null.
		if(this.mOnTrackableResultListener == null){
			// 没有设置OnTrackableResultListener
		} else{
			List<ARWidget> widgets = this.mOnTrackableResultListener.onARTrackableResult(result);
			// A null list from the listener counts as no widgets, so callers always get a list.
			if(widgets != null){
				resultList.addAll(widgets);
			}
		}
		return resultList;
	}


	public void setOnTrackableResultListener(OnTrackableResultListener mOnTrackableResultListener) {
		this.mOnTrackableResultListener = mOnTrackableResultListener;
	}

	public interface OnTrackableResultListener {
		public List<ARWidget> onARTrackableResult(TrackableResult result);
	}

}
