/*
 * Bean of a content's display settings: the pose as an ARState, an audio path, a list of
 * ARViewItem sub views and the theme and template ids. Every field is null until set and stored as
 * given.
 */
package com.bradelix.data;

import com.bradelix.aranimation.ARState;
import com.bradelix.aranimation.ARViewItem;
import java.util.List;

/**
 * Display property of a content: its pose, sound, sub views and theme/template folders.
 */
public class Property {
	private ARState arState;
	private String audioPath;
	/**
	 * The list is stored by reference, not copied.
	 */
	private List<ARViewItem> subviews;
	private String themeID;
	private String templateID;

	public ARState getArState() {
		return arState;
	}

	public void setArState(ARState arState) {
		this.arState = arState;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public List<ARViewItem> getSubviews() {
		return subviews;
	}

	public void setSubviews(List<ARViewItem> subviews) {
		this.subviews = subviews;
	}

	public String getThemeID() {
		return themeID;
	}

	public void setThemeID(String themeID) {
		this.themeID = themeID;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

}
