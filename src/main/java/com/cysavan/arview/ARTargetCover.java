/*
 * Draws a quad that hides the tracked target and then shows the camera image back over it.
 * initAllShaders must run first on the GL thread: it compiles two programs, looks up their
 * attribute and uniform handles, and builds the vertex, texture-coordinate and index buffers. Each
 * render call that finds the view initialised and not hidden does three passes. It first projects
 * the cover quad's corners to screen space to get texture coordinates into the camera frame, then
 * paints that quad opaque black. It then draws two quads textured with the camera's Y and UV
 * planes at those coordinates, one raised and one lowered by a quarter of unitHeight along local
 * z, with the second using mirrored vertices.
 */
package com.cysavan.arview;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cysavan.a.a.b;
import com.cysavan.aranimation.ARState;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.renderer.VideoBackgroundRenderer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARTargetCover extends ARView{
    /**
     * Holds the inherited state reference captured in initAllShaders; it is null before that, and
     * render dereferences it.
     */
    protected ARState coverState = null;

    /**
     * Stays -1 until initAllShaders fills it; the PureColor handles belong to the black-fill
     * program and the two videoBackground handles to the cover program's Y and UV samplers.
     */
    protected int PureColorShaderID = -1;
    protected int PureColorVertexHandle = -1;
    protected int PureColorMVPMatrixHandle = -1;
    protected int PureColorColorHandle = -1;
    protected int videoBackgroundYUniformHandle = -1;
    protected int videoBackgroundUVUniformHandle = -1;

    /**
     * Built once in initAllShaders from quadVerticesFlipArray.
     */
    Buffer quadFlipVertices;
    double[] quadTexCoordsFlipArray = new double[16];
    private FloatBuffer lines;
    float[] linef = { -1.0f, -1.0f, 0.0f, 1.0f, -1.0f,	0.0f, 1.0f, 1.0f, 0.0f, -1.0f,	1.0f, 0.0f };
    /**
     * Each vertex is the x-mirror of the corner order used for the projected texture coordinates,
     * (-1,-1), (1,-1), (1,1), (-1,1). Pairing it with those coordinates therefore shows the camera
     * patch flipped left to right.
     */
    double[] quadVerticesFlipArray ={
            1.0, -1.0, 0.0,
            -1.0, -1.0, 0.0,
            -1.0, 1.0, 0.0,
            1.0, 1.0, 0.0
    };

    @Override
    public void initAllShaders(){

        coverState = state;

        // The attribute and uniform names looked up below must match those declared in
        // ARTargetCoverShaders, or the lookups return -1.
        ARViewShaderID = b.a(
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
        // Second program that fills geometry with one uniform colour; render uses it for the black
        // quad.
        PureColorShaderID = b.a(
                " \n" +
                "attribute vec4 vertexPosition; \n" +
                "uniform mat4 modelViewProjectionMatrix; \n" +
                "\n" +
                "void main() \n" +
                "{ \n" +
                "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" +
                "} \n",
                " \n" +
                "precision mediump float; \n" +
                "uniform vec4 color; \n" +
                "void main() \n" +
                "{ \n" +
                "   gl_FragColor = color; \n" +
                "} \n");
        PureColorVertexHandle = GLES20.glGetAttribLocation(PureColorShaderID,
                "vertexPosition");
        PureColorMVPMatrixHandle = GLES20.glGetUniformLocation(PureColorShaderID,
                "modelViewProjectionMatrix");
        PureColorColorHandle = GLES20.glGetUniformLocation(PureColorShaderID,
                "color");
        // The index, vertex and flip buffers are built once here, while quadTexCoords is rebuilt
        // on every frame in render.
        quadFlipVertices = com.bradelix.b.b.a(quadVerticesFlipArray);
        quadVertices = com.bradelix.b.b.a(quadVerticesArray);
        quadTexCoords = com.bradelix.b.b.a(quadTexCoordsArray);
        quadIndices = com.bradelix.b.b.a(quadIndicesArray);
    }

    @Override
    public void render(GL10 gl){
        super.render(gl);
        if (bIsInitialed && !bIsHidden) {

            float[] modelViewMatrixNew = new float[16];
            float[] modelViewMatrixFinal = new float[16];
            float[] modelViewProjectionMatrix = new float[16];

            // Model matrix is translate, then rotate, then scale, so vertices are scaled first.
            // Only offsetX and offsetY of coverState are applied, with z left at 0, and z scale
            // stays 1.
            Matrix.setIdentityM(modelViewMatrixNew, 0);
            Matrix.translateM(modelViewMatrixNew, 0, coverState.offsetX,
                    coverState.offsetY, 0);
            float[] modelViewMatrixRotated = new float[16];
            float[] rotateMatrix = coverState.getRotateMatrix();
            Matrix.multiplyMM(modelViewMatrixRotated, 0, modelViewMatrixNew, 0,
                    rotateMatrix, 0);
            Matrix.scaleM(modelViewMatrixRotated, 0, coverState.scale * scaleX,
                    coverState.scale * scaleY, 1);

            Matrix.multiplyMM(modelViewMatrixFinal, 0, parentModelViewMatrix, 0,
                    modelViewMatrixRotated, 0);
            Matrix.multiplyMM(modelViewProjectionMatrix, 0, HSARRenderer.projectionMatrix,
                    0, modelViewMatrixFinal, 0);

            // Project the quad corners to normalized screen coordinates so the cover samples the camera frame behind it
            quadTexCoordsArray[0] = (-1 * modelViewProjectionMatrix[0] - modelViewProjectionMatrix[4] * 1   + modelViewProjectionMatrix[12] * 1)/(-1 * modelViewProjectionMatrix[3] - modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);
            // Each pair is MVP times a corner (x, y, 0, 1) divided by its w. For corner (-1,-1),
            // clip x is -m0 - m4 + m12 and w is -m3 - m7 + m15, and the m8-m11 terms drop out
            // because z is 0. A w of 0 gives an infinite or NaN coordinate.
            quadTexCoordsArray[1] = (-1 * modelViewProjectionMatrix[1] - modelViewProjectionMatrix[5] * 1   + modelViewProjectionMatrix[13] * 1)/(-1 * modelViewProjectionMatrix[3] - modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);
            quadTexCoordsArray[2] = (modelViewProjectionMatrix[0] * 1  - modelViewProjectionMatrix[4] * 1   + modelViewProjectionMatrix[12] * 1)/(modelViewProjectionMatrix[3] * 1 - modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);
            quadTexCoordsArray[3] = (modelViewProjectionMatrix[1] * 1  - modelViewProjectionMatrix[5] * 1   + modelViewProjectionMatrix[13] * 1)/(modelViewProjectionMatrix[3] * 1 - modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);
            quadTexCoordsArray[4] = (modelViewProjectionMatrix[0] * 1  + modelViewProjectionMatrix[4] * 1   + modelViewProjectionMatrix[12] * 1)/(modelViewProjectionMatrix[3] * 1 + modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);
            quadTexCoordsArray[5] = (modelViewProjectionMatrix[1] * 1  + modelViewProjectionMatrix[5] * 1   + modelViewProjectionMatrix[13] * 1)/(modelViewProjectionMatrix[3] * 1 + modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);

            // Fourth corner, (-1, 1).
            quadTexCoordsArray[6] = (-1 * modelViewProjectionMatrix[0] + modelViewProjectionMatrix[4] * 1   + modelViewProjectionMatrix[12] * 1)/(-1 * modelViewProjectionMatrix[3] + modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);
            quadTexCoordsArray[7] = (-1 * modelViewProjectionMatrix[1] + modelViewProjectionMatrix[5] * 1   + modelViewProjectionMatrix[13] * 1)/(-1 * modelViewProjectionMatrix[3] + modelViewProjectionMatrix[7] * 1 + modelViewProjectionMatrix[15] * 1);

            // Maps normalised device coordinates from [-1, 1] to texture space [0, 1]; for
            // example, -1 becomes 0 and 0.5 becomes 0.75.
            for(int i=0;i<8;i++){
                quadTexCoordsArray[i] += 1;
                quadTexCoordsArray[i] /= 2;
            }

            // Swap and invert each coordinate pair to match the camera texture orientation
            double temp = quadTexCoordsArray[0];
            // temp keeps the old x because it is overwritten first. With an identity MVP, corner
            // (-1,-1) gives (0,0), which becomes (1,1); corner (1,-1) gives (1,0), which becomes
            // (1,0) here.
            quadTexCoordsArray[0] = 1-quadTexCoordsArray[1];
            quadTexCoordsArray[1] = 1-temp;

            temp = quadTexCoordsArray[2];
            quadTexCoordsArray[2] = 1-quadTexCoordsArray[3];
            quadTexCoordsArray[3] = 1-temp;

            temp = quadTexCoordsArray[4];
            quadTexCoordsArray[4] = 1-quadTexCoordsArray[5];
            quadTexCoordsArray[5] = 1-temp;

            temp = quadTexCoordsArray[6];
            quadTexCoordsArray[6] = 1-quadTexCoordsArray[7];
            quadTexCoordsArray[7] = 1-temp;

            // Re-wrapped every frame so both textured passes below sample the freshly projected
            // corners.
            quadTexCoords = com.bradelix.b.b.a(quadTexCoordsArray);

            // Depth testing is off so the black quad covers whatever is already drawn regardless
            // of depth; it is switched back on after the draw.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glUseProgram(PureColorShaderID);
            GLES20.glVertexAttribPointer(PureColorVertexHandle, 3, GLES20.GL_FLOAT, false, 0, quadVertices);
            GLES20.glEnableVertexAttribArray(PureColorVertexHandle);
            // Alpha is 1, so under this blend function the quad comes out pure black.
            GLES20.glUniform4f(PureColorColorHandle, 0, 0, 0, 1);
            GLES20.glUniformMatrix4fv(PureColorMVPMatrixHandle, 1, false, modelViewProjectionMatrix,
                    0);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
                    GLES20.GL_UNSIGNED_SHORT, quadIndices);

            GLES20.glDisableVertexAttribArray(PureColorVertexHandle);
            // Unbinds the program and restores blending off and depth testing on for the next
            // pass.
            GLES20.glUseProgram(0);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

            float[] modelViewMatrixNew1 = new float[16];
            float[] modelViewMatrixFinal1 = new float[16];
            float[] modelViewProjectionMatrix1 = new float[16];



            // Second pass builds its matrix from state rather than coverState and also applies
            // offsetZ.
            Matrix.setIdentityM(modelViewMatrixNew1, 0);
            Matrix.translateM(modelViewMatrixNew1, 0, state.offsetX,
                    state.offsetY, state.offsetZ);
            float[] modelViewMatrixRotated1 = new float[16];
            float[] rotateMatrix1 = state.getRotateMatrix();
            Matrix.multiplyMM(modelViewMatrixRotated1, 0, modelViewMatrixNew1, 0,
                    rotateMatrix1, 0);
            // Applied after the rotation and before the scale, so the quarter-unitHeight lift
            // follows the rotated axes and is not multiplied by scale.
            Matrix.translateM(modelViewMatrixRotated1, 0, 0,
                    0, unitHeight/4);
            Matrix.scaleM(modelViewMatrixRotated1, 0, state.scale * scaleX,
                    state.scale * scaleY, 1);

            Matrix.multiplyMM(modelViewMatrixFinal1, 0, parentModelViewMatrix, 0,
                    modelViewMatrixRotated1, 0);
            Matrix.multiplyMM(modelViewProjectionMatrix1, 0, HSARRenderer.projectionMatrix,
                    0, modelViewMatrixFinal1, 0);
            // GL_LEQUAL is set here and is not restored when render returns.
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);

            GLES20.glUseProgram(ARViewShaderID);
            // Same vertices as the black pass, with the projected texture coordinates, so the quad
            // shows the camera pixels that lay under the cover on screen.
            GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false,
                    0, quadVertices);
            GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT,
                    false, 0, quadTexCoords);
            GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
            GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Y plane goes to texture unit 0 and UV to unit 1; the sampler uniforms receive unit
            // indices, not texture ids.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,VideoBackgroundRenderer.videoPlaybackTextureYID);
            GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,VideoBackgroundRenderer.videoPlaybackTextureUVID);
            GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);

            GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false,
                    modelViewProjectionMatrix1, 0);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
                    GLES20.GL_UNSIGNED_SHORT, quadIndices);

            // The textured pass turns off blending and disables its attributes but leaves the
            // cover program bound.
            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glDisableVertexAttribArray(ARViewVertexHandle);

            GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);

            float[] modelViewMatrixNew2 = new float[16];
            float[] modelViewMatrixFinal2 = new float[16];
            float[] modelViewProjectionMatrix2 = new float[16];



            Matrix.setIdentityM(modelViewMatrixNew2, 0);
            Matrix.translateM(modelViewMatrixNew2, 0, state.offsetX,
                    state.offsetY, state.offsetZ);
            float[] modelViewMatrixRotated2 = new float[16];
            float[] rotateMatrix2 = state.getRotateMatrix();
            Matrix.multiplyMM(modelViewMatrixRotated2, 0, modelViewMatrixNew2, 0,
                    rotateMatrix2, 0);
            // Third pass mirrors the second at the opposite quarter-unitHeight offset.
            Matrix.translateM(modelViewMatrixRotated2, 0, 0,
                    0, -unitHeight/4);
            Matrix.scaleM(modelViewMatrixRotated2, 0, state.scale * scaleX,
                    state.scale * scaleY, 1);

            Matrix.multiplyMM(modelViewMatrixFinal2, 0, parentModelViewMatrix, 0,
                    modelViewMatrixRotated2, 0);
            Matrix.multiplyMM(modelViewProjectionMatrix2, 0, HSARRenderer.projectionMatrix,
                    0, modelViewMatrixFinal2, 0);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);

            GLES20.glUseProgram(ARViewShaderID);
            // Mirrored vertices with the same texture coordinates give a left-right flipped copy
            // of the camera patch.
            GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false,
                    0, quadFlipVertices);
            GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT,
                    false, 0, quadTexCoords);
            GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
            GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,VideoBackgroundRenderer.videoPlaybackTextureYID);
            GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,VideoBackgroundRenderer.videoPlaybackTextureUVID);
            GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);

            GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false,
                    modelViewProjectionMatrix2, 0);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
                    GLES20.GL_UNSIGNED_SHORT, quadIndices);

            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glDisableVertexAttribArray(ARViewVertexHandle);

            GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);
        }
    }

}
