/*
 * Wraps a string-to-string HashMap so entries can be added in one chained expression. map() hands
 * out the backing map itself, so changes made through it show here.
 */
package com.bradelix.utils;

import java.util.HashMap;

public class ChainMap {
	private HashMap<String, String> map;

	private ChainMap() {
		map = new HashMap<String, String>();
	}

	private ChainMap(String key, String value) {
		this();
		map.put(key, value);
	}

	public static ChainMap create() {
		return new ChainMap();
	}

	public static ChainMap create(String key, String value) {
		return new ChainMap(key, value);
	}

	public void clear() {
		map.clear();
	}

	public Object get(String key) {
		return map.get(key);
	}

	public HashMap<String, String> map() {
		return map;
	}

	/**
	 * Returning this lets calls chain, e.g. create("a","1").put("b","2").
	 */
	public ChainMap put(String key, String value) {
		map.put(key, value);
		return this;
	}

}
