package com.bradelix.a;

/**
 * A 3x3 rotation matrix laid out for row vectors (v' = v * M): a(r, c) read into element
 * [r * 4 + c] gives the column-major matrix OpenGL and android.opengl.Matrix use.
 */
public class b {
	final float[] m = new float[9];

	/** Element at row r, column c. */
	public float a(int r, int c) {
		return m[r * 3 + c];
	}
}
