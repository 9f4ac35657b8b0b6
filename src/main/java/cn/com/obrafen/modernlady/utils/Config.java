/*
 * Holds constants that are read once when the class loads. Each URL takes its system property if
 * set, otherwise a default built on BASE_URL. IS_KINDLE_FIRE is fixed from the build's
 * manufacturer and model.
 */
package cn.com.obrafen.modernlady.utils;

import android.os.Build;

/**
 * Server addresses and device facts. The base URLs come from the system properties
 * "ilady.base_url", "ilady.recommend_url" and "ilady.wechat_token_url", so runs and tests can
 * point them at a local server.
 */
public class Config {

    /**
     * Setting the property after this class has loaded has no effect on these values.
     */
    public static final String BASE_URL = System.getProperty("ilady.base_url", "http://127.0.0.1:8930");

    /** Recommended-apps list, {code, data:{frag:[{img_url, img_outlink}]}}. */
    public static final String RECOMMEND_BASE_URL = System.getProperty("ilady.recommend_url", BASE_URL + "/api/recommend");

    /** WeChat's code-for-token exchange (WXEntryActivity), {access_token, openid}. */
    public static final String WECHAT_TOKEN_URL = System.getProperty("ilady.wechat_token_url", BASE_URL + "/sns/oauth2/access_token");

    /** Kindle Fire tablets are Amazon devices whose model names start with "KF". */
    public static final boolean IS_KINDLE_FIRE = "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
            && Build.MODEL != null && Build.MODEL.startsWith("KF");
}
