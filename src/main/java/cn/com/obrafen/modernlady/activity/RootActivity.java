/*
 * Runs the app's main screen: a tab bar built from router-map JSON where each tab owns one
 * WebViewController, and only the selected one sits in the content container. Tab changes, from
 * clicks or goto notifications, pass through setCurrentTab, which sends disappear and appear
 * events to the pages and loads the tab's default path. Other notification events open list or
 * profile screens, request a location, or queue URLs that a hidden web view loads one by one, with
 * mLock guarding that queue. Lifecycle callbacks drive analytics sessions, the splash ad, check-in
 * coins, the unread dot and the avatar.
 */
package cn.com.obrafen.modernlady.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.TabBarItemData;
import cn.com.obrafen.modernlady.utils.Blur;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.CookieManagerDelegate;
import cn.com.obrafen.modernlady.utils.GATracker;
import cn.com.obrafen.modernlady.utils.LocationService;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.utils.SplashAdLoader;
import cn.com.obrafen.modernlady.utils.URLRouter;
import cn.com.obrafen.modernlady.view.WebView;
import cn.com.obrafen.modernlady.view.WebViewController;

import com.flurry.android.FlurryAgent;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivity extends BaseActivity {

	private final static String TAG = "RootActivity";

	/**
	 * Indicates that the mCurrentTabIndex has not been initialized yet.
	 */
	private final static int TAB_ITEM_INIT_IDX = -1;

	/**
	 * Single background thread, used only to delay the first avatar refresh by two seconds after
	 * onCreate.
	 */
	private static final ScheduledExecutorService worker = Executors
			.newSingleThreadScheduledExecutor();

	private static final CookieManagerDelegate COOKIE_MANAGER_DELEGATE = new CookieManagerDelegate();

	/**
	 * Whether the activity is active and in the foreground.
	 */
	private boolean mActive;

	/**
	 * Set by the first back press and cleared after 4 seconds or on resume; a second press while
	 * it is set leaves the activity.
	 */
	private boolean mQuitOnBackPressed = false;

	/**
	 * Main-thread handler created in onCreate; package-visible so VersionChangeOkListener can post
	 * the restart on it.
	 */
	Handler mHandler;

	/**
	 * Tab content view; loadPath keeps exactly one WebViewController in it, the selected tab's.
	 */
	private ViewGroup mMainContainer;

	/**
	 * The real main tab bar.
	 */
	private TabWidget mMainTabBar;

	/**
	 * Bar whose width is the screen width split evenly among the tabs and which slides to the
	 * selected tab's left edge.
	 */
	private ImageView mNaviIndicator;

	/**
	 * Created lazily by moveNaviIndicator and reused for every later move.
	 */
	private ObjectAnimator mMoveNaviIndicatorAnim;

	/**
	 * Called on each onStart: requests the sign-in endpoint off the main thread, where any
	 * exception yields null so nothing is shown; a JSON reply goes to URLRouter for the coin
	 * animation on the main thread.
	 */
	public void trackCheckIn() {
		AsyncTask<Void, Void, JSONObject> fetchCheckInTask = new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... arg0) {
				try {
					return ConnectionUtils
							.fetchJsonObjectByRequestingUrl(Config.BASE_URL
									+ "/api/coin/sign");
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				if (json != null) {
					URLRouter.getInstance().showCoinAnimations(json);
				}

			}

		};
		// The shared thread pool lets this request run alongside updateLatest instead of waiting
		// behind other tasks on the default serial executor.
		fetchCheckInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A small drop of red, indicating the new message.
	 */
	private View mRedPoint;

	/**
	 * Called on every onResume. Example: {"data":{"message":{"latest":3}}} shows the red dot,
	 * while latest 0 or a missing latest hides it; a missing data object throws and a missing
	 * message object skips the update, both leaving the dot as it was.
	 */
	public void updateLatest() {
		AsyncTask<Void, Void, JSONObject> updateLatest = new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... arg0) {
				try {
					return ConnectionUtils
							.fetchJsonObjectByRequestingUrl(Config.BASE_URL
									+ "/api/latest");
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				if (json != null) {
					try {
						json = json.getJSONObject("data").optJSONObject(
								"message");
						if (json != null) {
							if (json.optInt("latest", 0) > 0) {
								mRedPoint.setVisibility(View.VISIBLE);
							} else {
								mRedPoint.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
					}
				}
			}

		};
		updateLatest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A map which records all positions of the tab items.
	 */
	private Map<TabBarItemData, Integer> mTabItemIndexMap;

	/**
	 * Mapping each tab index to the <code>WebViewController</code>.
	 */
	private List<WebViewController> mWebViewControllerList;

	/**
	 * Current tab index.
	 */
	private int mCurrentTabIndex;

	/**
	 * Its isAdShown state gates push URL routing in onNewIntent and decides what finish and a
	 * quitting back press do with the ad.
	 */
	private SplashAdLoader mAdLoader;

	/**
	 * The location service, provides information of the users current
	 * location.
	 */
	private LocationService mLocationService;

	/**
	 * Set-up order matters: tab items are parsed before web views because initContentWebViews
	 * creates one controller per map entry, and both must exist before the indicator is sized and
	 * the home tab is selected. The launch intent goes through onNewIntent so a push URL also
	 * works on a cold start.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pages can be inspected remotely only in a debuggable build.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		setContentView(R.layout.activity_root);

		initConfig();

		GATracker.getInstance().logAppStart();

		MobclickAgent.updateOnlineConfig(this);

		// Stays empty if the package lookup fails, giving the channel V__templete_channel.
		String versionName = "";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = info.versionName;
			Log.i("I.LADY", "umeng version name : " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("I.LADY", "umeng can not find version name.");
		}

		// Example: versionName 2.1 gives the channel V_2.1_templete_channel.
		AnalyticsConfig.setChannel(String.format("V_%s_%s",
				versionName, "templete_channel"));

		// Starts unselected so the first setCurrentTab(0) neither deselects nor notifies a
		// previous tab.
		mCurrentTabIndex = TAB_ITEM_INIT_IDX;
		mTabItemIndexMap = new HashMap<>(8);
		mWebViewControllerList = new ArrayList<>(5);
		mIsCachingStarted = false;
		mUrlCachingQueue = new LinkedList<>();
		mCachedUrls = new ArrayList<>(64);
		mHandler = new Handler();
		mRedPoint = findViewById(R.id.root_activity_user_center_red_point);

		// Create all the tab items.
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		mMainTabBar = tabHost.getTabWidget();
		// Drops any tab views already present so only items from the router map appear.
		mMainTabBar.removeAllViews();
		mMainTabBar.setDividerDrawable(null);
		mMainContainer = tabHost.getTabContentView();

		loadTabBarItems();
		initContentWebViews();

		// Already active here, so the first onResume sends no app-resume event.
		mActive = true;

		mNaviIndicator = (ImageView) findViewById(R.id.root_activity_tab_bar_navigator_indicator);
		adjustNavigationIndicatorSize();

		ImageView userCenter = (ImageView) findViewById(R.id.root_activity_user_center);
		userCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile screen needs the network; offline a short toast is shown instead.
				if (!ConnectionUtils.isNetworkAvailable(RootActivity.this)) {
					MessageCenter.showMessage(Toast.LENGTH_SHORT,
							R.string.function_not_available_offline);
					return;
				}

				showProfileInfo("/profile/index2");
			}
		});

		ImageView qa = (ImageView) findViewById(R.id.root_activity_qa);
		qa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A missing leading slash is added before encoding, e.g. faq becomes /faq and is
				// opened as qa/%2Ffaq; encoding or routing exceptions are ignored.
				String url = URLRouter.getInstance().getQAURL();
				if (!url.startsWith("/")) {
					url = "/" + url;
				}
				try {
					URLRouter.getInstance().open(
							"qa/" + URLEncoder.encode(url, "utf-8"));
				} catch (Exception e) {

				}

			}
		});

		loadHomePage();

		// Check for app update.
		((Application) getApplication()).getAppUpdater().checkUpdate(this);

		// Cleared again on destroy, on quitting by back press and before the version-switch
		// restart.
		URLRouter.getInstance().setRootLoaded(true);

		ViewGroup adContainer = (ViewGroup) findViewById(R.id.activity_root_splash_ad_container);
		mAdLoader = new SplashAdLoader(this, adContainer);
		mAdLoader.loadSplashAd(true);
		// Handles the launch intent the same way as later intents.
		onNewIntent(getIntent());
		// Created only now; the URL caching tasks and RestartAppRunnable both use it.
		mInvisibleWebView = new WebView(this, null);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				updateAvatar();
			}
		};
		// Runs on the shared worker two seconds after start; updateAvatar itself starts another
		// thread and posts back to the main looper.
		worker.schedule(task, 2, TimeUnit.SECONDS);
	}

	private void initConfig() {
		initGATracker();
		initFlurry();
	}

	private void initGATracker() {
		GATracker.getInstance().setContext(getApplicationContext());
	}

	private void initFlurry() {
		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.build(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Restores the bundled user-center icon on the avatar button.
	 */
	private void useDefaultAvatar() {
		ImageView avatarView = (ImageView) findViewById(R.id.root_activity_user_center);
		avatarView.setImageDrawable(getResources().getDrawable(
				R.drawable.ilady_user_center));
	}

	/**
	 * Fetches the avatar JSON on a new thread and applies it on the main looper, where views may
	 * be touched. Only a parsed response whose code field equals the string 100000 shows the
	 * remote image; a null response, another code or any exception falls back to the bundled icon.
	 */
	private void updateAvatar() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final JSONObject json = ConnectionUtils
						.fetchJsonObjectByRequestingUrl(Config.BASE_URL
								+ "/api/user/avatar");
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						boolean avatarShown = false;
						if (json != null) {
							try {
								if (json.getString("code")
										.equals("100000")) {
									String avatarUrl = json
											.getJSONObject("data").optString(
													"avatar");

									// Rounded, not oval, corners of 40 dp with no border; Picasso
									// first resizes and center-crops to 40 by 40 pixels and shows
									// the bundled icon until the image arrives.
									Transformation transformation = new RoundedTransformationBuilder()
											.borderColor(Color.WHITE)
											.borderWidthDp(0).cornerRadiusDp(40)
											.oval(false).build();

									ImageView avatarView = (ImageView) findViewById(R.id.root_activity_user_center);

									Picasso.get().load(avatarUrl)
											.resize(40, 40).centerCrop()
											.placeholder(R.drawable.ilady_user_center)
											.transform(transformation)
											.into(avatarView);
									avatarShown = true;
								}
							} catch (Exception e) {
							}
						}

						if (!avatarShown) {
							useDefaultAvatar();
						}

					}
				});
			}
		}).start();
	}

	/**
	 * Only the url extra acts, the title is just logged. Routing waits 500 ms, then checks every
	 * 100 ms until the splash ad loader reports the ad shown; with no extras or an empty url
	 * nothing is scheduled.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			Log.w("I.LADY", "intent is null");
			return;
		}

		String title = intent.getExtras().getString("title");
		final String pushOpenUrl = intent.getExtras().getString("url");

		Log.i("I.LADY", "title of intent : " + title);

		if (pushOpenUrl != null && !pushOpenUrl.isEmpty()) {

			mHandler.postDelayed(new Runnable() {
				// Bound to the thread that builds this runnable, the main thread, and used for the
				// 100 ms retries.
				Handler handler = new Handler();

				@Override
				public void run() {
					if (mAdLoader.isAdShown()) {
						URLRouter.getInstance().routeUrl(pushOpenUrl);
					} else {
						handler.postDelayed(this, 100);
					}
				}

			}, 500);
		}
	}

	/**
	 * Starts a Flurry session, ended in onStop, and records a check-in each time the activity
	 * becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		trackCheckIn();
	}

	/**
	 * While an ad loader exists and reports no ad shown, this only schedules hideAdViews one
	 * second later; otherwise the activity finishes normally.
	 */
	@Override
	public void finish() {
		if (mAdLoader != null && !mAdLoader.isAdShown()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mAdLoader.hideAdViews();
				}
			}, 1000);
		} else {
			super.finish();
		}
	}

	/**
	 * When Application.activityResumed returns true the splash ad is reloaded with false. A resume
	 * that follows onPause sends ilady.app-resume to the current page, and the red dot is
	 * refreshed on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (((Application) getApplication()).activityResumed()) {
			mAdLoader.loadSplashAd(false);
		}
		mQuitOnBackPressed = false;
		if (!mActive) {
			mActive = true;
			WebViewController wvc = getCurrentWebViewController();
			if (wvc != null) {
				wvc.notifyWebViewEvent("ilady.app-resume");
			}
		}
		updateLatest();
	}

	/**
	 * The web view which is used for caching the non-visible content.
	 */
	WebView mInvisibleWebView;

	/**
	 * A queue of URLs which are being cached.
	 */
	private List<String> mUrlCachingQueue;

	/**
	 * The urls which have already been cached.
	 */
	private List<String> mCachedUrls;

	/**
	 * True from the first queued URL until mFinishCachingUrlTask runs, so cacheUrls never starts a
	 * second chain while one is running.
	 */
	private boolean mIsCachingStarted;

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		((Application) getApplication()).activityPaused();

		// Lets the next onResume know it follows a pause and should notify the page.
		mActive = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Clears the router's root flag first, then marks every tab controller as in background once
	 * the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		URLRouter.getInstance().setRootLoaded(false);
		GATracker.getInstance().logAppClose();
		super.onDestroy();
		for (WebViewController wvc : mWebViewControllerList) {
			wvc.setIsInBackground(true);
		}

	}

	/**
	 * Two presses within 4 seconds exit: the first arms mQuitOnBackPressed and shows a long toast
	 * asking to press again to quit; the second clears the router's root flag, hides a shown
	 * splash ad and lets the default back handling finish.
	 */
	@Override
	public void onBackPressed() {
		if (mQuitOnBackPressed) {

			URLRouter.getInstance().setRootLoaded(false);

			if (mAdLoader != null && mAdLoader.isAdShown()) {
				mAdLoader.hideAdViews();
			}
			super.onBackPressed();
		} else {
			mQuitOnBackPressed = true;
			Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_LONG).show();

			// reset mQuitOnBackPressed after a certain period
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mQuitOnBackPressed = false;
				}
			}, 4000);
		}
	}

	@Override
	public void onUserLeaveHint() {
		((Application) getApplication()).onUserLeaveHint();
	}

	/**
	 * Show a dialog to ensure the users who want to enable their location
	 * service.
	 */
	private void showEnableLocationServiceDialog() {
		// Enable opens the system location settings; cancel drops the pending request on the most
		// recently created LocationService.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enable_location_dialog_title)
				.setMessage(R.string.enable_location_dialog_message)
				.setPositiveButton(
						R.string.enable_location_dialog_button_enable,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						})
				.setNegativeButton(
						R.string.enable_location_dialog_button_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {
								mLocationService.cancelLocationRequest();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Any of the avatar, login or logout events refreshes the avatar button.
	 */
	@Override
	protected void onNonPausedNotificationEvent(Map<String, String> data) {
		super.onNonPausedNotificationEvent(data);
		String event = data.get("event");
		if (event.equals("update_avatar") || event.equals("update_login")
				|| event.equals("update_logout")) {
			updateAvatar();
		}
	}

	/**
	 * Dispatches on the event key. goto takes the tab index from direction, ignoring non-numbers
	 * here and out-of-range values in setCurrentTab; brand_list and city_list open their list
	 * activities with the given title and url; ad_count requests a URL on a new thread and drops
	 * the reply; profile_login opens the profile page.
	 */
	@Override
	protected void onNotificationEvent(Map<String, String> data) {
		super.onNotificationEvent(data);
		String event = data.get("event");
		if (event.equals("goto")) {
			// Switch to another tab item.
			String directionStr = data.get("direction");
			try {
				int index = Integer.parseInt(directionStr);
				setCurrentTab(index);
			} catch (NumberFormatException nfe) {
			}
		} else if (event.equals("brand_list")) {
			Intent intent = new Intent(this, BrandListActivity.class);
			intent.putExtra("title", data.get("brand_list_title"));
			intent.putExtra("url", data.get("brand_list_url"));
			startActivity(intent);
		} else if (event.equals("city_list")) {
			Intent intent = new Intent(this, CityListActivity.class);
			intent.putExtra("title", data.get("city_list_title"));
			intent.putExtra("url", data.get("city_list_url"));
			startActivity(intent);
		} else if (event.equals("cache")) {
			// Caching the urls.
			String cacheUrlsStr = data.get("cache_urls");

			// Cache requests are dropped unless on Wi-Fi; the URLs arrive as one comma-separated
			// string of paths.
			if (ConnectionUtils.isConnectedToWifi(this)) {
				// We're connected to the wifi, cache the urls.
				Log.d(TAG,
						"got cache event, and we're connecting to the wifi, urls="
								+ cacheUrlsStr);
				String[] urls = cacheUrlsStr.split(",");
				cacheUrls(urls);
			}
		} else if (event.equals("ad_count")) {
			final String url = data.get("ad_count_url");
			new Thread(new Runnable() {
				public void run() {
					ConnectionUtils.fetchJsonObjectByRequestingUrl(url);
				}
			}).start();
		} else if (event.equals("geo_location")) {
			// Start location requesting service.
			mLocationService = new LocationService(this);
			// Each geo_location event builds a new service, so the dialog's cancel acts on the
			// latest one; results are sent to the current tab's page.
			mLocationService.registerLocationRequestListener(new LocationRequestListener());
			mLocationService.requestCurrentLocation();
		} else if (event.equals("profile_login")) {
			showProfileInfo(data.get("url"));
		}
	}

	/**
	 * Opens ProfileActivity with the given path as its url extra, and on Jelly Bean or later with
	 * the push_right_in and push_right_out animations.
	 */
	private void showProfileInfo(String url) {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	/**
	 * Each path is prefixed with Config.BASE_URL and queued unless it is empty, already queued or
	 * already cached. Example: paths a,,b with a already cached queue only BASE_URL+b. A chain
	 * starts only if the queue is non-empty and none is running; calls during a run just append,
	 * and the running chain picks them up.
	 */
	private void cacheUrls(String[] urls) {
		synchronized (mLock) {
			for (String urlPath : urls) {
				String url = Config.BASE_URL + urlPath;
				if (!urlPath.equals("") && !mUrlCachingQueue.contains(url)
						&& !mCachedUrls.contains(url)) {
					mUrlCachingQueue.add(url);
				}
			}
			if (mUrlCachingQueue.size() > 0 && !mIsCachingStarted) {
				mIsCachingStarted = true;
				mHandler.post(mCacheUrlTask);
			}
		}
	}

	/**
	 * Listener, wait for the result of the location requesting.
	 */
	private class LocationRequestListener
			implements
			LocationService.OnLocationRequestListener {

		public void onLocationProviderDisabled(String provider) {
			// The location provider is disabled, show the dialog to ask the
			// user to enable the location service.
			showEnableLocationServiceDialog();
		}

		public void onLocationRequestSucceeded(double[] geoLocation,
											   String cityName) {

			// The location array is ordered latitude first, longitude second.
			double lat = geoLocation[LocationService.GEO_LATITUDE];
			double lng = geoLocation[LocationService.GEO_LONGITUDE];

			// send the result back to the webview.
			getCurrentWebViewController().notifyWebViewEvent(
					"ilady.current-location", String.valueOf(lat),
					String.valueOf(lng));
		}

		public void onLocationRequestFailed() {
			// Set the lat / lng = -180, to indicate that we've failed to
			// retrieve the location.
			getCurrentWebViewController().notifyWebViewEvent(
					"ilady.current-location", "-180.000", "-180.000");
		}
	}

	/**
	 * Builds one controller per tab, so list position i serves the tab mapped to index i; they are
	 * inflated without attaching, and loadPath later places the selected one in the container.
	 */
	private void initContentWebViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Create each views for each web views. This should be done only
		// once for each tab item. We will reuse those web views
		// 'switching' between those tab items.
		for (int i = 0; i < mTabItemIndexMap.size(); ++i) {
			WebViewController wvc = (WebViewController) inflater.inflate(
					R.layout.web_view_layout_base, mMainContainer, false);
			if (getIntent() != null && getIntent().getExtras() != null) {
				wvc.setEnablePullToRefresh(getIntent().getExtras().getBoolean("refresh"));
			}
			wvc.setEnablePullToRefresh(false);
			// the default background of the content web view is white
			wvc.setBackgroundColor(Color.WHITE);
			mWebViewControllerList.add(wvc);
		}
	}

	/**
	 * By using this method, the width of the view (<code>ImageView</code>) which
	 * is used to indicate the current selected tab could be mapped to the width
	 * of the screen.
	 */
	private void adjustNavigationIndicatorSize() {
		// Example: a 1080-pixel-wide display with 5 tabs gives a 216-pixel indicator. Needs
		// loadTabBarItems to have filled the map with at least one entry.
		Point sizePoint = new Point();
		getWindowManager().getDefaultDisplay().getSize(sizePoint);
		int w = sizePoint.x;

		mNaviIndicator.getLayoutParams().width = w / mTabItemIndexMap.size();
	}

	/**
	 * The stored router_map preference wins, with URLRouter's default JSON used when it is absent
	 * or empty. Each element of categories is parsed, added to the bar and mapped to its position;
	 * a JSON error stops the loop, keeping the tabs added before it.
	 */
	private void loadTabBarItems() {
		String jsonStr = URLRouter.getInstance().getPreferences().getString(
				"router_map", URLRouter.getInstance().defaultRouterMapJSON());

		// make sure jsonStr is not null
		if (jsonStr == null || jsonStr.isEmpty()) {
			jsonStr = URLRouter.getInstance().defaultRouterMapJSON();
		}

		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONArray tabbarItems = json.getJSONArray("categories");
			final int len = tabbarItems.length();
			for (int i = 0; i < len; ++i) {
				TabBarItemData data = parseTabBarItem(tabbarItems
						.getJSONObject(i));
				addTabBarItem(data);

				// add index into the map
				mTabItemIndexMap.put(data, i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parse the JSON object and write the data into the TabBarItemData.
	 */
	private TabBarItemData parseTabBarItem(JSONObject json)
			throws JSONException {
		// image-url is preferred and image is used when it is missing or empty; image, title and
		// default-url are required, so a missing one throws and ends loadTabBarItems.
		TabBarItemData item = new TabBarItemData();
		String imageUrl;
		if (json.has("image-url")) {
			imageUrl = json.getString("image-url");
		} else {
			imageUrl = null;
		}
		if (imageUrl == null || imageUrl.equals("")) {
			// fall back using the "image" field.
			imageUrl = json.getString("image");
		}
		item.mImageUrl = imageUrl;
		item.mTitle = json.getString("title");
		item.mDefaultUrl = json.getString("default-url");
		return item;
	}

	/**
	 * Let's add a new tab item into the tab item button panel.
	 * 
	 * @param data
	 *            The TabBarItemData.
	 */
	private void addTabBarItem(TabBarItemData data) {

		View v = LayoutInflater.from(this).inflate(R.layout.tabitem,
						mMainTabBar, false);
		TextView textView = (TextView) v.findViewById(R.id.tab_label);
		ImageView imageView = (ImageView) v.findViewById(R.id.tab_image);

		// Try to load the drawable from the resources.
		String imageUrl = data.mImageUrl;
		// Only the part from the last dot on is dropped, e.g. tab_home.png becomes tab_home, which
		// is then looked up as a drawable in this package; a name without a dot is used as it is.
		int dotIdx = data.mImageUrl.lastIndexOf(".");
		if (dotIdx != -1) {
			// don't use image file extension.
			imageUrl = data.mImageUrl.substring(0, dotIdx);
		}
		int imageId = getResources().getIdentifier(imageUrl, "drawable",
				this.getPackageName());
		// Identifier 0 means no such drawable, so the title text is shown instead of an icon.
		if (imageId == 0) {
			textView.setText(data.mTitle);
			textView.setVisibility(View.VISIBLE);
		} else {

			imageView.setImageResource(imageId);
		}

		// The tag carries the item data that the click handler maps back to its index.
		v.setTag(data);
		mMainTabBar.addView(v);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag == null) {
					// This should never happen.
					return;
				}

				int idx = mTabItemIndexMap.get(tag);
				setCurrentTab(idx);
			}
		});
	}

	/**
	 * Show the main web page contents according to the selected tab item.
	 */
	private void setCurrentTab(int index) {
		if (mMainTabBar == null) {
			// The tab widget has not been initialized or has been
			// destroyed.
			return;
		}

		int tabCount = mMainTabBar.getChildCount();
		if (index < 0 || index >= tabCount) {
			// ignore invalid tab index.
			return;
		}

		if (mCurrentTabIndex == index) {
			// the content web view is already showing the contents
			// ignore this call.
			return;
		}
		// The old tab is deselected and notified before mCurrentTabIndex changes, because
		// getCurrentWebViewController reads that index.
		if (mCurrentTabIndex != TAB_ITEM_INIT_IDX) {
			mMainTabBar.getChildAt(mCurrentTabIndex).setSelected(false);
			WebViewController wvc = getCurrentWebViewController();
			wvc.notifyWebViewEvent("ilady.page-did-disappear");
		}
		mCurrentTabIndex = index;

		View v = mMainTabBar.getChildAt(index);
		Object tag = v.getTag();
		if (tag == null) {
			return;
		}

		v.setSelected(true);
		// Slides the indicator to the tab view's left edge within the bar.
		moveNaviIndicator(v.getLeft());
		TabBarItemData data = (TabBarItemData) tag;
		String url = data.mDefaultUrl;
		// loadPath picks the controller by the new index, so it must follow the assignment above.
		loadPath(url);

		WebViewController wvc = getCurrentWebViewController();
		wvc.notifyWebViewEvent("ilady.page-did-appear");
		// The newly shown page receives both the appear and the app-resume event.
		wvc.notifyWebViewEvent("ilady.app-resume");
	}

	private void loadHomePage() {
		// notify the home page
		setCurrentTab(0);
	}

	/**
	 * The controller's tag decides: no tag always loads, the string loaded skips the reload, and
	 * any other tag reloads only when the network is available. The load is posted after a short
	 * delay, while the controller replaces the container's content at once.
	 */
	protected void loadPath(String urlPath) {

		final WebViewController targetWebViewController = getCurrentWebViewController();

		Object tag = targetWebViewController.getTag();
		boolean loadPage = true;
		if (tag != null) {
			if ("loaded".equals(tag)) {
				loadPage = false;
			} else {
				loadPage = ConnectionUtils
						.isNetworkAvailable(getBaseContext());
			}
		}
		if (loadPage) {
			int delayMs = 100;
			// the home page gets a longer delay on its first load
			if (tag == null && mCurrentTabIndex == 0) {
				delayMs = 250;
			}

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Marks the page as foreground once its load has been started.
					targetWebViewController.loadPath(urlPath);
					targetWebViewController.setIsInBackground(false);
				}
			}, delayMs);
		}
		mMainContainer.removeAllViews();
		mMainContainer.addView(targetWebViewController);
	}

	/**
	 * Gets the controller of the currently selected tab.
	 * 
	 * @return WebViewController
	 */
	public WebViewController getCurrentWebViewController() {
		// Valid only after setCurrentTab has set an index; at the initial -1 the list lookup
		// throws.
		return mWebViewControllerList.get(mCurrentTabIndex);
	}

	// A mutex
	private final Object mLock = new Object();

	// implements OnLoadingStateListener
	private WebView.OnLoadingStateListener mWebViewForCachingLoadingListener = new WebView.OnLoadingStateListener() {

		// Each finished load moves the URL from the queue to the cached list and detaches this
		// listener, then schedules the next URL 500 ms later or, when the queue is empty, the
		// finish task; cacheUrls reads the same state under mLock.
		@Override
		public void onFinishLoading(String url) {
			synchronized (mLock) {
				mUrlCachingQueue.remove(url);
				if (!mCachedUrls.contains(url)) {
					mCachedUrls.add(url);
				}
				mInvisibleWebView
						.unregisterLoadingStateListener(mWebViewForCachingLoadingListener);

				boolean hasMoreUrls = mUrlCachingQueue.size() > 0;
				if (hasMoreUrls) {
					mHandler.postDelayed(mCacheUrlTask, 500);
				} else {
					mHandler.post(mFinishCachingUrlTask);
				}
			}
		}
	};

	private Runnable mCacheUrlTask = new Runnable() {

		// On a chain's first run the hidden web view is attached to content_frame, invisible and
		// at zero size; then the queue head is loaded and stays queued until onFinishLoading
		// removes it.
		@Override
		public void run() {
			if (mInvisibleWebView.getParent() == null) {
				ViewGroup container = (ViewGroup) findViewById(R.id.content_frame);
				// hide this web view.
				container.addView(mInvisibleWebView);
				mInvisibleWebView.setVisibility(View.INVISIBLE);
				mInvisibleWebView.getLayoutParams().width = 0;
				mInvisibleWebView.getLayoutParams().height = 0;
				Log.d(TAG, "CacheUrlTask: hidden webview created.");
			}

			synchronized (mLock) {
				if (mUrlCachingQueue.size() > 0) {
					String targetUrl = mUrlCachingQueue.get(0);
					Log.d(TAG, "CacheUrlTask: targetUrl=" + targetUrl);
					mInvisibleWebView.loadPath(targetUrl);
					mInvisibleWebView
							.registerLoadingStateListener(mWebViewForCachingLoadingListener);
				}
			}
		}
	};

	private Runnable mFinishCachingUrlTask = new Runnable() {

		// Ends a chain: clears mIsCachingStarted so the next cacheUrls call starts anew, and
		// detaches the hidden web view so the next run attaches it again.
		@Override
		public void run() {
			synchronized (mLock) {
				mIsCachingStarted = false;
				// remove the view from the view hierarchy.
				ViewGroup container = (ViewGroup) mInvisibleWebView
						.getParent();
				container.removeView(mInvisibleWebView);
			}
		}
	};

	/**
	 * Get a blurred bitmap of the current window.
	 * 
	 * @return A blurred screenshot image.
	 */
	private Bitmap blurCurrentWindow() {
		Window window = getWindow();
		final int radius = 25;
		return Blur.blurView(this,
				window.getDecorView().getRootView(), radius);
	}

	/**
	 * A running move is ended first, jumping the indicator to its previous target, so the new
	 * animation starts from there. Example: moving from 0 to a tab whose left is 432 animates
	 * translationX from 0 to 432 over 200 ms.
	 */
	private void moveNaviIndicator(int offsetToXAxis) {
		if (mMoveNaviIndicatorAnim == null) {
			mMoveNaviIndicatorAnim = ObjectAnimator.ofFloat(mNaviIndicator,
					"translationX", 0, 0);
			mMoveNaviIndicatorAnim.setDuration(200);
		}
		if (mMoveNaviIndicatorAnim.isStarted()) {
			mMoveNaviIndicatorAnim.end();
		}
		float currentTransX = mNaviIndicator.getTranslationX();
		mMoveNaviIndicatorAnim.setFloatValues(currentTransX, offsetToXAxis);
		mMoveNaviIndicatorAnim.start();
	}
}
