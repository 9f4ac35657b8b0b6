/*
 * Shows a full-screen share panel and sends a page (title, text, URL and an optional image) to
 * WeChat chat, WeChat Moments or Weibo, or sends it straight to a chosen target through
 * shareToType without showing the panel. showShareDialog sets a bitmap as the background, fades it
 * in and slides the buttons up. hideShareDialog fades the background out and slides the buttons
 * away, and closeButtonAnimation then dismisses the dialog after 1000 ms. mIsAnimating blocks
 * overlapping show and hide calls until a delayed Handler task clears it. Each share reads the
 * mExtra fields stored by the last show or shareToType call, then trackShared reports the share to
 * the server and passes any JSON reply to the coin animation.
 */
package cn.com.obrafen.modernlady.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.MMLShareType;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.utils.URLRouter;
import cn.com.obrafen.modernlady.utils.Util;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that onClick handles the close button, the three share buttons and
 * the outer layout.
 */
public class SharePageDialog extends Dialog implements View.OnClickListener {

    /**
     * Set when a show or hide starts and cleared by a Handler task 1000 ms after the button
     * animations begin; while it is set, further show and hide calls return at once.
     */
    private boolean mIsAnimating;
    /**
     * The dialog's own visibility flag, returned by the isShowing override; showDialog sets it and
     * dismissDialog clears it.
     */
    private boolean mIsShowing;

    /**
     * Set only through queryTargetIntents; getShareImage decodes its path for the WeChat
     * thumbnail, and shareToWeibo attaches it as the stream.
     */
    private Uri mImageUri;

    /**
     * Overwritten by every showShareDialog or shareToType call and read later by the share
     * methods, so a button tap shares whatever the last show passed in.
     */
    private String mExtraTitle;
    private String mExtraText;
    private String mExtraUrl;
    private String mExtraID;

    private FrameLayout mShareLayout;
    private FrameLayout mBgLayout;

    private ImageView mCloseButton;
    private ImageView mWeixinButton;
    private ImageView mPengyouquanButton;
    private ImageView mWeiboButton;

    private Activity mActivity;

    private PackageManager mPm;

    private IWXAPI mWXApi;
    /**
     * Target width and height passed to Util.bitmapCompToBytes when building the WeChat thumbnail.
     */
    private static final int THUMB_SIZE = 144;

    private final static String TAG = "SharePageDialog";


    public SharePageDialog(Activity activity) {
        super(activity, R.style.Theme_PopUpDialog);
        setContentView(R.layout.share_page_dialog);
        // A window of MATCH_PARENT size lets the background and button layouts cover the whole
        // screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        mActivity = activity;
        mPm = mActivity.getPackageManager();

        // Created before the queryActivity checks below, because the Moments check reads the
        // supported API level from this object.
        mWXApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID");
        mWXApi.registerApp("YOUR_WECHAT_APP_ID");

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back starts the animated hide instead of the default cancel; returning true for
                // every key means the dialog consumes all key events.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideShareDialog();
                }

