/*
 * Configures a refreshable web view with JavaScript, caching and DOM/database storage, choosing
 * the cache mode from network availability at construction. loadPath expands paths that begin with
 * "/" against Config.BASE_URL and briefly hides the view while site pages load. When progress
 * reaches 100, the view is shown, the page's cookie is stored and every registered listener is
 * told the URL. Non-http links go to URLRouter, a failed load while offline shows a bundled page,
 * and geolocation is allowed just for origins whose scheme and host match the base URL.
 */
package cn.com.obrafen.modernlady.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebStorage;

import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.URLRouter;

import java.util.LinkedList;
import java.util.List;

public class WebView extends RefreshableWebView {

    private static final String TAG = WebView.class.getSimpleName();
    /**
     * Kept in registration order; each entry is called once per completed load.
     */
    private List<OnLoadingStateListener> mLoadingStateListenerList = new LinkedList<OnLoadingStateListener>();
    /**
     * Last cookie string read for a finished page by either client; null until a page completes.
     */
    private String mCurrentCookieString;
    private OnSizeChangedListener mOnSizeChangedListener;

    public interface OnLoadingStateListener {

        public void onFinishLoading(String lastUrl);
    }

    public interface OnSizeChangedListener {

        public void onSizeChanged(int w, int h, int oldW, int oldH);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setUserAgentString(ConnectionUtils.USER_AGENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // These names refer to the inner classes below, not the android.webkit ones.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        // setup application cache for WebView
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 1024 * 1024 * 10 = 10,485,760 bytes, applied only below JELLY_BEAN_MR2.
            settings.setAppCacheMaxSize(1024 * 1024 * 10);
        }
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(getContext().getCacheDir().getAbsolutePath());
        }
        // Chosen once here: online uses normal caching; offline prefers cached copies even when
        // stale.
        if (ConnectionUtils.isNetworkAvailable(getContext())) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    public void reloadPath(String url) {
        loadPath(url);
    }

    public void loadPath(String url) {
        if (url == null) {
            return;
        }
        // E.g. "/news/1" becomes Config.BASE_URL + "/news/1". Site pages stay hidden until 500 ms
        // pass or progress reaches 100, whichever comes first; other URLs load without hiding.
        if (url.startsWith("/")) {
            url = Config.BASE_URL + url;
        }
        if (url.startsWith(Config.BASE_URL)) {
            setVisibility(View.INVISIBLE);
        }
        loadUrl(url);
        if (url.startsWith(Config.BASE_URL)) {
            // show the view again after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    public void registerLoadingStateListener(OnLoadingStateListener listener) {
        // Registering the same listener twice has no effect.
        if (!mLoadingStateListenerList.contains(listener)) {
            mLoadingStateListenerList.add(listener);
        }
    }

    public void unregisterLoadingStateListener(OnLoadingStateListener listener) {
        mLoadingStateListenerList.remove(listener);
    }

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // web links and the current page stay in the web view
            if (url.toLowerCase().startsWith("http") || url.equals(view.getUrl())) {
                // Returning false lets the web view load the URL itself; any other URL is offered
                // to URLRouter, whose result tells the web view whether it was handled.
                return false;
            }

            return URLRouter.getInstance().routeUrl(url);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            mCurrentCookieString = CookieManager.getInstance().getCookie(url);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description,
                String failingUrl) {
            view.stopLoading();
            // WebViewClient's ERROR_* codes are negative, so this matches connection-level
            // failures; the bundled page loads only when the network is also down.
            if (errorCode < 0) {
                if (!ConnectionUtils.isNetworkAvailable(getContext())) {
                    view.loadUrl("file:///android_asset/not_yet_cached.html");
                }
            }
        }
    }

    private class WebChromeClient extends android.webkit.WebChromeClient {

        @Override
        public void onProgressChanged(android.webkit.WebView view, int progress) {
            // On a finished load, shows the view, refreshes the cookie and notifies the listeners;
            // any exception from the cookie lookup is dropped so the listeners are still called.
            if (progress == 100 && !"about:blank;".equals(view.getUrl())) {
                WebView.this.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(view.getUrl())) {
                    try {
                        mCurrentCookieString = CookieManager.getInstance().getCookie(
                                view.getUrl());
                    } catch (Exception e) {
                    }
                }
                for (OnLoadingStateListener listener : mLoadingStateListenerList) {
                    listener.onFinishLoading(view.getUrl());
                }
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Grants double the requested amount, e.g. a required 4 MB gives an 8 MB quota.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {

            // Allows geolocation only for site origins; the final false means the decision is not
            // retained.
            callback.invoke(origin, isSiteOrigin(origin), false);
        }
    }

    /**
     * Compares scheme and host ignoring case and ignores port and path, so an http origin is
     * refused when the base URL uses https.
     */
    private static boolean isSiteOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        Uri baseUri = Uri.parse(Config.BASE_URL);
        return originUri.getHost() != null
                && originUri.getHost().equalsIgnoreCase(baseUri.getHost())
                && originUri.getScheme() != null
                && originUri.getScheme().equalsIgnoreCase(baseUri.getScheme());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener l) {
        mOnSizeChangedListener = l;
    }

    public int getMaxScrollY() {
        // Content range minus visible height, e.g. 3000 − 800 = 2200 px of scroll.
        return computeVerticalScrollRange() - getHeight();
    }

    public String getCurrentCookieString() {
        return mCurrentCookieString;
    }
}
