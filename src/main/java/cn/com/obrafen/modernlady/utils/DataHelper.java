/*
 * Reads and writes one boolean in a private preferences file. The getter returns true when the key
 * has never been written.
 */
package cn.com.obrafen.modernlady.utils;

import android.content.Context;

/**
 * Stored user settings. Push notifications are on until the user turns them off.
 */
public class DataHelper {

    private static final String PREFS_NAME = "ilady_shard_prefs";
    private static final String KEY_PUSH_SERVICE_ENABLE = "shard_prefs_push_service_enable";

    public static boolean isPushServiceEnable(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PUSH_SERVICE_ENABLE, true);
    }

    public static void setPushServiceEnable(Context context, boolean enable) {
        // apply writes to disk in the background. Later reads in the same process still see the
        // new value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PUSH_SERVICE_ENABLE, enable).apply();
    }
}
