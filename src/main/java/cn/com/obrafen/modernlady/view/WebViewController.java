/*
 * Wraps a pull-to-refresh WebView with its pull widgets and a loading indicator, and wires them
 * together through two listeners and a Handler. Child views are looked up in onFinishInflate. The
 * first layout pass hides the pull widgets and starts listening for page-finish callbacks, and
 * onMeasure sets the pull distance to a quarter of the height until that first layout. While the
 * user pulls, the WebView's pull listener shows, advances, fades or rolls back the indicator, and
 * a completed pull reloads the last path given to loadPath. Load start and finish go through
 * MyHandler, which drives the indicator, fades the refresh bar, tags this view by network state
 * and notifies registered listeners.
 */
package cn.com.obrafen.modernlady.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the web view together with its pull-to-refresh widgets and loading indicator.
 */
public class WebViewController extends FrameLayout {

    private static final String TAG = WebViewController.class.getSimpleName();

    /**
     * Message codes for MyHandler: loadPath posts START_LOADING, and the WebView finish callback
     * posts FINISH_LOADING with the path in obj.
     */
    private final int START_LOADING = 0;
    private final int FINISH_LOADING = 1;

    private WebView mWebView;
    /**
     * Last path passed to loadPath; startRefresh reloads this one, so while it is null or empty a
     * completed pull does nothing.
     */
    private String mCurrentPath;
    private ImageLoadingIndicator mLoadingIndicatorView;
    private TextView mPullToRefreshStateView;
    private ProgressBar mPullToRefreshLoadingBar;
    private ProgressBar mPullToRefreshIndicator;
    private List<OnWebViewLoadingStateListener> mListeners;

    private MyHandler mHandler;

    /**
     * True from construction until the first onLayout; while it is true, onMeasure keeps
     * recomputing the pull distance.
     */
    private boolean mInitialLayout;

    /**
     * Shared by show, hide and cancel so each acts once per pull gesture; hide and cancel clear it
     * only after their animation ends.
     */
    private boolean mIsPullToRefreshStarted;

    /**
     * Created on the first cancel and then reused, with its start value reset on each run.
     */
    private ObjectAnimator mRollBackPullToRefreshProgressAnimator;

