/*
 * Builds a web page screen from intent extras. It inflates the layout chosen by layoutResourceId,
 * finds the WebViewController, applies the optional title, pull-to-refresh and JavaScript options,
 * then loads the URL. The script runs through a loading-state listener each time a page finishes,
 * and that listener is registered only when the extra is non-empty. Lifecycle callbacks open and
 * close Flurry sessions on start and stop, report resume and pause to Umeng, and tell the
 * Application whether an activity is in the foreground.
 */
package cn.com.obrafen.modernlady.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.view.WebViewController;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * The default screen of a routed page: one web view, with an optional title bar.
 * Extras: "url" (loaded at once), "title" ("" hides the title bar), "refresh" (pull to refresh)
 * and "javascript" (run in each page once it has loaded). Subclasses give their own layout
 * through layoutResourceId(); it must hold a WebViewController with the id web_view_controller.
 */
public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";

    private WebViewController mWebViewController;
    private String mJavascript;

    /**
     * Subclasses override this. It is called once in onCreate, before any view lookup.
     */
    protected int layoutResourceId() {
        return R.layout.titled_web_view;
    }

    public WebViewController getWebViewController() {
        return mWebViewController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because every lookup below searches this layout.
        setContentView(layoutResourceId());
        mWebViewController = (WebViewController) findViewById(R.id.web_view_controller);

        Intent intent = getIntent();
        // Not every layout has the title bar; those that have none simply skip this.
        String title = intent.getStringExtra("title");
        TextView titleText = (TextView) findViewById(R.id.titled_web_view_title_text);
        View titleDivider = findViewById(R.id.titled_web_view_title_divider);
        // A null title (no extra) leaves the layout's own title text untouched. Only an empty
        // string hides the bar and its divider.
        if (title != null && titleText != null) {
            if (title.isEmpty()) {
                titleText.setVisibility(View.GONE);
                if (titleDivider != null) {
                    titleDivider.setVisibility(View.GONE);
                }
            } else {
                titleText.setText(title);
            }
        }

        // Off unless the intent sets it.
        mWebViewController.setEnablePullToRefresh(intent.getBooleanExtra("refresh", false));

        mJavascript = intent.getStringExtra("javascript");
        if (!TextUtils.isEmpty(mJavascript)) {
            // Registered before loadPath, so the finish of the very first page is heard too.
            mWebViewController.registerWebViewLoadingStateListener(mJavascriptInjector);
        }

        mWebViewController.loadPath(intent.getStringExtra("url"));
    }

    private WebViewController.OnWebViewLoadingStateListener mJavascriptInjector = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String path) {
            // The same script is sent after every finished page, including reloads and links
            // followed inside the view.
            mWebViewController.notifyJSEvent(mJavascript);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each session spans the time the activity is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ((Application) getApplication()).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        ((Application) getApplication()).activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebViewController.unregisterWebViewLoadingStateListener(mJavascriptInjector);
    }
}
