/*
 * Shows a profile web page with a top-right image button that posts an action back into the page.
 * The URL goes into the fragment arguments through init and is read back in onCreate, and
 * onCreateView loads it with pull-to-refresh off. The button starts invisible and is shown once a
 * page load finishes while the fragment is visible. The action it sends comes separately, from an
 * "action" notification that stores the name with an "ilady." prefix. Clicking before any action
 * has arrived shows a not-ready message instead of posting.
 */
package cn.com.obrafen.modernlady.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.view.WebViewController;

import java.util.Map;

/**
 * This is the base class for all profile inner page which want to send a postback event when clicking the top-
 * right button.
 */
public class ProfileCommitableWebViewFragment extends ProfileFragmentBase {
    private static final String TAG = "ProfileCommitableWebViewFragment";

    private String mTargetUrl;

    /**
     * Set only by the notification listener, always with the "ilady." prefix; null until then.
     */
    private String mCommitAction;
    private ImageView mCommitButton;

    /**
     * Builds through init so the URL sits in the arguments Bundle, which the framework keeps
     * across recreation.
     */
    public static ProfileCommitableWebViewFragment newInstance(String targetUrl) {
        ProfileCommitableWebViewFragment fragment = new ProfileCommitableWebViewFragment();
        fragment.init(targetUrl);

        return fragment;
    }

    public void init(String targetUrl) {
        mTargetUrl = targetUrl;
        Bundle args = new Bundle();
        args.putString("url", targetUrl);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system recreates takes its URL from its arguments.
        mTargetUrl = getArguments().getString("url");

        // Removed again in onDestroy, so the listener lives as long as the fragment, across view
        // re-creations.
        Notification.registerNotificationListener(mActionNameEventListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(
                R.layout.profile_web_view_with_confirm_button, container, false);

        mWebViewController = (WebViewController)root.findViewById(R.id.web_view_controller);
        mWebViewController.setEnablePullToRefresh(false);

        mWebViewController.loadPath(mTargetUrl);
        // Paired with the unregister call in onDestroyView; each new view brings its own
        // controller.
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);

        mCommitButton = (ImageView)root.findViewById(R.id.profile_web_view_trigger_button_icon);
        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null or empty means no action has arrived yet, and the click only shows an info
                // message.
                if (mCommitAction != null && !mCommitAction.equals("")) {
                    mWebViewController.notifyWebViewEvent(mCommitAction);

                    // Hide the soft input.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Without a focused view there is no window token, so the keyboard is left
                    // alone.
                    if (getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.profile_feedback_not_ready);
                }
            };
        });
        // Stays hidden until the loading listener below sees a finished page load.
        mCommitButton.setVisibility(View.INVISIBLE);

        return root;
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

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener =
            new WebViewController.OnWebViewLoadingStateListener() {
                @Override
                public void onWebViewPageLoadingFinished(String url) {
                    // Loads that finish while the page is hidden or has no view leave the button
                    // as it is.
                    if (!isVisible()) {
                        return;
                    }

                    mCommitButton.setVisibility(View.VISIBLE);
            }
        };

    private Notification.OnNotificationListener mActionNameEventListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> eventDataMap) {
            // Notifications that arrive while this page is not visible are dropped, so they never
            // overwrite its action.
            if (!isVisible()) {
                return;
            }

            if (eventDataMap.get("event").equals("action")) {
                // Make sure the action name carries the "ilady." prefix.
                String action = eventDataMap.get("action_name");
                // For example "submit" becomes "ilady.submit", while "ilady.submit" is kept
                // unchanged.
                if (action != null && action.startsWith("ilady.")) {
                    mCommitAction = eventDataMap.get("action_name");
                } else {
                    mCommitAction = "ilady." + eventDataMap.get("action_name");
                }
            }
        }
    };
}
