/*
 * Builds and shows a share chooser that lists installed apps able to receive an ACTION_SEND
 * intent, then sends the caller's title, text, link and optional image to the one picked.
 * queryTargetIntents must run first: it fills the shared target list and mail-package list that
 * the grid adapter, showListDialog and startShareIntent all read. showListDialog stores the
 * content, then either shows the grid or, with exactly one target, launches it directly. A pick is
 * routed by package and activity name: the isWeiboPackage match and mail apps get a started
 * intent, while the two WeChat targets are sent as a webpage message through the WeChat SDK
 * instead of an intent.
 */
package cn.com.obrafen.modernlady.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.GATracker;
import cn.com.obrafen.modernlady.utils.URLRouter;
import cn.com.obrafen.modernlady.utils.Util;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareListPageDialog implements AdapterView.OnItemClickListener {

    private static final String TAG = "SharePageDialog";
    private Activity mActivity;
    private GridView mGrid;
    private List<ResolveInfo> mResolveList;
    private List<String> mMailPackages;
    private IWXAPI mWXApi;
    /**
     * Edge length in pixels passed to Util.bitmapCompToBytes for both dimensions of the WeChat
     * thumbnail.
     */
    private static final int THUMB_SIZE = 144;
    private PackageManager mPm;
    /**
     * Launcher large-icon density and size, read once in the constructor; getIcon uses the density
     * and getView uses the size.
     */
    private int mIconDpi;
    private int mIconSize;
    private AlertDialog mAlertDialog;
    private Uri mImageUri;
    private ShareGridAdapter mAdapter;
    /**
     * Content captured by showListDialog and read later when a grid item is clicked, so a click
     * always uses the last values shown.
     */
    private String mExtraText, mExtraTitle, mExtraUrl;

    public ShareListPageDialog(Activity activity) {
        final ActivityManager am = (ActivityManager) activity
                .getSystemService(Context.ACTIVITY_SERVICE);
        mActivity = activity;
        mWXApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID");
        mWXApi.registerApp("YOUR_WECHAT_APP_ID");
        mResolveList = new ArrayList<ResolveInfo>();
        mMailPackages = new ArrayList<String>();
        mPm = mActivity.getPackageManager();
        mIconDpi = am.getLauncherLargeIconDensity();
        mIconSize = am.getLauncherLargeIconSize();
        View view = activity.getLayoutInflater().inflate(
                R.layout.dialog_share_grid, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.share_chooser_title));
        builder.setView(view);
        mAlertDialog = builder.create();
        mGrid = (GridView) view.findViewById(R.id.resolver_grid);
        mAdapter = new ShareGridAdapter(mActivity);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        // Returning true consumes the long press, so it does nothing and no ordinary click
        // follows.
        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                return true;
            }
        });
    }

    public void queryTargetIntents(Uri image) {
        mImageUri = image;
        // Starts as text/plain and switches to image/jpeg when an image is given, so the listed
        // targets are those that accept the kind of content being shared.
        String mimetype = "text/plain";
        // 为了兼容包含图片分享邮件进行图片分享
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimetype);
        if (mImageUri != null) {
            mimetype = "image/jpeg";
            intent.setType(mimetype);
        }
        // Replaces the whole list each call; the adapter reads this same field, so grid positions
        // and list indexes always agree.
        mResolveList = mPm.queryIntentActivities(intent, 0);
        // add timeline for wechat
        addTimeLineForWeChat();
        if (mResolveList != null && mResolveList.size() > 1) {
            ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(
                    mPm);
            Collections.sort(mResolveList, rComparator);
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // A separate message/rfc822 query finds mail apps; their lowercased package names let
        // startShareIntent give mail targets a subject line. Names are added on every call without
        // clearing or de-duplicating.
        List<ResolveInfo> mailList = mPm.queryIntentActivities(intent, 0);
        if (!mailList.isEmpty()) {
            for (ResolveInfo info : mailList) {
                mMailPackages.add(info.activityInfo.packageName.toLowerCase());
            }
        }
    }

    private void addTimeLineForWeChat() {
        // Returns early when the SDK-reported support level is below this threshold, leaving the
        // list unchanged.
        if (mWXApi.getWXAppSupportAPI() < 0x21020001) {
            return;
        }
        boolean weChat = false;
        boolean timeLine = false;
        for (ResolveInfo info : mResolveList) {
            if ("com.tencent.mm".equals(info.activityInfo.packageName)) {
                if ("com.tencent.mm.ui.tools.ShareImgUI"
                        .equals(info.activityInfo.name)) {
                    weChat = true;
                } else {
                    if ("com.tencent.mm.ui.tools.ShareToTimeLineUI"
                            .equals(info.activityInfo.name)) {
                        timeLine = true;
                    }
                }
            }
        }
        // Only when the friends activity was found but the timeline one was not (as can happen
        // with the text/plain query) is image/jpeg re-queried; the first timeline match is
        // appended and the loop stops, so at most one entry is added.
        if (weChat && !timeLine) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            List<ResolveInfo> list = mPm.queryIntentActivities(intent, 0);
            if (list != null) {
                for (ResolveInfo info : list) {
                    if ("com.tencent.mm".equals(info.activityInfo.packageName)) {
                        if ("com.tencent.mm.ui.tools.ShareToTimeLineUI"
                                .equals(info.activityInfo.name)) {
                            mResolveList.add(info);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 分享对话框
     * 
     * @param title 分享内容邮件标题
     */
    public void showListDialog(String title, String content, String link) {
        mExtraTitle = title;
        mExtraText = content;
        mExtraUrl = link;
        // Empty or missing list means queryTargetIntents found nothing or was never called; the
        // user only gets a toast.
        if (mResolveList == null || mResolveList.size() == 0) {
            // 失败
            Toast.makeText(
                    mActivity,
                    mActivity.getString(R.string.share_chooser_failed),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (mResolveList.size() > 1) {
            // Refreshes the grid because queryTargetIntents may have replaced the list since the
            // last show.
            mAdapter.notifyDataSetChanged();
            mGrid.invalidateViews();
            mAlertDialog.show();
        } else if (mResolveList.size() == 1) {
            // With one target there is nothing to choose, so it is launched at index 0 without
            // showing the dialog.
            startShareIntent(0);
        }
    }

    private void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position indexes mResolveList directly, because the adapter serves items from the same
        // list.
        startShareIntent(position);
    }

    private void startShareIntent(int position) {
        final ResolveInfo info = mResolveList.get(position);
        final String packageName = info.activityInfo == null ? null
                : info.activityInfo.packageName;
        final String className = info.activityInfo == null ? null
                : info.activityInfo.name;
        String mimetype = "text/plain";
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimetype);
        // Without activityInfo there is no component to target, so the dialog is closed and
        // nothing is sent or logged.
        if (packageName == null) {
            dismissDialog();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", info.loadLabel(mPm));
            json.putOpt("package", packageName);
        } catch (JSONException e) {
        }
        // The chosen app's label and package are logged as a "share" UI action before any target
        // is launched; a JSONException leaves the object partly filled.
        GATracker.getInstance().logUIAction("share", json.toString());
        intent.setClassName(packageName, info.activityInfo.name);

        // Checks run in order and the first match wins: the isWeiboPackage match, WeChat friends,
        // WeChat timeline, a known mail package, then any other app.
        if (isWeiboPackage(packageName)) {
            shareToWeibo(intent);
        } else if (isTencentFriends(packageName, className)) {
            shareToFriends();
        } else if (isTencentTimeLine(packageName, className)) {
            shareToTimeLine();
        } else if (isMailPackage(packageName.toLowerCase())) {
            // Mail gets the title as subject and a body of "content shareFrom link"; for example
            // text "A", share-from "B" and link "C" give "A B C".
            final String text = String.format("%s %s %s", mExtraText,
                    URLRouter.getInstance().getShareFrom(), mExtraUrl);
            intent.putExtra(Intent.EXTRA_SUBJECT, mExtraTitle);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("message/rfc822");
            // The image type overrides message/rfc822 when an image is attached, and the read
            // grant lets the target open the URI.
            if (mImageUri != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            mActivity.startActivity(intent);
        } else {
            // Other apps get no subject, so the title leads the text: "title content link".
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    String.format("%s %s %s", mExtraTitle, mExtraText,
                            mExtraUrl));
            if (mImageUri != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            mActivity.startActivity(intent);
        }
        // Runs after every routed branch, including the WeChat ones that start no activity.
        dismissDialog();
    }

    private void shareToWeibo(Intent intent) {
        // Four parts joined by spaces: title, content, share-from text and link.
        final String text = String.format("%s %s %s %s", mExtraTitle,
                mExtraText, URLRouter.getInstance().getShareFrom(), mExtraUrl);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (mImageUri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        mActivity.startActivity(intent);
    }

    private void shareToFriends() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mExtraUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mExtraTitle;
        msg.description = mExtraText;
        byte[] image = getShareImage();
        // The thumbnail is attached only when under 32 KiB by whole-KiB division: 32767 bytes
        // gives 31 and is kept, 32768 gives 32 and is dropped, leaving the message without a
        // thumbData.
        if (image != null && image.length > 0
                && (image.length / 1024 < 32)) {
            msg.thumbData = image;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Same message as shareToTimeLine; only the scene differs, here the chat-session scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mWXApi.sendReq(req);
    }

    private void shareToTimeLine() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mExtraUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mExtraTitle;
        msg.description = mExtraText;
        byte[] image = getShareImage();
        if (image != null && image.length > 0
                && (image.length / 1024 < 32)) {
            msg.thumbData = image;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Timeline scene; everything else matches shareToFriends.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        mWXApi.sendReq(req);
    }

    private byte[] getShareImage() {
        Bitmap bmp = null;
        if (mImageUri != null) {
            try {
                // Reads the URI's path as a file path; any exception or undecodable file leaves
                // bmp null, so no thumbnail is sent.
                bmp = BitmapFactory.decodeFile(mImageUri.getPath());
            } catch (Exception e) {
            }
        }
        if (bmp == null) {
            return null;
        }
        return Util.bitmapCompToBytes(bmp, THUMB_SIZE, THUMB_SIZE, 32);
    }

    private String buildTransaction(String type) {
        // Tag plus the current millisecond count, so "webpage" at 1234 ms gives "webpage1234"; a
        // null type gives just the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : (type + System.currentTimeMillis());
    }

    private boolean isMailPackage(String packageName) {
        // Callers pass the name already lowercased to match the lowercased entries stored by
        // queryTargetIntents.
        return mMailPackages.contains(packageName) ? true : false;
    }

    private boolean isWeiboPackage(String packageName) {
        return "com.sina.weibo".equals(packageName);
    }

    /**
     * Matches the one WeChat activity that handles sending to a chat; addTimeLineForWeChat checks
     * the same pair.
     */
    private boolean isTencentFriends(String packageName, String className) {
        if ("com.tencent.mm".equals(packageName)) {
            if ("com.tencent.mm.ui.tools.ShareImgUI".equals(className)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTencentTimeLine(String packageName, String className) {
        if ("com.tencent.mm".equals(packageName)) {
            if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves grid cells straight from the outer mResolveList, so the count and items follow
     * whatever the last query stored.
     */
    private class ShareGridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ShareGridAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResolveList.size();
        }

        @Override
        public Object getItem(int position) {
            return mResolveList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Icon size is applied only when a cell is first inflated, because recycled views keep
            // the layout params already set.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.share_list_item,
                        parent, false);
                if (convertView != null) {
                    ImageView iv = (ImageView) convertView
                            .findViewById(R.id.icon);
                    ViewGroup.LayoutParams lp = iv.getLayoutParams();
                    if (lp != null) {
                        lp.width = lp.height = mIconSize;
                        iv.setLayoutParams(lp);
                    }
                }
            }
            bindView(convertView, mResolveList.get(position));
            return convertView;
        }

        private void bindView(View view, ResolveInfo info) {
            final TextView text = (TextView) view.findViewById(R.id.item_title);
            final TextView text2 = (TextView) view
                    .findViewById(R.id.item_subtitle);
            final ImageView icon = (ImageView) view.findViewById(R.id.icon);
            text.setText(info.loadLabel(mPm));
            text2.setText("");
            text2.setVisibility(View.GONE);
            // Each bind starts a new task: the icon is loaded off the UI thread in doInBackground
            // and set on the UI thread in onPostExecute, while the label is set at once.
            new AsyncTask<ResolveInfo, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(ResolveInfo... params) {
                    final ResolveInfo info = params[0];
                    return loadIconForResolveInfo(info);
                }

                @Override
                protected void onPostExecute(Drawable result) {
                    icon.setImageDrawable(result);
                }
            }.execute(info);
        }

        /**
         * Tries up to two resource sources at the launcher density before falling back to the
         * default loadIcon. The first is the resolvePackageName package with the ResolveInfo's own
         * icon id, the second is the activity's package with getIconResource.
         */
        private Drawable loadIconForResolveInfo(ResolveInfo ri) {
            Drawable dr = null;
            try {
                if (ri.resolvePackageName != null && ri.icon != 0) {
                    dr = getIcon(
                            mPm.getResourcesForApplication(ri.resolvePackageName),
                            ri.icon);
                    if (dr != null) {
                        return dr;
                    }
                }
                final int iconResId = ri.getIconResource();
                if (iconResId != 0 && ri.activityInfo != null) {
                    dr = getIcon(
                            mPm.getResourcesForApplication(ri.activityInfo.packageName),
                            iconResId);
                    if (dr != null) {
                        return dr;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Couldn't find resources for package", e);
            }
            return ri.loadIcon(mPm);
        }

        private Drawable getIcon(Resources res, int resId) {
            Drawable result;
            try {
                // A missing resource gives null so loadIconForResolveInfo moves on to its next
                // source.
                result = res.getDrawableForDensity(resId, mIconDpi);
            } catch (Resources.NotFoundException e) {
                result = null;
            }
            return result;
        }
    }
}
