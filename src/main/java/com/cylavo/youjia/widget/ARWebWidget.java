/*
 * Adds no AR views. As soon as the widget is created, it reads the "content" value from the first
 * recognition resource's JSON data and opens WebViewActivity on it. init must run first to supply
 * the context.
 */
package com.cylavo.youjia.widget;

import android.content.Context;
import android.content.Intent;

import com.bradelix.arwidget.ARWidget;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.utils.SystemOut;

import org.json.JSONException;
import org.json.JSONObject;

public class ARWebWidget extends ARWidget {
	private Context mContext;
	
	@Override
	public void init(Context TheContext) {
		this.mContext = TheContext;
	}
	
	@Override
	public void onWidgetDetected() {
		
	}
	@Override
	public void onWidgetCreate() {
		CloudRecoResult mCloudRecoResult = getCloudRecoResult();
		// The fallback is kept only if the data fails to parse; an absent "content" key gives an
		// empty string instead.
		String url = "http://www.baidu.com";
		String data = mCloudRecoResult.getInstances().get(0).getResources()
				.get(0).getResource_data();
		JSONObject mJSONObject;
		try {
			mJSONObject = new JSONObject(data);
			url = mJSONObject.optString("content");
			} catch (JSONException e) {
				e.printStackTrace();
		}
		
		Intent intent = new Intent(mContext, WebViewActivity.class);
    	intent.putExtra("url", url);
		SystemOut.print("---web---intent");
    	mContext.startActivity(intent);
	}
	
	
	@Override
	public void onWidgetDisappear() {
		// Flags the widget for removal; there are no views or players to release.
		setDeletable(true);
	}
	@Override
	public void onWidgetDestroy() {
	}
}
