/*
 * Shows the "load" bitmap spinning: each render writes a new ARState copy whose rotate grows by
 * 340 modulo 360, a 20-degree step backward (340, 320, 300 and so on), then draws it.
 */
package com.bradelix.arview;

import android.content.Context;
import android.graphics.Bitmap;

import com.bradelix.aranimation.ARState;
import com.bradelix.utils.ImageUtil;

import javax.microedition.khronos.opengles.GL10;

public class ARLoadingView extends ARView{
	private float rotate;
		  
	@Override
	public void render(GL10 gl)
	{
		ARState newState = new ARState(state);
		rotate += 340f;
		rotate = rotate % 360f;
		newState.rotate = rotate;
		state = newState;
		super.render(gl);
	}
	
	public ARLoadingView(Context context)
	{
		Bitmap loadBitmap = ImageUtil.getBitmapByIdName(context, "load");
		setBitmapTexture(loadBitmap);
	}
	
	 
}
