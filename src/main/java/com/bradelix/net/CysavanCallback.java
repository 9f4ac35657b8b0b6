/*
 * Base for answers to a JSON request. success is package-private, so only code in com.bradelix.net
 * can trigger onSuccess.
 */
package com.bradelix.net;

import org.json.JSONObject;

/**
 * Answer of CysavanApi.postJsonString, called on the main thread with the body and its JSON.
 */
public abstract class CysavanCallback {
	protected abstract void onSuccess(String msg, JSONObject data);

	void success(String msg, JSONObject data) {
		onSuccess(msg, data);
	}
}
