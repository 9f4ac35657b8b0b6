/*
 * Process-wide holder for the plugin's context, app name, hashed device identifier, session id,
 * preferences helper and current OAuth model. init must be called first with a Context. It fills
 * these values, then creates an OauthUtil that expires the previous session and requests a fresh
 * model. Other classes reach this state through getInstance and the static fields.
 */
package com.bradelix.out;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.bradelix.data.OauthModel;
import com.bradelix.net.CysavanApi;
import com.bradelix.utils.FileUtils;
import com.bradelix.utils.MD5;
import com.bradelix.utils.SharedPreferencesUtil;

public class SnappPlugin {
	public static final String SID_KEY = "sid";
	private static SnappPlugin instance;
	private Context mContext;
	public static String SID_VALUE = "";
	public SharedPreferencesUtil sharedPreferencesUtil;
	/**
	 * TODO 请置userID
	 */
	public static String USERID_VALUE = "";
	public static String networkType = "";
	
	public static double longtitude = 0;
	public static double latitude = 0;

	public static String deviceInfo;
	public static boolean isDebug = true;
	
	private String sdcardPath;
	/**
	 * Computed in the field initialiser, so the storage path is read once, when the singleton is
	 * constructed.
	 */
	private final String uuidFile = getSdcardPath() + "/android/android_system.text";
	public static String appName = "";
	private static OauthModel oauthModel = null;
	
	public static SnappPlugin getInstance()
	{
		// Lazy creation without synchronisation; callers are expected to reach it from one thread.
		if (instance == null)
			instance = new SnappPlugin();
		return instance;
	}
	
	public Context getContext() {
		return mContext;
	}

	public String getSdcardPath() {
		if (sdcardPath == null) {
			sdcardPath = Environment.getExternalStorageDirectory().getPath();
		}
		return sdcardPath;
	}
	
	public SharedPreferencesUtil getSharedPreferencesUtil() {
		if (sharedPreferencesUtil == null) {
			sharedPreferencesUtil = new SharedPreferencesUtil();
		}
		return sharedPreferencesUtil;
	}
	
	public void init(Context context)
	{
		mContext = context;
		try {
			PackageInfo info = this.mContext.getPackageManager()
					.getPackageInfo(this.mContext.getApplicationContext().getPackageName(), 0);
			appName = info.applicationInfo.loadLabel(this.mContext.getPackageManager()).toString();
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		initDeviceInfo();
		sharedPreferencesUtil = new SharedPreferencesUtil();
		// The session id is read from preferences on every init, so a value saved in an earlier
		// run is restored.
		SID_VALUE = sharedPreferencesUtil.getString(SID_KEY);
		sharedPreferencesUtil = new SharedPreferencesUtil();
		
		OauthUtil oauthUtil = new OauthUtil();
		// The old session is expired before the new request is made, using the shared public
		// parameters, which keepAliveOauth also reuses.
		oauthUtil.expireOauth(CysavanApi.getPublicParams());
		oauthUtil.doOauthRequest();
	}

	/**
	 * Fallback chain for the identifier: the stored file, the telephony device id, ANDROID_ID, an
	 * MD5 of the MAC address, then an MD5 of the current time. The early return keeps hashing to
	 * once per process.
	 */
	private void initDeviceInfo() {
		if(deviceInfo!=null)
			return ;
		deviceInfo=FileUtils.readSDFile(uuidFile);
		if(deviceInfo==null||deviceInfo.length()==0){
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceInfo = tm.getDeviceId();
			if(deviceInfo==null||deviceInfo.length()==0){
				try {
					deviceInfo =Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				}catch(Exception e) {}
			}
			if(deviceInfo==null||deviceInfo.length()==0){
				deviceInfo=MD5.Md5(getLocalMacAddress(mContext));
			}
			if(deviceInfo==null||deviceInfo.length()==0){
				deviceInfo=MD5.Md5(System.currentTimeMillis()+"");
			}
			// Written only when the value was newly derived, so later launches read the same raw
			// value.
			FileUtils.writeSDFile(uuidFile, deviceInfo);
		}
		// The file keeps the raw value; every launch sends its hash.
		deviceInfo=MD5.Md5(deviceInfo);
	}
	
	public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Returns an empty string when there is no connection info, which makes the caller move on
        // to the time-based fallback.
        return info!=null?info.getMacAddress():"";
    }

	public static OauthModel getOauthModel() {
		return oauthModel;
	}
	
	/**
	 * Parses fastjson text, stores the model statically and returns it.
	 */
	public static OauthModel setOauthModel(String jsonOauth) {
		return SnappPlugin.oauthModel =  JSON.parseObject(jsonOauth, OauthModel.class);
	}
	
	public static void setOauthModel(OauthModel oauthModelinput) {
		 SnappPlugin.oauthModel = oauthModelinput;
	}
}
