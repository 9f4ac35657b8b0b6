/*
 * Keeps one shared cache of loaded textures, keyed by file name, and counts how many callers hold
 * each one. loadTexture returns cached images or loads new ones from file, and removeTexture gives
 * them back. Names registered by the background preload are never released. The two public cache
 * methods are synchronized on the class, so the preload thread and other callers take turns.
 */
package com.bradelix.texture;

import android.content.res.AssetManager;

import com.bradelix.b.a.TextureImage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class TextureManager {
	private static HashMap<String, TextureImage> mHashMap = new HashMap<String, TextureImage>();
	private static AssetManager mAsset;
	static Set<String> mPreloadSet = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized Vector<TextureImage> loadTexture(Vector<String> list) {
		Vector<TextureImage> ret = new Vector<TextureImage>();
		for (String name : list) {
			TextureImage texture = null;
			if (mHashMap.containsKey(name)) {
				texture = mHashMap.get(name);
				// refCount is set to 1 on first load and raised by one on each repeat request;
				// removeTexture lowers it and evicts the entry at 0.
				texture.refCount++;
				ret.add(texture);
			} else {
				texture = TextureImage.fromFile(name);
				// A failed load ends the whole loop, so names after it are neither loaded nor
				// returned, and the result can be shorter than the input.
				if (texture == null)
					break;
				texture.refCount = 1;
				mHashMap.put(name, texture);
				ret.add(texture);
			}
		}
		return ret;
	}

	public static void preloadTexture() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Vector<String> list = new Vector<String>();
				String path = "sdcard/oppoar/theme/loading";
				if (new File(path).exists()){
					mPreloadSet.add(path + "/6.png");
					mPreloadSet.add(path + "/7.png");
					list.add(path + "/6.png");
					list.add(path + "/7.png");
				}
				path = "sdcard/oppoar/theme/success";
				if (new File(path).exists()){
					for (int i = 1; i <= 10; i++){
						mPreloadSet.add(path + "/" + i + ".png");
						list.add(path + "/" + i + ".png");
					}
				}
				loadTexture(list);
			}
		}).start();
	}

	public static synchronized void removeTexture(Vector<String> list) {
		for (String name : list) {
			try{
			// Preloaded names are skipped here, so their count never drops and they stay cached. A
			// name that was never loaded makes get return null; the resulting exception is printed
			// and the loop goes on to the next name.
			if(!mPreloadSet.contains(name)){
				TextureImage texture = mHashMap.get(name);
				texture.refCount--;
				if (texture.refCount == 0)
					mHashMap.remove(name);
			}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setAssetManager(AssetManager asset) {
		mAsset = asset;
		preloadTexture();
	}

}
