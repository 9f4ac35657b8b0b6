/*
 * Builds direct, native-byte-order NIO buffers of vertex, index or raw data for OpenGL calls. Each
 * is left at position 0, so GL reads from the start.
 */
package com.bradelix.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Direct, native-order buffers for GL calls.
 */
public class GraphicsUtil {

	/**
	 * The values as floats: every caller hands the result to GL as GL_FLOAT.
	 */
	public static Buffer makeDoubleBuffer(double[] array) {
		// Four bytes per element, since each double is narrowed to a float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (double v : array) {
			buffer.put((float) v);
		}
		// Without this rewind the position would sit at the end after the puts, and GL would read
		// nothing.
		buffer.position(0);
		return buffer;
	}

	public static FloatBuffer makeFloatBuffer(float[] array) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(array);
		buffer.position(0);
		return buffer;
	}

	/**
	 * The indices as shorts, read by GL as GL_UNSIGNED_SHORT.
	 */
	public static Buffer makeByteBuffer(short[] array) {
		// Two bytes per short index.
		ShortBuffer buffer = ByteBuffer.allocateDirect(array.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(array);
		buffer.position(0);
		return buffer;
	}

	public static ByteBuffer makeByteBuffer(int size) {
		// Left at position 0 and zero-filled for the caller to write into.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}
}
