/*
 * Callback contract for AR widget events: a target found, clicked or lost, each with its
 * recognition data, plus a per-frame tracking result that returns widgets.
 */
package com.bradelix.out;

import HSAR.TrackableResult;

import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.RecoData;

import java.util.List;

public interface OnARWidgetListener
{
	/**
	 * DESCRIPTION 识别到目标
	 */
	void findTarget(RecoData data);

	/**
	 * DESCRIPTION 点击
	 */
	void onClick(RecoData data);

	/**
	 * DESCRIPTION 丢失目标
	 */
	void lostTarget(RecoData data);
	
	/**
	 * DESCRIPTION 跟踪结果，返回要显示的ARWidget
	 */
	List<ARWidget> onARTrackableResult(TrackableResult trackableResult);
}
