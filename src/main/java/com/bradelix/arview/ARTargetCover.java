/*
 * Draws a target region as a raised, two-sided card textured with the live camera frame.
 * initAllShaders must run first with a current GL context: it builds a YUV camera-sampling program
 * and a flat-color program, caches their handles and fills the quad buffers. Each render call
 * projects the flat quad's corners to screen space to derive texture coordinates, and blacks out
 * that footprint. It then draws a front quad lifted by a quarter of unitHeight and a mirrored back
 * quad sunk by the same amount. Both quads sample the camera frame at the computed coordinates.
 */
package com.bradelix.arview;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bradelix.aranimation.ARState;
import com.bradelix.b.a.ShaderUtil;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.renderer.VideoBackgroundRenderer;
import com.bradelix.utils.GraphicsUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARTargetCover extends ARView {

	/**
	 * Set to the inherited state in initAllShaders, so after that both names read the same
	 * offsets, rotation and scale.
	 */
	protected ARState coverState = null;

	/**
	 * Program and handles for the flat-color shader that blacks out the target footprint; all are
	 * -1 until initAllShaders runs, and a handle stays -1 if its name is not an active attribute
	 * or uniform.
	 */
	protected int PureColorShaderID = -1;
	protected int PureColorVertexHandle = -1;
	protected int PureColorMVPMatrixHandle = -1;
	protected int PureColorColorHandle = -1;
	
	/**
	 * Uniform locations for the two camera texture samplers in the cover program; render points
	 * them at texture units 0 and 1.
	 */
	protected int videoBackgroundYUniformHandle = -1;
	protected int videoBackgroundUVUniformHandle = -1;
	Buffer quadFlipVertices; 
	double quadTexCoordsFlipArray[] = new double[4 * 2 * 2];
	
	private FloatBuffer lines; 
	
	float linef[] = {-1.0f, -1.0f,  0.0f,
		    1.0f, -1.0f,  0.0f,
		    1.0f, 1.0f, 0.0f,
		    -1.0f, 1.0f, 0.0f};
	/**
	 * Same square as the bl, br, tr, tl corner order used for texture coordinates, but with x
	 * negated, so each texture coordinate lands at the horizontally opposite corner.
	 */
	double quadVerticesFlipArray[] = {
			1.0, -1.0, 0.0,
			-1.0, -1.0, 0.0,
			-1.0, 1.0, 0.0,
			1.0, 1.0, 0.0 };
	
	/**
	 * Compiles both programs, looks up their handles, and wraps the vertex, texture and index
	 * arrays in buffers; it issues GL calls, so it needs a current GL context, and it must
	 * complete before render uses any handle.
	 */
	public void initAllShaders()
	{
		coverState = state;
		ARViewShaderID = ShaderUtil.createProgram(
				ARTargetCoverShaders.ARTARGETCOVERVIEW_VERTEX_SHADER,
				ARTargetCoverShaders.ARTARGETCOVERVIEW_FRAGMENT_SHADER);

		ARViewVertexHandle = GLES20.glGetAttribLocation(ARViewShaderID,
				"vertexPosition");
		ARViewMVPMatrixHandle = GLES20.glGetUniformLocation(ARViewShaderID,
				"modelViewProjectionMatrix");
		ARViewTexCoordHandle = GLES20.glGetAttribLocation(ARViewShaderID,
				"vertexTexCoord");
		videoBackgroundYUniformHandle = GLES20.glGetUniformLocation(ARViewShaderID,
				"videoFrameY");
		videoBackgroundUVUniformHandle = GLES20.glGetUniformLocation(ARViewShaderID,
				"videoFrameUV");
		
		// Minimal program that transforms positions and fills every fragment with the uniform
		// color, so it needs no texture coordinates.
		PureColorShaderID = ShaderUtil.createProgram(
				" \n" + "attribute vec4 vertexPosition; \n"
				+ "uniform mat4 modelViewProjectionMatrix; \n"
				+ "\n"
				+ "void main() \n"
				+ "{ \n"
				+ "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
				+ "} \n",
				" \n" + "precision mediump float; \n"
				+ "uniform vec4 color; \n"
				+ "void main() \n"
				+ "{ \n"
				+ "   gl_FragColor = color; \n"
				+ "} \n");
		
		PureColorVertexHandle = GLES20.glGetAttribLocation(PureColorShaderID,
				"vertexPosition");
		PureColorMVPMatrixHandle = GLES20.glGetUniformLocation(PureColorShaderID,
				"modelViewProjectionMatrix");
		PureColorColorHandle= GLES20.glGetUniformLocation(PureColorShaderID,
				"color");

		quadFlipVertices = GraphicsUtil.makeDoubleBuffer(quadVerticesFlipArray);
		quadVertices = GraphicsUtil.makeDoubleBuffer(quadVerticesArray);
		// This initial texture-coordinate buffer is replaced each frame in render once the
		// projected coordinates are known.
		quadTexCoords = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
		quadIndices = GraphicsUtil.makeByteBuffer(quadIndicesArray);
		
	}

	/**
	 * Returns early after the base render while uninitialized or hidden. The coordinate
	 * computation must come before both textured draws, because they read the buffer it rebuilds.
	 */
	public void render(GL10 gl) {
		super.render(gl);
		if (bIsInitialed == false || bIsHidden == true)
			return;
		
		float[] prjModelViewMatrix = new float[16];
		float[] transMatrix = new float[16];
		float[] finalMatrix = new float[16];
		float[] translateMatrix = new float[16];
		
		float[] prjModelViewMatrix2 = new float[16];
		
		Matrix.setIdentityM(translateMatrix, 0);
		// The footprint transform ignores offsetZ and adds no lift, so it matches the flat target
		// plane; scaling is applied after rotation, in local axes.
		Matrix.translateM(translateMatrix, 0, coverState.offsetX, coverState.offsetY,0.0f);
		Matrix.multiplyMM(transMatrix, 0, translateMatrix, 0, coverState.getRotateMatrix(), 0);
		
		Matrix.scaleM(transMatrix, 0, coverState.scale* scaleX, coverState.scale* scaleY, 1);	
		// Local transform goes on the right of parentModelViewMatrix and projection goes in front,
		// so prjModelViewMatrix maps local quad corners straight to clip space.
		Matrix.multiplyMM(finalMatrix, 0, parentModelViewMatrix, 0, transMatrix, 0);
		Matrix.multiplyMM(prjModelViewMatrix, 0, HSARRenderer.projectionMatrix,
				0,  finalMatrix, 0);
		
		// Project the quad corners to screen space so the camera frame behind the target is sampled
		float blx, bly, blz;
		float brx, bry, brz;
		float tlx, tly, tlz;
		float trx, try_, trz;

		blx = -1.0f;
		bly = -1.0f;
		blz = 0.0f;
		brx = 1.0f;
		bry = -1.0f;
		brz = 0.0f;
		
		tlx = -1.0f;
		tly = 1.0f;
		tlz = 0.0f;
		trx  = 1.0f;
		try_ = 1.0f;
		trz =  0.0f;
		
		// android.opengl.Matrix is column-major, so element [c*4+r] is row r of column c. Each
		// pair is a corner's clip x and y divided by clip w, giving normalized device coordinates
		// in -1..1 for on-screen points, written in bl, br, tr, tl order. The divide assumes each
		// corner is in front of the camera, where w is positive.
		quadTexCoordsArray[0] = (blx * prjModelViewMatrix[0 * 4 + 0] + bly
				* prjModelViewMatrix[1 * 4 + 0] + blz
				* prjModelViewMatrix[2 * 4 + 0] + prjModelViewMatrix[3 * 4 + 0])
				/ (blx * prjModelViewMatrix[0 * 4 + 3] + bly
						* prjModelViewMatrix[1 * 4 + 3] + blz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[1] = (blx * prjModelViewMatrix[0 * 4 + 1] + bly
				* prjModelViewMatrix[1 * 4 + 1] + blz
				* prjModelViewMatrix[2 * 4 + 1] + prjModelViewMatrix[3 * 4 + 1])
				/ (blx * prjModelViewMatrix[0 * 4 + 3] + bly
						* prjModelViewMatrix[1 * 4 + 3] + blz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[2] = (brx * prjModelViewMatrix[0 * 4 + 0] + bry
				* prjModelViewMatrix[1 * 4 + 0] + brz
				* prjModelViewMatrix[2 * 4 + 0] + prjModelViewMatrix[3 * 4 + 0])
				/ (brx * prjModelViewMatrix[0 * 4 + 3] + bry
						* prjModelViewMatrix[1 * 4 + 3] + brz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[3] = (brx * prjModelViewMatrix[0 * 4 + 1] + bry
				* prjModelViewMatrix[1 * 4 + 1] + brz
				* prjModelViewMatrix[2 * 4 + 1] + prjModelViewMatrix[3 * 4 + 1])
				/ (brx * prjModelViewMatrix[0 * 4 + 3] + bry
						* prjModelViewMatrix[1 * 4 + 3] + brz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[4] = (trx * prjModelViewMatrix[0 * 4 + 0] + try_
				* prjModelViewMatrix[1 * 4 + 0] + trz
				* prjModelViewMatrix[2 * 4 + 0] + prjModelViewMatrix[3 * 4 + 0])
				/ (trx * prjModelViewMatrix[0 * 4 + 3] + try_
						* prjModelViewMatrix[1 * 4 + 3] + trz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[5] = (trx * prjModelViewMatrix[0 * 4 + 1] + try_
				* prjModelViewMatrix[1 * 4 + 1] + trz
				* prjModelViewMatrix[2 * 4 + 1] + prjModelViewMatrix[3 * 4 + 1])
				/ (trx * prjModelViewMatrix[0 * 4 + 3] + try_
						* prjModelViewMatrix[1 * 4 + 3] + trz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[6] = (tlx * prjModelViewMatrix[0 * 4 + 0] + tly
				* prjModelViewMatrix[1 * 4 + 0] + tlz
				* prjModelViewMatrix[2 * 4 + 0] + prjModelViewMatrix[3 * 4 + 0])
				/ (tlx * prjModelViewMatrix[0 * 4 + 3] + tly
						* prjModelViewMatrix[1 * 4 + 3] + tlz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		quadTexCoordsArray[7] = (tlx * prjModelViewMatrix[0 * 4 + 1] + tly
				* prjModelViewMatrix[1 * 4 + 1] + tlz
				* prjModelViewMatrix[2 * 4 + 1] + prjModelViewMatrix[3 * 4 + 1])
				/ (tlx * prjModelViewMatrix[0 * 4 + 3] + tly
						* prjModelViewMatrix[1 * 4 + 3] + tlz
						* prjModelViewMatrix[2 * 4 + 3] + prjModelViewMatrix[3 * 4 + 3]);
		
		double temp;
		// Maps each normalized value to 0..1: -1 becomes 0, 0.5 becomes 0.75 and 1 becomes 1.
		for (int i = 0; i < 8; i++) {
			quadTexCoordsArray[i] += 1.0;
			quadTexCoordsArray[i] /= 2.0;
		}
		
		// Swaps and inverts each pair, so u is 1 minus screen y and v is 1 minus screen x; a
		// corner at screen (0.2, 0.75) gets texture (0.25, 0.8).
		temp = quadTexCoordsArray[0];
		quadTexCoordsArray[0] = 1.0 - quadTexCoordsArray[1];
		quadTexCoordsArray[1] = 1.0 - temp;
		temp = quadTexCoordsArray[2];
		quadTexCoordsArray[2] = 1.0 - quadTexCoordsArray[3];
		quadTexCoordsArray[3] = 1.0 - temp;
		temp = quadTexCoordsArray[4];
		quadTexCoordsArray[4] = 1.0 - quadTexCoordsArray[5];
		quadTexCoordsArray[5] = 1.0 - temp;
		temp = quadTexCoordsArray[6];
		quadTexCoordsArray[6] = 1.0 - quadTexCoordsArray[7];
		quadTexCoordsArray[7] = 1.0 - temp;
		
		// Rebuilt every frame because the coordinates depend on this frame's matrices.
		quadTexCoords = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
		// Depth testing is off, so the footprint fill is never rejected by stored depth; its alpha
		// of 1 makes this blend fully replace the underlying color.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
	    GLES20.glUseProgram(PureColorShaderID);  
	    GLES20.glVertexAttribPointer(PureColorVertexHandle, 3, GLES20.GL_FLOAT, false, 0,
				quadVertices);
		GLES20.glEnableVertexAttribArray(PureColorVertexHandle);
    
	    // Opaque black.
	    GLES20.glUniform4f(PureColorColorHandle, 0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glUniformMatrix4fv(PureColorMVPMatrixHandle, 1, false,
				prjModelViewMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
				GLES20.GL_UNSIGNED_SHORT, quadIndices);

		GLES20.glDisableVertexAttribArray(PureColorVertexHandle);


		// Restores program 0, turns blending off and turns depth testing back on, so the textured
		// passes below draw with depth testing.
		GLES20.glUseProgram(0);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		
		
		// Front face: full offset including offsetZ, rotation, then a lift of unitHeight/4 along
		// the rotated local z before scaling, so the lift is not multiplied by state.scale.
		Matrix.setIdentityM(translateMatrix, 0);
		Matrix.translateM(translateMatrix, 0, state.offsetX, state.offsetY,state.offsetZ);
		Matrix.multiplyMM(transMatrix, 0, translateMatrix, 0, state
				.getRotateMatrix(), 0);
		
		Matrix.translateM(transMatrix, 0, 0.0f, 0.0f, unitHeight / 4.0f);
		Matrix.scaleM(transMatrix, 0, state.scale * scaleX, state.scale * scaleY, 1);	
		Matrix.multiplyMM(finalMatrix, 0, parentModelViewMatrix, 0, transMatrix, 0);
		Matrix.multiplyMM(prjModelViewMatrix2, 0, HSARRenderer.projectionMatrix,
				0,  finalMatrix, 0);
		// Update for texture mapping
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glUseProgram(ARViewShaderID);

		GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false, 0,
				quadVertices);
		// These coordinates come from the flat footprint's projection, not from this lifted quad,
		// so the raised card shows the camera pixels of the flat region beneath it.
		GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT,
				false, 0, quadTexCoords);
		GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
		GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Texture 1 Y
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Y plane goes on unit 0 and UV plane on unit 1; the sampler uniforms receive unit
		// numbers, not texture ids.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, VideoBackgroundRenderer.videoPlaybackTextureYID);
		GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
		// Texture 2 UV
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, VideoBackgroundRenderer.videoPlaybackTextureUVID);
		GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);

		GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false,
				prjModelViewMatrix2, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
				GLES20.GL_UNSIGNED_SHORT, quadIndices);

		GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glDisableVertexAttribArray(ARViewVertexHandle);
		GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);
		//draw backside
		
		Matrix.setIdentityM(translateMatrix, 0);
		// Back face uses the same transform but is sunk by unitHeight/4, so the two faces sit half
		// a unitHeight apart; with unitHeight 2 they are at +0.5 and -0.5.
		Matrix.translateM(translateMatrix, 0, state.offsetX, state.offsetY,state.offsetZ);
		Matrix.multiplyMM(transMatrix, 0, translateMatrix, 0, state
				.getRotateMatrix(), 0);
		
		Matrix.translateM(transMatrix, 0, 0.0f, 0.0f, -this.unitHeight / 4.0f);
		Matrix.scaleM(transMatrix, 0, state.scale * scaleX, state.scale * scaleY, 1);	
		Matrix.multiplyMM(finalMatrix, 0, parentModelViewMatrix, 0, transMatrix, 0);
		Matrix.multiplyMM(prjModelViewMatrix2, 0, HSARRenderer.projectionMatrix,
				0,  finalMatrix, 0);
		// Update for texture mapping
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glUseProgram(ARViewShaderID);

		// Flipped vertices with unchanged texture coordinates mirror the image in x, and the
		// mirroring also reverses triangle winding.
		GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false, 0,
				quadFlipVertices);
		GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT,
				false, 0, quadTexCoords);
		GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
		GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Texture 1 Y
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, VideoBackgroundRenderer.videoPlaybackTextureYID);
		GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
		// Texture 2 UV
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, VideoBackgroundRenderer.videoPlaybackTextureUVID);
		GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);

		GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false,
				prjModelViewMatrix2, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
				GLES20.GL_UNSIGNED_SHORT, quadIndices);

		// Leaves blending off and both attribute arrays disabled; the depth function stays LEQUAL
		// after return.
		GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glDisableVertexAttribArray(ARViewVertexHandle);
		GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);
		
	}

}
