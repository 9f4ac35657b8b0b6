/*
 * Builds memory-cache keys from every decode parameter, so the same source at different sizes,
 * cache paths or crop settings gets separate entries.
 */
package com.bradelix.utils.image;

public class ImageLoader {

	/** One key per source and decode settings. */
	public static String generateMemCacheKey(String filePathOrUrl, int width, int height, String cachePath,
			boolean isNeedCut) {
		return filePathOrUrl + "#" + width + "x" + height + "#" + cachePath + "#" + isNeedCut;
	}
}
