/*
 * Unit quaternions for rotations: the constructor normalizes every value it is given, so each
 * factory and slerp returns a unit result. fromAxisAngle and fromRotationMatrix build one, slerp
 * blends two, and toRotationMatrix writes one into a Matrix3f whose layout fromRotationMatrix
 * reads back, so the two round-trip.
 */
package com.bradelix.a;

/**
 * A unit rotation quaternion (w, x, y, z).
 */
public class Quaternion {
	float w = 1, x, y, z;

	Quaternion(float w, float x, float y, float z) {
		float n = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		// A zero length cannot be normalized; the early return leaves w = 1 and x = y = z = 0, the
		// identity.
		if (n == 0) {
			this.w = 1;
			return;
		}
		this.w = w / n;
		this.x = x / n;
		this.y = y / n;
		this.z = z / n;
	}

	/** Rotation by rad radians about axis (right-handed, the sense of Matrix.setRotateM). */
	public static Quaternion fromAxisAngle(float rad, Vector3f axis) {
		float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
		if (len == 0) {
			return new Quaternion(1, 0, 0, 0);
		}
		// Dividing by len normalizes the axis: rad = pi about (0, 0, 2) gives s = sin(pi/2) / 2 =
		// 0.5 and the quaternion (0, 0, 0, 1).
		float s = (float) Math.sin(rad / 2) / len;
		return new Quaternion((float) Math.cos(rad / 2), axis.x * s, axis.y * s, axis.z * s);
	}

	/**
	 * Spherical interpolation: t 0 gives from, 1 gives to, along the shorter arc.
	 */
	public static Quaternion slerp(Quaternion from, Quaternion to, float t) {
		float cos = from.w * to.w + from.x * to.x + from.y * to.y + from.z * to.z;
		float sign = 1;
		// q and -q are the same rotation; flipping the sign of to when the dot product is negative
		// takes the shorter arc.
		if (cos < 0) {
			cos = -cos;
			sign = -1;
		}
		float k0, k1;
		// Near-parallel inputs make sin(angle) almost zero, so a plain linear blend is used
		// instead; the constructor renormalizes it.
		if (cos > 0.9995f) {
			k0 = 1 - t;
			k1 = t;
		} else {
			float angle = (float) Math.acos(cos);
			float sin = (float) Math.sin(angle);
			k0 = (float) Math.sin((1 - t) * angle) / sin;
			k1 = (float) Math.sin(t * angle) / sin;
		}
		k1 *= sign;
		return new Quaternion(from.w * k0 + to.w * k1, from.x * k0 + to.x * k1,
				from.y * k0 + to.y * k1, from.z * k0 + to.z * k1);
	}

	/**
	 * The rotation whose matrix toRotationMatrix() reads back as these rows (m00 m01 m02 / m10 ... / m20 ...).
	 */
	public static Quaternion fromRotationMatrix(float m00, float m01, float m02, float m10, float m11, float m12,
			float m20, float m21, float m22) {
		// The rows given are those of toRotationMatrix() (row-vector layout); the rotation R is its transpose.
		float r00 = m00, r01 = m10, r02 = m20;
		float r10 = m01, r11 = m11, r12 = m21;
		float r20 = m02, r21 = m12, r22 = m22;
		// Branching on the largest of the trace and the diagonal entries keeps s well away from
		// zero; the identity gives trace 3, s = 4, w = 1 and x = y = z = 0.
		float trace = r00 + r11 + r22;
		if (trace > 0) {
			float s = (float) Math.sqrt(trace + 1) * 2;
			return new Quaternion(0.25f * s, (r21 - r12) / s, (r02 - r20) / s, (r10 - r01) / s);
		} else if (r00 > r11 && r00 > r22) {
			float s = (float) Math.sqrt(1 + r00 - r11 - r22) * 2;
			return new Quaternion((r21 - r12) / s, 0.25f * s, (r01 + r10) / s, (r02 + r20) / s);
		} else if (r11 > r22) {
			float s = (float) Math.sqrt(1 + r11 - r00 - r22) * 2;
			return new Quaternion((r02 - r20) / s, (r01 + r10) / s, 0.25f * s, (r12 + r21) / s);
		} else {
			float s = (float) Math.sqrt(1 + r22 - r00 - r11) * 2;
			return new Quaternion((r10 - r01) / s, (r02 + r20) / s, (r12 + r21) / s, 0.25f * s);
		}
	}

	/** The rotation matrix, in the row-vector layout of Matrix3f. */
	public Matrix3f toRotationMatrix() {
		Matrix3f res = new Matrix3f();
		float xx = x * x, yy = y * y, zz = z * z;
		float xy = x * y, xz = x * z, yz = y * z, wx = w * x, wy = w * y, wz = w * z;
		// R (column vectors), stored transposed.
		float[] r = {
				1 - 2 * (yy + zz), 2 * (xy - wz), 2 * (xz + wy),
				2 * (xy + wz), 1 - 2 * (xx + zz), 2 * (yz - wx),
				2 * (xz - wy), 2 * (yz + wx), 1 - 2 * (xx + yy) };
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				res.m[row * 3 + col] = r[col * 3 + row];
			}
		}
		return res;
	}
}
