/*
 * Draws a magenta outline of the square from -1 to 1 in the parent's model-view space, as a line
 * loop through its four corners. initAllShaders compiles a single-colour program and finds its
 * three handles. initRendering wraps the corner array and marks the view ready. render builds the
 * MVP from the parent model-view and the shared projection, then draws from a client-side array.
 */
package com.cysavan.arview;

import android.opengl.GLES20;

import com.cysavan.a.a.b;
import com.bradelix.renderer.HSARRenderer;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARTargetBorder extends ARView
{
  
  protected int PureColorShaderID = -1;
  protected int PureColorVertexHandle = -1;
  protected int PureColorMVPMatrixHandle = -1;
  protected int PureColorColorHandle = -1;
  public float editHeightScale = 1;
  /**
   * Four corners, each with z 0, in loop order; render reads three components per vertex.
   */
  float linef[] = {-1, -1, 0,
      1, -1, 0, 
      1, 1,0,
      -1, 1, 0,
  };
  private FloatBuffer lines;
  
  @Override
  public void initAllShaders()
  {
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
  }
  
  @Override
  public void initRendering()
  {
    super.initRendering();
    lines = com.bradelix.b.b.a(linef);
    // The clear colour is global GL state, so this setting affects every later glClear, not just
    // this view.
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
   
    bIsInitialed = true;
  }
  
  @Override
  public void render(GL10 gl)
  {
    super.render(gl);

    float modelViewMatrix_f[] = new float[16];
    float mvMatrix_f[] = new float[16];
    float totalMatrix_f[] = new float[16];
    
    // With an identity model matrix, the MVP reduces to projection times the parent model-view.
    android.opengl.Matrix.setIdentityM(modelViewMatrix_f, 0);
    
    android.opengl.Matrix.multiplyMM(mvMatrix_f, 0, parentModelViewMatrix, 0,
        modelViewMatrix_f, 0);
    
    android.opengl.Matrix.multiplyMM(totalMatrix_f, 0,
        HSARRenderer.projectionMatrix, 0, mvMatrix_f, 0);
    
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glUseProgram(PureColorShaderID);
    // Vertices come from the client-side lines buffer, so no array buffer may be bound at this
    // point, or GL would read the pointer as an offset.
    GLES20.glVertexAttribPointer(PureColorVertexHandle, 3, GLES20.GL_FLOAT,
        false, 0, lines);
    GLES20.glEnableVertexAttribArray(PureColorVertexHandle);
    // Opaque magenta: red 1, green 0, blue 1, alpha 1.
    GLES20.glUniform4f(PureColorColorHandle, 1.0f, 0.0f, 1.0f, 1.0f);
    GLES20.glUniformMatrix4fv(PureColorMVPMatrixHandle, 1, false,
        totalMatrix_f, 0);
    GLES20.glLineWidth(1);
    // GL_LINE_LOOP joins the fourth corner back to the first, closing the outline.
    GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
    GLES20.glDisableVertexAttribArray(PureColorVertexHandle);
    GLES20.glUseProgram(0);
    GLES20.glDisable(GLES20.GL_BLEND);
  }
}
