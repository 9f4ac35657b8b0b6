/*
 * Implements a button-like widget: when a touch ends inside its width-by-height rectangle around
 * the offset, it calls the click listener if one is set.
 */
package com.bradelix.widget;

import HSAR.TrackableResult;

public class ButtonWidget extends BaseWidget
{
	 public interface OnWidgetClickListener
	 {
		 public void onWidgetClick(Widget widget);
	 }

	 private OnWidgetClickListener mOnWidgetClickListener;
	 
	 public void setOnWidgetClickListener(OnWidgetClickListener listener)
	 {
		 this.mOnWidgetClickListener = listener;
	 }

	 /**
	  * Always returns false, so a button is never reported deletable, whatever value setDeletable
	  * stored.
	  */
	 @Override
     public boolean isDeletable()
     {
        return false;
     }
	
	public ButtonWidget(TrackableResult result)
	{
		super(result);
		initValue();
	}

	// true if the point lies in the width x height rectangle centred on the widget offset
	public boolean isPointInside(float x, float y)
	{
		
		// Measures the point from the widget centre, with edges counting as inside; with width 2,
		// offsetX 1 and x 2.5, tempX is 1.5, past the half-width 1, so it returns false.
		float tempX = x - offsetX, tempY = y - offsetY;
		if(tempX < -(width / 2.0f))
		{

			return false;
		}
		if(width / 2.0f < tempX)
		{

			return false;
		}
		if(tempY < -(height / 2.0f))
		{

			return false;
		}
		if(height / 2.0f < tempY)
		{

			return false;
		}

        
		return true;
	}
	
	public void onClick()
	{
		// With no listener registered, a click does nothing.
		if(mOnWidgetClickListener != null)
		{
			mOnWidgetClickListener.onWidgetClick(this);
		}
	}
	@Override
	public void onTouchBegin() {

	}

	@Override
	public void onTouchMove() {

	}

	@Override
	public void onTouchEnd() {
		// Only a touch that ends inside the rectangle counts as a click, since begin and move do
		// nothing.
		if(isPointInside(intersectionPoint[0], intersectionPoint[1]))
		{
		     onClick();
		}
	}

	@Override
	public void onDetected() {

	}

	@Override
	public void onDisappear() {

	}

}
