/*
 * Shows one article in a WebViewController with pull-to-refresh turned off, and tells the page's
 * script when the article appears or disappears. An appear notice is sent as
 * ilady.page-did-appear, optional ilady.has-prev-page and ilady.has-next-page events, then the
 * call iLadyEnterPage();. A disappear notice is ilady.page-did-disappear then iLadyLeavePage();.
 * An appear notice asked for before it can be sent is kept in a flag, and the loading listener
 * sends it once a page finishes loading.
 */
package cn.com.obrafen.modernlady.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.view.WebViewController;

public class ArticleFragment extends Fragment {

    private static final String TAG = "ArticleFragment";
    private String mTitle;
    private String mArticleUrl;

    // 页面尚未加载完成时无法发送页面出现事件，因此记录下来，加载完成后再向js发送
    private boolean mShouldSendAppearEventWhenFinishLoading;
    /**
     * Neighbour flags saved with a pending appear notice and sent along with it.
     */
    private boolean mHasPrevPage;
    private boolean mHasNextPage;

    private WebViewController mWebViewController;

    /**
     * The flag is cleared before sending, so a pending appear notice goes out once and not again
     * on later loads.
     */
    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String url) {
            if (mShouldSendAppearEventWhenFinishLoading) {
                mShouldSendAppearEventWhenFinishLoading = false;
                mWebViewController.notifyWebViewEvent("ilady.page-did-appear");
                if (mHasPrevPage) {
                    mWebViewController.notifyWebViewEvent("ilady.has-prev-page");
                }
                if (mHasNextPage) {
                    mWebViewController.notifyWebViewEvent("ilady.has-next-page");
                }
                mWebViewController.notifyJSEvent("iLadyEnterPage();");
            }
        }
    };

    /**
     * The title and URL are kept in fields and in the fragment's arguments, from which a fragment
     * that the system recreates takes them again.
     */
    public static ArticleFragment newInstance(String title, String articleUrl) {
        ArticleFragment f = new ArticleFragment();
        f.init(title, articleUrl);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", articleUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment constructed without newInstance, and these reads
        // would then fail.
        mTitle = getArguments().getString("title");
        mArticleUrl = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.article_details, container, false);

        mWebViewController = (WebViewController) v.findViewById(R.id.web_view_controller);
        mWebViewController.setEnablePullToRefresh(false);
        mWebViewController.loadPath(mArticleUrl);

        // 注册观察者，页面加载完成后按需发送页面出现事件
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the controller's background state in step with the fragment's resume and pause.
        mWebViewController.setIsInBackground(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebViewController.setIsInBackground(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the listener that onCreateView registered, so each created view holds
        // exactly one registration.
        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requests an appear notice for when the next page load finishes, instead of sending it now.
     */
    public void pendingSendingAppearEvent(boolean hasPrevPage, boolean hasNextPage) {
        mShouldSendAppearEventWhenFinishLoading = true;
        mHasPrevPage = hasPrevPage;
        mHasNextPage = hasNextPage;
    }

    /**
     * With a controller present, the notice is sent at once. An appear request that arrives before
     * onCreateView is stored for the loading listener, and a disappear request with no controller
     * is dropped.
     */
    public void setInBackground(boolean isInBackground, boolean hasPrevPage, boolean hasNextPage) {
        if (isInBackground) {
            if (mWebViewController != null) {
                mWebViewController.notifyWebViewEvent("ilady.page-did-disappear");
                mWebViewController.notifyJSEvent("iLadyLeavePage();");
            }
        } else {
            if (mWebViewController != null) {
                mWebViewController.notifyWebViewEvent("ilady.page-did-appear");
                if (hasPrevPage) {
                    mWebViewController.notifyWebViewEvent("ilady.has-prev-page");
                }
                if (hasNextPage) {
                    mWebViewController.notifyWebViewEvent("ilady.has-next-page");
                }
                mWebViewController.notifyJSEvent("iLadyEnterPage();");
            } else {
                mShouldSendAppearEventWhenFinishLoading = true;
                mHasPrevPage = hasPrevPage;
                mHasNextPage = hasNextPage;
            }
        }
    }

    public void notifyWebEvent(String action) {
        // Null or empty action names are ignored, as are calls made before the controller exists.
        if (mWebViewController != null && !TextUtils.isEmpty(action)) {
            mWebViewController.notifyWebViewEvent(action);
        }
    }

    /**
     * Fills the fields right after construction; onCreate sets title and URL again from the
     * arguments.
     */
    private void init(String title, String articleUrl) {
        mTitle = title;
        mArticleUrl = articleUrl;
        mShouldSendAppearEventWhenFinishLoading = false;
    }
}
