/*
 * Two static helpers for string maps. One URL-decodes every value into a new map; the other logs
 * each entry at debug level between start and end marker lines.
 */
package cn.com.obrafen.modernlady.utils;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MapUtils {

	public static Map<String, String> decodeMap(Map<String, String> map) {
		Map<String, String> decodedMap = new HashMap<String, String>();
		for (String key : map.keySet()) {
			try {
				// Values are decoded as UTF-8 form encoding, so "a%20b+c" becomes "a b c"; keys
				// are copied unchanged and the input map is not modified. Uri.decode is used only
				// if UTF-8 is reported as unsupported.
				decodedMap.put(key, URLDecoder.decode(map.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				decodedMap.put(key, Uri.decode(map.get(key)));
			}
		}
		return decodedMap;
	}

	public static void showMapContent(String classNameTag, Map<String, String> map) {
		Log.d(classNameTag, "------ map start ------");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Log.d(classNameTag, "key=" + entry.getKey() + ", value=" + entry.getValue());
		}
		Log.d(classNameTag, "------ map end ------");
	}
}
