/*
 * Two-string bean, filled either by the two-argument constructor or by the setters.
 */
package com.bradelix.data;

/**
 * What a recognition gives the host: the URL found and the recognition type.
 */
public class RecoData {
	private String url;
	private String type;

	/**
	 * Leaves url and type null until the setters run.
	 */
	public RecoData() {
	}

	public RecoData(String url, String type) {
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
