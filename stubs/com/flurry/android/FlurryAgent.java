// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): no analytics service
// here, so it only logs what it is given, with the members the app calls.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled;

    public static class Builder {
        private boolean mLogEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            sLogEnabled = mLogEnabled;
            Log.i(TAG, "init key=" + apiKey + " context=" + context);
        }
    }

    public static void onStartSession(Context context, String apiKey) {
        log("start session " + context.getClass().getSimpleName() + " key=" + apiKey);
    }

    public static void onEndSession(Context context) {
        log("end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(String message) {
        // withLogEnabled here only picks the log level, and every message is still written at
        // debug level when it is false. The real Flurry SDK keeps its own logging off in that
        // case.
        if (sLogEnabled) {
            Log.i(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }
}
