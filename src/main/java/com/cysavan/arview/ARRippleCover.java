/*
 * Draws the live camera image onto a grid mesh placed over a tracked target, so the cover shows
 * the camera pixels it lies on, shaped by a mask texture. initAllShaders compiles the cover
 * program and looks up its attribute and uniform slots. On the first frame after init, render
 * builds the mesh and its four GL buffers through initRippleModel. On later frames it steps
 * rippleModel, recomputes the camera-sampling coordinates from the cover's MVP, refreshes the
 * buffers and draws an indexed triangle strip. destroy queues deletion of the buffers made in
 * initRippleModel.
 */
package com.cysavan.arview;

import HSAR.HSARToolkit;

import android.opengl.GLES20;

import com.cysavan.a.a.b;
import com.cysavan.aranimation.ARState;
import com.cysavan.b.a;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.renderer.VideoBackgroundRenderer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARRippleCover extends ARView
{
  
  protected int PureColorShaderID = -1;
  protected int PureColorVertexHandle = -1;
  protected int PureColorMVPMatrixHandle = -1;
  protected int PureColorColorHandle = -1;
  float linef[] = {-1, -1, 0,
      1, -1, 0, 
      1, 1,0,
      -1, 1, 0,
  };
  private FloatBuffer lines;
  
  /**
   * Set in initAllShaders to the same ARState reference as state; render builds the
   * camera-sampling matrix from it and the draw matrix from state.
   */
  protected ARState coverState = null;
  protected int ARViewMaskHandle = -1;
  protected int ARViewMaskTexCoordsHandle = -1;
  
  /**
   * Sampler slots for the two camera-frame planes; render points them at texture units 0 and 1.
   */
  protected int videoBackgroundYUniformHandle = -1;
  protected int videoBackgroundUVUniformHandle = -1;
  
  @Override
  public void initAllShaders()
  {
    coverState = state;
    // Every handle lookup below queries this program id, so those lookups must follow it and need
    // a current GL context.
    ARViewShaderID = b.a(ARRippleCoverShaders.ARRIPPLECOVERVIEW_VERTEX_SHADER,
        ARRippleCoverShaders.ARRIPPLECOVERVIEW_FRAGMENT_SHADER);
    ARViewVertexHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexPosition");
    ARViewMVPMatrixHandle = GLES20.glGetUniformLocation(ARViewShaderID, "modelViewProjectionMatrix");
    ARViewTexCoordHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexTexCoord");
    
    ARViewMaskTexCoordsHandle = GLES20.glGetAttribLocation(ARViewShaderID, "maskTexCoord");
    ARViewMaskHandle = GLES20.glGetUniformLocation(ARViewShaderID, "mask");
    videoBackgroundYUniformHandle = GLES20.glGetUniformLocation(ARViewShaderID, "videoFrameY");
    videoBackgroundUVUniformHandle = GLES20.glGetUniformLocation(ARViewShaderID, "videoFrameUV");
    String s_vs = " \n"
        + "attribute vec4 vertexPosition; \n"
        + "uniform mat4 modelViewProjectionMatrix; \n"
        + "\n" + "void main() \n" + "{ \n"
        + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
        + "} \n";
    
    String s_ps = " \n" + "precision mediump float; \n"
        + "uniform vec4 color; \n"
        + "void main() \n" + "{ \n" + "   gl_FragColor = color; \n"
        + "} \n";
    PureColorShaderID = b.a(s_vs, s_ps);
    PureColorVertexHandle = GLES20.glGetAttribLocation(PureColorShaderID,
        "vertexPosition");
    PureColorMVPMatrixHandle = GLES20.glGetUniformLocation(PureColorShaderID,
        "modelViewProjectionMatrix");
    PureColorColorHandle = GLES20.glGetUniformLocation(PureColorShaderID,
        "color");
    
    quadVertices = com.bradelix.b.b.a(quadVerticesArray);
    quadTexCoords = com.bradelix.b.b.a(quadTexCoordsArray);
    quadIndices = com.bradelix.b.b.a(quadIndicesArray);
  }
  
  /**
   * Buffer ids created in initRippleModel and deleted in destroy; as int fields they stay 0 until
   * the mesh is built.
   */
  protected int indexVBO, positionVBO, texcoordVBO, maskTexcoordVBO;

  Buffer quadFlipVertices, vboIndiceBuffer,
      vboVerticeBuffer, vboTexcoordBuffer, vboMaskTexcoordBuffer;
  a rippleModel;  
  /**
   * Checked by render: the first frame after init builds the mesh and returns without drawing.
   */
  private boolean isRippleModelInitialed = false;
  
  public void initRippleModel(){
    // The mesh is square, sized by the first component of the parent's target size truncated to
    // int; 150.7 gives a 150 by 150 model.
    int size = (int) parent.result.targetSize[0];
    rippleModel = new a(size, size,
        4, 5, size, size);
    vboIndiceBuffer = com.bradelix.b.b.a(rippleModel.c());
    vboVerticeBuffer = com.bradelix.b.b.a(rippleModel.a());
    vboTexcoordBuffer = com.bradelix.b.b.a(rippleModel.b());
    // Slots 0 to 3 receive the index, position, camera-coordinate and mask-coordinate buffer ids
    // in that order, each generated singly into its own slot.
    int vboIds[] = new int[4];
    
    GLES20.glGenBuffers(1, vboIds, 0);
    indexVBO = vboIds[0];
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVBO);
    // The element buffer is filled once here; render only binds it and never rewrites it.
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, rippleModel.e(), vboIndiceBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    
    GLES20.glGenBuffers(1, vboIds, 1);
    positionVBO = vboIds[1];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVBO);
    // render rewrites this store every frame with glBufferSubData over the same rippleModel.d()
    // bytes, so the size given here bounds each later update.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, rippleModel.d() , vboVerticeBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
    // Two tightly packed floats per vertex from offset 0 of the bound buffer; the shader's vec4
    // position gets z 0 and w 1 by GL default.
    GLES20.glVertexAttribPointer(ARViewVertexHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    
    GLES20.glGenBuffers(1, vboIds, 2);
    texcoordVBO = vboIds[2];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texcoordVBO);
    // DYNAMIC_DRAW because render recomputes these coordinates every frame.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, rippleModel.d() , vboTexcoordBuffer, GLES20.GL_DYNAMIC_DRAW);
    GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
    GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    
    GLES20.glGenBuffers(1, vboIds, 3);
    maskTexcoordVBO = vboIds[3];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, maskTexcoordVBO);
    // vboMaskTexcoordBuffer is only assigned in render, which refills this store each frame; this
    // call fixes its size.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, rippleModel.d() , vboMaskTexcoordBuffer, GLES20.GL_DYNAMIC_DRAW);
    GLES20.glEnableVertexAttribArray(ARViewMaskTexCoordsHandle);
    GLES20.glVertexAttribPointer(ARViewMaskTexCoordsHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    
    isRippleModelInitialed = true;
    // Called with the mesh centre, which is (75, 75) for a size of 150.
    rippleModel.a(size / 2, size / 2);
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
    // Nothing is built or drawn before init or while hidden, though super.render still runs first
    // in every case.
    if (!bIsInitialed || bIsHidden)
    {
      return;
    }
    
    // The mesh needs the parent's target size and a current GL context, so it is built lazily here
    // and this frame draws nothing.
    if(!isRippleModelInitialed){
      initRippleModel();
      return;
    }
    
    float modelViewMatrix_f[] = new float[16];
    float tmpMatrix1[] = new float[16];
    float mvMatrix_f[] = new float[16];
    float totalMatrix_f[] = new float[16];
    
    // Sampling transform: translate by the coverState offsets, rotate, scale by coverState.scale
    // times scaleX and scaleY, then apply the parent model-view and the shared projection.
    android.opengl.Matrix.setIdentityM(modelViewMatrix_f, 0);
    android.opengl.Matrix.translateM(modelViewMatrix_f, 0, coverState.offsetX,
        coverState.offsetY, 0);
    android.opengl.Matrix.multiplyMM(tmpMatrix1, 0, modelViewMatrix_f, 0,
        coverState.getRotateMatrix(), 0);
     android.opengl.Matrix.scaleM(tmpMatrix1, 0, coverState.scale
         * scaleX, coverState.scale
         * scaleY, 1.0f);
    
    android.opengl.Matrix.multiplyMM(mvMatrix_f, 0, parentModelViewMatrix, 0,
        tmpMatrix1, 0);
    
    android.opengl.Matrix.multiplyMM(totalMatrix_f, 0,
        HSARRenderer.projectionMatrix, 0, mvMatrix_f, 0);
    
    // The model is stepped before either coordinate array is read, so the mask and camera
    // coordinates come from the same updated state.
    rippleModel.g();
    vboMaskTexcoordBuffer = com.bradelix.b.b.a(rippleModel.b());
    // Project the mesh texture coordinates through the cover's MVP so the
    // camera frame is sampled where the cover lies on screen.
    float[] vi = rippleModel.b().clone();
    // Each pair is swapped and mirrored from (u, v) to (1 - v, 1 - u), mapped from 0..1 to -1..1,
    // projected as the point (x, y, 0, 1) with perspective division, mapped back to 0..1 and
    // swapped again. With an identity matrix, (0.25, 0.5) becomes (0.5, 0.75), then (0, 0.5),
    // stays (0, 0.5), returns to (0.5, 0.75) and ends as (0.25, 0.5).
    for(int i = 0; i < vi.length; i += 2){
      float t = vi[i];
      vi[i] = 1 - vi[i + 1];
      vi[i + 1] = 1 - t;
      
      vi[i] = vi[i] * 2 - 1;
      vi[i + 1] = vi[i + 1] * 2 - 1;
      
      // The matrix is column-major: indices 0, 4 and 12 form row 0, indices 1, 5 and 13 form row
      // 1, and indices 3, 7 and 15 form the w row; the z column drops out because z is 0.
      float x = (totalMatrix_f[0] * vi[i] + totalMatrix_f[4] * vi[i + 1] + totalMatrix_f[12] * 1) / (totalMatrix_f[3] * vi [i] +totalMatrix_f[7] * vi[i + 1] + totalMatrix_f[15] * 1);
      float y = (totalMatrix_f[1] * vi[i] + totalMatrix_f[5] * vi[i + 1] + totalMatrix_f[13] * 1) / (totalMatrix_f[3] * vi [i] +totalMatrix_f[7] * vi[i + 1] + totalMatrix_f[15] * 1);

      vi[i] = x;
      vi[i + 1] = y;
      
      vi[i] = (vi[i] + 1) / 2;
      vi[i + 1] = (vi[i + 1] + 1) / 2;
      
      t = vi[i];
      vi[i] = 1 - vi[i + 1];
      vi[i + 1] = 1 - t;
    }
    
    // Only this copy reaches the camera-coordinate buffer; rippleModel.b() stays untouched because
    // vi is a clone.
    vboTexcoordBuffer = com.bradelix.b.b.a(vi);
    
    
    // Draw transform, built like the sampling one but from state; the zero translate below leaves
    // tmpMatrix2 unchanged.
    float modelViewMatrix_f2[] = new float[16];
    float tmpMatrix2[] = new float[16];
    float mvMatrix_f2[] = new float[16];
    float totalMatrix_f2[] = new float[16];
    android.opengl.Matrix.setIdentityM(modelViewMatrix_f2, 0);
    android.opengl.Matrix.translateM(modelViewMatrix_f2, 0, state.offsetX,
        state.offsetY, 0);
    
    android.opengl.Matrix.multiplyMM(tmpMatrix2, 0, modelViewMatrix_f2, 0,
        state.getRotateMatrix(), 0);

    android.opengl.Matrix.translateM(tmpMatrix2, 0, 0, 0, 0);

     android.opengl.Matrix.scaleM(tmpMatrix2, 0, state.scale
         * scaleX, state.scale
         * scaleY, 1.0f);

    
    android.opengl.Matrix.multiplyMM(mvMatrix_f2, 0, parentModelViewMatrix, 0,
        tmpMatrix2, 0);
    
    android.opengl.Matrix.multiplyMM(totalMatrix_f2, 0,
        HSARRenderer.projectionMatrix, 0, mvMatrix_f2, 0);
    
    
    
    

    // LEQUAL lets the cover pass where its depth equals the value already stored.
    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
    
    GLES20.glUseProgram(ARViewShaderID);
    
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVBO);
    // Each refresh writes rippleModel.d() bytes from offset 0, the size allocated in
    // initRippleModel; the attribute is re-enabled because the end of every render disables it.
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, rippleModel.d(), vboVerticeBuffer);
    GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
    GLES20.glVertexAttribPointer(ARViewVertexHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
    
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texcoordVBO);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, rippleModel.d(), vboTexcoordBuffer);
    GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
    GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
    
    
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, maskTexcoordVBO);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, rippleModel.d(), vboMaskTexcoordBuffer);
    GLES20.glEnableVertexAttribArray(ARViewMaskTexCoordsHandle);
    GLES20.glVertexAttribPointer(ARViewMaskTexCoordsHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
    

    
    // glDrawElements reads its indices from offset 0 of this bound element buffer.
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVBO);
    
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    
    
    // Units 0 and 1 carry the camera's Y and UV planes, and unit 2 carries the view's first
    // texture as the mask; each sampler uniform is set to its unit number.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
        VideoBackgroundRenderer.videoPlaybackTextureYID);
    GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
        VideoBackgroundRenderer.videoPlaybackTextureUVID);
    GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);
    

    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
        mTextures.get(0).mTextureID);
    GLES20.glUniform1i(ARViewMaskHandle, 2);
    GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false,
        totalMatrix_f2, 0);
    // rippleModel.f() unsigned-short indices from the bound element buffer, drawn as a single
    // strip.
    GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, rippleModel.f(), GLES20.GL_UNSIGNED_SHORT, 0);
    
    // Disabling these attributes and unbinding leaves no GL state pointing at this view's buffers
    // for the next draw.
    GLES20.glDisableVertexAttribArray(ARViewVertexHandle);
    GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);
    GLES20.glDisableVertexAttribArray(ARViewMaskTexCoordsHandle);
    
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    
    GLES20.glUseProgram(0);
    
    GLES20.glDisable(GLES20.GL_BLEND);
  }
  @Override
  public void destroy()
  {
    // The ids are copied into a final array for the Runnable; zero ids, left when the mesh was
    // never built, are ignored by glDeleteBuffers.
    final int buffers[] = {indexVBO, positionVBO, texcoordVBO, maskTexcoordVBO};
    
    // Deletion is handed to glSurfaceView.queueEvent instead of calling GL on the thread that runs
    // destroy.
    HSARToolkit.instance().glSurfaceView.queueEvent(new Runnable()
      {
        public void run()
        {
          GLES20.glDeleteBuffers(4, buffers, 0);
        }
      });
   
    super.destroy();
  }
}
