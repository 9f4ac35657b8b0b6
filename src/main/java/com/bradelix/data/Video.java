/*
 * Mutable bean; url is null until set, so a reader must handle a video whose URL is not yet known.
 */
package com.bradelix.data;

/**
 * A video: its id at its source, and its URL once known.
 */
public class Video {
	private String id;
	private String source;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
