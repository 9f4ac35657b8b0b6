// Stand-in for the Weibo sign-in SDK's AuthInfo (com.sina.weibo.sdk.auth): holds the app key and
// scope the app registers with (no redirect happens here).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String mAppKey;
    private final String mScope;

    /**
     * context and redirectUrl are dropped here, while the real AuthInfo keeps the redirect URL.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mScope = scope;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getScope() {
        return mScope;
    }
}
