/*
 * Mutable public fields with no checks; fromAxisAngle reads them directly.
 */
package com.bradelix.a;

/**
 * A 3-component vector.
 */
public class Vector3f {
	public float x;
	public float y;
	public float z;

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
