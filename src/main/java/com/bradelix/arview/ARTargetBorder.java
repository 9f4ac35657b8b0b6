/*
 * Draws a solid magenta (1, 0, 1, 1) line loop around the square from -1 to 1 in the parent's
 * model-view space, using a one-colour program compiled in initAllShaders. initRendering wraps
 * linef in a float buffer and sets bIsInitialed. render draws the four corners from that buffer
 * without applying the view's own offset, rotation or scale.
 */
package com.bradelix.arview;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bradelix.b.a.ShaderUtil;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.utils.GraphicsUtil;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARTargetBorder extends ARView {

	protected int PureColorShaderID = -1;
	protected int PureColorVertexHandle = -1;
	protected int PureColorMVPMatrixHandle = -1;
	protected int PureColorColorHandle = -1;
	private FloatBuffer lines;
	/**
	 * The corners (x, y, z) are listed in order around the square, so GL_LINE_LOOP closes back to
	 * the first.
	 */
	float[] linef = { -1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f, -1f, 1f, 0f };
	public float editHeightScale = 1f;
	
	@Override
	public void initAllShaders() {
		PureColorShaderID = ShaderUtil.createProgram(" \nattribute vec4 vertexPosition; \nuniform mat4 modelViewProjectionMatrix; \n\nvoid main() \n{ \n   gl_Position = modelViewProjectionMatrix * vertexPosition; \n} \n",
				" \nprecision mediump float; \nuniform vec4 color; \nvoid main() \n{ \n   gl_FragColor = color; \n} \n");
		PureColorVertexHandle = GLES20.glGetAttribLocation(PureColorShaderID,
				"vertexPosition");
		PureColorMVPMatrixHandle = GLES20.glGetUniformLocation(
				PureColorShaderID, "modelViewProjectionMatrix");
		PureColorColorHandle = GLES20.glGetUniformLocation(PureColorShaderID,
				"color");
	}

	@Override
	public void initRendering() {
		super.initRendering();
		lines = GraphicsUtil.makeFloatBuffer(linef);
		// Sets the context-wide clear colour to transparent black, which affects any later glClear
		// on this context.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		bIsInitialed = true;
	}

	@Override
	public void render(GL10 gl) {
		super.render(gl);
		
	    float[] cM = new float[16];
	    // The identity model matrix makes mvp simply the projection times the parent model-view.
	    Matrix.setIdentityM(cM, 0);
	    float[] vM = new float[16];
		Matrix.multiplyMM(vM, 0, parentModelViewMatrix, 0, cM, 0);
	    float[] mvp = new float[16];
		Matrix.multiplyMM(mvp, 0,  HSARRenderer.projectionMatrix, 0, vM, 0);
		
			

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glUseProgram(PureColorShaderID);

		// The vertex data comes from the client-side buffer, three floats per corner, rather than
		// from a VBO.
		GLES20.glVertexAttribPointer(PureColorVertexHandle, 3,
				GLES20.GL_FLOAT, false, 0, lines);
		GLES20.glEnableVertexAttribArray(PureColorVertexHandle);

		GLES20.glUniform4f(PureColorColorHandle, 1f, 0f, 1f, 1.0f);
		GLES20.glUniformMatrix4fv(PureColorMVPMatrixHandle, 1, false, mvp, 0);

	    GLES20.glLineWidth(1f);
	    GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0,4);

		GLES20.glDisableVertexAttribArray(PureColorVertexHandle);
		
		GLES20.glUseProgram(0);

		GLES20.glDisable(GLES20.GL_BLEND);
	}

}
