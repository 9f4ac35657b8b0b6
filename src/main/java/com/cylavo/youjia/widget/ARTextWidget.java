/*
 * Shows a fixed text panel on a recognised target. init inflates a text layout and fills its text
 * view from the "content" key of the first recognition resource's JSON data. It then renders the
 * layout into a bitmap. onWidgetCreate wraps that bitmap in a button and adds it to the widget, so
 * init must run before onWidgetCreate.
 */
package com.cylavo.youjia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.utils.AppCommonUtil;
import com.bradelix.out.util.ResourceIdByName;

import org.json.JSONException;
import org.json.JSONObject;

public class ARTextWidget extends ARWidget {
	/**
	 * Snapshot of the inflated layout, made in init and handed to the button in onWidgetCreate.
	 */
	private Bitmap mImageTexture;
	@Override
	public void init(Context TheContext) {
		LayoutInflater factory = LayoutInflater.from(TheContext);
		int layout_ar_textId = ResourceIdByName.getResourseIdByName(
				TheContext.getPackageName(), "layout", "cysavan_layout_ar_text");
		View arTextLayout = factory.inflate(layout_ar_textId, null);
		
		// With no recognition result, the text view keeps whatever text the layout defines.
		if (cloudRecoResult != null) {
			String data = getCloudRecoResult().getInstances().get(0).getResources().get(0)
					.getResource_data();
				
			JSONObject mJSONObject;
			try {
				mJSONObject = new JSONObject(data);
				// optString gives an empty string when "content" is absent, so the panel then
				// shows no text.
				String text = mJSONObject.optString("content");
				TextView arText = (TextView) AppCommonUtil.findViewByIdName(TheContext,"ar_text",arTextLayout);
				arText.setText(text);
				} catch (JSONException e) {
					e.printStackTrace();
			}
		}
		// Runs even after a parse failure, so the texture reflects the layout as it stands at this
		// point.
		mImageTexture = getArBitmap(TheContext, arTextLayout, 290, 100); 
	}
	
	@Override
	public void onWidgetDetected() {
		
	}
	@Override
	public void onWidgetCreate() {
		ARButton textButton = new ARButton();
		textButton.setBitmapTexture(mImageTexture);
		textButton.setARViewTouchEventListener(new ARViewTouchEventListener() {

			@Override
			public void onTouchUp() {	
			}

			@Override
			public void onTouchDown() {
			}
		});
		addSubARView(textButton);
	}
	
	@Override
	public void onWidgetDisappear() {
		setDeletable(true);
	}
	@Override
	public void onWidgetDestroy() {
	}
}
