/*
 * Caches native textures process-wide by file path, each with a reference count. loadTexture hands
 * back the cached entry and raises its count, or loads a new one through the toolkit's image
 * tracker with a count of 1. removeTexture lowers the count and unloads the native texture when it
 * reaches zero. Paths that preloadTexture puts in the preload set are never lowered, so they stay
 * loaded. Both methods are static synchronized and share the class lock.
 */
package com.bradelix.pub;

import HSAR.HSARToolkit;

import com.bradelix.texture.NativeTexture;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class NativeTextureManager
{
	private static ReentrantLock mTextureLock = new ReentrantLock();

	private static HashMap<String, NativeTexture> mHashMap = new HashMap<String, NativeTexture>();
	static Set<String> mPreloadSet = Collections.synchronizedSet(new HashSet<String>());

	public NativeTextureManager() {
	}

	/**
	 * The result follows the input order; a path listed twice raises its count twice and appears
	 * twice.
	 */
	public static synchronized Vector<NativeTexture> loadTexture(Vector<String> mSourceVector) {

		Vector<NativeTexture> temp = new Vector<NativeTexture>();
		NativeTexture tex = null;
		for (String filePath : mSourceVector) {
			if (mHashMap.containsKey(filePath)) {
				tex = mHashMap.get(filePath);

				tex.iCount++;

				temp.add(tex);

			} else {
				tex = new NativeTexture();

				System.out.println("11011 texture native start");
				HSARToolkit.instance().mImageTracker
						.loadTextureByFilePath(filePath, tex);
				System.out.println("11011 texture native end");

				System.out.println("texture add once " + tex.mTextureID + " ");

				tex.iCount = 1;
				mHashMap.put(filePath, tex);
				temp.add(tex);

			}

		}
		return temp;
	}

	/**
	 * Runs on a new background thread. Paths are registered as preloaded only for theme
	 * directories that exist: 2 loading images and 10 success images. They are then loaded through
	 * the synchronized loadTexture.
	 */
	public static void preloadTexture() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Vector<String> temp = new Vector<String>();
				if (new File("sdcard/oppoar/theme/loading").exists()) {
					mPreloadSet
							.add("sdcard/oppoar/theme/loading/6.png");
					mPreloadSet
							.add("sdcard/oppoar/theme/loading/7.png");
					temp.add("sdcard/oppoar/theme/loading/6.png");
					temp.add("sdcard/oppoar/theme/loading/7.png");
				}
				if (new File("sdcard/oppoar/theme/success").exists()) {
					for (int i = 1; i <= 10; ++i) {
						mPreloadSet
								.add("sdcard/oppoar/theme/success/" + i
										+ ".png");
						temp.add("sdcard/oppoar/theme/success/" + i + ".png");
					}
				}
				loadTexture(temp);
			}
		}).start();
	}

	public static synchronized void removeTexture(Vector<String> mSourceVector) {
		// Walks the list from its end. A path that is not cached throws on the null entry; the
		// exception is printed and the loop moves on to the next path.
		for (int i=mSourceVector.size()-1;i>=0; --i) {
			String s = mSourceVector.get(i);
			try {
				if (!mPreloadSet.contains(s)) {
					NativeTexture t = mHashMap.get(s);
					System.out.println("texture no delete count "
							+ t.mTextureID + " " + t.iCount);
					t.iCount--;
					if (t.iCount == 0) {
						HSARToolkit.instance().mImageTracker.unloadTextureByNativeTextureID(t.mTextureID);
						
						mHashMap.remove(s);
						System.out.println("texture delete once " + t.mTextureID + " ");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
	}

	/**
	 * Does nothing; this manager keeps no asset manager.
	 */
	public static void setAssetManager(AssetManager assets) {
	}
}
