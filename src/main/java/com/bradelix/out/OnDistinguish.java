/*
 * Holds one listener of each of four callback kinds and forwards events to the matching listener.
 * An event is dropped when its listener is unset. Setters replace listeners, passing null removes
 * one, and getters may return null. A static instance is kept, and the last object constructed is
 * the one getInstance returns.
 */
package com.bradelix.out;

import HSAR.TrackableResult;

import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.RecoData;

import java.util.List;

public class OnDistinguish
{

	private static OnDistinguish instance = null;

	/**
	 * Every construction overwrites the shared instance, so listeners set on an earlier object are
	 * no longer reachable through getInstance.
	 */
	public OnDistinguish()
	{
		instance = this;
	}
	
	/**
	 * Lazily creates the shared object, with no synchronization around the check and creation.
	 */
	public static OnDistinguish getInstance()
	{
		if(instance == null)
		{
			// The result is discarded because the constructor already stores itself in instance.
			new OnDistinguish() ;
		}
		return instance ;
	}

	public void findTarget(RecoData data)
	{
		if (mOnARWidgetListener != null)
		{
			mOnARWidgetListener.findTarget(data);
		}
	}

	public OnARVideoListener getOnARVideoListener()
	{
		return mOnARVideoListener;
	}

	public OnARWidgetListener getOnARWidgetClickListener()
	{
		return mOnARWidgetListener;
	}

	public OnCloudRecognizeListener getOnCloudRecognizeListener()
	{
		return mOnCloudRecognizeListener;
	}

	/** Get classes for callback interface */
	public OnRecognizeListener getOnRecognizeListener()
	{
		return mOnRecognizeListener;
	}

	public void lostTarget(RecoData data)
	{
		if (mOnARWidgetListener != null)
		{
			mOnARWidgetListener.lostTarget(data);
		}
	}

	/**
	 * Returns null when no widget listener is set, so callers must handle a null list.
	 */
	public List<ARWidget> onARTrackableResult(TrackableResult trackableResult)
	{
		if (mOnARWidgetListener != null)
		{
			return mOnARWidgetListener.onARTrackableResult(trackableResult);
		}
		else
		{
			return null;
		}
	}

	public void onClick(RecoData data)
	{
		if (mOnARWidgetListener != null)
		{
			mOnARWidgetListener.onClick(data);
		}
	}

	public void onCloudRecoFail(int errorCode)
	{
		if (mOnCloudRecognizeListener != null)
		{
			mOnCloudRecognizeListener.onCloudRecoFail(errorCode);
		}

	}

	public void onCloudRecoSuccess(RecoData data)
	{
		if (mOnCloudRecognizeListener != null)
		{
			mOnCloudRecognizeListener.onCloudRecoSuccess(data);
		}
	}

	public void onCompletion()
	{
		if (mOnARVideoListener != null)
		{
			mOnARVideoListener.onCompletion();
		}

	}

	public void onError(int error)
	{
		if (mOnARVideoListener != null)
		{
			mOnARVideoListener.onError(error);
		}

	}

	/**
	 * Forwards to the listener's onProgress method.
	 */
	public void onPregress(int current, int total)
	{
		if (mOnARVideoListener != null)
		{
			mOnARVideoListener.onProgress(current, total);
		}

	}

	public void onPrepared()
	{
		if (mOnARVideoListener != null)
		{
			mOnARVideoListener.onPrepared();
		}
	}

	public void onRecoFail(int errorCode)
	{
		if (mOnRecognizeListener != null)
		{
			mOnRecognizeListener.onRecoFail(errorCode);
		}
	}

	public void onRecoSuccess(RecoData data)
	{
		if (mOnRecognizeListener != null)
		{
			mOnRecognizeListener.onRecoSuccess(data);
		}
	}

	public void setOnARVideoListener(OnARVideoListener onArVideoListener)
	{
		this.mOnARVideoListener = onArVideoListener;
	}

	public void setOnARWidgetListener(OnARWidgetListener onArWidgetClickListener)
	{
		this.mOnARWidgetListener = onArWidgetClickListener;
	}

	public void setOnCloudRecognizeListener(OnCloudRecognizeListener onCloudRecognizeListener)
	{
		this.mOnCloudRecognizeListener = onCloudRecognizeListener;		
	}

	public void setOnRecognizeListener(OnRecognizeListener onRecognizeListener)
	{
		this.mOnRecognizeListener = onRecognizeListener;
	}

	/** Callback interface to get the result of identification */
	private OnRecognizeListener mOnRecognizeListener = null;
	/** callback interface, transfers the AR widget events */
	private OnARWidgetListener mOnARWidgetListener = null;
	/** callback interface, transfers the cloud recognition result */
	private OnCloudRecognizeListener mOnCloudRecognizeListener = null;
	/** callback interface, transfers the AR video information */
	private OnARVideoListener mOnARVideoListener = null;
}
