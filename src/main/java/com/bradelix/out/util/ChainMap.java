/*
 * Wraps a string-to-string HashMap whose put returns the same object, so entries can be added in
 * one chained expression that starts from create.
 */
package com.bradelix.out.util;

import java.util.HashMap;

public class ChainMap {
	private HashMap<String, String> map = new HashMap<String, String>();
	private ChainMap() {
	}
	private ChainMap(String key, String value) {
		this();
		map.put(key, value);
	}
	
	public static ChainMap create(){
		return new ChainMap();
	}
	public static ChainMap create(String key, String value){
		return new ChainMap(key, value);
	}
	
	public void clear(){
		map.clear();
	}
	public Object get(String key) {
		return map.get(key);
	}
	/**
	 * Returns the live backing map, not a copy, so changes made through it show up here.
	 */
	public HashMap<String, String> map() {
		return map;
	}
	
	public ChainMap put(String key, String value) {
		map.put(key, value);
		return this;
	}
}
