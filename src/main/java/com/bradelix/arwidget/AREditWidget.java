/*
 * Adds an edit overlay to a widget: a scale handle at the bottom-right corner and three dots at
 * the other corners. While editing is on, dragging inside the hit box moves the pose, dragging the
 * handle rotates and scales it about its centre, and a two-finger gesture does the same.
 * onTouchBegin records the pose and control scales, and onTouchMove and gestureRotateAndScale
 * apply changes relative to them. The handle and dots are scaled inversely to the pose.
 */
package com.bradelix.arwidget;

import com.bradelix.aranimation.ARState;
import com.bradelix.arview.ARView;

import javax.microedition.khronos.opengles.GL10;

public class AREditWidget extends ARWidget {
	public ARView arEditButton;
	public ARState arEditButtonState;
	public ARView[] arPoints = new ARView[3];
	public ARState[] arPointsStates = new ARState[3];

	/**
	 * Whether the handle and dots show and touches edit the pose; setEditOn keeps the flag and
	 * visibility in step.
	 */
	boolean editOn = true;

	/**
	 * Baselines captured at touch begin, so moves apply changes relative to them instead of adding
	 * up each frame.
	 */
	float preRotate;
	float preScale;
	float preEditButtonScale;
	float preEditDistance;
	float preEditRotate;

	String rootPath = "sdcard/.oppoar/theme/editor/";

	/**
	 * Half-height of the hit box in widget units; the half-width is fixed at 1.
	 */
	public float editHeightScale = 1.0f;

	@Override
	public void gestureRotateAndScale(float rotate, float scale) {
		if (isEditOn()) {
			super.gestureRotateAndScale(rotate, scale);
			// While the handle is being dragged, the pinch gesture is ignored.
			if (!isTouchInsideEditButton) {
				this.pose.rotate = preRotate + rotate;
				this.pose.scale = preScale * scale;
				// Keeps rotation within -180..180: 170 plus 30 gives 200, wrapped to -160.
				if (this.pose.rotate < -180) {
					this.pose.rotate += 360;
				}
				if (this.pose.rotate > 180) {
					this.pose.rotate -= 360;
				}
				// Controls shrink by the factor the pose grows: a handle at 0.15 with scale 2
				// becomes 0.075.
				arEditButton.state.scale = preEditButtonScale / scale;
				for (int i = 0; i < 3; i++) {
					arPoints[i].state.scale = prePointScale / scale;
				}
			}
		}
	}

	public boolean isEditOn() {
		return editOn;
	}

	public boolean isPointInside(float dx, float dy) {
		if (-1 < dx && dx < 1 && -editHeightScale < dy && dy < editHeightScale) {
			return true;
		}
		return false;
	}

	/**
	 * Square of half-size editButtonScale centred on the corner (1, -editHeightScale); with height
	 * 1, point (1.1, -0.9) maps to (0.1, 0.1) and hits.
	 */
	public boolean isPointInsideEditButton(float dx, float dy) {
		if (-editButtonScale < dx - 1 && dx - 1 < editButtonScale
				&& -editButtonScale < dy + editHeightScale
				&& dy + editHeightScale < editButtonScale) {
			return true;
		}
		return false;
	}

	float[] preTouchPoint = new float[2];
	/**
	 * Hit half-size of the handle, larger than its drawn scale of 0.15.
	 */
	float editButtonScale = 0.25f;
	/**
	 * Reset from the first dot's scale at each touch begin; all three dots share it.
	 */
	float prePointScale = 0.1f;

	@Override
	public void onCreate() {
		this.arEditButton = new ARView();
		this.arEditButton.addTextureName(rootPath + "scale_btn.png");

		ARState arState = new ARState();
		arState.rotate = 0;
		arState.scale = 0.15f;
		arState.offsetX = 1.0f;
		arState.offsetY = -1.0f;
		arState.offsetZ = 0.02f;
		// A saved handle state replaces these defaults, and the same test switches the dots to
		// arPointsStates, so both must be set together.
		if (arEditButtonState == null) {
			arEditButton.state = arState;
		} else {
			arEditButton.state = arEditButtonState;
		}

		this.arPoints[0] = new ARView();
		this.arPoints[0].addTextureName(rootPath + "dot.png");
		arState = new ARState();
		arState.rotate = 0;
		arState.scale = 0.08f;
		arState.offsetX = -1.0f;
		arState.offsetY = -1.0f;
		arState.offsetZ = 0.02f;
		if (arEditButtonState == null) {
			this.arPoints[0].state = arState;
		} else {
			this.arPoints[0].state = arPointsStates[0];
		}

		this.arPoints[1] = new ARView();
		this.arPoints[1].addTextureName(rootPath + "dot.png");
		arState = new ARState();
		arState.rotate = 0;
		arState.scale = 0.08f;
		arState.offsetX = -1.0f;
		arState.offsetY = 1.0f;
		arState.offsetZ = 0.02f;
		if (arEditButtonState == null) {
			this.arPoints[1].state = arState;
		} else {
			this.arPoints[1].state = arPointsStates[1];
		}

		this.arPoints[2] = new ARView();
		this.arPoints[2].addTextureName(rootPath + "dot.png");
		arState = new ARState();
		arState.rotate = 0;
		arState.scale = 0.08f;
		arState.offsetX = 1.0f;
		arState.offsetY = 1.0f;
		arState.offsetZ = 0.02f;
		if (arEditButtonState == null) {
			this.arPoints[2].state = arState;
		} else {
			this.arPoints[2].state = arPointsStates[2];
		}

		super.onCreate();
		this.addSubARView(arEditButton);
		this.addSubARView(arPoints[0]);
		this.addSubARView(arPoints[1]);
		this.addSubARView(arPoints[2]);
		// Whether the controls start visible depends on isEditor.
		setEditOn(isEditor);
	}

