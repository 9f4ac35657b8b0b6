// Stand-in for the Routable URL router (com.usepropeller.routable), which no registry serves.
// Only the members URLRouter calls: a shared router mapping "a/:name/b" formats to callbacks.
package com.usepropeller.routable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Router {

    public static abstract class RouterCallback {
        public abstract void run(Map<String, String> params);
    }

    public static class RouteNotFoundException extends RuntimeException {
        public RouteNotFoundException(String message) {
            super(message);
        }
    }

    private static final Router sRouter = new Router();

    private final Map<String, RouterCallback> mRoutes = new LinkedHashMap<String, RouterCallback>();
    private volatile Context mContext;

    public static Router sharedRouter() {
        return sRouter;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** A later map of the same format replaces the earlier callback. */
    public synchronized void map(String format, RouterCallback callback) {
        mRoutes.put(trimSlashes(format), callback);
    }

    /**
     * Runs the callback of the first format whose segments match the url's: same count, equal
     * literal segments, and each ":name" segment filling params[name] with the raw segment.
     */
    public void open(String url) {
        String[] given = trimSlashes(url).split("/", -1);
        RouterCallback callback = null;
        Map<String, String> params = null;
        synchronized (this) {
            for (Map.Entry<String, RouterCallback> route : mRoutes.entrySet()) {
                params = match(route.getKey().split("/", -1), given);
                if (params != null) {
                    callback = route.getValue();
                    break;
                }
            }
        }
        if (callback == null) {
            throw new RouteNotFoundException("No route found for url " + url);
        }
        callback.run(params);
    }

    /** Opens the url outside the app (browser or whatever handles it). */
    public void openExternal(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private static Map<String, String> match(String[] format, String[] given) {
        if (format.length != given.length) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < format.length; i++) {
            if (format[i].startsWith(":")) {
                params.put(format[i].substring(1), given[i]);
            } else if (!format[i].equals(given[i])) {
                return null;
            }
        }
        return params;
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }
}