                return true;
            }
        });

        mShareLayout = (FrameLayout) findViewById(R.id.share_page_layout);

        // One gray multiply filter, shared by every button that is disabled below, to dim it.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        mBgLayout = (FrameLayout) findViewById(R.id.share_page_bg);
        mShareLayout.setOnClickListener(this);

        mWeixinButton = (ImageView) findViewById(R.id.share_page_item_wechat);
        // The buttons start INVISIBLE; calcTranslateAnimation makes each one visible when its
        // slide-in starts.
        mWeixinButton.setVisibility(View.INVISIBLE);
        // A button gets a click listener only when its target resolves; otherwise it is disabled
        // and dimmed, so tapping it does nothing.
        if (queryActivity("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")) {
            mWeixinButton.setOnClickListener(this);
        } else {
            mWeixinButton.setEnabled(false);
            mWeixinButton.setColorFilter(filter);
            Log.i(TAG, "app is not installed : com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI");
        }

        mPengyouquanButton = (ImageView) findViewById(R.id.share_page_item_moments);
        mPengyouquanButton.setVisibility(View.INVISIBLE);
        if (queryActivity("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
            mPengyouquanButton.setOnClickListener(this);
        } else {
            mPengyouquanButton.setEnabled(false);
            mPengyouquanButton.setColorFilter(filter);
            Log.i(TAG, "app is not installed : com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI");
        }

        mWeiboButton = (ImageView) findViewById(R.id.share_page_item_weibo);
        mWeiboButton.setVisibility(View.INVISIBLE);
        // A null class name makes queryActivity check only whether the Weibo package is installed.
        if (queryActivity("com.sina.weibo", null)) {
            mWeiboButton.setOnClickListener(this);
        } else {
            mWeiboButton.setEnabled(false);
            mWeiboButton.setColorFilter(filter);
            Log.i(TAG, "app is not installed : com.sina.weibo");
        }

        mCloseButton = (ImageView) findViewById(R.id.share_page_close);
        mCloseButton.setOnClickListener(this);
        // Puts every view in its hidden state and clears mIsShowing before the first show; with
        // setCancelable(false), only the handlers in this class close the dialog.
        dismissDialog();
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // The close button and taps on the outer layout use the animated hide. Share buttons share
        // first and then call dismissDialog directly, which skips the exit animation.
        if (v == mCloseButton) {
            hideShareDialog();
        } else if (v == mWeixinButton) {
            if (mWeixinButton.isEnabled()) {
                shareToFriends();
                dismissDialog();
            }
        } else if (v == mPengyouquanButton) {
            if (mPengyouquanButton.isEnabled()) {
                shareToTimeLine();
                dismissDialog();
            }
        } else if (v == mWeiboButton) {
            if (mWeiboButton.isEnabled()) {
                shareToWeibo();
                dismissDialog();
            }
        } else if (v == mShareLayout){
            hideShareDialog();
        }
    }

    /**
     *  设置分享用的图片
     */
    public void queryTargetIntents(Uri imageUri) {
        // Only stores the URI; it is read later when a share is sent.
        mImageUri = imageUri;
    }

    /**
     *  查询要启动的包、类是否存在
     */
    private boolean queryActivity (String packageName, String className) {

        // 微信支持的 API 版本过低时，不支持分享到朋友圈
        if ("com.tencent.mm".equals(packageName)
                && "com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(className)
                && mWXApi.getWXAppSupportAPI() < 0x21020001) {
                return false;
        }

        // With a package and a class, the method resolves an explicit intent. With a package
        // alone, it looks up the application and treats the NameNotFoundException thrown for a
        // missing package as false. A null package gives false.
        try {
            if (packageName != null && className != null) {
                // Query activity with given `packageName` and `className`
                Intent intent = new Intent();
                intent.setClassName(packageName, className);
                List<ResolveInfo> resolveInfoList = mPm.queryIntentActivities(intent, 0);
                // A non-empty list from queryIntentActivities means the explicit component is
                // installed and can be started.
                if (resolveInfoList != null && resolveInfoList.size() > 0) {
                    return true;
                }
            } else if (packageName != null) {
                // Query application with given `packageName`
                ApplicationInfo applicationInfo = mPm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
                if (applicationInfo != null &&
                        !TextUtils.isEmpty(applicationInfo.packageName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return false;
        }

        return false;
    }

    /**
     *  隐藏分享对话框
     */
    public void hideShareDialog() {
        // Ignored while a show or hide is still running, so that a second tap cannot start
        // overlapping animations.
        if (mIsAnimating) {
            return;
        }

        mIsAnimating = true;

        // Runs from 1 to 0 over 1000 ms, and alpha is the value raised to 0.25, so the background
        // stays mostly opaque and fades late: a value of 0.5 gives alpha 0.84, and 0.0625 gives
        // 0.5.
        ValueAnimator va = ValueAnimator.ofFloat(1.0f, 0.0f);
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float cValue = (Float)animation.getAnimatedValue();
                mBgLayout.setAlpha((float) Math.pow(cValue, 0.25));
            }
        });
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The button exit animations start with the fade; their Handler task dismisses the
                // dialog 1000 ms later.
                closeButtonAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the exact final alpha regardless of the last update value.
                mBgLayout.setAlpha(0.0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        va.start();
    }

    /**
     *  显示分享对话框
     */
    public void showShareDialog(Bitmap cacheBitmap, String extraTitle, String extraText, String extraUrl, String extraId) {

        // A show during a hide is dropped entirely, and the mExtra fields keep their previous
        // values because the assignments below are skipped.
        if (mIsAnimating) {
            return;
        }

        mIsAnimating = true;

        // The given bitmap becomes the background. It is made visible at alpha 0 so that it does
        // not appear at full opacity during the 200 ms start delay.
        mBgLayout.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), cacheBitmap));
        mBgLayout.setVisibility(View.VISIBLE);
        mBgLayout.setAlpha(0.0f);

        // Uses the same 0.25-power curve as the hide, in reverse: a value of 0.0625 already gives
        // alpha 0.5, so the background appears quickly.
        ValueAnimator va = ValueAnimator.ofFloat(0, 1.0f);
        va.setDuration(1000);
        va.setStartDelay(200);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float cValue = (Float)animation.getAnimatedValue();
                mBgLayout.setAlpha((float) Math.pow(cValue, 0.25));
            }
        });
        va.addListener(new ValueAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                showButtonAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mBgLayout.setAlpha(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        va.start();

        // Stored before show(), so the fields are set before any button can be tapped.
        mExtraTitle = extraTitle;
        mExtraText = extraText;
        mExtraUrl = extraUrl;
        mExtraID = extraId;

        showDialog();
    }

    /**
     *  不显示对话框，直接做指定的分享操作 mExtraXXX
     */
    public void shareToType(MMLShareType shareType, String extraTitle, String extraText, String extraUrl, String extraId) {
        // The dialog is not shown. mImageUri keeps whatever the last queryTargetIntents call set,
        // and a share type matching none of the four branches sends nothing.
        mExtraTitle = extraTitle;
        mExtraText = extraText;
        mExtraUrl = extraUrl;
        mExtraID = extraId;

        if (shareType == MMLShareType.SMS) {
            shareWithSMS();
        } else if (shareType == MMLShareType.Wechat) {
            shareToFriends();
        } else if (shareType == MMLShareType.WechatTimeLine) {
            shareToTimeLine();
        } else if (shareType == MMLShareType.Weibo) {
            shareToWeibo();
        }
    }

    /**
     *    显示按钮的动画
     */
    private void showButtonAnimation() {

        // Start offsets of 100, 300 and 500 ms stagger the buttons so that WeChat rises first and
        // Weibo last; closeButtonAnimation reverses the order.
        mCloseButton.startAnimation(calcCloseAnimation(mCloseButton, true));
        mWeixinButton.startAnimation(calcTranslateAnimation(mWeixinButton, 100, true));
        mPengyouquanButton.startAnimation(calcTranslateAnimation(mPengyouquanButton, 300, true));
        mWeiboButton.startAnimation(calcTranslateAnimation(mWeiboButton, 500, true));

        // 1000 ms covers the slowest button, which has a 500 ms offset plus a 400 ms slide, 900 ms
        // in all, before new show or hide calls are accepted.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                mIsAnimating = false;
            }
        }, 1000);
    }

    /**
     *    关闭按钮的动画
     */
    private void closeButtonAnimation() {
        mCloseButton.startAnimation(calcCloseAnimation(mCloseButton, false));
        // Weibo now gets the shortest offset, so it leaves first and WeChat leaves last.
        mWeixinButton.startAnimation(calcTranslateAnimation(mWeixinButton, 500, false));
        mPengyouquanButton.startAnimation(calcTranslateAnimation(mPengyouquanButton, 300, false));
        mWeiboButton.startAnimation(calcTranslateAnimation(mWeiboButton, 100, false));

        // After 1000 ms, which is later than the last slide-out ends at 900 ms, the guard is
        // cleared and the dialog is torn down.
        new Handler().postDelayed(new Runnable(){
            public void run() {

                mIsAnimating = false;
                dismissDialog();
            }
        }, 1000);
    }

    /**
     *  动画构造：移动效果
     */
    private TranslateAnimation calcTranslateAnimation(final View view, long delay, final boolean in) {

        // Two thirds of the screen height, worked out in integer arithmetic before the cast: a
        // height of 1920 pixels gives 1280.
        final float distance = (float) (mActivity.getResources().getDisplayMetrics().heightPixels * 2 / 3);
        // Slides in from distance pixels below the layout position up to it, or slides out from
        // the layout position down by distance pixels.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, in ? distance : 0.0f, in ? 0.0f : distance);
        translateAnimation.setFillBefore(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // A translate without fillAfter snaps back to the layout position when it ends, so
                // an exiting button is made INVISIBLE to keep it out of view.
                view.setVisibility(in ? View.VISIBLE : View.INVISIBLE);
            }
        });

        translateAnimation.setStartOffset(delay);
        translateAnimation.setDuration(400L);
        // A tension of 2.75 makes entering buttons overshoot and settle, and makes exiting buttons
        // pull back before they drop.
        translateAnimation.setInterpolator(in ? new OvershootInterpolator(2.75F) : new AnticipateInterpolator(2.75F));
        return translateAnimation;
    }

    /**
     *  动画构造：透明度效果
     */
    private AlphaAnimation calcCloseAnimation(final View closeButton, final boolean in) {

        // A 300 ms fade for the close button; fillAfter keeps the end alpha after the animation
        // finishes.
        AlphaAnimation ani = new AlphaAnimation(in ? 0.0f : 1.0f, in ? 1.0f : 0.0f);
        ani.setFillAfter(true);
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                closeButton.setVisibility(View.VISIBLE);
                // The view's own alpha and visibility are set to match the animation at both ends,
                // so the state persists once the animation no longer applies.
                if (in) {
                    closeButton.setAlpha(0.0f);
                } else {
                    closeButton.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (in) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setAlpha(1.0f);
                } else {
                    closeButton.setVisibility(View.INVISIBLE);
                    closeButton.setAlpha(0.0f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return ani;
    }

    /*
     *  用于显示、隐藏dialog
     */
    private void showDialog() {
        // Makes the layout visible and sets the flag before Dialog.show(), so isShowing is already
        // true when the window appears.
        mShareLayout.setVisibility(View.VISIBLE);
        mIsShowing = true;
        show();
    }

    private void dismissDialog() {
        mCloseButton.setVisibility(View.INVISIBLE);
        mWeixinButton.setVisibility(View.INVISIBLE);
        mPengyouquanButton.setVisibility(View.INVISIBLE);
        mWeiboButton.setVisibility(View.INVISIBLE);

        mBgLayout.setVisibility(View.INVISIBLE);
        // Replaces the bitmap drawable set by showShareDialog with a transparent color, so that
        // the next show starts from a blank background.
        mBgLayout.setBackgroundColor(Color.TRANSPARENT);

        mShareLayout.setVisibility(View.INVISIBLE);
        mIsShowing = false;
        dismiss();
    }

    @Override
    public boolean isShowing() {
        return mIsShowing;
    }

    private void trackShared() {
        // Runs on the thread-pool executor, so reports from several shares can run in parallel.
        // Any exception during the request yields null, and then no animation is shown.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {

                try {
                    String url_str = Config.BASE_URL + "/api/coin/share";
                    if (mExtraID != null && mExtraID.length() > 0) {
                        // The id is added only when it is non-empty and is URL-encoded first; an
                        // id of "a b" becomes "?id=a+b".
                        url_str += "?id=" + URLEncoder.encode(mExtraID, "utf-8");
                    }

                    return ConnectionUtils.fetchJsonObjectByRequestingUrl(url_str);
                } catch (Exception e) {
                }
                return null;
            }
            protected void onPostExecute(JSONObject json) {
                // onPostExecute runs on the main thread, so the coin animation is triggered from
                // the UI thread.
                if (json != null) {
                    URLRouter.getInstance().showCoinAnimations(json);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void shareToWeibo() {

        // Checked again here because shareToType reaches this method without the constructor's
        // check; shows an error and returns if Weibo is missing.
        if (!queryActivity("com.sina.weibo", null)) {
            MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.unable_share_weibo);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.sina.weibo");
        intent.setType("text/plain");

        // The title, text, share-from string and URL are joined by single spaces.
        String extraContent = String.format("%s %s %s %s", mExtraTitle, mExtraText, URLRouter.getInstance().getShareFrom(), mExtraUrl);
        intent.putExtra(Intent.EXTRA_TEXT, extraContent);

        // With an image, the type becomes image/jpeg, and the read grant lets Weibo open the URI.
        if (mImageUri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        mActivity.startActivity(intent);
        // Reported as soon as startActivity returns, whether or not the user completes the post.
        trackShared();
    }

    private void shareToFriends() {

        if (!queryActivity("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")) {
            MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.unable_share_wechat);
        }

        // Shares the page as a WeChat webpage object, with the title and text as the card's
        // caption.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mExtraUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mExtraTitle;
        msg.description = mExtraText;

        byte[] thumb = getShareImage();
        // The size is measured in whole kilobytes by integer division, and the thumbnail is
        // attached only when non-empty and below 32: 32767 bytes gives 31 and is kept, while 32768
        // gives 32 and is dropped.
        long length = thumb == null ? 0: thumb.length / 1024;
        if (thumb != null && thumb.length > 0 && length < 32) {
            msg.thumbData = thumb;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A type prefix followed by the current milliseconds, so that each request has a distinct
        // transaction string.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession sends to a chat; shareToTimeLine sends the same message with
        // WXSceneTimeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        mWXApi.sendReq(req);
        trackShared();
    }

    private void shareToTimeLine() {

        if (!queryActivity("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
            MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.unable_share_wechat);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mExtraUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mExtraTitle;
        msg.description = mExtraText;

        byte[] shareImage = getShareImage();
        // Uses the same 32-kilobyte thumbnail limit as shareToFriends.
        long length = shareImage == null ? 0: shareImage.length / 1024;
        if (shareImage != null && shareImage.length > 0 && length < 32) {
            msg.thumbData = shareImage;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        mWXApi.sendReq(req);
        trackShared();
    }

    private void shareWithSMS(){

        String extraContent;

        // The URL is added only when non-empty, and trim removes outer whitespace from the joined
        // string.
        if (mExtraUrl != null && mExtraUrl.length() > 0) {
            extraContent = String.format("%s %s %s", mExtraTitle, mExtraText, mExtraUrl).trim();
        } else {
            extraContent = String.format("%s %s", mExtraTitle, mExtraText).trim();
        }

        // From KitKat on, an ACTION_SEND intent is aimed at the default SMS app when one exists,
        // and otherwise goes to any app that handles the intent. Older versions open an sms: view
        // with the body in the sms_body extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mActivity);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, extraContent);
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }
            mActivity.startActivity(intent);

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:"));
            intent.putExtra("sms_body", extraContent);
            mActivity.startActivity(intent);
        }
        // Reported after the SMS app is started, whatever the user then does.
        trackShared();
    }

    private byte[] getShareImage() {
        Bitmap bitmap = null;

        if (mImageUri != null) {
            try {
                // Decodes the URI's path as a file path. A missing URI, a failed decode or an
                // exception all lead to null.
                bitmap = BitmapFactory.decodeFile(mImageUri.getPath());
            } catch (Exception e) {
            }
        }

        if (bitmap == null) {
            return null;
        }

        // Scales and compresses the bitmap to THUMB_SIZE by THUMB_SIZE, passing 32 through to
        // Util.bitmapCompToBytes.
        return Util.bitmapCompToBytes(bitmap, THUMB_SIZE, THUMB_SIZE, 32);
    }

    private String buildTransaction(final String type) {
        // A null type gives the milliseconds alone; "webpage" gives "webpage" followed by the
        // milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
