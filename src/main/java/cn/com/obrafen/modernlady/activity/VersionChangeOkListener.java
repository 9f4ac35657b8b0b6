/*
 * Positive-button handler of the version-switch dialog: stores the inverted DEV_FLAG_KEY value,
 * then posts a RestartAppRunnable on the root activity's handler 200 ms later.
 */
package cn.com.obrafen.modernlady.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class VersionChangeOkListener implements DialogInterface.OnClickListener {
    final VersionChangeListener versionListener;
    final SharedPreferences sharedPreferences;
    final boolean isDeveloping;

    VersionChangeOkListener(VersionChangeListener o, SharedPreferences preferences, boolean developing) {
        versionListener = o;
        sharedPreferences = preferences;
        isDeveloping = developing;
    }

    public void onClick(DialogInterface dialog, int which) {
        // commit, unlike apply, writes synchronously, so the new flag is saved before the restart
        // kills the process.
        sharedPreferences.edit().putBoolean("DEV_FLAG_KEY", !isDeveloping).commit();
        RootActivity mRoot = versionListener.activity;
        mRoot.mHandler.postDelayed(new RestartAppRunnable(this), 200);
    }
}
