/*
 * Mutable bean of four strings, each null until its setter runs. Setters store values unchecked,
 * and nothing here opens or checks the files the paths name.
 */
package com.bradelix.data;

/**
 * A tracker target on disk: its image, key and json files.
 */
public class ARTarget {
	private String targetID;
	private String imagePath;
	private String keyPath;
	private String jsonPath;

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetID) {
		this.targetID = targetID;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	public void setJsonPath(String jsonPath) {
		this.jsonPath = jsonPath;
	}

}
