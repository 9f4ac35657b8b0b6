package com.cysavan.arview;

public class ARButton extends ARView {
	public interface ARViewTouchEventListener {
		public void onARViewTouchEventTouchDownInside();

		public void onARViewTouchEventTouchUpInside();
	}

	public ARViewTouchEventListener mARViewTouchEventListener = null;
	boolean isTouchIn = false;

	@Override
	public void destroy() {
		super.destroy();
		mARViewTouchEventListener = null;
	}

	/**
	 * Undoes the rotation about the offset, then tests against a box of scaleX·scale by
	 * scaleY·scale; edges count as outside. rotate is in degrees, as in ARState. With scaleX 2
	 * and scale 1, a point is inside when |pointX| < 1.
	 */
	public boolean isPointInside(float x, float y) {
		boolean bIsPointInside = false;
		double angle = Math.toRadians(state.rotate);

		// Rotate the point into the button's local frame
		float pointX = (float) ( (x - state.offsetX) * Math.cos(angle)
				+  (y - state.offsetY)
				* Math.sin(angle));
		float pointY = 
				(float) ((y - state.offsetY) * Math.cos(angle) - (x - state.offsetX) * Math.sin(angle));
		if (pointX > -(scaleX * state.scale) / 2.0f
				&& pointX < (scaleX * state.scale) / 2.0f
				&& pointY > -(scaleY * state.scale) / 2.0f
				&& pointY < (scaleY * state.scale) / 2.0f) {
			bIsPointInside = true;
		}
		return bIsPointInside;
	}

	@Override
	public void onTouchBegin(float x, float y) {
		if (bIsTouchEnable) {
			isTouchIn = isPointInside(x, y);
			if (isTouchIn) {
				mARViewTouchEventListener.onARViewTouchEventTouchDownInside();
			}
		}
	}

	@Override
	public void onTouchEnd(float x, float y) {
		if (bIsTouchEnable) {
			// The up event fires only if the matching down also landed inside.
			if (isPointInside(x, y) && isTouchIn == true) {
				isTouchIn = false;
				mARViewTouchEventListener.onARViewTouchEventTouchUpInside();
			}
		}
	}

	@Override
	public void onTouchMove(float x, float y) {
		if (bIsTouchEnable) {
			isPointInside(x, y);
		}
	}

	/**
	 * Registering a listener also turns touch handling on.
	 */
	public void setARViewTouchEventListener(
			ARViewTouchEventListener arViewTouchEventListener) {
		mARViewTouchEventListener = arViewTouchEventListener;
		bIsTouchEnable = true;
	}
}
