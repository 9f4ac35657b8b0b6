/*
 * Singleton that connects a shared Routable router to the app: path patterns are mapped to
 * callbacks, and opening a URL runs the matching callback. setContext must run first, since every
 * other method reads mContext. It maps a fixed set of "event/..." patterns that log analytics and
 * broadcast notifications, then maps rules from a JSON router map. The router map comes from
 * private preferences and falls back to a bundled asset. refreshRemoteRouters downloads a newer
 * map, stores it and remaps the rules. Rule callbacks merge per-request parameter overrides into
 * the rule, then open an external URL, send a profile notification or start an activity with the
 * parameters as extras.
 */
package cn.com.obrafen.modernlady.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.activity.ArticleActivity;
import cn.com.obrafen.modernlady.activity.ChatActivity;
import cn.com.obrafen.modernlady.activity.ProductActivity;
import cn.com.obrafen.modernlady.activity.QAViewActivity;
import cn.com.obrafen.modernlady.activity.RootActivity;
import cn.com.obrafen.modernlady.activity.VideoPlayerActivity;
import cn.com.obrafen.modernlady.activity.WebViewActivity;
import cn.com.obrafen.modernlady.coinAnimations.CoinAnimationCheckIn;
import cn.com.obrafen.modernlady.coinAnimations.CoinAnimationCoin;
import cn.com.obrafen.modernlady.coinAnimations.CoinAnimationUpgrade;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.datasource.RouterData;
import cn.com.obrafen.modernlady.datasource.RouterRule;
import cn.com.obrafen.modernlady.fragment.ConfirmDialogFragment;

