/*
 * Runs after a version switch: clears the router's root-loaded flag and the root activity's hidden
 * caching web view's cache, then kills its own process.
 */
package cn.com.obrafen.modernlady.activity;

import cn.com.obrafen.modernlady.utils.URLRouter;

class RestartAppRunnable implements Runnable {
    final VersionChangeOkListener okListener;

    RestartAppRunnable(VersionChangeOkListener o) {
        okListener = o;
    }

    public void run() {
        URLRouter.getInstance().setRootLoaded(false);
        okListener.versionListener.activity.mInvisibleWebView.clearCache(true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
