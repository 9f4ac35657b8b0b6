/*
 * Shows a product page in the web view inherited from WebViewActivity, with overlay collect and
 * share buttons. Each button sends an event string to the page through the WebViewController. The
 * button container stays invisible until the controller reports that the page has finished
 * loading. Notification events from the page choose which buttons appear. "profile_login" opens
 * ProfileActivity, and any other event goes to the superclass.
 */
package cn.com.obrafen.modernlady.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.view.WebViewController;

import java.util.Map;

public class ProductActivity extends WebViewActivity {

    private static final String TAG = "ProductActivity";

    /**
     * Matched as substrings of the "widget_buttons" value, so any value containing "share" or
     * "fav" turns that button on.
     */
    private static final String WIDGET_BUTTON_NAME_FAV = "fav";
    private static final String WIDGET_BUTTON_NAME_SHARE = "share";

    private WebViewController mWebViewController;
    private ViewGroup mWidgetButtonContainer;
    private ImageView mCollectButton;
    private ImageView mShareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide title header.
        TextView titleTextView = (TextView) findViewById(R.id.titled_web_view_title_text);
        titleTextView.setVisibility(View.GONE);
        View titleHeaderDivider = findViewById(R.id.titled_web_view_title_divider);
        titleHeaderDivider.setVisibility(View.GONE);

        // The listener registered here is removed in onDestroy, so the controller does not keep
        // calling into a destroyed activity.
        mWebViewController = getWebViewController();
        mWebViewController.registerWebViewLoadingStateListener(mWebViewLoadingStateListener);

        mWidgetButtonContainer = (ViewGroup) findViewById(R.id.widget_button_container);

        mCollectButton = (ImageView) findViewById(R.id.collect_button);
        mCollectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page receives these event names when the buttons are tapped.
                mWebViewController.notifyWebViewEvent("ilady.app-collect");
            }
        });

        mShareButton = (ImageView) findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mWebViewController.notifyWebViewEvent("ilady.app-share");
            }
        });

        // INVISIBLE keeps the container's layout space, unlike GONE. The loading-finished listener
        // makes it VISIBLE.
        mWidgetButtonContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mWebViewController.unregisterWebViewLoadingStateListener(mWebViewLoadingStateListener);
    }

    private WebViewController.OnWebViewLoadingStateListener mWebViewLoadingStateListener = new WebViewController.OnWebViewLoadingStateListener() {
        @Override
        public void onWebViewPageLoadingFinished(String url) {
            // Show widget buttons after the web view page has been loaded.
            mWidgetButtonContainer.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onNotificationEvent(Map<String, String> params) {
        // Every notification must carry an "event" entry, because equals is called on it directly.
        String eventName = params.get("event");

        if (eventName.equals("widget_buttons")) {
            // Adjust widget button state and layout here.
            String enabledButtons = params.get("widget_buttons");

            // Check to see if we need to show the share button.
            if (enabledButtons.contains(WIDGET_BUTTON_NAME_SHARE)) {
                mShareButton.setVisibility(View.VISIBLE);
            } else {
                mShareButton.setVisibility(View.GONE);
            }

            // Check to see if we need to show the collect button.
            if (enabledButtons.contains(WIDGET_BUTTON_NAME_FAV)) {
                mCollectButton.setVisibility(View.VISIBLE);

                // Check the state of collect button, the state info is in "widget_button_share_state" argument.
                String collectState = params.get("widget_button_share_state");
                // Required whenever "fav" is listed. Only the exact value "1" selects the
                // collected icon.
                if (collectState.equals("1")) {
                    // Collected.
                    mCollectButton.setImageResource(R.drawable.ic_collected);
                } else {
                    // Not collect.
                    mCollectButton.setImageResource(R.drawable.ic_uncollected);
                }
                // Keep collect button hidden.
                mCollectButton.setVisibility(View.GONE);
            } else {
                // There is no collect button.
                mCollectButton.setVisibility(View.GONE);
            }
        } else if (eventName.equals("profile_login")) {
            // Show profile web page in a new activity.
            String url = params.get("url");
            // The page-supplied URL is passed on as the "url" extra.
            showProfileInfo(url);
        } else {
            // Events not handled here fall through to WebViewActivity.
            super.onNotificationEvent(params);
        }
    }

    private void showProfileInfo(String url) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    protected int layoutResourceId() {
        // Supplies the layout that contains the widget container and both button IDs looked up in
        // onCreate.
        return R.layout.web_view_with_two_widget_buttons;
    }

}
