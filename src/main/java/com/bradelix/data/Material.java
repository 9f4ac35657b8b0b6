/*
 * Single id string, null until set, stored without checks.
 */
package com.bradelix.data;

/**
 * The recognized material (image) of an instance.
 */
public class Material {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
