/*
 * Bean of one resource; resource_data stays raw JSON text, and any int type code is kept, not only
 * 1, 2 and 10.
 */
package com.bradelix.data;

/**
 * A resource of an instance: type 1 image, 2 video, 10 audio; resource_data is JSON with "content"/"source".
 */
public class Resource {
	private String resource_data;
	private int resource_type;

	public String getResource_data() {
		return resource_data;
	}

	public void setResource_data(String resource_data) {
		this.resource_data = resource_data;
	}

	public int getResource_type() {
		return resource_type;
	}

	public void setResource_type(int resource_type) {
		this.resource_type = resource_type;
	}

}
