/*
 * Shows an image taken from a cloud recognition result, with a loading view in its place while the
 * image is not yet available. init reads the resource and tries to load the image. onWidgetCreate
 * picks image or loading view, and render switches once the disk cache holds the image.
 */
package com.bradelix.arwidget;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARLoadingView;
import com.bradelix.data.Resource;
import com.bradelix.utils.image.ImageHelper;

import javax.microedition.khronos.opengles.GL10;

public class ARImageWidget extends ARWidget {

	private ARButton imgView;
	private ARLoadingView loadView;
	private Bitmap mImageTexture;
	private String content;
	private Context mContext;

	@Override
	public void init(Context mContext) {
		Resource globalResource = null;

		this.mContext = mContext;

		// Uses only the first resource of the first instance; only resource type 1 gives an image
		// address in its content field.
		if (cloudRecoResult != null) {

			globalResource = cloudRecoResult.getInstances().get(0)
					.getResources().get(0);
			JSONObject sourceData = JSON.parseObject(globalResource
					.getResource_data());

			if (globalResource.getResource_type() == 1) {
				content = sourceData.getString("content");
				mImageTexture = ImageHelper.getInstance(mContext).loadImage(
						content);
			}
		}

	}

	@Override
	public void onWidgetCreate() {

		imgView = new ARButton();
		addSubARView(imgView);

		// With no image loaded, a half-scale loading view shows and imgView stays hidden until
		// render finds the cache.
		if (mImageTexture != null) {
			imgView.setBitmapTexture(mImageTexture);

		} else {
			loadView = new ARLoadingView(mContext);
			loadView.setScale(0.5f);
			this.addSubARView(loadView);
			imgView.bIsHidden = true;
		}

	}

	@Override
	public void onWidgetDestroy() {

	}

	@Override
	public void onWidgetDetected() {

	}

	@Override
	public void onWidgetDisappear() {
		setDeletable(true);
	}

	@Override
	public void render(GL10 gl) {
		// swap the loading view for the image once it is in the disk cache
		if (imgView.bIsHidden) {
			if (content != null
					&& ImageHelper.getInstance(mContext).isDiskCached(content)) {
				imgView.bIsHidden = false;
				loadView.bIsHidden = true;
			}
		}

		super.render(gl);
	}
}
