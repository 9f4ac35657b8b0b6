/*
 * Bean of one content: a type string, a Property, a Data and localData, each null until set and
 * stored without checks.
 */
package com.bradelix.data;

/**
 * One content of an item: type names the widget class; data names the video.
 */
public class Contents {
	private String type;
	private Property property;
	private Data data;
	private String localData;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public String getLocalData() {
		return localData;
	}

	public void setLocalData(String localData) {
		this.localData = localData;
	}

	/**
	 * Static, so it can be built on its own; it carries the id and source pair of Video without a
	 * url.
	 */
	public static class Data {
		private String id;
		private String source;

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
	}
}
