/*
 * Two argument-free callbacks, so a listener learns only press and release.
 */
package com.bradelix.arview;

/**
 * Told when a touchable AR view is pressed and released.
 */
public interface ARViewTouchEventListener {
	void onTouchDown();

	void onTouchUp();
}
