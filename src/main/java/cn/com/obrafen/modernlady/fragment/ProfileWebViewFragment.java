/*
 * Shows a web page under an optional title bar. newInstance stores the URL, title and background
 * flag both in fields and in the argument bundle, and onCreate reads them back from that bundle,
 * so a fragment the system recreates gets the same values. onCreateView then inflates the layout,
 * shows or hides the title and divider, picks the background and hands the URL to
 * mWebViewController, a field this class assigns but does not declare.
 */
package cn.com.obrafen.modernlady.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.view.WebViewController;

public class ProfileWebViewFragment extends ProfileFragmentBase {
    
    private static final String TAG = "ProfileWebViewFragment";
    
    private String mUrl;
    private String mTitle;
    private boolean mNeedBackgroundColor;
    private TextView mTitleView;

    /**
     * Use this instead of the constructor, because only init sets the argument bundle that
     * onCreate reads with getArguments().
     */
    public static ProfileWebViewFragment newInstance(String url, String title,
            boolean needBackgroundColor) {
        ProfileWebViewFragment fragment = new ProfileWebViewFragment();
        fragment.init(url, title, needBackgroundColor);
        return fragment;
    }
    
    /** A page that the system recreates takes its URL, title and background from its arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones written in init, or the fields are overwritten with null
        // or false.
        mUrl = getArguments().getString("url");
        mTitle = getArguments().getString("title");
        mNeedBackgroundColor = getArguments().getBoolean("need_background");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.titled_web_view, container, false);
        
        mTitleView = (TextView) view.findViewById(R.id.titled_web_view_title_text);
        // A title that is null, empty or exactly one space hides both the text and its divider.
        // Any other text, including two spaces, is shown.
        if (mTitle == null || mTitle.equals("") || mTitle.equals(" ")) {
            mTitleView.setVisibility(TextView.GONE);
            view.findViewById(R.id.titled_web_view_title_divider).setVisibility(View.GONE);
        } else {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(TextView.VISIBLE);
        }
        
        mWebViewController = (WebViewController)
                view.findViewById(R.id.web_view_controller);
        // The flag takes priority and whitens only the root view. Only when the flag is off and
        // Config.IS_KINDLE_FIRE is set are both the root and the controller made white.
        if (mNeedBackgroundColor) {
            view.setBackgroundColor(Color.WHITE);
        } else if (Config.IS_KINDLE_FIRE) {
            view.setBackgroundColor(Color.WHITE);
            mWebViewController.setBackgroundColor(Color.WHITE);
        }
        mWebViewController.setEnablePullToRefresh(false);
        
        mWebViewController.loadPath(mUrl);
        return view;
    }

    /**
     * Fields are set directly so they hold values even before onCreate runs. The bundle copy is
     * what survives recreation.
     */
    private void init(String url, String title, boolean needBackgroundColor) {
        mUrl = url;
        mTitle = title;
        mNeedBackgroundColor = needBackgroundColor;
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putBoolean("need_background", needBackgroundColor);
        setArguments(args);
    }
}