	boolean isTouchInside = false;
	boolean isTouchInsideEditButton = false;

	@Override
	public void onTouchBegin() {
		super.onTouchBegin();
		if (isEditOn()) {
			if (isPointInsideEditButton(intersectionPoint[0],
					intersectionPoint[1])) {
				isTouchInsideEditButton = true;

				// Distance and angle from originalPoint to the pose centre, the baseline
				// onTouchMove compares against.
				float dx = this.pose.offsetX - originalPoint[0];
				float dy = this.pose.offsetY - originalPoint[1];
				preEditDistance = (float) Math.sqrt(dx * dx + dy * dy);
				preEditRotate = (float) Math.toDegrees(Math.atan2(dy, dx));
				preRotate = this.pose.rotate;
				preScale = this.pose.scale;
				preEditButtonScale = arEditButton.state.scale;
				prePointScale = arPoints[0].state.scale;
			} else {
				if (isPointInside(intersectionPoint[0], intersectionPoint[1])) {
					isTouchInside = true;
					// Offset from originalPoint to the pose, kept fixed during the drag so the
					// widget follows the touch.
					preTouchPoint[0] = this.pose.offsetX - originalPoint[0];
					preTouchPoint[1] = this.pose.offsetY - originalPoint[1];
				}
				// Baselines refresh even for touches outside the box, so a following pinch starts
				// from the current pose.
				preRotate = this.pose.rotate;
				preScale = this.pose.scale;
				preEditButtonScale = arEditButton.state.scale;
				prePointScale = arPoints[0].state.scale;
			}
		}
	}

	@Override
	public void onTouchEnd() {
		super.onTouchEnd();
		if (isEditOn()) {
			isTouchInside = false;
			isTouchInsideEditButton = false;
		}
	}

	@Override
	public void onTouchMove() {
		super.onTouchMove();
		if (isEditOn()) {
			if (isTouchInsideEditButton) {

				float dx = this.pose.offsetX - originalPoint[0];
				float dy = this.pose.offsetY - originalPoint[1];
				float distance = (float) Math.sqrt(dx * dx + dy * dy);
				float rotate = (float) Math.toDegrees(Math.atan2(dy, dx));
				// Rotation follows the change in angle: starting at 30 degrees with pose rotate
				// 10, moving to 60 gives 40.
				this.pose.rotate = rotate + preRotate - preEditRotate;
				// Scale follows the distance ratio: going from 1 to 2 doubles the pose and halves
				// the handle and dots.
				this.pose.scale = preScale * distance / preEditDistance;
				if (this.pose.rotate < -180) {
					this.pose.rotate += 360;
				}
				if (this.pose.rotate > 180) {
					this.pose.rotate -= 360;
				}
				arEditButton.state.scale = preEditButtonScale
						/ (distance / preEditDistance);
				for (int i = 0; i < 3; i++) {
					arPoints[i].state.scale = prePointScale
							/ (distance / preEditDistance);
				}

			} else if (isTouchInside) {
				this.pose.offsetX = originalPoint[0] + preTouchPoint[0];
				this.pose.offsetY = originalPoint[1] + preTouchPoint[1];
			}
		}

	}

	@Override
	public void onWidgetCreate() {
	}

	@Override
	public void onWidgetDestroy() {
	}

	@Override
	public void onWidgetDetected() {
		if (this.isEditor)
			setEditOn(true);
	}

	@Override
	public void onWidgetDisappear() {
		if (this.isEditor)
			setEditOn(false);
	}

	@Override
	public void render(GL10 gl) {
		super.render(gl);
	}

	public void setEditOn(boolean editOn) {
		if (editOn) {
			arEditButton.setbIsHidden(false);
			for (int i = 0; i < 3; i++) {
				arPoints[i].setbIsHidden(false);
			}
		} else {
			arEditButton.setbIsHidden(true);
			for (int i = 0; i < 3; i++) {
				arPoints[i].setbIsHidden(true);
			}
		}
		this.editOn = editOn;
	}
}
