/*
 * Defines the abstract base for widgets tied to a tracking result: it holds public matrices, a
 * touch intersection point and visibility and delete flags, and leaves rendering, touch and
 * detection callbacks to subclasses. The result given at construction can be replaced later
 * through upDataTrackableResult.
 */
package com.bradelix.widget;

import HSAR.TrackableResult;

import javax.microedition.khronos.opengles.GL10;

public abstract class Widget
{
	public interface OnWidgetDeleteListener
	{
		public void onWidgetDelete();
	}
	
	/**
	 * Starts null until assigned, unlike the two matrices below.
	 */
	public float[] parentModelViewMatrix;
	public boolean bIsInitialed = false;
	/**
	 * Holds the two coordinates of the touch point, read by the button's hit test.
	 */
	public float[] intersectionPoint = new float[2];
	/**
	 * Both arrays have 16 floats, enough for a 4x4 matrix.
	 */
	public float[] mModelViewMatrix = new float[16];
	public float[] relativeMatrix = new float[16];
	
	//trackable result
	public TrackableResult result;
	
	public OnWidgetDeleteListener mOnWidgetDeleteListener;
	
	private boolean isDeletable;
    public boolean isDeletable()
    {
        return isDeletable;
    }
    
    public void setDeletable(boolean isDeletable)
    {
        this.isDeletable = isDeletable;
    }
    
    private boolean isVisable = true;
    public boolean isVisable()
    {
        return isVisable;
    }

    public void setVisable(boolean isVisable)
    {
        this.isVisable = isVisable;
    }
    

	public void setOnWidgetDeleteListener(OnWidgetDeleteListener listener)
	{
		this.mOnWidgetDeleteListener = listener;
	}
	public Widget(TrackableResult result)
	{
		this.result = result;
	}
	public abstract void initRendering();
	public abstract void render(GL10 gl);
	public abstract void onTouchBegin();
	public abstract void onTouchMove();
	public abstract void onTouchEnd();
	public abstract void onDetected();
	public abstract void onDisappear();
	public abstract void destroy();



	public void upDataTrackableResult(TrackableResult result)
	{
		this.result = result;
	}

}
