// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loading hands on to
// org.openpnp's nu.pattern.OpenCV.loadLocally(), which unpacks and loads the native library.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                Log.e("OpenCVLoader", "OpenCV native library not loaded", e);
            }
        }
        return loaded;
    }
}
