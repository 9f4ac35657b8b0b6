/*
 * An eagerly created singleton that turns app lifecycle and UI calls into debug log lines of the
 * form "category value". The package name is appended once setContext has been called.
 */
package cn.com.obrafen.modernlady.utils;

import android.content.Context;
import android.util.Log;

/**
 * App and UI event tracker. There is no analytics service to send to, so events are only logged.
 */
public class GATracker {

    private static final String TAG = GATracker.class.getSimpleName();

    private static final GATracker sInstance = new GATracker();

    private Context mContext;

    public static GATracker getInstance() {
        return sInstance;
    }

    /**
     * Optional; until it is set, log lines omit the package name.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void logAppStart() {
        log("app", "start");
    }

    public void logAppPause() {
        log("app", "pause");
    }

    public void logAppResume() {
        log("app", "resume");
    }

    public void logAppClose() {
        log("app", "close");
    }

    public void logUIEvent(String event, String params) {
        log("event:" + event, params);
    }

    public void logUITransfer(String action, String params) {
        log("transfer:" + action, params);
    }

    public void logUIAction(String action, String params) {
        log("action:" + action, params);
    }

    private void log(String category, String value) {
        // For example, logUIEvent("share", "wechat") logs "event:share wechat" followed by the
        // package name in parentheses.
        Log.d(TAG, category + " " + value + (mContext == null ? "" : " (" + mContext.getPackageName() + ")"));
    }
}
