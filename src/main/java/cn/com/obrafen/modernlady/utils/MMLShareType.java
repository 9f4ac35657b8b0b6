/*
 * Lists share targets, each with a lower-case string form, such as "sms" for SMS.
 */
package cn.com.obrafen.modernlady.utils;

/**
 * Share targets. toString() is the lower-case name, e.g. "wechattimeline", as pages send it.
 */
public enum MMLShareType {
    All, Wechat, WechatTimeLine, Weibo, SMS;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
