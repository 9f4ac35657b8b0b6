/*
 * Shows a text box as one button view whose touch handlers do nothing. init inflates the text
 * layout, and when a cloud recognition result is present, fills ar_text with the "content" key of
 * the first resource's JSON data. It then renders the layout to a bitmap, which onWidgetCreate
 * uses, so init must run first. The widget marks itself deletable when it disappears.
 */
package com.bradelix.arwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.data.Instance;
import com.bradelix.data.Resource;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.out.util.ResourceIdByName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ARTextWidget extends ARWidget {

	private Bitmap mImageTexture;
	
	@Override
	public void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		 
		View textLayout = inflater.inflate(
				ResourceIdByName.getResourseIdByName(context.getPackageName(), "layout", "cysavan_layout_ar_text"), null);
		
		if (cloudRecoResult != null) {
			// Requires at least one instance holding at least one resource, or get(0) throws; a
			// JSON parse failure is logged and the layout's own text is kept.
			Instance firstInstance = getCloudRecoResult().getInstances().get(0);
			List<Resource> resources = firstInstance.getResources();
			String temp = resources.get(0).getResource_data();
			JSONObject object;
			try {
				object = new JSONObject(temp);
				String content = object.optString("content");
				TextView hello1 = (TextView) AppCommonUtil.findViewByIdName(context, "ar_text", textLayout);
				hello1.setText(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		mImageTexture = getArBitmap(context, textLayout, 290, 100);
	}

	@Override
	public void onWidgetCreate() {
		ARButton ar_text = new ARButton();
		ar_text.setBitmapTexture(mImageTexture);
		ar_text.setARViewTouchEventListener(new ARViewTouchEventListener() {
			
			@Override
			public void onTouchUp() {
				
			}
			
			@Override
			public void onTouchDown() {
				
			}
		});
		
		addSubARView(ar_text);
	}

	@Override
	public void onWidgetDetected() {

	}

	@Override
	public void onWidgetDisappear() {
		this.setDeletable(true);
	}

	@Override
	public void onWidgetDestroy() {

	}

}
