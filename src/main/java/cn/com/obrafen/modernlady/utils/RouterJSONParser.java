/*
 * Turns a JSON string into RouterData with Gson; if parsing throws, it prints the stack trace and
 * returns null.
 */
package cn.com.obrafen.modernlady.utils;

import cn.com.obrafen.modernlady.datasource.RouterData;

import com.google.gson.Gson;

public class RouterJSONParser {

	public static RouterData parseJSON(String jsonString) {
		Gson gson = new Gson();
		RouterData routerData = null;
		try {
			routerData = gson.fromJson(jsonString, RouterData.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routerData;
	}
}
