/*
 * Keeps a reference-counted cache of decoded images by path. The image data is loaded with
 * TextureImage.fromFile and dropped from the map when its count reaches zero. Images whose paths
 * are in the preload set are kept for good. setAssetManager stores the asset manager and starts
 * the background preload of the theme images.
 */
package com.bradelix.pub;

import android.content.res.AssetManager;

import com.bradelix.b.a.TextureImage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Same reference-counted cache for TextureImage objects, with refCount as the count.
 */
public class TextureManager
{
	private static AssetManager mAsset;
	private static HashMap<String, TextureImage> mHashMap = new HashMap<String, TextureImage>();
	static Set<String> mPreloadSet = Collections.synchronizedSet(new HashSet<String>());

	public TextureManager() {
	}

	/**
	 * Stops at the first path that fails to load, so the result can be shorter than the input. For
	 * example, with paths a, b, c where b fails, the result is just a: a's count was raised and c
	 * is never tried.
	 */
	public static synchronized Vector<TextureImage> loadTexture(Vector<String> mSourceVector) {
		Vector<TextureImage> temp = new Vector<TextureImage>();
		TextureImage tex = null;
		for (String str : mSourceVector) {
			if (mHashMap.containsKey(str)) {
				tex = mHashMap.get(str);
				tex.refCount++;
				temp.add(tex);
			} else {
				tex = TextureImage.fromFile(str);

				if (tex == null) {
					break;
				} else {
					tex.refCount = 1;
					mHashMap.put(str, tex);
					temp.add(tex);
				}
			}
		}

		return temp;
	}

	public static void preloadTexture() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Vector<String> temp = new Vector<String>();
				if (new File("sdcard/oppoar/theme/loading").exists()) {
					mPreloadSet.add("sdcard/oppoar/theme/loading/6.png");
					mPreloadSet.add("sdcard/oppoar/theme/loading/7.png");
					temp.add("sdcard/oppoar/theme/loading/6.png");
					temp.add("sdcard/oppoar/theme/loading/7.png");
				}
				if (new File("sdcard/oppoar/theme/success").exists()) {
					for (int i = 1; i <= 10; ++i) {
						mPreloadSet
								.add("sdcard/oppoar/theme/success/" + i + ".png");
						temp.add("sdcard/oppoar/theme/success/" + i + ".png");
					}
				}
				loadTexture(temp);
			}
		}).start();
	}

	/**
	 * Removes the map entry at zero without any further unloading. A path that is not cached
	 * throws, and the exception is caught and printed.
	 */
	public static synchronized void removeTexture(Vector<String> temp) {
		for (String s : temp) {
			try {
				if (!mPreloadSet.contains(s)) {
					TextureImage t = mHashMap.get(s);
					t.refCount--;
					if (t.refCount == 0) {
						mHashMap.remove(s);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call starts another preload thread; reloading paths that are already cached raises
	 * their counts, but those entries are never lowered anyway.
	 */
	public static void setAssetManager(AssetManager assets) {
		mAsset = assets;
		preloadTexture();
	}

}
