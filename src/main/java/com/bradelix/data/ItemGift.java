/*
 * Bean of four strings. contents is kept as unparsed JSON text, and nothing here turns it into
 * Contents objects or checks imageURL or the ids.
 */
package com.bradelix.data;

/**
 * An instance as listed by the server: contents is a JSON array of Contents.
 */
public class ItemGift {
	private String contents;
	private String imageURL;
	private String imageID;
	private String id;

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getImageID() {
		return imageID;
	}

	public void setImageID(String imageID) {
		this.imageID = imageID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
