/*
 * String-keyed bitmap cache whose limit is counted in bytes.
 */
package com.bradelix.utils.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps kept in memory, at most an eighth of the heap, least recently used dropped
 * first.
 */
public class ImageMemCache {
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}
}