import com.flurry.android.FlurryAgent;
import com.usepropeller.routable.Router;
import com.usepropeller.routable.Router.RouterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class URLRouter {

	/**
	 * Values are compared with path segments, the action type and raw router-map JSON keys; the
	 * preference flag uses ACTION_KEY_ROOT_LOADED as its key.
	 */
	private static final String ACTION_KEY_ROOT_LOADED = "root_loaded";
	private static final String ACTION_PRODUCT_ITEM = "item";
	private static final String ACTION_PRODUCT_INPUT = "input";
	private static final String ACTION_PRODUCT_QA = "qa";
	private static final String ACTION_KEY_ARTICLE = "article";
	private static final String ACTION_KEY_UI = "ui";
	private static final String ACTION_KEY_OPEN = "open";
	private static final String ACTION_KEY_OUTER = "outer";
	private static final String ACTION_KEY_BUY = "buy";
	private static final String ACTION_KEY_TOP = "top";
	/**
	 * Keys read straight from the raw router-map JSON when RouterJSONParser leaves the matching
	 * field empty.
	 */
	private static final String URL_KEY_DEFAULT = "default-url";
	private static final String URL_KEY_SHARE_FROM = "share-from";
	private static final String URL_PROFILE = "profile";
	private static final String URL_KEY_UPLOAD_AVATAR = "upload-image-url";
	
	private static final String TAG = "URLRouter";
    
    /**
     * Created eagerly when the class loads; it has no context until setContext is called.
     */
    private static URLRouter ourInstance = new URLRouter();
    
    private Context mContext;
    private Application mApplication;
    
    /**
     * Cached router-map values, filled lazily by initRemoteRules and cleared by resetRemoteRules;
     * a null mRules means the map must be read again.
     */
    private List<RouterRule> mRules;
    private String mDefaultUrl;
    private String mShareFrom;
    private String mQAUrl;
    private String mUploadAvatarUrl;
    
    public static URLRouter getInstance() {
        return ourInstance;
    }

    private URLRouter() {
    }
    
    /**
     * Order matters: the shared Router needs the context before any map call, and the fixed event
     * routes are mapped before the router-map rules. A later call maps both sets again.
     */
    public void setContext(Context context, Application appContext) {
    	mContext = context;
    	mApplication = appContext;
    	sharedRouter().setContext(context);
    	
    	applyEventRules();
    	applyRemoteRules();
    }
    
    private Router sharedRouter() {
    	return Router.sharedRouter();
    }
    
    /**
     * Key under which the last usable downloaded router map is stored, as raw JSON, in the "iLady
     * Router" preferences.
     */
    public final static String PROPERTY_ROUTER_MAP = "router_map";
    
    public SharedPreferences getPreferences() {
    	return mContext.getSharedPreferences("iLady Router", Context.MODE_PRIVATE);
    }
    
    private SharedPreferences getDefaultPreferences() {
    	return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    
    /**
     * Pads a non-empty value with one space on each side for joining into share text, so "abc"
     * becomes " abc ". A null or empty value gives "".
     */
    public String getShareFrom() {
    	return TextUtils.isEmpty(mShareFrom) ? "" : String.format(" %s ", mShareFrom);
    }
    
    /**
     * Falls back to the literal path "qa" when the router map gave no QA URL; an empty string is
     * returned as is.
     */
    public String getQAURL() {
    	return (mQAUrl == null ? "qa" : mQAUrl);
    }
       
    public String getUploadAvatarUrl() {
    	return mUploadAvatarUrl;
    }   
    
    public void setProfileShown(boolean profileShown) {
    	mProfileShown = profileShown;
    }
    
    public boolean isProfileShown() {
    	return mProfileShown;
    }
    
    /**
     * Stored in the default shared preferences, so the flag survives restarts; it is false until
     * openRootUrl has run once.
     */
    public boolean isRootLoaded() {
    	return getDefaultPreferences().getBoolean(ACTION_KEY_ROOT_LOADED, false);
    }
    
    public void setRootLoaded(boolean loaded) {
    	getDefaultPreferences().edit().putBoolean(ACTION_KEY_ROOT_LOADED, loaded).commit();
    }
    
    /**
     * Reads the bundled routermap.json asset in one read sized by available(). On any IOException
     * it returns "[]", which initRemoteRules treats like a map without usable rules.
     */
    public String defaultRouterMapJSON() {
        String content = "[]";
        try {
        	
            InputStream input = mContext.getAssets().open("routermap.json");

            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            content = new String(buffer);
        } catch (IOException e) {
        }
        return content;
    }
    
    /**
     * Clears every cached value so the next initRemoteRules call reloads the map; applyRemoteRules
     * calls it before mapping.
     */
    private void resetRemoteRules() {
    	mRules = null;
    	mDefaultUrl = null;
    	mShareFrom = null;
    	mUploadAvatarUrl = null;
    	mQAUrl = null;
    }
    
    /**
     * Does work only while mRules is null; otherwise it returns the cached list. The stored map is
     * tried first, with the asset as its default. If parsing fails or yields no rules, the asset
     * is parsed instead, and jsonString then holds the asset text for the raw-key fallbacks below.
     */
    public List<RouterRule> initRemoteRules() {
    	if (mRules == null) {
    		String jsonString = getPreferences().getString(PROPERTY_ROUTER_MAP, defaultRouterMapJSON());
    		RouterData data = RouterJSONParser.parseJSON(jsonString);
    		
    		if (data == null || data.rules.size() <= 0) {
    			jsonString = defaultRouterMapJSON();
    			data = RouterJSONParser.parseJSON(jsonString);
    		}
    		
    		if (data != null) {
    			mRules      = data.rules;
    			mDefaultUrl = data.defaultUrl;
    			mShareFrom  = data.shareFrom;
    			mQAUrl      = data.qaURL;
    			mUploadAvatarUrl = data.uploadAvatarUrl;
    		}
    		
    		// Fills values the parser left empty from top-level keys of the same JSON. getString
    		// throws when a key is missing, and the catch swallows it. A missing "default-url"
    		// therefore also skips the share-from and upload-avatar fallbacks after it.
    		try {
				JSONObject rawData = new JSONObject(jsonString);
				if (TextUtils.isEmpty(mDefaultUrl)) {
					mDefaultUrl = rawData.getString(URL_KEY_DEFAULT);
					data.defaultUrl = mDefaultUrl;
				}
				if (TextUtils.isEmpty(mShareFrom)) {
					mShareFrom  = rawData.getString(URL_KEY_SHARE_FROM);
					data.shareFrom = mShareFrom;
				}
				if (TextUtils.isEmpty(mUploadAvatarUrl)) {
					mUploadAvatarUrl  = rawData.getString(URL_KEY_UPLOAD_AVATAR);
					data.uploadAvatarUrl = mUploadAvatarUrl;
				}
			} catch (JSONException e) {
			}
    		
    	}
    	
    	return mRules;
    }
     
    /**
     * Runs on the pool executor. Any rule is available immediately; the download only replaces the
     * map for later loads.
     */
    public void refreshRemoteRouters() { // fetch JSON from remote server
    	new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... unused) {
            	
            	JSONObject jsonObject = ConnectionUtils.fetchJsonObjectByRequestingUrl(Config.BASE_URL + "/api/routermap");
            	
            	// A null response leaves both the stored map and the current routes unchanged.
            	if (jsonObject != null) {
            		SharedPreferences.Editor e = getPreferences().edit();
            		RouterData data = RouterJSONParser.parseJSON(jsonObject.toString());
            		// The response is stored only when it parses into at least one rule. Otherwise
            		// the stored copy is removed, so initRemoteRules falls back to the asset.
            		if (data != null && data.rules != null && data.rules.size() > 0) {
            			e.putString(PROPERTY_ROUTER_MAP, jsonObject.toString());
            		} else {
            			e.remove(PROPERTY_ROUTER_MAP);
            		}
            		e.commit();
            		// Reloads and remaps the rules from the background thread, using the map just
            		// committed.
            		applyRemoteRules();
            	}
            	
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Marks the root as loaded right after open returns, even when the path led to a "/" fallback.
     */
    public void openRootUrl() {
    	open(getRootUrl());
    	setRootLoaded(true);
    }
        
    /**
     * Loads the router map when no default URL is cached yet. If the map has none either, it
     * returns "/" and logs this.
     */
    private String getRootUrl() {
    	if (TextUtils.isEmpty(mDefaultUrl)) {
    		initRemoteRules();
    	}
    	if (TextUtils.isEmpty(mDefaultUrl)) {
    		Log.i(TAG, "default-url is empty!!!");
    		return "/";
    	}
    	return mDefaultUrl;
    }
    
    public boolean routeUrl(String url) {
    	Uri uri = Uri.parse(url);
        if(uri == null || TextUtils.isEmpty(url)) {
        	return true;
        }
        
        try {
        	String keyPath = url.replace("com.mm.ilady://", "");
            sharedRouter().open(keyPath);
        } catch (Router.RouteNotFoundException pnfe) {
            Log.d(TAG, pnfe.getMessage());
        }

        return true;
    }
    
    /**
     * Unlike routeUrl, it passes the URL to the router unchanged and does not catch
     * RouteNotFoundException.
     */
    public void open(String url) {
    	sharedRouter().open(url);
    }
    
    /**
     * optString returns "" for a missing key and optBoolean returns false, so each animation needs
     * its text to be non-empty. Check-in and upgrade also need their flag to be true. The
     * animations are independent; JSON such as {"coin":"5"} shows only the coin animation.
     */
    public void showCoinAnimations(JSONObject jsonObject) {
    	// Are there coins to be shown?
    	String coinsCount = jsonObject.optString("coin");
    	
    	// Is there an upgrade to be shown?
    	Boolean hasUpgrade = jsonObject.optBoolean("upgrade");
    	
    	// Is there a check in to be shown?
    	Boolean hasCheckIn = jsonObject.optBoolean("checkin");
    	
    	if(coinsCount != null && coinsCount.length() > 0) {
    		CoinAnimationCoin coins = new CoinAnimationCoin();
    		coins.show(mContext, coinsCount);
    	}
    	
    	String checkInText = jsonObject.optString("checkinText");
    	if(hasCheckIn && checkInText != null && checkInText.length() > 0) {
    		CoinAnimationCheckIn checkin = new CoinAnimationCheckIn();
    		checkin.show(mContext, checkInText);
    	}
    	
    	String upgradeText = jsonObject.optString("upgradeText");
    	if(hasUpgrade && upgradeText != null && upgradeText.length() > 0) {
    		CoinAnimationUpgrade upgrades = new CoinAnimationUpgrade();
    		upgrades.show(mContext, upgradeText , jsonObject.optString("upgradeLevel", ""));
    	}
    }
    
    /**
     * Drops one leading and one trailing slash before splitting. "/item/:id/" becomes "item/:id"
     * and then ["item", ":id"]. "/" becomes "", whose split gives [""].
     */
    private String[] componentsForKeyPath(String keyPath) {
    	if (keyPath.startsWith("/")) {
    		keyPath = keyPath.substring(1);
    	}
    	if (keyPath.endsWith("/") && keyPath.length() > 1) {
    		keyPath = keyPath.substring(0, keyPath.length() - 1);
    	}
    	return keyPath.split("/");
    }
    
    /**
     * Takes the first path segment as the action type, so "article/:url" gives "article" and "/"
     * gives "".
     */
    private String actionTypeForKeyPath(String keyPath) {
    	String[] components = componentsForKeyPath(keyPath);
		if (components.length > 0) {
			return components[0];
		}
		return null;

    }
    
    /**
     * Starts from a WebViewActivity intent. A rule-supplied class name, resolved as
     * "<package>.activity.<name>", takes priority, and if it cannot be loaded the error is logged
     * and the fallback below applies. Otherwise the action type picks the activity by suffix:
     * "top" or "buy" go to RootActivity, "article" to ArticleActivity, and so on. A type matching
     * none of them stays on WebViewActivity.
     */
    private Intent generateTargetIntent(String keyPath, String activityName) {
    	Intent intent = new Intent(mContext, WebViewActivity.class);
    	
    	if (activityName != null && !activityName.isEmpty()) {
    		try {
				String realName = mContext.getPackageName() + ".activity." + activityName;
				intent.setComponent(new ComponentName(mContext, Class.forName(realName)));
				return intent;
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
    	}
    	
    	if (keyPath.endsWith(ACTION_KEY_TOP) || keyPath.endsWith(ACTION_KEY_BUY)) { // these are treated as a root urls
    		intent.setComponent(new ComponentName(mContext, RootActivity.class));
    	} else if (keyPath.endsWith(ACTION_KEY_ARTICLE)) {     		
    		intent.setComponent(new ComponentName(mContext, ArticleActivity.class));
    	} else if (keyPath.endsWith(ACTION_PRODUCT_ITEM)) {
    		intent.setComponent(new ComponentName(mContext, ProductActivity.class));
    	} else if (keyPath.endsWith(ACTION_PRODUCT_QA)) {
    		intent.setComponent(new ComponentName(mContext, QAViewActivity.class));
    	} else if (keyPath.endsWith(ACTION_PRODUCT_INPUT)) {
    		intent.setComponent(new ComponentName(mContext, ChatActivity.class));
    	}
    	
    	return intent;
    }
    
    /**
     * True only when the action is "ui" and the URL's first segment is "profile". "/profile/edit"
     * loses its slash, splits into ["profile", "edit"] and matches. A null or empty URL is
     * rejected first.
     */
    private boolean isProfileUIEvent(String action, String keyPath) {
    	if (keyPath == null || keyPath.equals("")) {
    		return false;
    	}
    	boolean success = false;
    	if (action.equals(ACTION_KEY_UI) ) {
    		String[] pathSegments;  
    		String delimiter = "/";
    		
    		if (keyPath.startsWith("/")) {
    			keyPath = keyPath.substring(1);
    		}
    		pathSegments = keyPath.split(delimiter);
    		if (pathSegments != null && pathSegments[0].equals(URL_PROFILE) && keyPath.length() > 0) {
    			success = true;
    		}
    	}
    	return success;
    }
    
    /**
     * Paths starting with "/" are made absolute against Config.BASE_URL, so "/help" becomes
     * BASE_URL + "/help". Other URLs go to the router's external opener unchanged.
     */
    private void openExternalUrl(String url) {
    	String tempURL = "";
    	if (url.startsWith("/")) {
    		tempURL = Config.BASE_URL;
    	}
    	tempURL += url;
    	sharedRouter().openExternal(tempURL);
    }
    /**
     * Checks the rule's parameter variants in list order and returns the first whose regex fully
     * matches a request value; String.matches must match the whole value. The first match key
     * missing from the request ends the whole search with null, even if later variants could
     * match. For example, match {"type": "video|live"} with type=video selects that variant.
     */
    private RouterRule.Parameter matchedParameter(RouterRule rule, Map<String, String> params) {
    	if (rule.parameters == null || rule.parameters.size() == 0) {
    		return null;
    	}
    	if (params.size() == 0) {
    		return null;
    	}
    	for (RouterRule.Parameter p: rule.parameters) { // compare in sequence
    		for (Map.Entry<String, String> m : p.match.entrySet()) {
    			final String key   = m.getKey();
        		final String match = m.getValue();
        		final String value = params.get(key);
        		if (value == null) {
        			return null;
        		}
        		if (value.matches(match)) {
        			return p;
        		}
    		}
		}
    	return null;
    }
    
    /**
     * Set from outside to report whether the profile screen is up. It picks which profile
     * notification a "ui/profile" route sends.
     */
    private boolean mProfileShown = false;
    
	/**
	 * Returns rule.copy(), with the matched variant's display fields written over it when one
	 * matched. javascript is replaced only when the variant defines one; every other field is
	 * taken from the variant even if it is false or null.
	 */
	private RouterRule mergedRule(RouterRule rule, Map<String, String> params) {
		RouterRule.Parameter p = matchedParameter(rule, params);
		if (p == null) {
			return rule.copy();
		}
		RouterRule r = rule.copy();
		r.modal = p.modal;
		r.refresh = p.refresh;
		r.root = p.root;
		r.navbarHidden = p.navbarHidden;
		r.viewControllerName = p.viewControllerName;
		if (p.javascript != null) {
			r.javascript = p.javascript;
		}
		return r;
	}
    
    /**
     * Rebuilds the router-map routes from scratch: clears the cache, reloads the rules and maps
     * each rule path to a callback that captures that rule and its action type.
     */
    private void applyRemoteRules() {
    	resetRemoteRules();
    	Router router = sharedRouter();
    	
    	for (final RouterRule rule: initRemoteRules()) {
    		
    		final String actionType = actionTypeForKeyPath(rule.path);
    		
    		if (actionType == null) {
    			continue;
    		}
    		
    		router.map(rule.path, new RouterCallback() {
    			
				@Override
				public void run(Map<String, String> params) {
					// Works on a decoded copy, so the router's params map stays as it was; the
					// Flurry event below still logs the undecoded values.
					final Map<String, String> paramsCopy = MapUtils.decodeMap(params);
					if (!TextUtils.isEmpty(rule.title) && !paramsCopy.containsKey("title")) {
			    		paramsCopy.put("title", rule.title);
			    		Log.d(TAG, "rule.title="+rule.title);
					}
					
					String url = paramsCopy.get("url");
					Log.d(TAG, "url="+url);
					/* if url starts with HTTP(S). We know it's a absolute url. Lower case the protocol */
					if (url != null) {
						int httpIndex = url.indexOf("://");
						if (httpIndex > 0) {
							String protocol = url.substring(0, httpIndex);
							if (protocol.toLowerCase().equals("http") || protocol.toLowerCase().equals("https")) {
								url = protocol.toLowerCase() + url.substring(httpIndex);
							}
						}
								
					}
					FlurryAgent.logEvent(actionType, params);
					JSONObject par = new JSONObject(paramsCopy);
					GATracker.getInstance().logUITransfer(actionType, par.toString());
		    		// "outer" and "open" rules never start an activity; the URL goes to
		    		// openExternalUrl.
		    		if (actionType.equals(ACTION_KEY_OUTER) || actionType.equals(ACTION_KEY_OPEN)) {// handle open outer url
		    			openExternalUrl(url);
		    			return;
		    		} 
		    		
		    		// Profile routes are sent as notifications so the profile screen handles them.
		    		// A hidden navbar blanks the title first.
		    		if(isProfileUIEvent(actionType, url)) {
		    			
				    	RouterRule modifiedRule = mergedRule(rule, paramsCopy);
		    			if (modifiedRule.navbarHidden) {
		    				paramsCopy.put("title", "");
		    			}
		    			
		    			if (mProfileShown) {
		    				Notification.sendNotification("profile_init", paramsCopy);
		    				Log.d(TAG, "send profile event.profile_init");
		    			} else {
		    				Notification.sendNotification("profile_login", paramsCopy);
		    				Log.d(TAG, "send profile event.profile_login");
		    			}
		    			MapUtils.showMapContent(TAG, paramsCopy);
		    			return;
		    		}
		    		
		    		RouterRule modifiedRule = mergedRule(rule, paramsCopy);
		    		
					// Receives the action type, not the full path, so the suffix fallback compares
					// against values like "article".
					Intent intent = generateTargetIntent(actionType, modifiedRule.viewControllerName);
					
					if (intent == null) {
						return;
					}
					
					// Needed because mContext may not be an activity, and starting an activity
					// from a non-activity context requires a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // outside activity is ok
					
					// Each decoded parameter becomes a string extra named after its placeholder.
					// The "title" and "javascript" extras written below override any parameter
					// with the same name.
					for (String key : paramsCopy.keySet()) {
						String value = paramsCopy.get(key);
						intent.putExtra(key, value);
					}
					if (!modifiedRule.javascript.isEmpty()) {
		    			intent.putExtra("javascript", modifiedRule.javascript);
		    		}
					if (modifiedRule.navbarHidden) {
		    			intent.putExtra("title", "");
		    		}
					
					// Always added, so the target activity receives the merged refresh flag even
					// when the rule never set it.
					intent.putExtra("refresh", modifiedRule.refresh);
					
					mContext.startActivity(intent);
				}
			});
    		
    	}
    	
    }
    
    /**
     * Maps the fixed routes. Each ":name" segment of a pattern becomes a key in the callback's
     * params map. Most callbacks decode the params, log them to Flurry and GATracker, and
     * broadcast a Notification for the screen that handles it.
     */
    private void applyEventRules() {
    	Router router = sharedRouter();
    	
    	router.map("event/message/:message_type/:message_content", new RouterCallback() {
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("message", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("message", par.toString());
				Notification.sendNotification("show_message", tempParams);
			}
		});
    	
    	// Sends close-all first, then waits 100 ms before sending goto, so that screens close
    	// before navigation begins. new Handler() posts to the looper of the thread running this
    	// callback.
    	router.map("event/go/:direction", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				final Map<String, String> paramsCopy = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("go", paramsCopy);
				JSONObject par = new JSONObject(paramsCopy);
				GATracker.getInstance().logUIEvent("go", par.toString());
				Notification.sendNotification("close-all");
				
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Notification.sendNotification("goto", paramsCopy);
					}
					
				}, 100);
			}
		});
    	
    	// Holds five placeholders, so a five-segment share path lands here, while a one-segment
    	// one goes to "event/share/:json" below.
    	router.map("event/share/:share_title/:share_content/:share_url/:image_url/:id", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("share", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("share", par.toString());
				Notification.sendNotification("share", tempParams);
			}
		});
    	
    	router.map("event/avatar/photo/:ignore", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Notification.sendNotification("avatar_photo", MapUtils.decodeMap(params));
			}
		});
    	
    	router.map("event/weibo/login", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("weibo", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("weibo", par.toString());
				Notification.sendNotification("weibo_login");
			}
		});
    	
    	// The bare "event/weibo/login" pattern notifies without parameters. This longer one
    	// forwards the two extra segments under the keys "usernmae" and "nickname".
    	router.map(new StringBuilder("event/weibo/login").append("/:usernmae/:nickname").toString(), new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("weibo", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("weibo", par.toString());
				Notification.sendNotification("weibo_login", tempParams);
			}
		});
    	
    	router.map("event/wechat/login", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("wechat", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("wechat", par.toString());
				Notification.sendNotification("wechat_login");
			}
		});
    	
    	router.map("event/setting", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("setting", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("setting", par.toString());
				Notification.sendNotification("setting");
			}
		});
    	
    	router.map(new StringBuilder("event/setting").append("/:uid").toString(), new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("setting", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("setting", par.toString());
				Notification.sendNotification("setting", tempParams);
			}
		});
    	
    	router.map("event/intro", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("intro", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("intro", par.toString());
				Notification.sendNotification("intro");
			}
		});
    	
    	// Has no placeholders, so the raw params are logged without decoding. The ":close_url"
    	// variant below forwards its decoded parameter.
    	router.map("event/close", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				FlurryAgent.logEvent("close", params);
				JSONObject par = new JSONObject(params);
				GATracker.getInstance().logUIEvent("close", par.toString());
				Notification.sendNotification("close");
			}
		});
    	
    	router.map("event/close-all", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				FlurryAgent.logEvent("close-all", params);
				JSONObject par = new JSONObject(params);
				GATracker.getInstance().logUIEvent("close-all", par.toString());
				Notification.sendNotification("close-all");
			}
		});
    	
    	router.map("event/close-all/:close_url", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("close-all", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("close-all", par.toString());
				Notification.sendNotification("close-all", tempParams);
			}
		});
    	
    	router.map("event/close/:close_url", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("close", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("close", par.toString());
				Notification.sendNotification("close", tempParams);
			}
		});
    	
    	router.map("brands/:brand_list_url/:brand_list_title", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("brands", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("brands", par.toString());
				Notification.sendNotification("brand_list", tempParams);
			}
		});
    	
    	router.map("cities/:city_list_url/:city_list_title", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("cities", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("cities", par.toString());
				Notification.sendNotification("city_list", tempParams);
			}
		});
    	
    	router.map("event/cities/selector", new RouterCallback() {
			
			@Override
			public void run(Map<String, String> params) {
				Notification.sendNotification("city_switch");
			}
		});
    	
    	router.map("event/map/:city_map_state", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Notification.sendNotification("city_map_state", MapUtils.decodeMap(params));
			}
		});
    	
    	router.map("event/action/:action_name/:title", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("action", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("action", par.toString());
				Notification.sendNotification("action", tempParams);
			}
		});
    	
    	router.map("event/styled-action/:action_name/:title/:style", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("action", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("action", par.toString());
				Notification.sendNotification("action", tempParams);
			}
		});
    	
    	router.map("event/geo-location", new RouterCallback() {
			
			@Override
			public void run(Map<String, String> params) {
				Notification.sendNotification("geo_location");
			}
		});
    	
    	router.map("event/avatar-update", new RouterCallback() {
			
			@Override
			public void run(Map<String, String> params) {
				Notification.sendNotification("update_avatar");
			}
		});
    	
    	router.map("event/authenticated", new RouterCallback() {
			
			@Override
			public void run(Map<String, String> params) {
				Notification.sendNotification("update_login");
			}
		});
    	
    	router.map("event/logout", new RouterCallback() {
			
			@Override
			public void run(Map<String, String> params) {
				Notification.sendNotification("update_logout");
			}
		});
    	
    	router.map("event/cache/:cache_urls/:page", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Notification.sendNotification("cache", MapUtils.decodeMap(params));
			}
		});
    	
    	router.map("event/action/buttons/:widget_buttons/:widget_button_share_state", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Notification.sendNotification("widget_buttons", MapUtils.decodeMap(params));
			}
		});
    	
    	router.map("event/adcnt/:ad_count_url", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("adcnt", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("adcnt", par.toString());
				Notification.sendNotification("ad_count", tempParams);
			}
		});
    	
    	// Starts the player directly, without a notification, and passes only the "url" parameter
    	// as an extra.
    	router.map("event/video/:url/:position", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("video", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("video", par.toString());
				Intent intent = new Intent(mContext, VideoPlayerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // outside activity is ok
				intent.putExtra("url", tempParams.get("url"));
				mContext.startActivity(intent);
			}
		});
    	
    	router.map("event/update/coin/:title", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				Notification.sendNotification("update_navbar_title", tempParams);
			}
		});
    	
    	
    	// The whole payload is a single decoded segment holding JSON. A missing value is ignored,
    	// and any failure while parsing or showing the animations is logged.
    	router.map("event/coin-notification/:json", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("coin-notification", tempParams);
				
				String json = tempParams.get("json");

				if(json == null) return;
				
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					showCoinAnimations(jsonObject);
				} catch (Throwable t) {
				    Log.e(TAG, "Could not parse malformed JSON: \"" + json + "\"");
				}
			}
		});
    	
    	router.map("event/share/:json", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("share-json", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("share", par.toString());
				Notification.sendNotification("new_share", tempParams);
			}
		});
    	
    	router.map("recommend", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("recommend", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("recommend", par.toString());
				Notification.sendNotification("recommended_app");
			}
		});
    	
    	router.map("scanner", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Map<String, String> tempParams = MapUtils.decodeMap(params);
				FlurryAgent.logEvent("scanner", tempParams);
				JSONObject par = new JSONObject(tempParams);
				GATracker.getInstance().logUIEvent("scanner", par.toString());
				Notification.sendNotification("scanner", tempParams);
			}
		});

		// Show a confirmation dialog
		router.map("event/confirm/:title/:message/:positive-events/:negative-event/:positive-buttons/:negative-button", new RouterCallback() {
			@Override
			public void run(Map<String, String> params) {
				final FragmentManager manager = getFragmentManager();
				if(manager == null) return;
				final FragmentTransaction ft = manager.beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("event/confirm");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				Map<String, String> tempParams = MapUtils.decodeMap(params);

				FlurryAgent.logEvent("confirm", tempParams);

				// Build the dialog
				ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
				confirmDialog.positiveButtonsStr = tempParams.get("positive-buttons").trim();
				confirmDialog.negativeButtonStr = tempParams.get("negative-button").trim();
				confirmDialog.positiveEventsStr = tempParams.get("positive-events").trim();
				confirmDialog.negativeEventStr = tempParams.get("negative-event").trim();
				confirmDialog.message = tempParams.get("message").trim();
				confirmDialog.title = tempParams.get("title").trim();
				confirmDialog.mApplication = mApplication;
				confirmDialog.show(ft, "event/confirm");
			}
			// Returns null when the application has no current activity or the cast fails, and the
			// caller then skips the dialog.
			private FragmentManager getFragmentManager() {
				try {
					if(mApplication.mCurrentActivity == null) return null;
					return mApplication.mCurrentActivity.getFragmentManager();
				} catch (ClassCastException e) {
					Log.d(TAG, "Can't get the fragment manager with this");
					return null;
				}
			}

		});


		router.map("event/input-text/:url", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Notification.sendNotification("write_comment", MapUtils.decodeMap(params));
			}
		});


		router.map("event/chat/send/:result/:message", new RouterCallback() {
			
			@Override
			public void run(final Map<String, String> params) {
				Notification.sendNotification("write_comment_result", MapUtils.decodeMap(params));
			}
		});

		// Will pass the buttons dynamically. Just a reminder that buttons have i18n.
		router.map("event/confirm/:title/:message/:positive-event/:negative-event", new RouterCallback() {
			@Override
			public void run(Map<String, String> inputParams) {
				// The values were already decoded by the router, and they are put back into the
				// path without re-encoding.
				String newUrl =
					"event/confirm" +
					"/" + inputParams.get("title") +
					"/" + inputParams.get("message") +
					"/" + inputParams.get("positive-event") +
					"/" + inputParams.get("negative-event") +
					"/" + mContext.getString(R.string.confirm_button_ok) +
					"/" + mContext.getString(R.string.confirm_button_cancel)
				;
				open(newUrl);
			}
		});

    	
    }
}
