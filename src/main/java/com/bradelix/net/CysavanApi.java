/*
 * Static HTTP client. getPublicParams builds fresh signing fields on every call. The auth methods
 * post them to /auth/sdk and keep a successful token in TOKEN for later signatures. postJsonString
 * posts any call from a new thread and hands parsed JSON to the main thread, while auth runs on
 * the caller's thread.
 */
package com.bradelix.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.bradelix.data.OauthModel;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.util.ChainMap;
import com.bradelix.utils.HttpUtil;
import com.bradelix.utils.MD5;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Client of the AR cloud server. Its base URL is the system property "ar.base_url". Every call
 * carries the public parameters: token, timestamp, nonce, signature (MD5 of token, timestamp and
 * nonce) and debug.
 */
public class CysavanApi {
	/**
	 * Empty until an auth succeeds; a null value is signed as empty.
	 */
	public static String TOKEN = "";

	static String baseUrl() {
		// Without the property set, calls go to the local address.
		return System.getProperty("ar.base_url", "http://127.0.0.1:8931");
	}

	public static HashMap<String, String> getPublicParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Seconds since the epoch.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		// A random UUID without dashes: 32 hex characters.
		String nonce = UUID.randomUUID().toString().replace("-", "");
		params.put("token", TOKEN == null ? "" : TOKEN);
		params.put("timestamp", timestamp);
		params.put("nonce", nonce);
		// Token, timestamp and nonce are joined with no separator before hashing, so token T,
		// timestamp S and nonce N sign as MD5(T + S + N).
		params.put("signature", MD5.Md5((TOKEN == null ? "" : TOKEN) + timestamp + nonce));
		params.put("debug", SnappPlugin.isDebug ? "1" : "0");
		return params;
	}

	/** A multipart body holding the public parameters. */
	public static MultipartEntity getPublicEntity() {
		// Each call makes a new timestamp, nonce and signature.
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> e : getPublicParams().entrySet()) {
			entity.addPart(e.getKey(), new StringBody(e.getValue(), ContentType.create("text/plain", StandardCharsets.UTF_8)));
		}
		return entity;
	}

	/** Auth with the app key and secret; the OauthModel, or null when the call fails. */
	public static Object startAuth(String appKey, String secret) {
		HashMap<String, String> params = getPublicParams();
		params.put("appKey", appKey);
		params.put("secret", secret);
		// Declared as Object, yet auth only ever returns an OauthModel or null.
		return auth(params);
	}

	/** Auth of this device and app; the OauthModel, or null when the call fails. */
	public static Object startAuth() {
		HashMap<String, String> params = getPublicParams();
		params.put("appName", SnappPlugin.appName);
		params.put("device", SnappPlugin.deviceInfo == null ? "" : SnappPlugin.deviceInfo);
		params.put("sid", SnappPlugin.SID_VALUE == null ? "" : SnappPlugin.SID_VALUE);
		return auth(params);
	}

	private static OauthModel auth(HashMap<String, String> params) {
		try {
			OauthModel model = JSON.parseObject(HttpUtil.postMethod(baseUrl() + "/auth/sdk", params), OauthModel.class);
			// A model with another retCode is still returned but leaves TOKEN unchanged, so
			// callers must check retCode themselves.
			if (model != null && "0".equals(model.getRetCode())) {
				TOKEN = model.getToken();
			}
			return model;
		} catch (Exception e) {
			// Any exception yields null.
			Log.e("CysavanApi", "auth failed", e);
			return null;
		}
	}

	/**
	 * Posts params with the public parameters to url on a worker thread; a JSON answer goes to
	 * callback on the main thread. Failures are logged.
	 */
	public static void postJsonString(AQuery aq, final String url, final ChainMap params, final CysavanCallback callback) {
		// Public fields are made on the calling thread, and caller params added after them replace
		// any with the same name.
		final HashMap<String, String> all = getPublicParams();
		if (params != null) {
			all.putAll(params.map());
		}
		new Thread() {
			public void run() {
				try {
					final String body = HttpUtil.postMethod(url, all);
					// A body that is not JSON throws here, so the callback never runs.
					final JSONObject json = new JSONObject(body);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.success(body, json);
						}
					});
				} catch (Exception e) {
					// Failures reach only the log; the callback is not told.
					Log.e("CysavanApi", "post " + url + " failed", e);
				}
			}
		}.start();
	}
}
