/*
 * Draws the camera preview with overlaid widgets and derives the viewport and projection for a
 * screen whose axes are swapped against the GL surface. Sizes arrive through onSurfaceChanged and
 * setPreviewFrameSize, which store them in static fields and rebuild the projection from
 * hsarToolkit's tracker. renderFrame fits the viewport once both sizes are known. On each frame,
 * shaders are built if the context is new, and then the background and widgets are drawn under
 * hsarToolkit.frameLock.
 */
package com.bradelix.renderer;

import HSAR.HSARToolkit;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * HSAR自带的renderer，主要完成参数处理工作
 *
 */
public class HSARRenderer implements GLSurfaceView.Renderer {
    /**
     * Public and static so other classes can read them; projectionMatrix holds the rotated result
     * and originalProjectionMatrix holds the matrix before rotation.
     */
    public static float[] modelMatrix = new float[16];
    public static float[] originalProjectionMatrix = new float[16];
    public static float[] projectionMatrix = new float[16];

	public static int screenWidth = 0; // 屏幕宽
	public static int screenHeight = 0; // 屏幕高
	public static int previewFrameWidth = 0; // 预览图片的宽
	public static int previewFrameHeight = 0; // 预览图片的高
	/**
	 * Size of the fitted video area in the swapped axes, written by renderFrame.
	 */
	public static int configWidth = 0; // viewport的宽
	public static int configHeight = 0; // viewport的高

	private boolean isViewportSetted = false;
	private boolean isShaderInitialed = false; // 着色器是否已经初始化

	private HSARToolkit hsarToolkit;

	public HSARRenderer(HSARToolkit hsarToolkit) {
		this.hsarToolkit = hsarToolkit;
	}

	void initRendering(GL10 gl) { // 完成shader的生成
		// 初始化背景清理颜色
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		videoBackgroundRenderer.initialVideoBackgroundRendering(gl);
	}

	@Override
	public void onDrawFrame(GL10 gl) { // 每一frame的过程

		// Shaders are built on the first frame after onSurfaceCreated, when the GL context is
		// current.
		if (!isShaderInitialed) { // 第一次，初始化shader
			initRendering(gl);
			isShaderInitialed = true;
		}
		// 进行渲染
		renderFrame(gl);
	}

	private VideoBackgroundRenderer videoBackgroundRenderer = new VideoBackgroundRenderer();

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// 宽高互换后保存
		screenWidth = height;
		screenHeight = width;
		// After the swap screenWidth holds the surface height, and the background renderer and
		// toolkit receive the sizes in the same swapped order.
		videoBackgroundRenderer.onSurfaceChanged(gl, height, width);
		hsarToolkit.setScreenSize(height, width);
		setProjectionMatrix();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new GL context has none of the old shaders, textures or viewport.
		isShaderInitialed = false;
		isViewportSetted = false;
	}

	/**
	 * 渲染一帧画面
	 *
	 * @param gl
	 */
	void renderFrame(GL10 gl) {
		// Runs once per GL context, after both screen and preview sizes are known; later size
		// changes keep the first viewport.
		if (screenHeight > 0 && previewFrameHeight > 0 && !isViewportSetted) {
			// 计算viewport的大小
			float screenScale = screenHeight * 1.0f / screenWidth;
			float videoScale = previewFrameHeight * 1.0f / previewFrameWidth;
			// The video fills screenWidth and overflows the other axis, centred by a negative
			// offset. For a 1080x1920 surface (screenWidth 1920, screenHeight 1080) and a 640x480
			// preview, 0.75 > 0.5625, so h is 1440 and the viewport is x -180, width 1440, height
			// 1920.
			if (videoScale > screenScale) {
				float h = previewFrameHeight * (screenWidth * 1.0f / previewFrameWidth);
				GLES20.glViewport((int) (-(h - screenHeight) / 2), 0, (int) h, screenWidth);
				configWidth = screenWidth;
				configHeight = (int) h;
			} else {
				float w = previewFrameWidth * (screenHeight * 1.0f / previewFrameHeight);
				GLES20.glViewport(0, (int) (-(w - screenWidth) / 2), screenHeight, (int) w);
				configWidth = (int) w;
				configHeight = screenHeight;
			}
			isViewportSetted = true;
		}
		// The first clear uses the black set in initRendering; the white set next applies from the
		// following frame on.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		// Held across background and widget drawing, so code that takes the same lock cannot
		// change the toolkit state mid-frame; glFinish runs after the lock is released.
		hsarToolkit.frameLock.lock(); // 线程lock
		if (hsarToolkit.mState.bIsReady) {
			videoBackgroundRenderer.onDrawVideoBackground(gl, hsarToolkit);
		}

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		hsarToolkit.mState.renderWidgets(gl); // 渲染部件
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		hsarToolkit.frameLock.unlock();
		GLES20.glFinish();
	}

	public void setNeedOpenGLScan(boolean value){
		videoBackgroundRenderer.needOpenGLScan = value;
	}

	public void setOpenGLScanColor(float[] lightingColor, float[] darkingColor){
		videoBackgroundRenderer.setOpenGLScanColor(lightingColor, darkingColor);
	}
	/**
	 * 设置预览全局宽高
	 * @param width
	 * @param height
	 */
	public void setPreviewFrameSize(int width, int height){
		videoBackgroundRenderer.setPreviewFrameSize(width, height);

		previewFrameWidth = width;
		previewFrameHeight = height;

		setProjectionMatrix();
	}
	/**
	 * 如果viewport改变了，或者previewFrame改变了，需要重新设置projectionMatrix
	 */
	public void setProjectionMatrix(){
		System.out.println("===========Projection Matrix===========");
		// The tracker rebuilds the base matrix only when both preview and screen sizes are
		// positive; otherwise the current projectionMatrix is rotated as it stands.
		if(previewFrameWidth > 0 && screenWidth > 0){
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>> onSurfaceChanged\n pW: "+ previewFrameWidth + " pH: "+ previewFrameHeight + " sW: "+ screenWidth + " sH: "+ screenHeight);
			projectionMatrix = hsarToolkit.mImageTracker.onSurfaceChangedWrapper(previewFrameWidth, previewFrameHeight, screenWidth, screenHeight);
			for(int i=0; i<4;i++){
				for(int j=0; j<4; j++){
					System.out.print(projectionMatrix[4*i+j]+"\n");
				}
				System.out.print("\n");
			}
		}

		System.out.println("===========Projection Matrix===========");
		// projection Matrix 绕z轴旋转270度
		originalProjectionMatrix = projectionMatrix.clone();
		float[] out = new float[16];
		float[] rotate = new float[16];
		// Left-multiplying by a 270° rotation about z turns the projected image in clip space
		// after projection.
		Matrix.setRotateM(rotate, 0, 270, 0, 0, 1);
		Matrix.multiplyMM(out, 0, rotate, 0, projectionMatrix, 0);
		projectionMatrix = out;

		hsarToolkit.mState.setIdentifyPose(0.7f);
	}

	public void showOpenGLScan(boolean value) {
		videoBackgroundRenderer.showOpenGLScan(value);
	}
}
