// Stand-in for OpenCV's Android loader callback (org.opencv.android.BaseLoaderCallback), which the
// JVM build of OpenCV does not ship. Subclasses handle SUCCESS; anything else is only logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // OpenCV's own class shows an error dialog and finishes the activity for such statuses;
        // this one only logs, and the app goes on.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV library could not be loaded, status " + status);
        }
    }
}
