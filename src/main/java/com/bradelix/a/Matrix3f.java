/*
 * Nine floats in row-major order, m[r * 3 + c], filled directly by Quaternion.toRotationMatrix and
 * read through get.
 */
package com.bradelix.a;

/**
 * A 3x3 rotation matrix laid out for row vectors (v' = v * M): get(r, c) read into element
 * [r * 4 + c] gives the column-major matrix OpenGL and android.opengl.Matrix use.
 */
public class Matrix3f {
	final float[] m = new float[9];

	/** Element at row r, column c. */
	public float get(int r, int c) {
		return m[r * 3 + c];
	}
}
