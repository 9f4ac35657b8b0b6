/*
 * AR widget that builds its sub-views from item descriptions. Once all are loaded, it counts
 * rendered frames and fires a finish callback a single time.
 */
package com.bradelix.out;

import com.bradelix.aranimation.ARViewItem;
import com.bradelix.arview.ARView;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.utils.FilePath;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

public class RecoSuccessWidget extends ARWidget
{
	private String root = FilePath.oppoar_theme_;
	public int delayFrameNumber = 30;
	public OnRecoSuccessEventListener mRecoSuccessEventListener = null;

	public interface OnRecoSuccessEventListener
	{
		public void onRecoSuccessFinished();
	}

	@Override
	public void onWidgetCreate()
	{
		if (arViewItems != null)
		{
			for (int j = 0; j < arViewItems.size(); j++)
			{
				ARViewItem item = arViewItems.get(j);
				try
				{
					// The view class is loaded by name from the item type. If any step for an item
					// fails, the error is printed and that item is skipped while the rest
					// continue.
					ARView arView = (ARView) Class.forName("com.bradelix.arview." + item.getType()).newInstance();
					arView.bIsTouchEnable = (item.isTouchEnable());
					arView.bIsAnimationOn = (item.isAnimationEnable());
					arView.state = (item.getArState());
					arView.animation = (item.getArAnimation());
					// Each item overwrites the delay, so the step of the last item to get this far
					// wins.
					delayFrameNumber = item.getArState().getStep();
					for (int i = 0; i < item.getTextureNames().size(); i++)
					{
						// Textures resolve under the theme root in a "success" folder.
						arView.addTextureName(root + "success" + File.separator + item.getTextureNames().get(i));
					}
					this.addSubARView(arView);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onWidgetDestroy()
	{

	}

	@Override
	public void onWidgetDetected()
	{

	}

	@Override
	public void onWidgetDisappear()
	{
	}

	/**
	 * Frames counted since all sub-views loaded.
	 */
	int cnt = 0;

	@Override
	public void render(GL10 gl)
	{
		super.render(gl);
		if (bIsAllSubViewLoaded != 0)
		{
			// With a delay of 30, cnt runs 0 to 30 and the callback fires at 30. cnt then becomes
			// 31, counting stops and the callback never repeats.
			if (cnt <= delayFrameNumber)
			{
				if (cnt == delayFrameNumber && mRecoSuccessEventListener != null)
				{
					mRecoSuccessEventListener.onRecoSuccessFinished();
				}
				cnt++;
			}
		}
	}

	public void setOnRecoSuccessEventListener(OnRecoSuccessEventListener onRecoSuccessEventListener)
	{
		this.mRecoSuccessEventListener = onRecoSuccessEventListener;
	}
}
