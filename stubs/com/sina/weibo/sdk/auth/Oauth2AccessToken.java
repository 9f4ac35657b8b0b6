// Stand-in for the Weibo sign-in SDK's access token (com.sina.weibo.sdk.auth.Oauth2AccessToken):
// a uid, a token and its expiry time.
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {

    private final String mUid;
    private final String mAccessToken;
    private final long mExpiresTime;

    public Oauth2AccessToken(String uid, String accessToken, long expiresTime) {
        mUid = uid;
        mAccessToken = accessToken;
        mExpiresTime = expiresTime;
    }

    public String getUid() {
        return mUid;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpiresTime;
    }
}
