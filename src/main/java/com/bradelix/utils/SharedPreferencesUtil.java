/*
 * Thin wrapper over one private SharedPreferences file named by NAME, opened through the context
 * held by SnappPlugin.
 */
package com.bradelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradelix.out.SnappPlugin;

/**
 * The SDK's preferences, in the context given to SnappPlugin.init.
 */
public class SharedPreferencesUtil {
	private static final String NAME = "snapp_sdk";
	private final SharedPreferences preferences;

	public SharedPreferencesUtil() {
		// SnappPlugin must already hold a context, because the constructor reads it at once.
		preferences = SnappPlugin.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The saved value, or "" when none. */
	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public void saveString(String key, String value) {
		// apply writes to disk in the background, and the new value is readable at once.
		preferences.edit().putString(key, value).apply();
	}

	public void saveLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
}
