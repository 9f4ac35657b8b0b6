/*
 * Gets a video's URL by posting source and id, together with the shared public parameters, to the
 * server's /video/url path, then reading the "url" field of the JSON reply.
 */
package com.bradelix.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradelix.utils.HttpUtil;

import java.util.HashMap;

/**
 * Asks the AR cloud server for the playable URL of a video. Blocks; call it off the main thread.
 */
public class GetVedioUrl {

	/** The URL, or null when the server has none or cannot be reached. */
	public static String getVedioUrl(String source, String id) {
		HashMap<String, String> params = CysavanApi.getPublicParams();
		// A null source or id is sent as an empty form field.
		params.put("source", source == null ? "" : source);
		params.put("id", id == null ? "" : id);
		try {
			JSONObject json = JSON.parseObject(HttpUtil.postMethod(CysavanApi.baseUrl() + "/video/url", params));
			return json == null ? null : json.getString("url");
		} catch (Exception e) {
			Log.e("GetVedioUrl", "no url for " + source + "_" + id, e);
			return null;
		}
	}
}
