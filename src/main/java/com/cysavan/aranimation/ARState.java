/*
 * Holds one keyframe of an animated item: offsets, an angle in degrees about the axis (x, y, z),
 * scale, alpha, the frame count to the next keyframe, a texture index and optional vertex and
 * texture-coordinate lists. ARAnimation calls slerpARState on each frame to blend two neighbouring
 * keyframes by a weight from 0 to 1. Rotation is derived lazily: getQuaternion builds and caches a
 * value from rotate and the axis, and getRotateMatrix expands that into a cached 4x4 array.
 */
package com.cysavan.aranimation;

import com.bradelix.a.b;
import com.bradelix.a.f;
import com.bradelix.a.h;

import java.util.ArrayList;
import java.util.List;

public class ARState {
	public float offsetX;
	public float offsetY;
	public float offsetZ;
	public f quaternion = null;
	public float rotate;
	public float scale;
	public float alpha;
	public float x;
	public float y;
	public float z;
	public float[] rotationMatrix = null;
	public int step;
	public int textureIndex;
	public List<Float> vertice = new ArrayList<Float>();
	public List<Float> texCoord = new ArrayList<Float>();

	/**
	 * Defaults give an unscaled, opaque state with axis (0, 0, 1) and one step per segment.
	 */
	public ARState() {
		offsetX = 0.0f;
		offsetY = 0.0f;
		offsetZ = 0.0f;
		rotate = 0.0f;
		scale = 1.0f;
		alpha = 1.0f;
		rotate = 0.0f;
		x = 0.0f;
		y = 0.0f;
		z = 1.0f;
		step = 1;
		textureIndex = 0;
	}

	/**
	 * Copies the numeric fields but shares the same vertice and texCoord lists, so edits through
	 * either state show in both; quaternion and rotationMatrix are not copied and are rebuilt on
	 * first use.
	 */
	public ARState(ARState another) {
		offsetX = another.offsetX;
		offsetY = another.offsetY;
		offsetZ = another.offsetZ;
		rotate = another.rotate;
		scale = another.scale;
		alpha = another.alpha;
		rotate = another.rotate;
		x = another.x;
		y = another.y;
		z = another.z;
		step = another.step;
		textureIndex = another.textureIndex;
		vertice = another.vertice;
		texCoord = another.texCoord;
	}

	/**
	 * Blends offsets, rotate, scale and alpha linearly; weight 0.25 from offsetX 0 to 8 gives 2.
	 * The result keeps the constructor defaults for axis, step and textureIndex, so callers set
	 * textureIndex themselves.
	 */
	public static ARState slerpARState(ARState startState, ARState endState,
			float weight) {
		ARState tempState = new ARState();
		tempState.offsetX = (1 - weight) * startState.offsetX
				+ weight * endState.offsetX;
		tempState.offsetY = (1 - weight) * startState.offsetY
				+ weight * endState.offsetY;
		tempState.offsetZ = (1 - weight) * startState.offsetZ
				+ weight * endState.offsetZ;
		tempState.rotate = (1 - weight) * startState.rotate + weight
				* endState.rotate;
		tempState.scale = (1 - weight) * startState.scale + weight
				* endState.scale;
		tempState.alpha = (1 - weight) * startState.alpha + weight
				* endState.alpha;
		// Set directly from both keyframes' quaternions, so getRotateMatrix on the result uses
		// this value rather than the default rotate and axis.
		tempState.quaternion = f.a(startState.getQuaternion(), endState.getQuaternion(),
				weight);

		// Reads the first 12 entries of each list, so a non-empty list must hold at least 12; if
		// either is empty the result has no vertices.
		if (startState.vertice.size() > 0 && endState.vertice.size() > 0) {
			for (int i = 0; i < 12; i++) {
				tempState.vertice.add((1 - weight)
						* startState.vertice.get(i) + weight
						* endState.vertice.get(i));
			}
		}

		// Same rule with 8 texture-coordinate entries.
		if (startState.texCoord.size() > 0 && endState.texCoord.size() > 0) {
			for (int i = 0; i < 8; i++) {
				tempState.texCoord.add((1 - weight)
						* startState.texCoord.get(i) + weight
						* endState.texCoord.get(i));
			}
		}

		return tempState;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public float getOffsetZ() {
		return offsetZ;
	}

	/**
	 * Built on first call from rotate in radians (90 becomes about 1.5708) and the axis, then
	 * kept; later changes to rotate, x, y or z do not affect it.
	 */
	public f getQuaternion() {
		if (quaternion == null) {
			quaternion = f.a(rotate / 180.0f * (float) Math.PI, new h(x, y, z));
		}
		return quaternion;
	}

	public float getRotate() {
		return rotate;
	}

	/**
	 * Built once and cached: the nine values rotation.a(i, j) for i, j in 0..2 go to slot 4i+j,
	 * slots 3, 7, 11, 12, 13 and 14 are 0 and slot 15 is 1.
	 */
	public float[] getRotateMatrix() {
		if (rotationMatrix == null) {
			rotationMatrix = new float[16];
			b rotation = getQuaternion().a();
			rotationMatrix[0] = rotation.a(0, 0);
			rotationMatrix[1] = rotation.a(0, 1);
			rotationMatrix[2] = rotation.a(0, 2);
			rotationMatrix[3] = 0.0f;

			rotationMatrix[4] = rotation.a(1, 0);
			rotationMatrix[5] = rotation.a(1, 1);
			rotationMatrix[6] = rotation.a(1, 2);
			rotationMatrix[7] = 0.0f;

			rotationMatrix[8] = rotation.a(2, 0);
			rotationMatrix[9] = rotation.a(2, 1);
			rotationMatrix[10] = rotation.a(2, 2);
			rotationMatrix[11] = 0.0f;

			rotationMatrix[12] = 0.0f;
			rotationMatrix[13] = 0.0f;
			rotationMatrix[14] = 0.0f;
			rotationMatrix[15] = 1.0f;
		}
		return rotationMatrix;

	}

	public float getScale() {
		return scale;
	}

	public int getStep() {
		return step;
	}

	public List<Float> getTexCoord() {
		return texCoord;
	}

	public int getTextureIndex() {
		return textureIndex;
	}

	public List<Float> getVertice() {
		return vertice;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public void setOffsetZ(float offsetZ) {
		this.offsetZ = offsetZ;
	}

	public void setRotate(float rotate) {
		this.rotate = rotate;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setTexCoord(List<Float> texCoord) {
		this.texCoord = texCoord;
	}

	public void setTextureIndex(int textureIndex) {
		this.textureIndex = textureIndex;
	}

	public void setVertice(List<Float> vertice) {
		this.vertice = vertice;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}
}
