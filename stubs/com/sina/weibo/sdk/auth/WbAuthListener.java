// Stand-in for the Weibo sign-in SDK's authorization listener (com.sina.weibo.sdk.auth).
package com.sina.weibo.sdk.auth;

import com.sina.weibo.sdk.common.UiError;

public interface WbAuthListener {

    void onComplete(Oauth2AccessToken accessToken);

    void onError(UiError error);

    void onCancel();
}
