/*
 * Turns a file path or an http(s) URL into a Bitmap. A URL is first downloaded to a cache file
 * named by its MD5 and then decoded like a local file. Decoding can subsample toward a requested
 * size and optionally crop from the centre to that aspect. One instance is shared by the whole
 * process through getInstance.
 */
package com.bradelix.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bradelix.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads images from a file path or an http(s) URL. Downloads are kept on disk in the app's cache
 * folder (or the given cache path), named by the MD5 of the URL.
 */
public class ImageHelper {
	private static ImageHelper sInstance;
	private final File cacheDir;

	private ImageHelper(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	public static synchronized ImageHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept when there is one, so the singleton holds no
			// activity; later calls ignore their context argument.
			sInstance = new ImageHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	private static boolean isUrl(String source) {
		return source.startsWith("http://") || source.startsWith("https://");
	}

	private File cacheFile(String url, String cachePath) {
		// A null or empty cachePath falls back to the images folder in the app cache.
		File dir = cachePath != null && cachePath.length() > 0 ? new File(cachePath) : cacheDir;
		return new File(dir, MD5.Md5(url));
	}

	public boolean isDiskCached(String url) {
		return cacheFile(url, null).exists();
	}

	/** The image at full size; null when it cannot be had. */
	public Bitmap loadImage(String filePathOrUrl) {
		return loadImage(filePathOrUrl, 0, 0, null, false);
	}

	/**
	 * The image shrunk by a power of two to about width x height (0 keeps the full size); with
	 * isNeedCut it is then cropped from the centre to that aspect.
	 */
	public Bitmap loadImage(String filePathOrUrl, int width, int height, String cachePath, boolean isNeedCut) {
		if (filePathOrUrl == null) {
			return null;
		}
		File file = new File(filePathOrUrl);
		if (isUrl(filePathOrUrl)) {
			file = cacheFile(filePathOrUrl, cachePath);
			// An existing cache file is used as is without checking the server again; a failed
			// download yields null.
			if (!file.exists() && !download(filePathOrUrl, file)) {
				return null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sample = 1;
			// The sample doubles while the halved image still covers the request. For a 4000x3000
			// image asked for at 1000x1000: 2000x1500 fits, so sample becomes 2; 1000x750 fails on
			// height, so sample stays 2.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			// A fresh Options clears inJustDecodeBounds, so the second decode returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap != null && isNeedCut && width > 0 && height > 0) {
			// Crops to the requested aspect at the largest size that fits. A 2000x1500 bitmap
			// asked for at 1000x1000 gives scale min(2, 1.5) = 1.5, so a 1500x1500 square starting
			// at x 250, y 0.
			float scale = Math.min(bitmap.getWidth() * 1f / width, bitmap.getHeight() * 1f / height);
			int w = (int) (width * scale), h = (int) (height * scale);
			bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
		}
		return bitmap;
	}

	private static boolean download(String url, File target) {
		target.getParentFile().mkdirs();
		// Writing to a .part file and renaming it afterwards means a half-written download is
		// never taken for a cache hit.
		File part = new File(target.getPath() + ".part");
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return part.renameTo(target);
		} catch (IOException e) {
			// The partial file is removed, so the next call tries again.
			part.delete();
			return false;
		}
	}
}
