package cn.com.obrafen.modernlady.utils;

/**
 * Held by RootActivity for the web views' cookies; the cookie work itself goes through
 * android.webkit.CookieManager, so nothing here is called yet.
 */
public class CookieManagerDelegate {
}
