package com.bradelix.pub;

import android.content.res.AssetManager;

import com.bradelix.b.a.a;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Same reference-counted cache for `a` objects, with g as the count.
 */
public class TextureManager
{
	private static AssetManager mAsset;
	private static HashMap<String, a> mHashMap = new HashMap<String, a>();
	static Set<String> mPreloadSet = Collections.synchronizedSet(new HashSet<String>());

	public TextureManager() {
	}

	public static synchronized Vector<a> loadTexture(Vector<String> mSourceVector) {
		Vector<a> temp = new Vector<a>();
		a tex = null;
		for (String str : mSourceVector) {
			if (mHashMap.containsKey(str)) {
				tex = (a) mHashMap.get(str);
				tex.g++;
				temp.add(tex);
			} else {
				AssetManager asset = mAsset;
				tex = a.a(str);

				// Stops at the first failed load, so the result can be shorter than the input and
				// later paths are never loaded.
				if (tex == null) {
					break;
				} else {
					tex.g = 1;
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
	 * Only removes the map entry at zero. Nothing is unloaded natively here.
	 */
	public static synchronized void removeTexture(Vector<String> temp) {
		for (String s : temp) {
			try {
				if (!mPreloadSet.contains(s)) {
					a t = (a) mHashMap.get(s);
					t.g--;
					if (t.g == 0) {
						mHashMap.remove(s);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call starts another preload thread, which raises the counts for the preloaded paths
	 * again.
	 */
	public static void setAssetManager(AssetManager assets) {
		mAsset = assets;
		preloadTexture();
	}

}
