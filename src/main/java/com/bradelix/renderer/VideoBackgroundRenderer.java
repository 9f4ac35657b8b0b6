/*
 * Draws the camera preview as a full-screen background. Each frame's luminance plane and
 * half-resolution interleaved chroma plane are uploaded into two GL textures, and a fragment
 * shader converts them to RGB. initialVideoBackgroundRendering must run first on the GL thread to
 * create the textures, compile the program and build the quad buffers, and setPreviewFrameSize
 * must supply the frame size before the first draw. Each onDrawVideoBackground call reads the
 * frame from the toolkit's frameRenderBuffer: the first call after initialization only allocates
 * and fills the textures, and later calls overwrite them and draw. showOpenGLScan and
 * setOpenGLScanColor switch on and tint an animated edge-highlight overlay computed in the same
 * shader.
 */
package com.bradelix.renderer;

import HSAR.HSARToolkit;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bradelix.b.a.ShaderUtil;
import com.bradelix.utils.GraphicsUtil;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class VideoBackgroundRenderer {
    private int previewFrameWidth              = 0;
    private int previewFrameHeight             = 0;
    /**
     * An int rather than a boolean because glUniform1i uploads it to the shader's int uniform
     * open. showOpenGLScan stores only 0 or 1, and 0 also makes each draw reset cnt.
     */
    private int isOpen                         = 0;
    private int videoBackgroundShaderID        = 0;

    private int videoBackgroundVertexHandle   = 0;

    private int videoBackgroundNormalHandle   = 0;

    private int videoBackgroundTexCoordHandle = 0;

    private int videoBackgroundYUniformHandle = 0;
    private int videoBackgroundUVUniformHandle = 0;

    private int videoBackgroundMVPMatrixHandle = 0;

    private int videoBackgroundWidthHandle = 0;
    private int videoBackgroundHeightHandle = 0;
    private int videoBackgroundTimeHandle = 0;
    private int videoBackgroundOpenHandle = 0;
    private int videoBackgroundC1Handle = 0;
    private int videoBackgroundC2Handle = 0;

    private float[] startColor;
    private float[] endColor;

    /**
     * Static, so every instance shares both texture names. The Y texture is sampled from unit 0
     * and the UV texture from unit 1.
     */
    public static int videoPlaybackTextureYID = 0;
    public static int videoPlaybackTextureUVID = 0;
    /**
     * False until a draw call has allocated both textures with glTexImage2D.
     * initialVideoBackgroundRendering clears it, so the next draw reallocates storage from the
     * current preview size.
     */
    public boolean isTextureInitialized = false;
    public boolean isTextureCreated = false;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    float videoBackgroundAspectRatio;

    public boolean needOpenGLScan;

    /**
     * Four corners, (-1,-1), (1,-1), (1,1) and (-1,1) at z = 0, three values each to match the
     * size 3 given to glVertexAttribPointer. Because the matrix is a pure rotation, they cover the
     * whole clip space.
     */
    double quadVerticesArray[] = { -1.0f, -1.0f, 0.0f, 1.0f,

    -1.0f, 0.0f, 1.0f, 1.0f, 0.0f,

    -1.0f, 1.0f, 0.0f };
    /**
     * Texture v is flipped against vertex y: the bottom-left corner samples (0,1) and the top-left
     * corner samples (0,0), so the first row of the frame buffer lands at the quad's top before
     * rotation.
     */
    double quadTexCoordsArray[] = { 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 0, 0 };
    double quadNormalsArray[]   = { 0, 0, 1.0f, 0, 0, 1.0f, 0, 0, 1.0f, 0, 0, 1.0f };
    /**
     * Two triangles, 0-1-2 and 2-3-0, share the diagonal from corner 0 to corner 2. NUM_QUAD_INDEX
     * must stay equal to this length.
     */
    short  quadIndicesArray[]   = { 0, 1, 2, 2, 3, 0 };

    Buffer quadVertices, quadTexCoords, quadIndices, quadNormals;

    static int NUM_QUAD_VERTEX     = 4;
    static int NUM_QUAD_INDEX     = 6;
    static float cnt = 0;

    /**
     * Allocates storage for both textures and fills it with the current frame. The sizes passed
     * here fix the texture dimensions that every later glTexSubImage2D must fit within.
     */
    private void initializeTexture(GL10 gl, HSARToolkit app) {

        quadTexCoords      = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);


        // Here we create the textures for the camera output, using the previously
        // obtained native video size

        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, videoPlaybackTextureYID);

        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);


        // The Y plane starts at byte 0 and holds previewFrameWidth * previewFrameHeight one-byte
        // samples, one per texel.
        app.mState.frameRenderBuffer.position(0);


        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0,  GL10.GL_LUMINANCE, previewFrameWidth,
                previewFrameHeight, 0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, app.mState.frameRenderBuffer);

        // UV plane

        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, videoPlaybackTextureUVID);

        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);


        // Skips past the Y plane: for 640x480 the offset is 320 * 4 * 240 = 307200 = 640 * 480
        // bytes. With odd dimensions the integer halving makes the offset smaller than width *
        // height.
        app.mState.frameRenderBuffer.position(previewFrameWidth/2 * 4 * (previewFrameHeight/2));


        // Each LUMINANCE_ALPHA texel takes two bytes, the first into r and the second into a, so
        // the chroma plane is read as interleaved pairs at half width and half height. For 640x480
        // that is 320x240 texels, or 153600 bytes, so the whole buffer needs width * height * 3 /
        // 2 bytes.
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0,  GL10.GL_LUMINANCE_ALPHA, previewFrameWidth / 2,
                previewFrameHeight / 2, 0, GL10.GL_LUMINANCE_ALPHA, GL10.GL_UNSIGNED_BYTE, app.mState.frameRenderBuffer);

        isTextureInitialized = true;
    }

    /**
     * Creates the two texture names, compiles the program, caches its attribute and uniform
     * locations and builds the quad buffers. It needs a current GL context and must run before any
     * draw.
     */
    void initialVideoBackgroundRendering(GL10 gl) {

        int[] textureID = new int[2];

        GLES20.glGenTextures(1, textureID, 0);
        videoPlaybackTextureYID = textureID[0];
        System.out.println("Y id: " + textureID[0]);
        GLES20.glGenTextures(1, textureID, 1);
        videoPlaybackTextureUVID = textureID[1];
        System.out.println("UV id: " + textureID[1]);

        // Positions each corner by modelViewProjectionMatrix, which the draw sets to a rotation
        // about z only, and passes the texture coordinate through unchanged.
        String vertexShader =
                "\n" +
                        "attribute vec4 vertexPosition; \n" +
                        "attribute vec4 vertexNormal; \n" +
                        "attribute vec2 vertexTexCoord; \n" +
                        "varying vec2 texCoord; \n" +
                        "varying vec4 normal; \n" +
                        "uniform mat4 modelViewProjectionMatrix; \n" +
                        "\n" +
                        "void main() \n" +
                        "{ \n" +
                        "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" +
                        "   normal = vertexNormal; \n" +
                        "   texCoord = vertexTexCoord; \n" +
                        "} \n";

        // Each sample rebuilds YUV from both textures, centring the chroma pair by subtracting
        // 0.5, and M maps it to RGB: the a byte drives the column that feeds blue, and the r byte
        // the column that feeds red. When open is 1, the luminance of the eight neighbours feeds
        // the Sobel pair h and v. Their length becomes both the overlay alpha and, through 1 -
        // mid, the weight that moves the tint from c1 towards c2. A sine band moving with time and
        // texCoord.x then blends that tint over the plain colour.
        String fragmentShader =
                " \n" +
                        "\n" +
                        "uniform sampler2D videoFrameY; \n" +
                        "uniform sampler2D videoFrameUV; \n" +

                        "varying lowp vec2 texCoord; \n" +
                        "uniform lowp float imageWidthFactor; \n" +
                        "uniform lowp float imageHeightFactor; \n" +
                        "uniform lowp float time; \n" +
                        "uniform int open; \n" +
                        "const lowp vec3 W = vec3(0.2125, 0.7154, 0.0721); \n" +
                        "const lowp mat3 M = mat3(     1,               1,      1, \n" +
                        "0,         -.18732, 1.8556, \n" +
                        "1.57481,   -.46813,      0     ); \n" +

                        "uniform lowp vec3 c1; \n" +
                        "uniform lowp vec3 c2; \n" +
                        " \n" +
                        "void main() \n" +
                        "{ \n" +
                        "lowp vec3 yuv; \n" +
                                "lowp vec3 rgb; \n" +
                                "yuv.x = texture2D(videoFrameY, texCoord).r;" +
                                "yuv.yz = texture2D(videoFrameUV, texCoord).ar - vec2(0.5, 0.5); \n" +
                                "rgb = M * yuv; \n" +
                        " \n" +

                        "if(open == 0) {" +
                        "gl_FragColor = vec4(rgb,1.0); \n" +
                        "}else {" +
                        "lowp vec2 stp0 = vec2(1.0 / imageWidthFactor, 0.0); \n" +
                        "lowp vec2 st0p = vec2(0.0, 1.0 / imageHeightFactor); \n" +
                        "lowp vec2 stpp = vec2(1.0 / imageWidthFactor, 1.0 / imageHeightFactor); \n" +
                        "lowp vec2 stpm = vec2(1.0 / imageWidthFactor, -1.0 / imageHeightFactor); \n" +
                        "\n" +

                        "lowp float i00   = dot( rgb, W); \n" +
                        "\n" +

                        "lowp vec3 rgb1; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord - stpp).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord - stpp).ar - vec2(0.5, 0.5); \n" + "rgb1 = M * yuv; \n" +
                        "lowp float im1m1 = dot( rgb1, W); \n" +
                        "\n" +

                        "lowp vec3 rgb2; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord + stpp).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord + stpp).ar - vec2(0.5, 0.5); \n" + "rgb2 = M * yuv; \n" +
                        "lowp float ip1p1 = dot( rgb2, W); \n" +
                        "\n" +

                        "lowp vec3 rgb3; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord - stpm).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord - stpm).ar - vec2(0.5, 0.5); \n" + "rgb3 = M * yuv; \n" +
                        "lowp float im1p1 = dot( rgb3, W); \n" +
                        "\n" +

                        "lowp vec3 rgb4; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord + stpm).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord + stpm).ar - vec2(0.5, 0.5); \n" + "rgb4 = M * yuv; \n" +
                        "lowp float ip1m1 = dot( rgb4, W); \n" +
                        "\n" +

                        "lowp vec3 rgb5; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord - stp0).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord - stp0).ar - vec2(0.5, 0.5); \n" + "rgb5 = M * yuv; \n" +
                        "lowp float im10 = dot( rgb5, W); \n" +
                        "\n" +

                        "lowp vec3 rgb6; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord + stp0).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord + stp0).ar - vec2(0.5, 0.5); \n" + "rgb6 = M * yuv; \n" +
                        "lowp float ip10 = dot( rgb6, W); \n" +
                        "\n" +

                        "lowp vec3 rgb7; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord - st0p).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord - st0p).ar - vec2(0.5, 0.5); \n" + "rgb7 = M * yuv; \n" +
                        "lowp float i0m1 = dot( rgb7, W); \n" +
                        "\n" +

                        "lowp vec3 rgb8; \n" +
                        "yuv.x = texture2D(videoFrameY, texCoord + st0p).r;" +
                        "yuv.yz = texture2D(videoFrameUV, texCoord + st0p).ar - vec2(0.5, 0.5); \n" + "rgb8 = M * yuv; \n" +
                        "\n" +

                        "lowp float i0p1 = dot( rgb8, W); \n" +
                        "lowp float h = -im1p1 - 2.0 * i0p1 - ip1p1 + im1m1 + 2.0 * i0m1 + ip1m1; \n" +
                        "lowp float v = -im1m1 - 2.0 * im10 - im1p1 + ip1m1 + 2.0 * ip10 + ip1p1; \n" +
                        "\n" +

                        "lowp float mag = length(vec2(h, v)); \n" +
                        "lowp vec3 target = vec3(mag); \n" +
                        "\n" +

                        "lowp vec4 color = vec4(mix(rgb, target, 1.0), 1.0);" +
                        "lowp float mid = (color.r + color.g + color.b) / 3.0;\ncolor = vec4((c1+(1.0-mid)*(c2-c1)),mid);" +

                        "lowp float alpha = (sin( 10.0 * (time + texCoord.x)) + 1.0)/2.0; \n" +
                        "lowp vec3 added;\n" +
                    "if(open == 1) {gl_FragColor = vec4(rgb,1.0)*(1.0-color.a*alpha)+vec4(color)*(alpha*color.a); \n" +
                        "}else {gl_FragColor = vec4(rgb,1.0); \n" +
                        "}}} \n";

        // Every location below is looked up by the exact name used in the shader strings. Renaming
        // a variable on only one side leaves its handle at -1, and the value is then never set.
        videoBackgroundShaderID = ShaderUtil.createProgram(vertexShader, fragmentShader);

        videoBackgroundVertexHandle   = GLES20.glGetAttribLocation(videoBackgroundShaderID, "vertexPosition");
        videoBackgroundNormalHandle   = GLES20.glGetAttribLocation(videoBackgroundShaderID, "vertexNormal");
        videoBackgroundTexCoordHandle = GLES20.glGetAttribLocation(videoBackgroundShaderID, "vertexTexCoord");

        videoBackgroundYUniformHandle =  GLES20.glGetUniformLocation(videoBackgroundShaderID, "videoFrameY");
        videoBackgroundUVUniformHandle =  GLES20.glGetUniformLocation(videoBackgroundShaderID, "videoFrameUV");

        videoBackgroundMVPMatrixHandle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "modelViewProjectionMatrix");

        videoBackgroundWidthHandle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "imageWidthFactor");
        videoBackgroundHeightHandle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "imageHeightFactor");

        videoBackgroundTimeHandle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "time");
        videoBackgroundOpenHandle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "open");
        videoBackgroundC1Handle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "c1");
        videoBackgroundC2Handle = GLES20.glGetUniformLocation(videoBackgroundShaderID, "c2");

        // Built once here and passed each frame as client-side arrays, so they must stay
        // referenced for as long as the renderer draws.
        quadVertices       = GraphicsUtil.makeDoubleBuffer(quadVerticesArray);
        quadTexCoords      = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
        quadIndices        = GraphicsUtil.makeByteBuffer(quadIndicesArray);
        quadNormals        = GraphicsUtil.makeDoubleBuffer(quadNormalsArray);

        isTextureInitialized = false;
    }

    /**
     * Called once per frame. Apart from the first call after initialization, it uploads the frame,
     * draws the rotated quad with blending on, and then unbinds the program, attribute arrays and
     * texture.
     */
    public final void onDrawVideoBackground(GL10 gl, HSARToolkit app) {

        // The first call after initialization only uploads and draws nothing, so the background
        // appears one frame later.
        if(!isTextureInitialized)
        {
            initializeTexture(gl, app);
        } else {

            GLES20.glBindTexture(GL10.GL_TEXTURE_2D,videoPlaybackTextureYID);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);


            // glTexSubImage2D reads from the buffer's current position, so the position is reset
            // before each plane is uploaded.
            app.mState.frameRenderBuffer.position(0);

            // Overwrites the storage allocated in initializeTexture. A new size from
            // setPreviewFrameSize takes effect only after initialVideoBackgroundRendering clears
            // isTextureInitialized and the next draw reallocates.
            GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, previewFrameWidth, previewFrameHeight, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, app.mState.frameRenderBuffer);

            GLES20.glBindTexture(GL10.GL_TEXTURE_2D,videoPlaybackTextureUVID);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);


            app.mState.frameRenderBuffer.position(previewFrameWidth/2 * 4 * (previewFrameHeight/2));

            GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, previewFrameWidth / 2, previewFrameHeight / 2, GL10.GL_LUMINANCE_ALPHA, GL10.GL_UNSIGNED_BYTE, app.mState.frameRenderBuffer);

            float[] mat;
            mat = new float[16];
            Matrix.setIdentityM(mat,0);
            // setRotateM writes the whole matrix as a 270 degree turn about z, which turns the
            // camera image a quarter turn. No projection is applied, and the rotated square still
            // fills clip space.
            Matrix.setRotateM(mat,0,270.0f,0.0f,0.0f,1.0f);

            GLES20.glDepthFunc(GL10.GL_LEQUAL);
            GLES20.glUseProgram(videoBackgroundShaderID);
            GLES20.glVertexAttribPointer(videoBackgroundVertexHandle, 3, GL10.GL_FLOAT, false, 0, quadVertices);
            GLES20.glVertexAttribPointer(videoBackgroundNormalHandle, 3, GL10.GL_FLOAT, false, 0, quadNormals);
            GLES20.glVertexAttribPointer(videoBackgroundTexCoordHandle, 2, GL10.GL_FLOAT, false, 0, quadTexCoords);

            GLES20.glEnableVertexAttribArray(videoBackgroundVertexHandle);
            GLES20.glEnableVertexAttribArray(videoBackgroundNormalHandle);
            GLES20.glEnableVertexAttribArray(videoBackgroundTexCoordHandle);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // The sampler uniforms take texture unit numbers, not texture names, so Y goes on unit
            // 0 and UV on unit 1 to match the values set after each bind.
            GLES20.glActiveTexture(GL10.GL_TEXTURE0);
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, videoPlaybackTextureYID);
            GLES20.glUniform1i(videoBackgroundYUniformHandle, 0);
            GLES20.glActiveTexture(GL10.GL_TEXTURE1);
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, videoPlaybackTextureUVID);
            GLES20.glUniform1i(videoBackgroundUVUniformHandle, 1);

            GLES20.glUniformMatrix4fv(videoBackgroundMVPMatrixHandle, 1, false, mat, 0);

            // The shader steps 1/factor in texture space to reach a neighbour, so using half the
            // width makes each step two Y texels, or one chroma texel. For example, 640 wide gives
            // a factor of 320 and a step of 0.003125.
            GLES20.glUniform1f(videoBackgroundWidthHandle,0.5f*previewFrameWidth);
            GLES20.glUniform1f(videoBackgroundHeightHandle, 0.5f*previewFrameHeight);

            // Sent before the decrement below, so the first drawn frame after the overlay opens
            // uses a phase of 0.
            GLES20.glUniform1f(videoBackgroundTimeHandle,cnt);
            GLES20.glUniform1i(videoBackgroundOpenHandle,isOpen);

            // Arrays from setOpenGLScanColor are read at indices 0 to 2 on every frame, so they
            // need at least three entries. A null array falls back to fixed default colours.
            if(startColor != null)
            {
                GLES20.glUniform3f(videoBackgroundC1Handle, startColor[0], startColor[1], startColor[2]);
            } else {
                GLES20.glUniform3f(videoBackgroundC1Handle, 0.64f, 0.9f, 1.0f);
            }

            if(endColor != null)
            {
                GLES20.glUniform3f(videoBackgroundC2Handle, endColor[0], endColor[1], endColor[2]);
            } else {
                GLES20.glUniform3f(videoBackgroundC2Handle, 0.1f, 0.4f, 0.7f);
            }

            // Lowering time by 0.03 per frame slides the sine band along x. Since the band repeats
            // every 2π/10 ≈ 0.63 in texture x, it moves one period in about 21 frames. While the
            // overlay is off the phase is held at 0, so reopening it starts fresh.
            cnt -= 0.03f;

            if(isOpen == 0)
            cnt = 0;

            // Six unsigned short indices, read from client memory, draw the two triangles.
            GLES20.glDrawElements(GL10.GL_TRIANGLES, NUM_QUAD_INDEX, GL10.GL_UNSIGNED_SHORT, quadIndices);

            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glDisableVertexAttribArray(videoBackgroundVertexHandle);
            GLES20.glDisableVertexAttribArray(videoBackgroundNormalHandle);
            GLES20.glDisableVertexAttribArray(videoBackgroundTexCoordHandle);

            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            GLES20.glUseProgram(0);
        }
    }

    /**
     * Stores the surface size in static fields shared by all instances. isTextureCreated becomes
     * true on the first call and stays true.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (!isTextureCreated) {
            isTextureCreated = true;
        }
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Keeps both arrays by reference, so later edits to them change the tint on the next frame.
     * Either array may be null to use the default for that end of the tint.
     */
    public void setOpenGLScanColor(float[] c1, float[] c2) {
        startColor = c1;
        endColor = c2;
    }

    /**
     * Sets the size used for texture allocation, plane offsets and shader step sizes. It must be
     * called before the first draw, because zero sizes would allocate empty textures.
     */
    public void setPreviewFrameSize(int width, int height) {
        previewFrameHeight = height;
        previewFrameWidth = width;
    }

    /**
     * Maps the flag to the 1 or 0 that the shader's int uniform expects. Turning it off also
     * resets the animation phase on the next draw.
     */
    public void showOpenGLScan(boolean scan) {
        if(scan)
        isOpen = 1;
        else
            isOpen = 0;
    }
}
