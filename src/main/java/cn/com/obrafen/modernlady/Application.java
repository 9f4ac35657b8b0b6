/*
 * Keeps app-wide setup and a foreground/background clock for the activities. onCreate accepts
 * WebView cookies, sets the connection user agent, loads URL routes, starts the message center and
 * listens for "show_message" notifications. Activities call activityPaused and activityResumed: a
 * pause with no resume within one second counts as entering the background, which logs the pause
 * and arms a ten-minute flag and a one-hour process kill. A later resume cancels both and reports
 * whether the ten minutes passed. Lifecycle callbacks keep mCurrentActivity on the resumed
 * activity, and startActivity adds a resolve check and a slide animation.
 */
package cn.com.obrafen.modernlady;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.utils.AppUpdater;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.GATracker;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.utils.URLRouter;

import java.util.List;
import java.util.Map;

public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {

    /**
     * False from a pause until the next resume; the delayed check in activityPaused reads it.
     */
    private boolean mActivityVisible;
    /**
     * True once a pause has outlasted the one-second grace without a resume; activityResumed uses
     * it to tell a real return from the background from a quick pause and resume.
     */
    private boolean mEnterBackground;
    /**
     * Set by the timer armed on entering the background, 600,000 ms (10 × 60 × 1000) later, and
     * reset on each pause.
     */
    private boolean mPastTenMinutes;
    private Handler mHandler;
    private Runnable mPastTenMinutesCallback;
    private Runnable mKillProcessCallback;
    private AppUpdater mAppUpdater;

    /**
     * Each constructor call overwrites instance, so once the system builds the application object,
     * getContext returns that object rather than the one built here.
     */
    private static Application instance = new Application();
    public Activity mCurrentActivity;

    public Application() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Only "show_message" events reach the message center, with their message type and content.
     */
    private Notification.OnNotificationListener mMessageEventListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> parameters) {
            if ("show_message".equals(parameters.get("event"))) {
                MessageCenter.showMessage(parameters.get("message_type"), parameters.get("message_content"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mEnterBackground = false;
        mActivityVisible = true;
        mPastTenMinutes = false;
        mHandler = new Handler();
        mPastTenMinutesCallback = null;
        mKillProcessCallback = null;
        Log.i("I.LADY", "is prod : true");
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        ConnectionUtils.initUserAgentStringWithContext(this);
        setupRoutes();

        registerActivityLifecycleCallbacks(this);
        MessageCenter.initiate(this);
        Notification.registerNotificationListener(mMessageEventListener);
        mAppUpdater = AppUpdater.getInstance();
    }

    /**
     * Return the AppUpdater
     */
    public AppUpdater getAppUpdater() {
        return mAppUpdater;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Notification.unregisterNotificationListener(mMessageEventListener);
    }

    private void setupRoutes() {
        URLRouter.getInstance().setContext(getApplicationContext(), this);
        URLRouter.getInstance().refreshRemoteRouters();
    }

    /**
     * Returns silently when no installed activity resolves the intent; on API 16 and up the push
     * and push_out animations are applied to the start.
     */
    @Override
    public void startActivity(Intent intent) {
        if (getPackageManager() == null) {
            return;
        }

        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
        if (activities == null || activities.isEmpty()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.startActivity(intent, ActivityOptions.makeCustomAnimation(this,
                    R.anim.push, R.anim.push_out).toBundle());
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Example: a pause at 0 s with no resume runs the background check at 1 s, sets the flag at
     * 601 s and kills the process at 3601 s; a resume at 0.5 s leaves mActivityVisible true, so
     * the check does nothing.
     */
    public void activityPaused() {
        mActivityVisible = false;
        mPastTenMinutes = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A check left from an earlier pause finds the background already entered, so its
                // timers are posted once and the next resume cancels them.
                if (!mActivityVisible && !mEnterBackground) {
                    mEnterBackground = true;
                    GATracker.getInstance().logAppPause();
                    mPastTenMinutesCallback = new Runnable() {
                        @Override
                        public void run() {
                            mPastTenMinutes = true;
                        }
                    };
                    mHandler.postDelayed(mPastTenMinutesCallback, 10 * 60 * 1000);
                    mKillProcessCallback = new Runnable() {
                        @Override
                        public void run() {
                            URLRouter.getInstance().setRootLoaded(false);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    };
                    mHandler.postDelayed(mKillProcessCallback, 60 * 60 * 1000);
                }
            }
        }, 1000);
    }

    /**
     * Returns true only for a resume that ends a background stay in which the ten-minute flag
     * fired before the one-hour kill; resumes within the grace second or after a shorter stay
     * return false.
     */
    public boolean activityResumed() {
        mActivityVisible = true;
        if (mEnterBackground) {
            mEnterBackground = false;
            GATracker.getInstance().logAppResume();
            if (mPastTenMinutesCallback != null) {
                mHandler.removeCallbacks(mPastTenMinutesCallback);
            }
            mPastTenMinutesCallback = null;
            if (mKillProcessCallback != null) {
                mHandler.removeCallbacks(mKillProcessCallback);
            }
            mKillProcessCallback = null;
            if (mPastTenMinutes) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Holds the resumed activity and is null between a pause and the next resume.
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mCurrentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void onUserLeaveHint() {

    }
}
