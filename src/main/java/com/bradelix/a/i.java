package com.bradelix.a;

/**
 * A 3-component vector (x, y, z as i, j, k).
 */
public class i {
	public float i;
	public float j;
	public float k;

	public i(float x, float y, float z) {
		this.i = x;
		this.j = y;
		this.k = z;
	}
}
