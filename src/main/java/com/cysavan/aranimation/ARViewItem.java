/*
 * Plain holder for one AR item's settings: a type string, touch and animation flags, texture
 * names, an ARAnimation and a current ARState, each read and written through a getter and setter
 * with no checks.
 */
package com.cysavan.aranimation;

import java.util.ArrayList;

public class ARViewItem {
	public ARState getArState() {
		return arState;
	}

	public boolean isAnimationEnable() {
		return animationEnable;
	}

	public boolean isTouchEnable() {
		return touchEnable;
	}

	public void setAnimationEnable(boolean animationEnable) {
		this.animationEnable = animationEnable;
	}

	public void setArState(ARState arState) {
		this.arState = arState;
	}

	public void setTouchEnable(boolean touchEnable) {
		this.touchEnable = touchEnable;
	}

	/**
	 * Until set, the flags are false and the references null; setters store the given objects
	 * without copying them.
	 */
	private String type;
	private boolean touchEnable;
	private ArrayList<String> textureNames;
	private ARAnimation arAnimation;
	private boolean animationEnable;
	private ARState arState;

	public ARAnimation getArAnimation() {
		return arAnimation;
	}

	public ArrayList<String> getTextureNames() {
		return textureNames;
	}

	public String getType() {
		return type;
	}

	public void setArAnimation(ARAnimation arAnimation) {
		this.arAnimation = arAnimation;
	}

	public void setTextureNames(ArrayList<String> textureNames) {
		this.textureNames = textureNames;
	}

	public void setType(String type) {
		this.type = type;
	}
}