    public WebViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onFinishInflate() {
        // The children come from the inflated layout, so the other methods depend on this having
        // run; a missing id leaves a null field that fails on first use.
        mPullToRefreshIndicator = (ProgressBar) findViewById(R.id.pull_to_refresh_indicator);
        mPullToRefreshStateView = (TextView) findViewById(R.id.pull_to_refresh_state_description);
        mWebView = (WebView) findViewById(R.id.main_web_view);
        mPullToRefreshLoadingBar = (ProgressBar) findViewById(R.id.pull_to_refresh_loading_progress);
        mLoadingIndicatorView = (ImageLoadingIndicator) findViewById(R.id.indicator);

        mWebView.setPullToRefreshListener(mPullToRefreshListener);

        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mInitialLayout) {
            // Example: a measured height of 800 px gives a pull distance of 200 px.
            mWebView.setPullToRefreshDistance(getMeasuredHeight() / 4);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mInitialLayout) {
            mInitialLayout = false;
            // Runs only once; until this point the load-state listener is not registered, so no
            // FINISH_LOADING message is produced.
            mPullToRefreshIndicator.setVisibility(GONE);
            mPullToRefreshStateView.setVisibility(GONE);
            mPullToRefreshLoadingBar.setVisibility(GONE);
            setIsInBackground(false);
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void loadPath(String path) {
        mCurrentPath = path;
        // The load starts first and START_LOADING is only queued, so the indicator starts on a
        // later pass of the handler's looper.
        mWebView.loadPath(mCurrentPath);
        mHandler.sendEmptyMessage(START_LOADING);
    }

    public void notifyJSEvent(String js) {
        // The javascript: scheme makes the WebView run the text as script instead of navigating to
        // it.
        js = "javascript:" + js;
        mWebView.loadPath(js);
    }

    public void notifyWebViewEvent(String eventName, String... args) {
        // Each non-null argument is appended as raw script, so callers must pass valid JavaScript
        // literals. Example: "ad-go" with "1" and "'x'" gives
        // javascript:$(document).trigger('ad-go', 1, 'x').
        String js = "javascript:$(document).trigger('" + eventName + "'";

        if (args != null && args.length > 0) {
            for (String arg : args) {
                if (arg != null) {
                    js = js + ", " + arg;
                }
            }
        }

        js = js + ")";
        mWebView.loadPath(js);
    }

    public void notifyWebViewEvent2(String eventName, String... args) {
        // Unlike notifyWebViewEvent, this quotes each non-null argument and puts them all in one
        // array. Example: "refresh" with "a", null, "b" gives
        // javascript:$(document).trigger('refresh',['a','b']); with no arguments the array is left
        // out.
        String js = "javascript:$(document).trigger('" + eventName + "'";

        if (args != null && args.length > 0) {
            js = js + ",[";
            // Marks the first argument actually written, so commas go only between values and
            // skipped nulls add none.
            Boolean flag = true;
            for (String arg : args) {
                if (arg != null) {
                    if (flag) {
                        flag = false;
                    } else {
                        js = js + ",";
                    }
                    js = js + "'" + arg + "'";
                }
            }
            js = js + "]";
        }

        js = js + ")";
        mWebView.loadPath(js);
    }

    public String getCookieString() {
        return mWebView.getCurrentCookieString();
    }
    /**
     * 设置是否在后台：在后台时不再监听页面加载状态
     */
    public void setIsInBackground(boolean isInBack) {
        // While in the background no finish callback arrives, so no FINISH_LOADING is posted for
        // loads that end in that time.
        if (isInBack) {
            mWebView.unregisterLoadingStateListener(mWebViewLoadingStateListener);
        } else {
            mWebView.registerLoadingStateListener(mWebViewLoadingStateListener);
        }
    }

    /**
     * 是否支持下拉
     */
    public void setEnablePullToRefresh(boolean enable) {
        mWebView.setEnablePullToRefresh(enable);
    }

    private void init() {
        mInitialLayout = true;
        mHandler = new MyHandler();
        mListeners = new LinkedList<>();
    }

    // helper methods for pull to refresh process

    private void showPullToRefreshWidgets() {
        // The guard stops repeated start or pull calls within one gesture from resetting alpha;
        // alpha goes back to 1 because hiding fades it to 0.
        if (!mIsPullToRefreshStarted) {
            if (mPullToRefreshIndicator.getVisibility() != VISIBLE) {
                mPullToRefreshIndicator.setAlpha(1.0f);
                mPullToRefreshIndicator.setVisibility(VISIBLE);
            }
            if (mPullToRefreshStateView.getVisibility() != VISIBLE) {
                mPullToRefreshStateView.setAlpha(1.0f);
                mPullToRefreshStateView.setVisibility(VISIBLE);
            }

            mIsPullToRefreshStarted = true;
        }
    }

    private void hidePullToRefreshWidgets() {
        if (mIsPullToRefreshStarted) {
            // Each widget fades to transparent and is set GONE when its fade ends; the flag is
            // cleared only in the state view's end listener.
            if (mPullToRefreshIndicator.getVisibility() != GONE) {
                mPullToRefreshIndicator.animate().alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mPullToRefreshIndicator.setVisibility(GONE);
                            }
                        });
            }
            if (mPullToRefreshStateView.getVisibility() != GONE) {
                mPullToRefreshStateView.animate().alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mPullToRefreshStateView.setVisibility(GONE);
                                mIsPullToRefreshStarted = false;
                            }
                        });
            }
        }
    }

    /**
     * 取消拉拉
     *
     * rollback the pulling indicator progress,
     * and set `mIsPullToRefreshStarted` as false after rolling back
     */
    private void cancelPullToRefreshWidgets() {
        if (mIsPullToRefreshStarted) {
            if (mRollBackPullToRefreshProgressAnimator == null) {
                mRollBackPullToRefreshProgressAnimator = ObjectAnimator
                        .ofInt(mPullToRefreshIndicator, "progress", 0, 0);
                mRollBackPullToRefreshProgressAnimator
                        .addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mPullToRefreshIndicator.setVisibility(GONE);
                                mPullToRefreshStateView.setVisibility(GONE);
                                mIsPullToRefreshStarted = false;
                            }
                        });
            }

            // Animates the indicator's progress from its current value down to 0, for example from
            // 60 to 0. The end listener then hides both widgets and clears the flag.
            int currentProgress = mPullToRefreshIndicator.getProgress();
            mRollBackPullToRefreshProgressAnimator.setIntValues(
                    currentProgress, 0);
            mRollBackPullToRefreshProgressAnimator.start();
        }
    }

    public void startRefresh() {
        // Reloads only after a path has been loaded. The refresh bar shown here is faded out by
        // FINISH_LOADING once the reload finishes.
        if (mCurrentPath != null && !mCurrentPath.equals("")
                && !"about:blank;".equals(mCurrentPath)) {
            mPullToRefreshLoadingBar.setVisibility(VISIBLE);
            mPullToRefreshLoadingBar.setAlpha(1.0f);
            mWebView.reloadPath(mCurrentPath);
        }
    }

    /**
     * Called from MyHandler with the path the WebView reports when a page finishes loading.
     */
    public interface OnWebViewLoadingStateListener {

        public void onWebViewPageLoadingFinished(String path);
    }

    public void registerWebViewLoadingStateListener(
            OnWebViewLoadingStateListener listener) {
        // Duplicates are ignored, so each listener is called once per finished page.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterWebViewLoadingStateListener(
            OnWebViewLoadingStateListener listener) {
        mListeners.remove(listener);
    }

    public void clearWebCache() {
        mWebView.clearCache(true);
    }

    public void disableHardwareAccelerated() {
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Overridden so that color requests reach the WebView instead of this container.
     */
    @Override
    public void setBackgroundColor(int color) {
        mWebView.setBackgroundColor(color);
    }

    /**
     * Built in init with no Looper argument, so it is bound to the constructing thread's Looper;
     * messages and listener calls run there, normally the main thread.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_LOADING:
                    if (mLoadingIndicatorView != null) {
                        mLoadingIndicatorView.startIndicating();
                    }
                    break;
                case FINISH_LOADING:
                    if (mLoadingIndicatorView != null) {
                        mLoadingIndicatorView.stopIndicating();
                    }
                    // The bar is faded only if a pull refresh made it visible.
                    if (mPullToRefreshLoadingBar.getVisibility() != GONE) {
                        mPullToRefreshLoadingBar
                                .animate()
                                .alpha(0.0f)
                                .setListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mPullToRefreshLoadingBar
                                                .setVisibility(GONE);
                                    }
                                });
                    }

                    if (ConnectionUtils.isNetworkAvailable(getContext())) {
                        WebViewController.this.setTag("loaded");
                    } else {
                        WebViewController.this.setTag("loading");
                    }

                    // obj holds the path set in mWebViewLoadingStateListener.
                    String path = (String) msg.obj;
                    for (OnWebViewLoadingStateListener listener : mListeners) {
                        listener.onWebViewPageLoadingFinished(path);
                    }

                    // Fires the ad-go page event after every finished load, reloads included.
                    notifyWebViewEvent("ad-go");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 正在拉的时候提示用户，触发刷新的时候开始刷新
     *
     * onStartIndicating 就是开始拉
     */
    private RefreshableWebView.PullToRefreshListener mPullToRefreshListener = new RefreshableWebView.PullToRefreshListener() {

        @Override
        public void onStartIndicating() {
            showPullToRefreshWidgets();
        }

        @Override
        public void onPulling(float percent) {
            if (!mIsPullToRefreshStarted) {
                showPullToRefreshWidgets();
                mIsPullToRefreshStarted = true;
            }
            // Scales the pull fraction by 100; for example, 0.35 becomes progress 35.
            mPullToRefreshIndicator.setProgress((int) (percent * 100));
        }

        // 刷新开始
        @Override
        public void onTriggerRefresh() {
            // Fades out the pull widgets before reloading; the separate loading bar stays visible
            // until FINISH_LOADING.
            hidePullToRefreshWidgets();

            startRefresh();
        }

        // 取消刷新
        @Override
        public void onCanceled() {
            cancelPullToRefreshWidgets();
        }

    };

    /**
     * 页面加载结束后发送 FINISH_LOADING 消息，停止加载圈圈
     */
    private WebView.OnLoadingStateListener mWebViewLoadingStateListener = new WebView.OnLoadingStateListener() {

        @Override
        public void onFinishLoading(String currentPath) {
            // The callback hands its result to the handler instead of touching views itself, so
            // the view updates run on the handler's thread.
            final Message message = mHandler.obtainMessage(FINISH_LOADING);
            message.obj = currentPath;
            mHandler.sendMessage(message);
        }
    };
}
