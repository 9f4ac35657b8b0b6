/*
 * Holds one item's image, creator, title, two counters, an id and a linked Video, each read and
 * written through a getter and setter pair with no checks. No constructor sets anything, so the
 * string fields and the video stay null and both counts stay zero until a setter runs.
 */
package com.bradelix.data;

public class Instances {
	private String imageID;
	private String imageURL;
	private String createrID;
	private String createrName;
	private String title;
	private int likeCount;
	private int recoCount;
	private String id;
	
	/**
	 * setVideo stores the given object itself, so changes made through getVideo are seen wherever
	 * that Video is held.
	 */
	private Video video;

	public String getCreaterID() {
		return createrID;
	}
	
	public void setCreaterID(String createrID) {
		this.createrID = createrID;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getImageID() {
		return imageID;
	}
	
	public void setImageID(String imageID) {
		this.imageID = imageID;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	
	public int getLikeCount() {
		return likeCount;
	}
	
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	
	public int getRecoCount() {
		return recoCount;
	}
	
	public void setRecoCount(int recoCount) {
		this.recoCount = recoCount;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Video getVideo() {
		return video;
	}
	
	public void setVideo(Video video) {
		this.video = video;
	}

	
}
