/*
 * Shows the main profile web page and keeps the host activity's cookies in step with it. The URL
 * goes into the fragment arguments through init and is read back in onCreate. onCreateView loads
 * the URL and registers a listener that hands the web view's cookie string to ProfileActivity
 * after each finished load. On resume, or when shown again, the page gets an "ilady.app-resume"
 * event. The first check after the page was hidden is skipped by mShouldInterferePageResume,
 * unless triggerPageResumeEvent clears that flag beforehand.
 */
package cn.com.obrafen.modernlady.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.activity.ProfileActivity;
import cn.com.obrafen.modernlady.view.WebViewController;

/**
 * Shows the main profile web page.
 */
public class ProfileMainFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileMainFragment";

    private String mProfileUrl;
    private ProfileActivity mMainActivity;
    /**
     * Set when the page is hidden; cleared when canNotifyResumeEvent consumes it or when
     * triggerPageResumeEvent runs.
     */
    private boolean mShouldInterferePageResume;

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener =
            new WebViewController.OnWebViewLoadingStateListener() {
                @Override
                public void onWebViewPageLoadingFinished(String url) {
                    // Runs after every finished load, so the activity holds the cookies from the
                    // latest page.
                    mMainActivity.setCurrentCookies(mWebViewController.getCookieString());
            }
        };

    public static ProfileMainFragment newInstance(String profileUrl) {
        ProfileMainFragment fragment = new ProfileMainFragment();
        fragment.init(profileUrl);

        return fragment;
    }

    /**
     * Private, so pages come only from newInstance, which also stores the URL in the arguments.
     */
    private void init(String profileUrl) {
        mProfileUrl = profileUrl;
        Bundle args = new Bundle();
        args.putString("url", profileUrl);
        setArguments(args);
    }

    /** A page that the system recreates takes its URL from its arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileUrl = getArguments().getString("url");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mMainActivity = (ProfileActivity)activity;
        mMainActivity.setupBackgroundImage();

        // When this flag is true, the next "resume" check is consumed without posting an "app-resume" event.
        mShouldInterferePageResume = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView =
                (ViewGroup)inflater.inflate(R.layout.web_view_layout_base, container, false);

        mWebViewController = (WebViewController)rootView.findViewById(R.id.web_view_controller);
        mWebViewController.loadPath(mProfileUrl);
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);
        mWebViewController.setEnablePullToRefresh(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView has run before onResume, so the controller is in place here.
        if (canNotifyResumeEvent()) {
           mWebViewController.notifyWebViewEvent("ilady.app-resume");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Example: hiding sets the flag, the next show consumes it and posts nothing, and a later
        // onResume posts the event. Calling triggerPageResumeEvent while hidden makes that show
        // post it.
        if (!hidden) {
            if (canNotifyResumeEvent()) {
                mWebViewController.notifyWebViewEvent("ilady.app-resume");
            }
        } else {
            // Suppress the next "app-resume" event unless triggerPageResumeEvent() resets the flag first.
            mShouldInterferePageResume = true;
        }
    }

    public void clearWebCache() {
        mWebViewController.clearWebCache();
    }

    public void triggerPageResumeEvent() {
        // Reset the flag so that the next time the fragment is shown, a page resume event will be posted.
        mShouldInterferePageResume = false;
    }

    /**
     * Reads and clears the flag in one step, so a set flag blocks exactly one event.
     */
    private boolean canNotifyResumeEvent() {
        if (mShouldInterferePageResume) {
            mShouldInterferePageResume = false;
            return false;
        }

        return true;
    }
}
