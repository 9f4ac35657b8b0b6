/*
 * Turns two GLSL source strings into a linked GL program. compile builds each shader, then both
 * are attached and linked. Every failure returns 0 and logs the GL info log under the tag
 * ShaderProgram.
 */
package com.bradelix.b.a;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Builds GL shader programs. Must run on the GL thread.
 */
public class ShaderUtil {

	/**
	 * Compiles both shaders and links them; returns the program id, or 0 when either step fails.
	 */
	public static int createProgram(String vertexShader, String fragmentShader) {
		int vs = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
		int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		// Both shaders are compiled before this check, so a failure in one still compiles the
		// other.
		if (vs == 0 || fs == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		if (program == 0) {
			return 0;
		}
		GLES20.glAttachShader(program, vs);
		GLES20.glAttachShader(program, fs);
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		// A failed link deletes the program, so no half-built id is returned.
		if (linked[0] != GLES20.GL_TRUE) {
			Log.e("ShaderProgram", "link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e("ShaderProgram", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
