/*
 * A lazily created singleton whose check only logs the calling activity's class name. No request
 * is made and nothing is shown.
 */
package cn.com.obrafen.modernlady.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Checks for a newer app version. No update server is configured, so a check finds nothing.
 */
public class AppUpdater {

    private static final String TAG = AppUpdater.class.getSimpleName();

    private static AppUpdater sInstance;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized AppUpdater getInstance() {
        if (sInstance == null) {
            sInstance = new AppUpdater();
        }
        return sInstance;
    }

    public void checkUpdate(Activity activity) {
        Log.d(TAG, "no update server configured; " + activity.getClass().getSimpleName() + " stays on this version");
    }
}
