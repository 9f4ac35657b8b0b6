package com.bradelix.arview;

public class ARButton extends ARView {

	public ARViewTouchEventListener mARViewTouchEventListener = null;
	boolean isTouchIn = false;

	public void destroy()
	{
		super.destroy();
		mARViewTouchEventListener = null;
	}

	/**
	 * Rotates the touch point by state.rotate (in degrees) about the offset, then tests it against
	 * half the scaled width and height. The comparisons are strict, so a point exactly on an edge
	 * counts as outside.
	 */
	public boolean isPointInside(float x,float y)
	{
		// Rotate the touch point into the button's local frame
		double angle = Math.toRadians(state.rotate);
		float tempx = (float) ((x - state.offsetX)*Math.cos(angle) + (y - state.offsetY)*Math.sin(angle));
		float tempy = (float) ((y - state.offsetY)*Math.cos(angle) - (x - state.offsetX)*Math.sin(angle));
		if(-state.scale * scaleX /2f < tempx && tempx < state.scale * scaleX/2f )
		{
			if(-state.scale * scaleY /2f < tempy && tempy < state.scale * scaleY/2f)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onTouchBegin(float x, float y) 
	{
		if(!bIsTouchEnable)return;
		isTouchIn = isPointInside(x, y);
		if(isTouchIn)
		{
			mARViewTouchEventListener.onTouchDown();
		}
	}

	@Override
	public void onTouchEnd(float x, float y) 
	{
		if(!bIsTouchEnable)return;
		// onTouchUp fires only for a touch that began inside and also ends inside the button.
		if(isPointInside(x, y) && isTouchIn)
		{
			isTouchIn = false;
			mARViewTouchEventListener.onTouchUp();
		}
	}

	@Override
	public void onTouchMove(float x, float y) 
	{
		if(!bIsTouchEnable)return;
		isPointInside(x, y);
	}

	public void setARViewTouchEventListener(ARViewTouchEventListener l)
	{
		mARViewTouchEventListener = l;
		// Touch handling turns on only when a listener is set, because the handlers call it
		// without checking.
		bIsTouchEnable = true;
	}

}
