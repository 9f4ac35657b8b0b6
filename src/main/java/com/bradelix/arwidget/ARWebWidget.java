/*
 * Opens a web page as soon as the widget is created. It takes the address from the "content" key
 * of the first resource of the first cloud recognition instance. init must run first, since the
 * stored Context starts the activity. Disappearance only marks the widget deletable.
 */
package com.bradelix.arwidget;

import android.content.Context;
import android.content.Intent;

import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.utils.SystemOut;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * ARWebWidget widget表示网页模块，跳转至类似网页模式
 */
public class ARWebWidget extends ARWidget {


    private Context mContext;

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void onWidgetDetected() {

    }

    @Override
    public void onWidgetCreate() {
     
        // Needs at least one instance with at least one resource holding JSON data.
        String data = getCloudRecoResult().getInstances().get(0).getResources().get(0).getResource_data();

        // Kept only when the resource data fails to parse as JSON.
        String url = "http://www.baidu.com";

        try {
            JSONObject jsonObject = new JSONObject(data);
            url = jsonObject.optString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(mContext,WebViewActivity.class);
        intent.putExtra("url",url);

        SystemOut.print("---web---intent");
        mContext.startActivity(intent);
    }

    @Override
    public void onWidgetDisappear() {
    	setDeletable(true);
    } 

    @Override
    public void onWidgetDestroy() {

    } 

}
