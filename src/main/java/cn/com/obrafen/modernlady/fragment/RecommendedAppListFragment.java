/*
 * Builds a grid of recommended-app icons in two stages. FetchRecommendedAppsTask downloads and
 * parses a JSON list into mRecommendedAppList off the main thread, then starts one
 * AppIconDownloadTask per item. Each task decodes a scaled bitmap into its item and removes its
 * URL from mUnfinishedUrlList under mLock. The task that empties the list builds every grid cell
 * at once through onFinishDownloadingAppIcons. onCreateView must run before the fetch, since it
 * creates the list, container and indicator that the tasks use.
 */
package cn.com.obrafen.modernlady.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.activity.ProfileActivity;
import cn.com.obrafen.modernlady.datasource.RecommendedAppItem;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.view.ImageLoadingIndicator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedAppListFragment extends ProfileFragmentBase {

    private static final String TAG = "RecommendedAppListFragment";

    private ProfileActivity mMainActivity;
    private ImageLoadingIndicator mRecommendedAppsLoadingIndicator;
    /**
     * Replaced by parseRecommendedApps on a background thread, then read only on the main thread
     * after the fetch finishes.
     */
    private List<RecommendedAppItem> mRecommendedAppList;
    /**
     * Holds one image URL for each download still running. remove(Object) drops only the first
     * match, so a duplicate URL is counted once per item, as it should be.
     */
    private LinkedList<String> mUnfinishedUrlList;
    private int mColumnsOfRecommendedAppGrid;
    private ViewGroup mRecommendedAppListContainer;
    private final Object mLock = new Object();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mMainActivity = (ProfileActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommended_app_list,
                container, false);

        mColumnsOfRecommendedAppGrid = getResources().getInteger(
                R.integer.setting_recommended_app_grid_column_count);
        mUnfinishedUrlList = new LinkedList<String>();
        mRecommendedAppListContainer = (ViewGroup) view.findViewById(
                R.id.recommended_app_list_container);
        mRecommendedAppsLoadingIndicator = (ImageLoadingIndicator) view.findViewById(
                R.id.recommended_app_list_loading_indicator);
        // The task's onPreExecute starts the indicator, so the indicator must be assigned before
        // this call.
        new FetchRecommendedAppsTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    public static RecommendedAppListFragment newInstance() {
        RecommendedAppListFragment fragment = new RecommendedAppListFragment();
        return fragment;
    }

    /**
     * Expects data.frag to be an array of objects with img_url and img_outlink. A missing key
     * makes getString throw and abandons the parse, leaving a partly filled list in the field.
     */
    private void parseRecommendedApps(JSONObject responseJsonObject)
            throws JSONException {
        JSONObject responseData = responseJsonObject.getJSONObject("data");
        JSONArray responseFragArray = responseData.getJSONArray("frag");
        int numOfApps = responseFragArray.length();
        mRecommendedAppList = new ArrayList<RecommendedAppItem>(numOfApps);
        for (int i = 0; i < numOfApps; ++i) {
            JSONObject responseFragItem = responseFragArray.getJSONObject(i);
            RecommendedAppItem item = new RecommendedAppItem();
            item.mImageUrl = responseFragItem.getString("img_url");
            item.mLinkUrl = responseFragItem.getString("img_outlink");
            item.mPendingBitmap = null;
            mRecommendedAppList.add(item);
        }
    }

    private class FetchRecommendedAppsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mRecommendedAppsLoadingIndicator.startIndicating();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is true only when a response arrived, its code string matches, data has
            // frag and parsing did not throw. Every other path leaves it false.
            boolean fetchSuccess = false;
            JSONObject respJsonObj = ConnectionUtils.fetchJsonObjectByRequestingUrl(
                    Config.RECOMMEND_BASE_URL);
        
            if (respJsonObj != null) {
                try {
                    String code = respJsonObj.getString("code");
                    if (code.equals("100000")) {
                        JSONObject responseData = respJsonObj.getJSONObject("data");
                        if (responseData.has("frag")) {
                            parseRecommendedApps(respJsonObj);
                            fetchSuccess = true;
                        }
                    }
                } catch (JSONException e) {
                    // Deliberately ignored
                }
            }
            return fetchSuccess;
        }

        @Override
        protected void onPostExecute(Boolean fetchSuccess) {
            // On failure no icon tasks start, so the indicator must be stopped here.
            if (!fetchSuccess) {
                Toast.makeText(mMainActivity, 
                        R.string.indexed_list_activity_fetch_data_error_msg, 
                        Toast.LENGTH_SHORT).show();
                mRecommendedAppsLoadingIndicator.stopIndicating();
            } else {
                for (RecommendedAppItem item : mRecommendedAppList) {
                    synchronized (mLock) {
                        // The URL is queued before its task starts so that the task's
                        // onPostExecute always finds its own entry to remove.
                        mUnfinishedUrlList.add(item.mImageUrl);
                    }
                    new AppIconDownloadTask(item).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    private class AppIconDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The target length, in pixels, of the image's shorter side.
         */
        private final int TARGET_SCALE_DIMENSION = 100;
        private RecommendedAppItem mTargetAppItem;

        private AppIconDownloadTask(RecommendedAppItem targetAppItem) {
            mTargetAppItem = targetAppItem;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL imageURL = new URL(mTargetAppItem.mImageUrl);
                
                // Decode image size into bound
                BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
                bmpOpts.inJustDecodeBounds = true;
                // This first pass reads only the dimensions, so the image is fetched twice: once
                // for its size and once for its pixels.
                BitmapFactory.decodeStream(imageURL.openStream(),
                        null, bmpOpts);
                
                // Calculate sample size
                bmpOpts.inSampleSize = Math.min(
                        bmpOpts.outWidth, bmpOpts.outHeight) / TARGET_SCALE_DIMENSION;

                // Decode image with calculated sample size
                bmpOpts.inJustDecodeBounds = false;
                mTargetAppItem.mPendingBitmap = BitmapFactory.decodeStream(
                        imageURL.openStream(), null, bmpOpts);
                
            } catch (MalformedURLException e) {
                // On either exception mPendingBitmap stays null and the item later gets no grid
                // cell. The task still ends normally, so its URL is still removed.
                Log.e(TAG, "AppIconDownloadTask.doInBackground() "
                        + "MalformedURLException occured while create from URL:" + 
                        mTargetAppItem);
            } catch (IOException e) {
                // Deliberately ignored
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            synchronized (mLock) {
                // onPostExecute runs on the main thread. Only the call that brings the count to
                // zero builds the grid and stops the indicator.
                mUnfinishedUrlList.remove(mTargetAppItem.mImageUrl);
                if (mUnfinishedUrlList.size() <= 0) {
                    onFinishDownloadingAppIcons();
                    mRecommendedAppsLoadingIndicator.stopIndicating();
                }
            }
        }
    }

    private void onFinishDownloadingAppIcons() {
        // If the fragment has been detached, the grid is not built, but the caller still stops the
        // indicator.
        if (!isAdded()) {
            return;
        }

        // Icon width: screen width minus 144dp of margins, split across the grid columns
        int iconWidth = Math.round(
                (getResources().getDisplayMetrics().widthPixels -
                getResources().getDisplayMetrics().density * 144) /
                mColumnsOfRecommendedAppGrid);
        for (int i = 0; i < mRecommendedAppList.size(); ++i) {
            final RecommendedAppItem item = mRecommendedAppList.get(i);
            ViewGroup appView = (ViewGroup) LayoutInflater.
                    from(mMainActivity).inflate(R.layout.recommended_app_item,
                    mRecommendedAppListContainer, false);
            ImageView icon = (ImageView) appView.findViewById(
                    R.id.recommended_app_item_icon);
            // Items whose download failed are skipped, so the grid shows only the icons that
            // loaded, in list order.
            if (item.mPendingBitmap != null) {
                icon.setImageBitmap(item.mPendingBitmap);
                // This keeps the bitmap's aspect ratio using integer arithmetic. A 200×100 bitmap
                // at width 216 gives 216 × 100 / 200 = 108.
                int iconHeight =
                        Math.round(iconWidth * item.mPendingBitmap.getHeight() /
                            item.mPendingBitmap.getWidth());
                // The ImageView now holds the bitmap, so the item drops its own reference.
                item.mPendingBitmap = null;
                mRecommendedAppListContainer.addView(appView);
                appView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link opens only when it is non-empty, the fragment still has an
                        // activity and at least one activity can handle ACTION_VIEW for it.
                        // Otherwise the click does nothing.
                        if (!TextUtils.isEmpty(item.mLinkUrl)) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(item.mLinkUrl));

                            // Check the intent
                            if (getActivity() != null) {
                                PackageManager packageManager = getActivity().getPackageManager();
                                if (packageManager == null) {
                                    return;
                                }

                                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                                if (activities == null || activities.isEmpty()) {
                                    return;
                                }

                                startActivity(intent);
                            }
                        }
                    }
                });
                // inflate with attachToRoot false still builds layout params from the container,
                // so this cast needs the container to be a GridLayout.
                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) appView.getLayoutParams();
                layoutParams.width = iconWidth;
                layoutParams.height = iconHeight;
                appView.setLayoutParams(layoutParams);
            }
        }
    }
}
