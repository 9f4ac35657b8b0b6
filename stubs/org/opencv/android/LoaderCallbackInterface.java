// Stand-in for OpenCV's Android loader interface (org.opencv.android.LoaderCallbackInterface),
// which the JVM build of OpenCV (org.openpnp:opencv) does not ship.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    /**
     * OpenCV's interface also declares onPackageInstall, which this one lacks.
     */
    void onManagerConnected(int status);
}
