/*
 * Shows a cached HTML splash ad in a WebView for a set number of seconds and refreshes that cache
 * in the background. The constructor reads the last saved ad JSON and staying duration from shared
 * preferences. loadSplashAd picks an ad folder from that JSON with parseAdFolder, shows its
 * index.html full screen and schedules hideAdViews. If the network is up and the caller says the
 * server is healthy, DownLoadAdFilesTask fetches the ad list. When the list has changed, the task
 * deletes the old splash_ad_ folders, unzips every ad, and saves the new JSON and duration only if
 * all of them succeed, so new ads appear on a later load.
 */
package cn.com.obrafen.modernlady.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.view.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdLoader {

	private static final int DEFAULT_STAYING_DURATION_SEC = 5;
	private static final String TAG = SplashAdLoader.class.getSimpleName();

	private static final String SPLASH_AD_API_URL = Config.BASE_URL + "/api/advertise";
	/**
	 * Absolute app files directory plus a trailing slash; every ad folder sits directly under it.
	 */
	private String SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH;

	private static final String SPLASH_AD_FOLDER_PREFIX = "splash_ad_";

	/**
	 * Seconds the ad stays visible; it starts from the saved value and can be overwritten by
	 * parseAdFolder, or set to 0 when the HTML is missing.
	 */
	private int mAdPostDurationInSecond;
	private String mSavedAdFiles;
	private ViewGroup mSplashAdContainer;
	private WebView mSplashAdWebView;
	private Handler mHandler;
	private Activity mActivity;
	/**
	 * Set to true by hideAdViews, either after a shown ad has timed out or when no ad was
	 * available; isAdShown returns it.
	 */
	private boolean mIsAdShown;

	public SplashAdLoader(Activity activity, ViewGroup adContainerView) {

		mActivity = activity;
		mSplashAdContainer = adContainerView;

		SharedPreferences pref = mActivity.getSharedPreferences("ilady_shard_prefs", Context.MODE_PRIVATE);
		mSavedAdFiles = pref.getString("shard_prefs_splash_ad_files_api", "");
		mAdPostDurationInSecond = pref.getInt("shard_prefs_splash_ad_staying_duration", DEFAULT_STAYING_DURATION_SEC);
		mIsAdShown = false;

		SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH = mActivity.getFilesDir().getAbsolutePath() + "/";

		mHandler = new Handler();

		mSplashAdWebView = (WebView) mSplashAdContainer.findViewById(R.id.splash_ad_web_view);
		mSplashAdWebView.setVerticalScrollbarOverlay(false);
		mSplashAdWebView.setVerticalScrollBarEnabled(false);
		// Returning true for ACTION_MOVE consumes drag gestures so the page cannot scroll, while
		// other touch events still reach the WebView.
		mSplashAdWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
	}

	public void loadSplashAd(boolean iladyServerHealthy) {
		Log.i("I.LADY", "load splash ad, should download(" + iladyServerHealthy + ").");
		boolean isAdAvailable = false;
		try {
			if (mSavedAdFiles != null && !"".equals(mSavedAdFiles)) {
				Log.i(TAG, "has saved ad file.");
				String adFolderFromLocal = parseAdFolder(new JSONObject(mSavedAdFiles));
				if (adFolderFromLocal != null && !"".equals(adFolderFromLocal)) {
					Log.i(TAG, "ad data is valid.");
					isAdAvailable = true;
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					mSplashAdContainer.setVisibility(View.VISIBLE);
					// The folder name is the zip URL's file name minus its four-character
					// extension, e.g. ".../spring.zip" gives "splash_ad_spring", which matches the
					// folder the download task creates.
					String adFolderName = SPLASH_AD_FOLDER_PREFIX
							+ adFolderFromLocal.substring(adFolderFromLocal.lastIndexOf('/') + 1, adFolderFromLocal.length() - 4);
					loadSplashAdFromLocal(adFolderName);
				} else {
					Log.i(TAG, "ad data is invalid.");
				}
			}
			// With no usable cached ad, the container is hidden right away.
			if (!isAdAvailable) {
				hideAdViews();
			}
			// The download runs whether or not a cached ad was shown; it only needs connectivity
			// and the caller's health flag.
			boolean networkWithSaneResponseTime = ConnectionUtils.isNetworkAvailable(mActivity) && iladyServerHealthy;
			if (networkWithSaneResponseTime) {
				// The thread-pool executor lets this task run alongside other AsyncTasks instead
				// of waiting in the serial queue.
				new DownLoadAdFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (JSONException e) {
			Log.e(TAG, "error occurred while parsing json result. " + e.getMessage());
			hideAdViews();
		}
	}

	public void hideAdViews() {
		mIsAdShown = true;
		if (mSplashAdContainer != null) {
			// Loading a blank page unloads the ad content before the container is removed from the
			// layout.
			mSplashAdWebView.loadUrl("about:blank;");
			mSplashAdContainer.setVisibility(View.GONE);
		}
	}

	public boolean isAdShown() {
		return mIsAdShown;
	}

	private void loadSplashAdFromLocal(String folderName) {
		File html = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + folderName + "/index.html");
		if (html.exists()) {
			mSplashAdWebView.loadPath("file://" + html.getAbsolutePath());
		} else {
			// A missing index.html gives a zero delay, so the container is hidden on the next
			// Handler turn.
			mAdPostDurationInSecond = 0;
		}
		// Hides the ad and leaves full screen after the duration, e.g. a stime of 3 gives a 3000
		// ms delay.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideAdViews();
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}, mAdPostDurationInSecond * 1000);
	}

	private int parseAdStayingDuration(JSONObject jsonObject) {
		// Reads the top-level "stime" of the data object, defaulting to 5 seconds.
		return jsonObject.optInt("stime", DEFAULT_STAYING_DURATION_SEC);
	}

	/**
	 * Picks one zip URL from ad_list. The first time_type "1" ad, in key order, with a [from, to]
	 * span containing now wins; otherwise it is the first time_type "2" ad seen. The chosen ad's
	 * stime updates the duration. Returns null when there is no ad_list or nothing matches.
	 */
	private String parseAdFolder(JSONObject jsonObject) throws JSONException {
		String zipFileOfTypeDate = null;
		String zipFileOfTypeWeight = null;
		String zipFile = null;
		if (jsonObject != null && jsonObject.has("ad_list")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nowTimeStampString = dateFormat.format(Calendar.getInstance().getTime());
			JSONObject adList = jsonObject.getJSONObject("ad_list");
			Iterator<String> adKeySet = adList.keys();
			while (adKeySet.hasNext()) {
				JSONObject currentAd = adList.getJSONObject(adKeySet.next());
				String currentAdTimeType = currentAd.getString("time_type");
				// time_type "1": shown within one of the listed time spans; "2": fallback ad
				if (currentAdTimeType.equals("1")) {
					JSONArray availableSpanList = currentAd.getJSONArray("time");
					int totalSpans = availableSpanList.length();
					for (int i = 0; i < totalSpans; ++i) {
						JSONArray spanArray = availableSpanList.getJSONArray(i);
						String fromTimeStampString = spanArray.getString(0);
						String toTimeStampString = spanArray.getString(1);
						// Times are compared as strings, which orders them correctly because both
						// use the zero-padded "yyyy-MM-dd HH:mm:ss" layout; both ends are
						// inclusive, so a span ending exactly now still matches.
						if (fromTimeStampString.compareTo(nowTimeStampString) <= 0
								&& toTimeStampString.compareTo(nowTimeStampString) >= 0) {
							zipFileOfTypeDate = currentAd.getString("zip_file");
							mAdPostDurationInSecond = currentAd.optInt("stime", mAdPostDurationInSecond);
							break;
						}
					}
					// A matching dated ad ends the scan; otherwise the loop goes on to the
					// remaining ads.
					if (zipFileOfTypeDate != null && !zipFileOfTypeDate.equals("")) {
						break;
					}
				} else if (currentAdTimeType.equals("2") && zipFileOfTypeWeight == null) {
					zipFileOfTypeWeight = currentAd.getString("zip_file");
					mAdPostDurationInSecond = currentAd.optInt("stime", mAdPostDurationInSecond);
				}
			}

			if (zipFileOfTypeDate == null || zipFileOfTypeDate.equals("")) {
				if (zipFileOfTypeWeight != null && !zipFileOfTypeWeight.equals("")) {
					zipFile = zipFileOfTypeWeight;
				}
			} else {
				zipFile = zipFileOfTypeDate;
			}
			return zipFile;
		}
		return null;
	}

	/**
	 * Runs on a background thread and only touches files and preferences, never the views.
	 */
	private class DownLoadAdFilesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			JSONObject resultJson = ConnectionUtils.fetchJsonObjectByRequestingUrl(SPLASH_AD_API_URL);

			// Proceeds only when the response carries code 100000 and a data object; anything else
			// is logged as empty.
			if (resultJson != null && resultJson.optInt("code", 0) == 100000 && resultJson.has("data")) {

				try {
					JSONObject data = resultJson.getJSONObject("data");
					String fetchedAdFiles = data.toString();
					int fetchedAdStayingDuration = parseAdStayingDuration(data);
					// The string form of data is compared with the saved string, so an unchanged
					// ad list skips all downloading.
					if (!"".equals(fetchedAdFiles) && !mSavedAdFiles.equals(fetchedAdFiles)) {
						Log.i(TAG, "ad api data is modified.");
						// Every splash_ad_ folder is deleted before any new download starts.
						removeOldAdFiles();
						boolean saveProcessSucceeded = true;
						JSONObject adList = data.getJSONObject("ad_list");
						Iterator<String> adIterator = adList.keys();
						while (adIterator.hasNext()) {
							JSONObject adObject = adList.getJSONObject(adIterator.next());
							String zipFileUrlString = adObject.getString("zip_file");
							int fromIndex = zipFileUrlString.lastIndexOf('/');
							int endIndex = zipFileUrlString.length() - 4;
							String folderPathToSaveFiles = SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + SPLASH_AD_FOLDER_PREFIX
									+ zipFileUrlString.substring(fromIndex + 1, endIndex);
							Log.i(TAG, "DownloadAdFiles.doing(): going to save files to folder: " + folderPathToSaveFiles);
							String saveResult = saveAdFiles(zipFileUrlString, folderPathToSaveFiles);
							// One failed ad stops the loop and leaves the preferences untouched.
							if (saveResult == null) {
								saveProcessSucceeded = false;
								break;
							} else {
								Log.i(TAG, "DownloadAdFiles.doing(): result of saving: " + saveResult);
							}
						}
						// The saved JSON and duration change only when every ad folder was saved.
						if (saveProcessSucceeded) {
							saveParsedResult(fetchedAdStayingDuration, fetchedAdFiles);
						}
					} else {
						Log.i(TAG, "same ad api data.");
					}
				} catch (JSONException e) {
					Log.e(TAG, "error occurred while parsing json result. " + e.getMessage());
				}
			} else {
				Log.i(TAG, "ad api data is empty.");
			}
			return null;
		}
	}

	private void removeOldAdFiles() {
		// Deletes only the entries in the files directory whose names start with splash_ad_.
		String[] files = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH).list();
		for (String folderName : files) {
			if (folderName.startsWith(SPLASH_AD_FOLDER_PREFIX)) {
				deleteAdFilesInFolder(folderName);
			}
		}
	}

	/**
	 * Removes the direct children first and then the folder, because File.delete removes a
	 * directory only when it is empty.
	 */
	private void deleteAdFilesInFolder(String folderPath) {
		if (folderPath == null) {
			return;
		}
		File folder = new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + folderPath);
		if (folder.exists()) {
			String[] files = folder.list();
			for (String fileName : files) {
				new File(SPLASH_AD_FOLDER_BASE_PATH_WITH_SLASH + folderPath + "/" + fileName).delete();
			}
			folder.delete();
		}
	}

	/**
	 * Returns the folder path on success and null on failure, and rejects URLs that don't end in
	 * ".zip". If mkdirs fails but the folder already exists, the ad counts as downloaded and
	 * nothing is fetched.
	 */
	private String saveAdFiles(String zipFileUrlString, String folderPathToSave) {
		if (zipFileUrlString == null || zipFileUrlString.equals("") || !zipFileUrlString.endsWith(".zip")) {
			return null;
		}
		File folderToSave = new File(folderPathToSave);
		boolean folderCreatable = folderToSave.mkdirs();
		if (!folderCreatable) {
			if (folderToSave.exists()) {
				return folderPathToSave;
			} else {
				return null;
			}
		}

		try {
			URL url = new URL(zipFileUrlString);
			URLConnection urlConnection = url.openConnection();
			// Allows 10 s to connect and up to 30 minutes for each read.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(1800000);

			ZipInputStream zipInputStream = new ZipInputStream(urlConnection.getInputStream());
			ZipEntry zipEntry = zipInputStream.getNextEntry();

			while (zipEntry != null) {
				File entryFile = new File(folderPathToSave + "/" + zipEntry.getName());
				// Entries whose canonical path falls outside the target folder, such as "../x",
				// are skipped instead of written.
				if (!isInsideFolder(folderToSave, entryFile)) {
					Log.e(TAG, "skipping zip entry outside of target folder: " + zipEntry.getName());
					zipInputStream.closeEntry();
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				// File entries are streamed in 2048-byte chunks, while directory entries only
				// create the folder.
				if (!zipEntry.isDirectory()) {
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(entryFile), 2048);
					byte[] bytes = new byte[2048];
					int readedBytes;
					while ((readedBytes = zipInputStream.read(bytes, 0, 2048)) != -1) {
						bufferedOutputStream.write(bytes, 0, readedBytes);
					}
					zipInputStream.closeEntry();
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				} else {
					entryFile.mkdirs();
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();
			return folderPathToSave;
		} catch (MalformedURLException e) {
			Log.e(TAG, "error while downloading zip file: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(TAG, "error while downloading zip file: " + e.getMessage());
			return null;
		}
	}

	private static boolean isInsideFolder(File folder, File target) throws IOException {
		// Appending the separator to both paths keeps a sibling such as "splash_ad_a2" from
		// matching the folder "splash_ad_a"; the folder itself counts as inside.
		String folderPath = folder.getCanonicalPath() + File.separator;
		String targetPath = target.getCanonicalPath() + File.separator;
		return targetPath.startsWith(folderPath);
	}

	private void saveParsedResult(int fetchedAdStayingDuration, String fetchedAdFilesString) {
		SharedPreferences pref = mActivity.getSharedPreferences("ilady_shard_prefs", Context.MODE_PRIVATE);
		// Both keys are written in one edit, and commit writes synchronously on the background
		// task's thread.
		pref.edit().putInt("shard_prefs_splash_ad_staying_duration", fetchedAdStayingDuration).putString("shard_prefs_splash_ad_files_api", fetchedAdFilesString)
				.commit();
	}
}
