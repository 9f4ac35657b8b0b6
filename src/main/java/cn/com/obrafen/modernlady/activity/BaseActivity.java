/*
 * Base for activities that close themselves, or return to the root screen, when a "close" or
 * "close-all" notification arrives, optionally routing a "close_url" afterwards. onResume
 * registers both listeners, onPause drops the paused-only one and onDestroy drops the other.
 * Subclasses override onNotificationEvent or onNonPausedNotificationEvent.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.utils.URLRouter;

import java.util.Map;

/**
 * mNotificationListener receives events only while the activity is resumed.
 * mNonPausedNotificationListener is registered on resume and stays registered through pause,
 * until the activity is destroyed.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    protected Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> parameters) {
            onNotificationEvent(parameters);
        }
    };

    protected Notification.OnNotificationListener mNonPausedNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> parameters) {
            onNonPausedNotificationEvent(parameters);
        }
    };

    /**
     * params must carry "event". "close" pops one fragment back-stack entry if there is one,
     * otherwise finishes the activity, then routes close_url when one is given.
     */
    protected void onNotificationEvent(Map<String, String> params) {
        String event = params.get("event");
        if (event.equals("close")) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStackImmediate();
            } else {
                finish();
            }
            final String url = params.get("close_url");
            if (url != null) {
                URLRouter.getInstance().routeUrl(url);
            }
        } else if (event.equals("close-all")) {
            // CLEAR_TOP brings an existing RootActivity to the front and finishes the activities
            // above it.
            Intent origin = new Intent(this, RootActivity.class);
            origin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(origin);

            final String url = params.get("close_url");
            if (url != null) {
                // The route runs 10 ms later on this thread's looper, after the clear-to-root
                // start has been issued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        URLRouter.getInstance().routeUrl(url);
                    }
                }, 10);
            }
        }
    }

    /**
     * Empty here; subclasses override it for events they must handle even while paused.
     */
    protected void onNonPausedNotificationEvent(Map<String, String> params) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Notification.registerNotificationListener(mNotificationListener);
        Notification.registerNotificationListener(mNonPausedNotificationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Notification.unregisterNotificationListener(mNotificationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Notification.unregisterNotificationListener(mNonPausedNotificationListener);
    }

}
