/*
 * Shows a profile web page under an optional title bar, with a top-right text button that posts a
 * web-page action back into the page. The URL and title go into the fragment arguments through
 * init and are read back in onCreate. onCreateView loads the URL, hides the button and sets up the
 * title. An "action" notification stores the prefixed action name and a label, and reveals the
 * button. A click then sends that action into the web view with notifyWebViewEvent and hides the
 * soft keyboard. Each listener is registered and unregistered in a matching pair of lifecycle
 * callbacks.
 */
package cn.com.obrafen.modernlady.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.view.WebViewController;

import java.util.Map;

/**
 * This is the base class for all profile inner page which want to send a postback event when clicking the top-
 * right button.
 */
public class ProfileClubCommitableWebViewFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileClubCommitableWebViewFragment";

    private String mTargetUrl;
    private String mTitle;

    /**
     * Event name sent to the web view on click, always carrying the "ilady." prefix once set; it
     * stays null until the first "action" notification, and clicks then show the not-ready
     * message.
     */
    private String mCommitAction;
    private Button mCommitButton;
    private TextView mTitleView;

    /**
     * Builds through the default constructor plus init, so the values land in the arguments Bundle
     * that the framework keeps when it recreates the fragment.
     */
    public static ProfileClubCommitableWebViewFragment newInstance(String targetUrl, String title) {
        ProfileClubCommitableWebViewFragment fragment = new ProfileClubCommitableWebViewFragment();
        fragment.init(targetUrl, title);

        return fragment;
    }

    public void init(String targetUrl, String title) {
        mTargetUrl = targetUrl;
        mTitle = title;
        Bundle args = new Bundle();
        args.putString("url", targetUrl);
        args.putString("title", title);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system recreates takes its URL and title from its arguments.
        mTargetUrl = getArguments().getString("url");
        mTitle = getArguments().getString("title");

        // Removed again in onDestroy, so the listener lives as long as the fragment instance,
        // across any number of view re-creations.
        Notification.registerNotificationListener(mActionNameEventListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(
                R.layout.profile_web_view_with_golden_confirm_button, container, false);

        mWebViewController = (WebViewController)root.findViewById(R.id.web_view_controller);
        mWebViewController.setEnablePullToRefresh(false);

        mWebViewController.loadPath(mTargetUrl);
        // Paired with the unregister call in onDestroyView, since each onCreateView finds the
        // controller in a newly inflated view.
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);

        mTitleView = (TextView)root.findViewById(R.id.titled_web_view_title_text);
        mCommitButton = (Button)root.findViewById(R.id.profile_web_view_trigger_golden_button_icon);
        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCommitAction is set only by the notification listener below; until one arrives,
                // the click shows the not-ready message rather than posting an event.
                if (mCommitAction != null && !mCommitAction.equals("")) {
                    mWebViewController.notifyWebViewEvent(mCommitAction);

                    // Hide the soft input.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus is null when no view in the window has focus, and there is
                    // then no window token to hide the keyboard from.
                    if (getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.profile_feedback_not_ready);
                }
            };
        });
        // Starts hidden; it becomes visible only when an "action" notification arrives while this
        // page is visible.
        mCommitButton.setVisibility(View.INVISIBLE);

        setupTitleBar(root);

        return root;
    }

    /**
     * Sets up the title bar from mTitle. It must run after mTitleView is looked up.
     */
    protected void setupTitleBar(View root) {
        // A whitespace-only title such as "  " trims to empty and is treated like no title: the
        // divider is hidden and the activity title becomes the empty string.
        if (mTitle == null || mTitle.trim().isEmpty()) {
            root.findViewById(R.id.titled_web_view_title_divider).setVisibility(View.GONE);
            mTitle = "";
        } else {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);

            View contentView = root.findViewById(R.id.titled_web_view_root_container);
            contentView.setBackgroundColor(Color.WHITE);
        }

        // Runs in both branches, so the activity title is set from this page even when it is
        // empty.
        getActivity().setTitle(mTitle);
    }

    /**
     * Lets subclasses load another URL into the same controller; usable only after onCreateView
     * has set mWebViewController.
     */
    protected void loadPath(String targetUrl) {
        mWebViewController.loadPath(targetUrl);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Notification.unregisterNotificationListener(mActionNameEventListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // super.onHiddenChanged first makes this page the activity's current fragment; the web
        // page then gets an "ilady.app-resume" event each time it is shown again, unless
        // canNotifyResumeEvent returns false.
        if (!hidden && canNotifyResumeEvent()) {
            mWebViewController.notifyWebViewEvent("ilady.app-resume");
        }
    }

    /**
     * Hook for subclasses to suppress the resume event; it returns true here, so in this class
     * every show posts it.
     */
    protected boolean canNotifyResumeEvent() {
        return true;
    }

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener =
            new WebViewController.OnWebViewLoadingStateListener() {
                @Override
                public void onWebViewPageLoadingFinished(String url) {
                    if (!isVisible()) {
                        return;
                    }
            }
        };

    private Notification.OnNotificationListener mActionNameEventListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> eventDataMap) {
            // Notifications that arrive while this page is hidden or has no view are dropped, so
            // they never change its action or its button.
            if (!isVisible()) {
                return;
            }

            if (eventDataMap.get("event").equals("action")) {
                // Make sure the action name carries the "ilady." prefix.
                String action = eventDataMap.get("action_name");
                // For example "save" becomes "ilady.save", while "ilady.save" is kept as is.
                if (action != null && action.startsWith("ilady.")) {
                    mCommitAction = eventDataMap.get("action_name");
                } else {
                    mCommitAction = "ilady." + eventDataMap.get("action_name");
                }

                // An empty or whitespace-only title falls back to a fixed default button label.
                String title = eventDataMap.get("title").trim();

                if (title.isEmpty()) {
                    title = "保存";
                }

                mCommitButton.setText(title);
                mCommitButton.setVisibility(View.VISIBLE);
            }
        }
    };
}
