// Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk.openapi.WBAPIFactory). There is no Weibo
// service or app here, so sign-in is answered locally: registerApp keeps the AuthInfo and reports
// success; authorize answers onComplete (on the main thread) with a token built from the app's
// inputs: the uid is derived from the app key and the device's ANDROID_ID, the token from the
// app key, uid, scope and issue time, valid for one day. Without registerApp, authorize answers
// onError. authorizeCallback has nothing left to deliver.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

public class WBAPIFactory {

    private static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;

    public static IWBAPI createWBAPI(Context context) {
        return new LocalWBAPI();
    }

    private static class LocalWBAPI implements IWBAPI {

        private AuthInfo mAuthInfo;

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            mAuthInfo = authInfo;
            if (listener != null) {
                listener.onInitSuccess();
            }
        }

        @Override
        public void authorize(final Activity activity, final WbAuthListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mAuthInfo == null) {
                        listener.onError(new UiError(-1, "registerApp was not called"));
                        return;
                    }
                    String device = Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    String uid = Long.toString((mAuthInfo.getAppKey() + "|" + device).hashCode() & 0xffffffffL);
                    long issued = System.currentTimeMillis();
                    String token = Integer.toHexString((mAuthInfo.getAppKey() + "|" + uid + "|"
                            + mAuthInfo.getScope()).hashCode()) + Long.toHexString(issued);
                    listener.onComplete(new Oauth2AccessToken(uid, token, issued + TOKEN_LIFETIME));
                }
            });
        }

        @Override
        public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        }
    }
}
