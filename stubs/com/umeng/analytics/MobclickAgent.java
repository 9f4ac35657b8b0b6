// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent, the 5.x API): no
// analytics service here, so it only logs what it is given.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    /**
     * Umeng's call fetches the online parameters; here none are fetched or kept.
     */
    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "online config requested by " + context.getClass().getSimpleName());
    }
}
