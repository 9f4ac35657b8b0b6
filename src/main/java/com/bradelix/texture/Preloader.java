/*
 * Background task that marks two loading-theme images and ten success-theme images, numbered 1 to
 * 10, as preloaded, each group only when its folder exists. It then loads them in one batch, so
 * removeTexture never releases them.
 */
package com.bradelix.texture;

import java.io.File;
import java.util.Vector;

class Preloader implements Runnable {

	@Override
	public void run() {
		Vector<String> temp = new Vector<String>();
		File file = new File("sdcard/oppoar/theme/loading");
		if (file.exists()) {
			NativeTextureManager.mPreloadSet
					.add("sdcard/oppoar/theme/loading/6.png");
			NativeTextureManager.mPreloadSet
					.add("sdcard/oppoar/theme/loading/7.png");
			temp.add("sdcard/oppoar/theme/loading/6.png");
			temp.add("sdcard/oppoar/theme/loading/7.png");
		}
		File file2 = new File("sdcard/oppoar/theme/success");
		if (file2.exists()) {
			for (int i = 1; i <= 10; i++) {
				NativeTextureManager.mPreloadSet
						.add("sdcard/oppoar/theme/success/" + i + ".png");
				temp.add("sdcard/oppoar/theme/success/" + i + ".png");
			}
		}

		NativeTextureManager.loadTexture(temp);

	}

}
