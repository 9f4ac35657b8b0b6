/*
 * Blocking HTTP POST helper on the Apache HttpClient. Every call builds its own client and shuts
 * its connections down afterwards.
 */
package com.bradelix.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Posts params as a UTF-8 form to url and returns the response body.
	 */
	public static String postMethod(String url, HashMap<String, String> params) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// A null map posts an empty form.
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = client.execute(post);
			// The body is returned whatever the status code; an error status comes back as text
			// and is not thrown.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// Runs in finally, so the connections are released even when execute or reading the
			// body throws; the client is never reused.
			client.getConnectionManager().shutdown();
		}
	}
}
