// Stand-in for the Weibo sign-in SDK's init listener (com.sina.weibo.sdk.openapi.SdkListener).
package com.sina.weibo.sdk.openapi;

public interface SdkListener {

    void onInitSuccess();

    void onInitFailure(Exception e);
}
