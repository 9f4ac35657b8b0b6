// Stand-in for the Umeng analytics settings (com.umeng.analytics.AnalyticsConfig, 5.x API): no
// analytics service here, so it only logs the channel it is given.
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {

    /**
     * Umeng keeps this channel for its statistics; nothing here stores it.
     */
    public static void setChannel(String channel) {
        Log.d("AnalyticsConfig", "channel=" + channel);
    }
}
