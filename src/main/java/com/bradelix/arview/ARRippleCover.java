/*
 * Draws a rippling patch of the live camera image, cut out by a mask texture. initAllShaders
 * compiles the ripple program and keeps a reference to the current state in coverState. The first
 * render after initialization calls initRippleModel to build a RippleModel grid, load it into four
 * VBOs and start a ripple at the centre, then returns without drawing. Each later render steps the
 * simulation and maps the ripple texture coordinates through the cover's projection into
 * camera-texture space. It uploads them beside the unmapped mask coordinates and draws the grid,
 * sampling the Y and UV video textures. destroy queues deletion of the four VBOs on the GL thread.
 */
package com.bradelix.arview;

import HSAR.HSARToolkit;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bradelix.aranimation.ARState;
import com.bradelix.armodels.RippleModel;
import com.bradelix.b.a.ShaderUtil;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.renderer.VideoBackgroundRenderer;
import com.bradelix.utils.GraphicsUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARRippleCover extends ARView {
	
	/**
	 * Holds the ARState object that state referred to when initAllShaders ran; if state is later
	 * assigned a new object, coverState keeps the old one, so the camera region sampled in render
	 * can differ from where the quad is drawn.
	 */
	protected ARState coverState = null;
	  
	protected int PureColorShaderID = -1;
	protected int PureColorVertexHandle = -1;
	protected int PureColorMVPMatrixHandle = -1;	 
	protected int PureColorColorHandle = -1;
	
	protected int ARViewMaskHandle = -1;
	protected int ARViewMaskTexCoordsHandle = -1;
	
	protected int videoBackgroundYUniformHandle = -1;
	protected int videoBackgroundUVUniformHandle = -1;
	
	RippleModel rippleModel;
	
	private FloatBuffer lines;
	float[] linef ={-1f,-1f,0f,1f,-1f,0f,1f,1f,0f,-1f,1f,0f};
	
	/**
	 * The index and vertex buffers are built once in initRippleModel, while the two texcoord
	 * buffers are rebuilt on every render before being copied into their VBOs.
	 */
	Buffer vboIndiceBuffer, vboVerticeBuffer, vboTexcoordBuffer,vboMaskTexcoordBuffer;
	Buffer quadFlipVertices;
	
	protected int indexVBO,positionVBO,texcoordVBO, maskTexcoordVBO;
	
	public void destroy()
	{
		// The ids are copied into the array here, so the queued task deletes the buffers that
		// existed when destroy was called; queueEvent runs it on the GL thread, where GLES calls
		// must be made.
		final int[] vboIds = new int[] { indexVBO, positionVBO, texcoordVBO, maskTexcoordVBO };
		HSARToolkit.instance().glSurfaceView.queueEvent(new Runnable() {
			public void run() {
				GLES20.glDeleteBuffers(4, vboIds, 0);
			}
		});
		super.destroy();
	}
	
	@Override
	public void initAllShaders()
	{
		coverState = state;
		ARViewShaderID = ShaderUtil.createProgram(ARRippleCoverShaders.ARRIPPLECOVERVIEW_VERTEX_SHADER, ARRippleCoverShaders.ARRIPPLECOVERVIEW_FRAGMENT_SHADER);
	    ARViewVertexHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexPosition");
	    ARViewMVPMatrixHandle = GLES20.glGetUniformLocation(ARViewShaderID, "modelViewProjectionMatrix");
	    ARViewTexCoordHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexTexCoord");
	    ARViewMaskTexCoordsHandle = GLES20.glGetAttribLocation(ARViewShaderID, "maskTexCoord");
	    ARViewMaskHandle = GLES20.glGetUniformLocation(ARViewShaderID, "mask");
	    videoBackgroundYUniformHandle = GLES20.glGetUniformLocation(ARViewShaderID, "videoFrameY");
	    videoBackgroundUVUniformHandle = GLES20.glGetUniformLocation(ARViewShaderID, "videoFrameUV");
	    
	    PureColorShaderID = ShaderUtil.createProgram(" \nattribute vec4 vertexPosition; \nuniform mat4 modelViewProjectionMatrix; \n\nvoid main() \n{ \n   gl_Position = modelViewProjectionMatrix * vertexPosition; \n} \n",
	    		" \nprecision mediump float; \nuniform vec4 color; \nvoid main() \n{ \n   gl_FragColor = color; \n} \n");
	    PureColorVertexHandle = GLES20.glGetAttribLocation(PureColorShaderID, "vertexPosition");
	    PureColorMVPMatrixHandle = GLES20.glGetUniformLocation(PureColorShaderID, "modelViewProjectionMatrix");
	     
	    PureColorColorHandle = GLES20.glGetUniformLocation(PureColorShaderID, "color");
		quadVertices = GraphicsUtil.makeDoubleBuffer(quadVerticesArray);
	    quadTexCoords = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
	    quadIndices = GraphicsUtil.makeByteBuffer(quadIndicesArray);
	}
	
	public ARRippleCover()
	{
		
	}
	
	private boolean isRippleModelInitialed = false;
	/**
	 * Must run with the GL context current and after initAllShaders, since it issues GL calls and
	 * uses the attribute handles; the grid size is targetSize[0] truncated to int, so 120.7 gives
	 * a 120-by-120 grid.
	 */
	public void initRippleModel()
	{
		int rippleSegments = (int) parent.result.targetSize[0];
		float[] targetWH = parent.result.targetSize;
		rippleModel = new RippleModel(rippleSegments,rippleSegments,4,5,rippleSegments,rippleSegments);
		
		vboIndiceBuffer = GraphicsUtil.makeByteBuffer(rippleModel.getIndices());
		vboVerticeBuffer = GraphicsUtil.makeFloatBuffer(rippleModel.getVertices());
		vboTexcoordBuffer = GraphicsUtil.makeFloatBuffer(rippleModel.getTexCoords());
		
		final int vboIds[] = new int[4];
		
		// Generate VBOs:
		GLES20.glGenBuffers(1, vboIds, 0);
		indexVBO = vboIds[0];
	
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVBO);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, rippleModel.getIndexSize(), vboIndiceBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	
		GLES20.glGenBuffers(1, vboIds, 1);
		positionVBO = vboIds[1];
	
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVBO);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, rippleModel.getVertexSize(), vboVerticeBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
	    GLES20.glVertexAttribPointer(ARViewVertexHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	
		GLES20.glGenBuffers(1, vboIds, 2);
		texcoordVBO = vboIds[2];
	
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texcoordVBO);
		// The texcoord VBOs use GL_DYNAMIC_DRAW because render rewrites them every frame, and they
		// take getVertexSize bytes, the same two floats per vertex as the positions.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, rippleModel.getVertexSize(),vboTexcoordBuffer, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
	    GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	
		GLES20.glGenBuffers(1, vboIds, 3);
		maskTexcoordVBO = vboIds[3];
	
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, maskTexcoordVBO);
		// When render makes this call, vboMaskTexcoordBuffer has not been assigned yet, so this
		// mainly reserves storage that render fills each frame.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, rippleModel.getVertexSize(),vboMaskTexcoordBuffer, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glEnableVertexAttribArray(ARViewMaskTexCoordsHandle);
	    GLES20.glVertexAttribPointer(ARViewMaskTexCoordsHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		isRippleModelInitialed = true;	
		// Integer halves put the first ripple at the grid centre, (60, 60) for either 120 or 121
		// segments.
		rippleModel.initiateRippleAtLocation(rippleSegments/2, rippleSegments/2);
	}
 

	
	@Override
	public void onTouchBegin(float x, float y) 
	{
		super.onTouchBegin(x, y);
	}
 
	@Override
	public void render(GL10 gl)
	{
		super.render(gl);
		if(!bIsInitialed || bIsHidden)
			return;
		if(!isRippleModelInitialed)
		{
			// The frame that builds the model draws no ripple; drawing starts on the next render.
			initRippleModel();
			return;
		}
		
		// Video-sampling transform from coverState: translate, rotate, scale by coverState.scale
		// times scaleX and scaleY, then apply the parent model-view and the shared projection.
		float[] quadModelViewTransform = new float[16];
		float[] quadModelViewMatrix = new float[16];
		float[] quadModelViewProjectionMatrix = new float[16];
		
		Matrix.setIdentityM(quadModelViewTransform, 0);
		Matrix.translateM(quadModelViewTransform, 0, coverState.offsetX, coverState.offsetY,0);
		float[] modelViewMatrixTemp = new float[16];
		Matrix.multiplyMM(modelViewMatrixTemp, 0, quadModelViewTransform, 0, coverState.getRotateMatrix(), 0);
		Matrix.scaleM(modelViewMatrixTemp, 0, coverState.scale*scaleX, coverState.scale*scaleY, 1);
		
		Matrix.multiplyMM(quadModelViewMatrix, 0, parentModelViewMatrix, 0, modelViewMatrixTemp, 0);
		Matrix.multiplyMM(quadModelViewProjectionMatrix, 0, HSARRenderer.projectionMatrix, 0, quadModelViewMatrix, 0);
		
		
		// 初始化shader传入的顶点等点数据
		rippleModel.runSimulation();
	
		float[] transformedTexCoords;
		// Cloning keeps the in-place edits below out of the array getTexCoords returned.
		transformedTexCoords = rippleModel.getTexCoords().clone();
	
		// The mask gets the unmapped grid coordinates, so it stays fixed to the grid while the
		// video coordinates follow where the grid lands on screen.
		vboMaskTexcoordBuffer = GraphicsUtil.makeFloatBuffer(rippleModel.getTexCoords());
		float temp;
		// Project the ripple texture coordinates through the cover's MVP into video texture space
		for (int t = 0; t < transformedTexCoords.length; t += 2)
		{
			// Per (u, v): swap and flip to (1-v, 1-u), stretch to [-1, 1], project it as the local
			// point (x, y, 0, 1), map it back to [0, 1], then apply the inverse swap and flip.
			temp = transformedTexCoords[t];		
			
			transformedTexCoords[t] = transformedTexCoords[t + 1];
			transformedTexCoords[t + 1] = temp;
			
			
			transformedTexCoords[t] = 1 - transformedTexCoords[t];
			transformedTexCoords[t + 1] = 1 - transformedTexCoords[t + 1];
			
			transformedTexCoords[t] = transformedTexCoords[t] * 2 - 1;
			transformedTexCoords[t + 1] = transformedTexCoords[t + 1] * 2 - 1;
			
			// Uses the column-major MVP elements 0/4/12 for x, 1/5/13 for y and 3/7/15 for w,
			// skipping column 2 because z is 0; dividing by w gives normalized device coordinates.
			float projectedX = (transformedTexCoords[t] * quadModelViewProjectionMatrix[0]  + transformedTexCoords[t + 1] * quadModelViewProjectionMatrix[4] + 1f* quadModelViewProjectionMatrix[12]) / (transformedTexCoords[t] * quadModelViewProjectionMatrix[3]  + transformedTexCoords[t + 1] * quadModelViewProjectionMatrix[7] + 1f* quadModelViewProjectionMatrix[15]);
			float projectedY = (transformedTexCoords[t] * quadModelViewProjectionMatrix[1]  + transformedTexCoords[t + 1] * quadModelViewProjectionMatrix[5] + 1f* quadModelViewProjectionMatrix[13]) / (transformedTexCoords[t] * quadModelViewProjectionMatrix[3]  + transformedTexCoords[t + 1] * quadModelViewProjectionMatrix[7] + 1f* quadModelViewProjectionMatrix[15]);
			transformedTexCoords[t] = projectedX;
			transformedTexCoords[t + 1] = projectedY;
			
			transformedTexCoords[t] = (transformedTexCoords[t] + 1)/2;
			transformedTexCoords[t + 1] = (transformedTexCoords[t + 1] + 1)/2;
			
			temp = transformedTexCoords[t];		
			
			// This undoes the first swap and flip, so with an identity MVP a pair passes through
			// unchanged: (0.2, 0.9) goes to (0.1, 0.8), then (-0.8, 0.6), back to (0.1, 0.8), and
			// here to (0.2, 0.9).
			transformedTexCoords[t] = 1 - transformedTexCoords[t + 1];
			transformedTexCoords[t + 1] = 1 - temp;
		}
		
		vboTexcoordBuffer = GraphicsUtil.makeFloatBuffer(transformedTexCoords);
		
		// The drawing transform is built the same way from state, which may be a different object
		// from coverState; modelViewMatrixTemp is reused and fully overwritten by the multiply.
		float[] modelViewTransform = new float[16];
		float[] modelViewMatrix = new float[16];
		float[] modelViewProjectionMatrix = new float[16];
		
		Matrix.setIdentityM(modelViewTransform, 0);
		Matrix.translateM(modelViewTransform, 0, state.offsetX, state.offsetY,0);
		Matrix.multiplyMM(modelViewMatrixTemp, 0, modelViewTransform, 0, state.getRotateMatrix(), 0);
		Matrix.translateM(modelViewMatrixTemp, 0, 0, 0,0);
		Matrix.scaleM(modelViewMatrixTemp, 0, state.scale*scaleX, state.scale*scaleY, 1);
		Matrix.multiplyMM(modelViewMatrix, 0, parentModelViewMatrix, 0, modelViewMatrixTemp, 0);
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, HSARRenderer.projectionMatrix, 0, modelViewMatrix, 0);
		
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glUseProgram(ARViewShaderID);		
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,positionVBO);
		// Each VBO is rewritten from offset 0 with getVertexSize bytes, the size allocated in
		// initRippleModel, and its attribute pointer is set again while it is bound.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, rippleModel.getVertexSize(), vboVerticeBuffer);
		GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
	    GLES20.glVertexAttribPointer(ARViewVertexHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
	 	
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,texcoordVBO);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, rippleModel.getVertexSize(), vboTexcoordBuffer);
	    GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
	    GLES20.glVertexAttribPointer(ARViewTexCoordHandle , 2, GLES20.GL_FLOAT, false, 0, 0);
	    
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,maskTexcoordVBO);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, rippleModel.getVertexSize(), vboMaskTexcoordBuffer);
	    GLES20.glEnableVertexAttribArray(ARViewMaskTexCoordsHandle);
	    GLES20.glVertexAttribPointer(ARViewMaskTexCoordsHandle , 2, GLES20.GL_FLOAT, false, 0, 0);
	    
	    // With the index VBO bound, the last argument of glDrawElements is a byte offset into it.
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVBO);
	    
	    
	    GLES20.glEnable(GLES20.GL_BLEND);	  	
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
	    
		 
		// The Y plane, UV plane and mask go to units 0, 1 and 2; each glUniform1i must pass the
		// unit its texture was bound on.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, VideoBackgroundRenderer.videoPlaybackTextureYID);
	    GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
	    
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, VideoBackgroundRenderer.videoPlaybackTextureUVID);
	    GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);
 
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	    // The first texture is the mask; its alpha decides where the camera frame shows.
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(0).mTextureID);
	    GLES20.glUniform1i(ARViewMaskHandle, 2);
	    
	    GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false, modelViewProjectionMatrix, 0);
	    GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, rippleModel.getIndexCount(), GLES20.GL_UNSIGNED_SHORT, 0);
	    
		// Attributes, buffers, program and blending are reset so the next view starts from an
		// unbound state.
		GLES20.glDisableVertexAttribArray(ARViewVertexHandle);
		GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);		 
		GLES20.glDisableVertexAttribArray(ARViewMaskTexCoordsHandle);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
		GLES20.glUseProgram(0);
	    GLES20.glDisable(GLES20.GL_BLEND);
	}
 
}
