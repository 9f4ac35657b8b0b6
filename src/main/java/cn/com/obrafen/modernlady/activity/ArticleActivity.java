/*
 * Shows a swipeable run of article pages and brokers sharing for them. The pages come from the
 * comma-separated "url-array" extra and open at the "index" extra. On each page change the
 * previous fragment is told it is in the background and the new one that it is in front, along
 * with whether it has neighbours. The share and collect buttons only forward an event to the
 * current page's web content. That content answers through notifications heard while this activity
 * is resumed: "share" opens the share dialog over a blurred copy of the screen, "new_share" parses
 * a JSON payload and shares straight to one target, and the other events toggle buttons or open
 * the profile. Share images are fetched first by GetShareImageTask, which carries on the share
 * once done.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.fragment.ArticleFragment;
import cn.com.obrafen.modernlady.utils.Blur;
import cn.com.obrafen.modernlady.utils.MMLShareType;
import cn.com.obrafen.modernlady.view.ArticlePagerAdapter;
import cn.com.obrafen.modernlady.view.SharePageDialog;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ArticleActivity extends FragmentActivity {
    /**
     * Marks that no page has been selected yet; mCurrentPagePos starts with this value.
     */
    private static final int INVALID_POSITION = -1;
    private static final String TAG = "ArticleActivity";

    private static final String WIDGET_BUTTON_NAME_SHARE = "share";
    private static final String WIDGET_BUTTON_NAME_FAV = "fav";

    private ArticlePagerAdapter mPagerAdapter;

    /**
     * The chosen share target and the pending share's title, link, id and message. The share
     * handlers set them, and the share reads them when it runs, which may be after the image
     * download finishes.
     */
    private MMLShareType mShareType;
    private String mTempShareTitle;
    private String mTempShareUrl;
    private String mTempShareID;
    private String mTempShareMessage;

    private ViewPager mViewPager;
    /**
     * Index of the page last selected; both button handlers use it, so it must be valid before a
     * click.
     */
    private int mCurrentPagePos;

    private ProgressDialog mComposeShareContentDialog;
    private ViewGroup mWidgetButtonContainer;
    private ImageView mCollectButton, mShareButton;
    private SharePageDialog mSharePageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there are no URLs to show, so the activity closes at once and skips all
        // setup.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        setContentView(R.layout.article_slide_show);
        Bundle extras = getIntent().getExtras();

        mCurrentPagePos = INVALID_POSITION;
        // Requires a "url-array" string; for example "a,b,c" yields three pages, and a string with
        // no comma yields one.
        final List<String> articleUrls = Arrays.asList(extras.getString("url-array").split(","));
        mPagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager(), articleUrls);

        mViewPager = (ViewPager) findViewById(R.id.ariticle_slide_show_view_pager);
        mViewPager.setAdapter(mPagerAdapter);

        // Keeps up to three pages on each side alive, fewer when there are fewer articles: five
        // URLs give 3, two URLs give 2.
        int offscreenLimit = Math.min(articleUrls.size(), 3);
        mViewPager.setOffscreenPageLimit(offscreenLimit);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The first selection has no earlier page to send to the background.
                if (mCurrentPagePos != INVALID_POSITION) {
                    ArticleFragment oldFragment = (ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos);
                    oldFragment.setInBackground(true, false, false);
                }
                mCurrentPagePos = position;

                // Example with four URLs: position 0 has no previous page, and position 3 has no
                // next page.
                boolean hasPrev = mCurrentPagePos > 0;
                boolean hasNext = mCurrentPagePos < articleUrls.size() - 1;
                ArticleFragment currentFragment = (ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos);
                currentFragment.setInBackground(false, hasPrev, hasNext);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The "index" extra must be a decimal string; a missing or non-numeric value throws here.
        int activeIndex = Integer.parseInt(extras.getString("index"));
        mViewPager.setCurrentItem(activeIndex);
        // For index 0 the pager is already on that page, so no onPageSelected arrives and the
        // position is still unset. The first page is set up here instead, with no previous page
        // and a next page only when there are two or more URLs.
        if (mCurrentPagePos == INVALID_POSITION && activeIndex == 0) {
            mCurrentPagePos = activeIndex;
            boolean hasNext = articleUrls.size() > 1;
            ArticleFragment firstFragment = (ArticleFragment) mPagerAdapter.getItem(activeIndex);
            firstFragment.pendingSendingAppearEvent(false, hasNext);
        }

        mWidgetButtonContainer = (ViewGroup) findViewById(R.id.article_details_widget_button_container);

        mCollectButton = (ImageView) findViewById(R.id.article_details_collect_button);
        mCollectButton.setVisibility(View.GONE);
        mCollectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The collect action is left entirely to the current page's web content.
                ArticleFragment currentFragment = (ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos);
                currentFragment.notifyWebEvent("ilady.app-collect");
            }
        });
        mShareButton = (ImageView) findViewById(R.id.article_details_share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleFragment currentFragment = (ArticleFragment) mPagerAdapter.getItem(mCurrentPagePos);
                currentFragment.notifyWebEvent("ilady.app-share");
            }
        });

        // Built up front for the share handlers; the progress dialog is shown while a share image
        // downloads.
        mSharePageDialog = new SharePageDialog(this);
        mComposeShareContentDialog = new ProgressDialog(this);
        mComposeShareContentDialog.setMessage(getString(R.string.composer_share_content_message));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ((Application) getApplication()).activityResumed();
        // Share and button notifications are handled only between resume and pause, so a paused
        // article screen does not react to them.
        Notification.registerNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        ((Application) getApplication()).activityPaused();
        Notification.unregisterNotificationListener(mNotificationListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the dialog nulled, shareWithImage and shareWithType return early if a share image
        // download finishes after destruction.
        mSharePageDialog = null;
        // There is no adapter when onCreate finished early for want of extras.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDestroyData();
        }
    }

    @Override
    public void onBackPressed() {
        // On API 16 and up, closing plays the pop_in and pop animations.
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.pop_in, R.anim.pop);
        }
    }

    /**
     * Downloads the share image into the public Pictures folder and returns its file Uri. The
     * result is null for a blank URL, an IOException or content that is no picture, and sharing
     * still goes ahead without an image.
     */
    private class GetShareImageTask extends AsyncTask<Void, Void, Uri> {

        String mImageUrl;

        public GetShareImageTask(String imageUrl) {
            mImageUrl = imageUrl;
        }

        @Override
        protected void onPreExecute() {
            if (mComposeShareContentDialog != null) {
                mComposeShareContentDialog.show();
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // A null or whitespace-only URL gives no image, and onPostExecute then shares without
            // one.
            if (mImageUrl == null || "".equals(mImageUrl.trim())) {
                return null;
            }

            try {
                // The file name comes from the last path segment without its extension: a URL
                // ending in /img/photo.jpg gives iLady_saved_temp_image_photo.png.
                int startIndex = mImageUrl.lastIndexOf('/');
                int endIndex = mImageUrl.lastIndexOf('.');
                // A last segment without a dot is taken whole.
                if (endIndex <= startIndex) {
                    // Example: for a URL whose only dot is in the host and that ends in
                    // /img/photo, the last dot lies before the last slash, so the segment is
                    // photo.
                    endIndex = mImageUrl.length();
                }

                String fileName = "iLady_saved_temp_image_" + mImageUrl.substring(startIndex + 1, endIndex) + ".png";
                File imgSave = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);

                // An image saved by an earlier share under the same file name is reused without
                // downloading.
                if (imgSave.exists()) {
                    return Uri.fromFile(imgSave);
                }

                URL imgUrl = new URL(mImageUrl);
                // Downloads and decodes on the background thread; content that cannot be decoded
                // as an image yields null.
                Bitmap bmp = BitmapFactory.decodeStream(imgUrl.openStream(), null, null);
                if (bmp == null) {
                    return null;
                }

                FileOutputStream fos = new FileOutputStream(imgSave);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                return Uri.fromFile(imgSave);

            } catch (IOException exception) {
                //ignored
            }
            return null;
        }

        @Override
        protected void onPostExecute(Uri result) {
            // Runs on the main thread. A general share (All) goes to the share dialog, and any
            // other type shares straight to that target; either way it proceeds with or without
            // the image.
            if (mComposeShareContentDialog != null) {
                mComposeShareContentDialog.dismiss();
            }

            if (mShareType == MMLShareType.All) {
                shareWithImage(result);
            } else {
                shareWithType(mShareType, result);
            }
        }
    }

    private Notification.OnNotificationListener mNotificationListener = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> parameters) {
            onNotificationEvent(parameters);
        }
    };

    protected void onNotificationEvent(Map<String, String> parameters) {
        // Every notification must carry an "event" value. "widget_buttons" events also need a
        // "widget_buttons" value and, when that names fav, a "widget_button_share_state" value.
        String event = parameters.get("event");
        if (event.equals("share")) {
            handleShareAction(parameters);

        } else if (event.equals("new_share")) {
            handleNewShareAction(parameters);

        } else if (event.equals("widget_buttons")) {
            String buttons = parameters.get("widget_buttons");
            // Matches by substring, so a value such as "share,fav" names both buttons.
            if (buttons.contains(WIDGET_BUTTON_NAME_SHARE)) {
                mShareButton.setVisibility(View.VISIBLE);
            } else {
                mShareButton.setVisibility(View.GONE);
            }
            if (buttons.contains(WIDGET_BUTTON_NAME_FAV)) {
                mCollectButton.setVisibility(View.VISIBLE);
                boolean isCollected = parameters.get("widget_button_share_state").equals("1");
                if (isCollected) {
                    mCollectButton.setImageResource(R.drawable.ic_collected);
                } else {
                    mCollectButton.setImageResource(R.drawable.ic_uncollected);
                }
                mCollectButton.setVisibility(View.GONE);    //"收藏文章"功能不使用
            } else {
                mCollectButton.setVisibility(View.GONE);
            }

        } else if (event.equals("profile_login")) {
            // Opens the profile screen on the URL sent with the event.
            String url = parameters.get("url");
            showProfileInfo(url);
        }
    }

    private void showProfileInfo(String url){
        Intent intent  = new Intent(this, ProfileActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Expects a "json" parameter holding a required "type", optional "default", "weibo" and
     * "wechat" text sections, and a top-level "url" and "id". For the named target, that target's
     * own section, when present, replaces "default".
     */
    private void handleNewShareAction(Map<String, String> parameters) {
        String newShare = parameters.get("json");
        if (newShare == null) {
            return;
        }

        JSONObject jsonObject = null;
        JSONObject defaultObject = null;
        JSONObject weiboObject = null;
        JSONObject weixinObject = null;

        try {
            jsonObject = new JSONObject(newShare);

            // getString throws when "type" is missing; like any parse error, this is caught below
            // and logged, and nothing is shared.
            String shareType = jsonObject.getString("type").toLowerCase();
            defaultObject = jsonObject.optJSONObject("default");
            weiboObject = jsonObject.optJSONObject("weibo");
            weixinObject = jsonObject.optJSONObject("wechat");
            mTempShareUrl = jsonObject.optString("url", "");

            // From here newShare holds the lowercased type, and null marks a failed parse.
            newShare = shareType;
        } catch (Throwable t) {
            Log.e(TAG, "Could not parse malformed JSON: \"" + newShare + "\"");
            newShare = null;
        }

        if (jsonObject != null && newShare != null) {
            JSONObject shareDefaultobject = defaultObject;
            // Both WeChat targets read the "wechat" section, and Weibo reads the "weibo" section.
            if (newShare.equals(MMLShareType.Wechat.toString())){
                if (weixinObject != null){
                    shareDefaultobject = weixinObject;
                }
                mShareType = MMLShareType.Wechat;
            } else if(newShare.equals(MMLShareType.WechatTimeLine.toString())){
                if (weixinObject != null){
                    shareDefaultobject = weixinObject;
                }
                mShareType = MMLShareType.WechatTimeLine;
            } else if (newShare.equals(MMLShareType.Weibo.toString())){
                if (weiboObject != null){
                    shareDefaultobject = weiboObject;
                }
                mShareType = MMLShareType.Weibo;
            }

            // Title and message default to empty strings when absent; the share id comes from the
            // top level, not from the section.
            mTempShareTitle = shareDefaultobject.optString("title", "");
            mTempShareMessage = shareDefaultobject.optString("content", "");
            mTempShareID = jsonObject.optString("id");

            if (newShare.equals(MMLShareType.SMS.toString())){
                //SMS shares are sent without an image
                shareWithType(MMLShareType.SMS, null);
            } else {
                String url = null;
                // A non-empty "image" is downloaded first and the share runs in onPostExecute with
                // mShareType; otherwise the share runs now with no image.
                if (shareDefaultobject.has("image")) {
                    url = shareDefaultobject.optString("image");
                    if (url != null && !url.equals("")) {
                        new GetShareImageTask(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        shareWithType(mShareType, null);
                    }
                } else {
                    shareWithType(mShareType, null);
                }
            }
        }
    }

    private void handleShareAction(Map<String, String> parameters) {
        // The general share goes the dialog route; only a non-empty "image_url" triggers a
        // download first.
        mShareType = MMLShareType.All;
        String title = parameters.get("share_title");
        String msg = parameters.get("share_content");
        String url = parameters.get("share_url");
        String imgUrl = parameters.get("image_url");
        String shareId = parameters.get("id");

        mTempShareTitle = title;
        mTempShareMessage = msg;
        mTempShareUrl = url;
        mTempShareID = shareId;

        if (imgUrl != null && !imgUrl.equals("")) {
            new GetShareImageTask(imgUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            shareWithImage(null);
        }
    }

    /**
     * Refreshes the dialog's target intents with the image even when it is already open. Only a
     * dialog not yet showing is opened, over the content view blurred with radius 20.
     */
    private void shareWithImage(Uri image){
        if (mSharePageDialog == null) {
            return;
        }
        mSharePageDialog.queryTargetIntents(image);
        if (!mSharePageDialog.isShowing()) {
            View blurView = findViewById(android.R.id.content);
            Bitmap bitmap = Blur.blurView(this, blurView, 20);
            mSharePageDialog.showShareDialog(bitmap, mTempShareTitle, mTempShareMessage, mTempShareUrl, mTempShareID);
        }
    }

    /**
     * Shares directly to one target with the stored text, without opening the dialog.
     */
    private void shareWithType(MMLShareType type, Uri image){
        if (mSharePageDialog == null) {
            return;
        }
        mSharePageDialog.queryTargetIntents(image);
        mSharePageDialog.shareToType(type, mTempShareTitle, mTempShareMessage, mTempShareUrl, mTempShareID);
    }

    @Override
    public void onUserLeaveHint() {
        ((Application) getApplication()).onUserLeaveHint();
    }
}
