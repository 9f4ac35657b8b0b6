/*
 * Static helpers for a connectivity check, dp-to-pixel conversion, and lookup of layouts and view
 * ids by resource name instead of R constants.
 */
package com.bradelix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Views and resources looked up by name in the app package.
 */
public class AppCommonUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, or one that is not yet connected, the result is also false.
		return info != null && info.isConnected();
	}

	public static int dip2px(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 =
		// 5.0, so 5 pixels, where plain truncation would give 4.
		return (int) (dip * density + 0.5f);
	}

	/** Inflates the layout of that name; null when there is none. */
	public static View findViewByLayoutName(Context context, String layoutName) {
		int id = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
		// getIdentifier returns 0 when no resource has that name.
		if (id == 0) {
			return null;
		}
		// Inflated without a parent, so the root's layout params are not applied until it is added
		// to one.
		return LayoutInflater.from(context).inflate(id, null);
	}

	/** The view with the id of that name inside parent; null when there is none. */
	public static View findViewByIdName(Context context, String idName, View parent) {
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		if (id == 0 || parent == null) {
			return null;
		}
		return parent.findViewById(id);
	}
}
