/*
 * Draws one textured, alpha-blended quad in AR space, with an optional yellow outline. Callers add
 * texture sources (texture names, raw image data or a Bitmap) and an optional height ratio, then
 * call initRendering. initRendering queues a GL-thread job that uploads the textures, fits scaleY
 * to the image aspect, builds both shader programs and finally sets bIsInitialed. render, run on
 * the GL thread, combines the state's offset, rotation and scale with parentModelViewMatrix and
 * HSARRenderer.projectionMatrix. While animation is on, render takes state, vertices, texture
 * coordinates, texture index and alpha from ARAnimation, and destroy drops references and queues
 * texture deletion on the GL thread.
 */
package com.bradelix.arview;

import HSAR.HSARToolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.View;

import com.bradelix.aranimation.ARAnimation;
import com.bradelix.aranimation.ARState;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.b.a.ShaderUtil;
import com.bradelix.b.a.TextureImage;
import com.bradelix.data.ImageTexture;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.texture.NativeTexture;
import com.bradelix.texture.NativeTextureManager;
import com.bradelix.utils.GraphicsUtil;
import com.bradelix.utils.ImageUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ARView {
	/**
	 * Texture names resolved by NativeTextureManager on the GL thread; destroy hands the same list
	 * back to removeTexture.
	 */
	protected Vector<String> mTextureNames;
	/**
	 * Raw image data waiting for upload; initAllTexture reads it once, so entries added after the
	 * init job has run are not loaded.
	 */
	protected Vector<ImageTexture> mTextureTextures;
	/**
	 * Loaded textures in order: named ones first, then raw-data ones, and state.textureIndex
	 * indexes this list while animating. The bitmap texture is never added here, and destroy sets
	 * this to null, which makes a pending init job do nothing.
	 */
	protected Vector<NativeTexture> mTextures;
	/**
	 * Texture drawn when animation is off: the bitmap texture if one was set, else the first entry
	 * of mTextures.
	 */
	protected NativeTexture mTextureCur;

	/**
	 * Source for a GL texture created in initAllTexture; the init job recycles it and sets it to
	 * null after the upload.
	 */
	Bitmap mBitmapTexture = null;
	public ARState state;
	public ARAnimation animation;
	private boolean bIsShaderLoaded;
	public boolean bIsAnimationOn;


	/**
	 * render multiplies by it without a check, so it must be set before the first frame after
	 * bIsInitialed.
	 */
	public float[] parentModelViewMatrix;		//由父控件赋值
    
	//渲染相关
	protected int ARViewShaderID = -1;
	protected int ARViewVertexHandle = -1;
	protected int ARViewNormalHandle = -1;
	protected int ARViewTexCoordHandle = -1;
	protected int ARViewMVPMatrixHandle = -1;
	protected int ARViewTexSampler2DHandle = -1;
	protected int ARViewAlphaHandle = -1;

	protected int PureColorShaderID = -1;
	protected int PureColorVertexHandle = -1;
	protected int PureColorMVPMatrixHandle = -1;
	protected int PureColorColorHandle = -1;

	/**
	 * Same four corners as quadVerticesArray, so with the shared MVP matrix the GL_LINE_LOOP
	 * border traces the quad's edges.
	 */
	float linef[] = {
			-1.0f,-1.0f,0.0f,
			1.0f,-1.0f,0.0f,
			1.0f, 1.0f,0.0f,
			-1.0f,1.0f,0.0f
			};
	FloatBuffer lines;


	/**
	 * Quad half-extents before state.scale; the init job multiplies scaleY by the current
	 * texture's height/width.
	 */
	protected float scaleX = 1.0f;
	protected float scaleY = 1.0f;
	/**
	 * Negative means no cap; the init job uses a value of 0 or more to cap scaleY.
	 */
	protected float ratio = -1.0f;

	public boolean bIsHidden;				//当前是否隐藏的属性
	public boolean bIsInitialed;			//设置是否初始化
	public boolean bIsTouchEnable;			//设置当前是否支持触摸
	public boolean bIsBorderOn;
	
	public ARView(){
		initValue();
	}

	//添加byte数组形式的图片数据
	public void addTextureData(byte image[],int width,int height,String name){
		// Invalid input is dropped silently. Data must be added before the init job runs
		// initAllTexture.
		if(image == null||width<=0||height<=0){
			return;
		}
		ImageTexture texture = new ImageTexture();
		texture.setImageData(image);
		texture.setWidth(width);
		texture.setHeight(height);
		texture.setImgName(name);
		mTextureTextures.add(texture);
	}

	//添加ImageTexture类型的纹理数据 即原生的数据
	public void addTextureData(ImageTexture texture){
		// Appended as is, with no null or size check, after any earlier entries.
		mTextureTextures.add(texture);
	}

	//添加纹理名 纹理在GL线程中加载
	public void addTextureName(String texName){
		// Loaded by NativeTextureManager.loadTexture when the init job runs; names added later are
		// not loaded.
		mTextureNames.add(texName);
	}

	/**
	 * Set after the first ratio fit so a later init job does not repeat it.
	 */
	boolean isRatioCalculated = false;

	/**
	 * 设置比例 在初始化渲染时用来按比例限制scaleX和scaleY
	 * @param r
	 * 			比例
	 */
	public void calculateScaleByRatio(float r){
		// Only stored; the init job applies it, so it must be called before that job runs.
		ratio = r;
	}
	
	public void destroy(){
		//释放ARAnimation ARState等引用
		//纹理的释放需要在GL线程中进行 所以放入队列
		
		state = null;
		animation = null;
		parent = null;
		
		// Textures can only be deleted on the GL thread that owns the context, so the removal is
		// queued there. mTextureNames is cleared only after it. A current texture that is not in
		// mTextures was made from the bitmap and belongs to this view alone.
		final NativeTexture bitmapTexture = mTextures.contains(mTextureCur) ? null : mTextureCur;
		HSARToolkit.instance().glSurfaceView.queueEvent(
				new Runnable() {
					@Override
					public void run() {
						if(mTextureNames!= null){
							NativeTextureManager.removeTexture(mTextureNames);
						}
						mTextureNames = null;
						if(bitmapTexture != null){
							bitmapTexture.delete();
						}
					}
				}
				);

		// Set to null on the caller's thread, before the queued job runs; the init job checks
		// mTextures for null and then loads nothing.
		mTextures = null;
		mTextureCur = null;
	}
	
	//返回当前状态的副本
	public ARState getARStateCopy(){
		// Copies offsets, position, rotation, scale and alpha only; the vertex and
		// texture-coordinate lists and textureIndex that render uses while animating are not
		// copied. Needs a non-null state, so it cannot be used after destroy.
		ARState as = new ARState();
		
		as.offsetX = state.offsetX;
		as.offsetY = state.offsetY;
		as.offsetZ = state.offsetZ;
		as.alpha = state.alpha;
		as.rotate = state.rotate;
		as.x = state.x;
		as.y = state.y;
		as.z = state.z;
		as.scale = state.scale;
		
		return as;
	}
	
	/**
	 * Null once the init job has uploaded and recycled the bitmap.
	 */
	public Bitmap getBitmapTexture() {
		return mBitmapTexture;
	}
	

	//-----------------------------------------------------------------------
	//初始化所有的着色器
	//-----------------------------------------------------------------------	
	public void initAllShaders(){
		//load shaders of all type
		bIsShaderLoaded = true;			//标记着色器已加载 render中据此绘制
		// Needs a current GL context, so it runs from the init job. The handle names must match
		// those in ARViewShaders; a name the program lacks gives -1.
		ARViewShaderID = ShaderUtil.createProgram(ARViewShaders.ARVIEW_VERTEX_SHADER, ARViewShaders.ARVIEW_FRAGMENT_SHADER);
        ARViewVertexHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexPosition");
        ARViewNormalHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexNormal");
        ARViewTexCoordHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexTexCoord");
        ARViewMVPMatrixHandle = GLES20.glGetUniformLocation(ARViewShaderID, "modelViewProjectionMatrix");
        ARViewTexSampler2DHandle = GLES20.glGetUniformLocation(ARViewShaderID, "texSampler2D");
        ARViewAlphaHandle = GLES20.glGetUniformLocation(ARViewShaderID, "alpha");
		
		// Built from the current arrays; while animating, render rebuilds the vertex and
		// texture-coordinate buffers from state data.
		quadVertices = GraphicsUtil.makeDoubleBuffer(quadVerticesArray);
		quadTexCoords = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
		quadIndices = GraphicsUtil.makeByteBuffer(quadIndicesArray);
		quadNormals = GraphicsUtil.makeDoubleBuffer(quadNormalsArray);

	}
	
	/**
	 * Must run on the GL thread. Named textures are appended before raw-data ones, which fixes the
	 * indexes that animation states refer to.
	 */
	protected void initAllTexture(){
		//load texture of all type
		if(mTextureNames != null&& mTextureNames.size()>0){
			mTextures.addAll(NativeTextureManager.loadTexture(mTextureNames));

		}
		//将设置的Bitmap创建成NativeTexture
		if(mBitmapTexture != null){
			//把mTexture的参数设置好
			mTextureCur = new NativeTexture();
			mTextureCur.mWidth = mBitmapTexture.getWidth();
			mTextureCur.mHeight = mBitmapTexture.getHeight();
						
			// Only element 0 is filled by glGenTextures.
			int[] tex = new int[2];
			GLES20.glGenTextures(1, tex, 0);									
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);				
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); // 支持纹理缩小
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); // 支持纹理放大
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);	
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE); 
			// Uploads the bitmap into the bound texture at mip level 0; both filters are linear,
			// so no mipmap levels are needed.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,mBitmapTexture,0);
			
			mTextureCur.mTextureID = tex[0];
		}
		
		if(mTextureTextures != null && mTextureTextures.size()>0){
			mTextures.addAll(NativeTextureManager.loadTextureByData(mTextureTextures));
		}
		
		// The bitmap texture wins when both exist; with neither, mTextureCur stays null.
		if(mTextures !=null&&mTextures.size()>0){
			if(mBitmapTexture == null){			//设置了bitmap时优先使用bitmap的纹理
				mTextureCur = mTextures.get(0);
			}
		}		
	}

	//在GL线程中初始化纹理和着色器
	public void initRendering(){
        // The new thread only hands the job to the GL surface view's queue, so this returns before
        // anything is loaded and all GL work happens later on the GL thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HSARToolkit.instance().glSurfaceView.queueEvent(
                        new Runnable() {
                            @Override
                            public void run() {
                                // A view destroyed before this job ran loads nothing.
                                if(mTextures == null)
                                    return;
                                initAllTexture();

                                // mTextureCur is non-null here because initAllTexture set it from
                                // the bitmap or from mTextures.get(0).
                                if(mTextures!=null&&mTextures.size()>0||mBitmapTexture!=null ){
                                    // Keeps the image aspect: a texture 200 wide and 100 high
                                    // turns scaleY 1.0 into 0.5 while scaleX stays 1.0.
                                    scaleY = scaleY*(mTextureCur.mHeight *1.0f/mTextureCur.mWidth);

                                    // Only the first run gets past here; a later run returns after
                                    // the multiply above, so shader setup and bIsInitialed are not
                                    // repeated.
                                    if(isRatioCalculated){ 		//只有在还没决定按比例的情况下才进行下列操作
                                        return;
                                    }

                                    // Caps the height at ratio while keeping the aspect: scaleY
                                    // 2.0 (100 wide, 200 high) with ratio 1.0 gives factor 0.5, so
                                    // scaleX 0.5 and scaleY 1.0. The default -1, or a ratio at or
                                    // above scaleY, leaves both unchanged.
                                    if( ratio < scaleY && ratio >=0 ){    //有设置ratio
                                        scaleX = scaleX*(ratio / scaleY);
                                        scaleY = scaleY*(ratio / scaleY);
                                    }
                                    isRatioCalculated = true;

                                    if(mBitmapTexture != null){		//回收上面已经切换成原生纹理的mBitmapTexture
                                        mBitmapTexture.recycle();
                                        mBitmapTexture = null;
                                    }
                                }

                                //-----------------------------------------------------------------------
                                //基础设置
                                //-----------------------------------------------------------------------
                                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

                                //初始化着色器
                                initAllShaders();

                                //--------在这里将画边界的数据准备和着色器准备做出来------
                                lines = GraphicsUtil.makeFloatBuffer(linef);

                                // Second program, drawing in one uniform colour, used for the
                                // border; its handles are looked up below by the same names.
                                PureColorShaderID = ShaderUtil.createProgram(" \n"
                                        + "attribute vec4 vertexPosition; \n"
                                        + "uniform mat4 modelViewProjectionMatrix; \n"
                                        + "\n"
                                        + "void main() \n"
                                        + "{ \n"
                                        + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
                                        + "} \n",
                                        " \n"
                                        + "precision mediump float; \n"
                                        + "uniform vec4 color; \n"
                                        + "void main() \n"
                                        + "{ \n"
                                        + "   gl_FragColor = color; \n"
                                        + "} \n");
                                PureColorVertexHandle = GLES20.glGetAttribLocation(PureColorShaderID, "vertexPosition");
                                PureColorMVPMatrixHandle = GLES20.glGetUniformLocation(PureColorShaderID, "modelViewProjectionMatrix");
                                PureColorColorHandle = GLES20.glGetUniformLocation(PureColorShaderID,"color");
                                // Set last so render draws only after the textures, both programs
                                // and the border buffer exist.
                                bIsInitialed = true;
                            }
                        });
            }
        }).start();
	}

	/**
	 * Creates a texture from RGBA bytes in res.pixels, res.width by res.height, and writes the new
	 * id into res.textureId[0]; needs the GL thread.
	 */
	protected void initTexture(TextureImage res) {
		GLES20.glGenTextures(1, res.textureId, 0);									//往这里放置一个Texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, res.textureId[0]);				//在上面里面放置一个GL_TEXTURE_2D
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); // 支持纹理缩小
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); // 支持纹理放大
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);	//纹理坐标超出范围时截取到边缘
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);	//同上
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, res.width, res.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, res.pixels);	
	}

	/**
	 * Called from the constructor. It creates a new ARState and an already started ARAnimation,
	 * but render follows the animation only once bIsAnimationOn is set.
	 */
	protected void initValue() {
		bIsBorderOn = false;
		bIsTouchEnable = false;
		bIsInitialed = false;
		bIsHidden = false;
		bIsAnimationOn = false;
		bIsShaderLoaded = false;
		
		mTextureNames = new Vector<String>();
		mTextureTextures = new Vector<ImageTexture>();
		mTextures = new Vector<NativeTexture>();
		
		//-----------------------------------------------------------------------
		//default animation processing
		//-----------------------------------------------------------------------
		state = new ARState();
		animation = new ARAnimation();
		animation.startAnimation();

	}
	
	public boolean isbIsHidden() {
		return bIsHidden;
	}

	public boolean isbIsTouchEnable() {
		return bIsTouchEnable;
	} 

	/**
	 * Returns early when touch is disabled; it has no other effect in this class.
	 */
	public void onTouchBegin(float x, float y) {
		if(!bIsTouchEnable)return;
	}

	public void onTouchEnd(float x, float y) {
		if(!bIsTouchEnable)return;
	}

	public void onTouchMove(float x, float y) {
		if(!bIsTouchEnable)return;
	}

	/**
	 * Two-by-two square centred at the origin on z = 0, corners bottom-left, bottom-right,
	 * top-right, top-left; render overwrites it in place from animation states.
	 */
	double[]  quadVerticesArray = {
            -1.0f,-1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f };    // 给quadVertices赋值
	/**
	 * v = 1 sits at the bottom corners, so the bitmap's first row appears at the top of the quad.
	 */
	double[] quadTexCoordsArray = { 0, 1, 1, 1, 1, 0, 0, 0 };  // 给quadTexCoords赋值
	double[] quadNormalsArray = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
			0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f }; // We need to set all to z     
	/**
	 * Two triangles, 0-1-2 and 2-3-0, cover the square; NUM_QUAD_INDEX must match this length.
	 */
	short[] quadIndicesArray = { 0, 1, 2, 2, 3, 0 };  // 给quadIndices赋值
	Buffer quadVertices, quadTexCoords, quadIndices, quadNormals; // 顶点、纹理坐标、索引、法线缓冲
	static int NUM_QUAD_INDEX = 6;

	/**
	 * Must run on the GL thread; draws nothing before bIsInitialed or while hidden.
	 */
	public void render(GL10 unuse) {
		if(!bIsInitialed){		
			return;
		}
		if(bIsHidden){			//隐藏的时候完全不需要渲染
			return;
		}
		float[]			mModelViewMatrix = new float[16];		//最终的MV
		float[]			mTempMatrix01 = new float[16];
		float[]			mCamMatrix = new float[16];
		float[]			modelViewProjectionMatrix = new float[16];
		
		//动画开启时取当前的状态
		if(bIsAnimationOn){
			// An empty animation turns itself off, and the quad falls back to mTextureCur and
			// alpha 1.0.
			if(animation.states.size() == 0){
				bIsAnimationOn = false;
			}else{
				this.state = null;
				// The fetched state replaces the view's own, so setOffsetXY, setRotate and
				// setScale then write into it.
				state = animation.fetchCurrentState();
			}
		}
		
		//-----------------------------------------------------------------------
		//GL SPACE
		//-----------------------------------------------------------------------
		//计算得到最终的matrix
		Matrix.setIdentityM(mModelViewMatrix, 0);
		// Model matrix = translate(offset) * rotation * translate(0, 0, 3/4 unitHeight) * scale;
		// with unitHeight 0.01 the quad sits 0.0075 along its local z.
		Matrix.translateM(mModelViewMatrix, 0, state.offsetX, state.offsetY, state.offsetZ);
		
		Matrix.multiplyMM(mCamMatrix, 0, mModelViewMatrix, 0, state.getRotateMatrix(), 0);
		Matrix.translateM(mCamMatrix, 0, 0f, 0f,unitHeight*3.0f/4.0f);  //沿z轴偏移unitHeight的3/4
		// Z is not scaled; X and Y get state.scale times the aspect-fitted scaleX and scaleY.
		Matrix.scaleM(mCamMatrix, 0, state.scale*scaleX, state.scale*scaleY, 1.0f);
		
		// Combine device in AR space with tracker pose. It will put the UI in AR space at the origin of the tracker coordinate system
		// 变换到了AR view的坐标系。
		Matrix.multiplyMM(mTempMatrix01, 0, parentModelViewMatrix, 0, mCamMatrix, 0);

		// Build the final matrix: perspective * view * model
		Matrix.multiplyMM(modelViewProjectionMatrix,0, HSARRenderer.projectionMatrix, 0, mTempMatrix01, 0); //投影矩阵
//		----------------绘制纹理四边形--------------------
		if(bIsShaderLoaded){
		// Enable blending
		GLES20.glEnable(GLES20.GL_BLEND);
		// 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, so the shader's output alpha
		// blends the quad over what is already drawn.
		GLES20.glBlendFunc(770, 771);

		GLES20.glUseProgram(ARViewShaderID);
		//vertices
		if(bIsAnimationOn){
			// A non-empty list must hold at least 12 values (four xyz corners), and texCoord at
			// least 8, or get throws.
			if(state.vertice.size()>0){
				for(int i=0;i<12;i++){
					quadVerticesArray[i] = state.vertice.get(i);
				}
				quadVertices = GraphicsUtil.makeDoubleBuffer(quadVerticesArray);
			}
			
			if(state.texCoord.size()>0){
				for(int i=0;i<8;i++){
					quadTexCoordsArray[i] = state.texCoord.get(i);
				}
				quadTexCoords =GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
			}
			
			GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false, 0, quadVertices);
			GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
		}else{
			GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false, 0, quadVertices);	
			GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);	
		}
		//normal
		GLES20.glVertexAttribPointer(ARViewNormalHandle, 3, GLES20.GL_FLOAT, false, 0, quadNormals);

		GLES20.glEnableVertexAttribArray(ARViewVertexHandle);  //对ARViewVertexHandle进行开启管理
		GLES20.glEnableVertexAttribArray(ARViewNormalHandle);
		GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);

		//使用纹理单元0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		//bind texture
		if(bIsAnimationOn){
			// textureIndex indexes mTextures, so the bitmap texture cannot be chosen while
			// animating.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(state.textureIndex).mTextureID);
			GLES20.glUniform1f(ARViewAlphaHandle, state.alpha);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureCur.mTextureID);
			// Alpha 1.0 leaves the texture's own alpha unchanged in the shader.
			GLES20.glUniform1f(ARViewAlphaHandle, 1.0f);
		}
		// The sampler reads texture unit 0, the unit made active above.
		GLES20.glUniform1i(ARViewTexSampler2DHandle, 0);

		//matrix
		GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false,
				modelViewProjectionMatrix, 0);

		//将放置在缓冲区数组中的数据用于呈现图元
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX,
				GLES20.GL_UNSIGNED_SHORT, quadIndices);

		// After the draw, the enabled attributes, texture binding, program and blending are reset
		// to their defaults.
		GLES20.glDisableVertexAttribArray(ARViewVertexHandle);
		GLES20.glDisableVertexAttribArray(ARViewNormalHandle);
		GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
		GLES20.glUseProgram(0);
		GLES20.glDisable(GLES20.GL_BLEND);
		}
//		----------------画边界----------------
 if(bIsBorderOn){
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(770, 771);
	    
	    GLES20.glUseProgram(PureColorShaderID);
	    
	    // lines is built by the init job; the border uses the same MVP matrix as the quad.
	    GLES20.glVertexAttribPointer(PureColorVertexHandle, 3, GLES20.GL_FLOAT, false, 0, lines);
        GLES20.glEnableVertexAttribArray(PureColorVertexHandle);

        // Opaque yellow, RGBA 1, 1, 0, 1.
        GLES20.glUniform4f(PureColorColorHandle,1.0f,1.0f,0.0f,1.0f);

        GLES20.glUniformMatrix4fv(PureColorMVPMatrixHandle, 1, false,
                modelViewProjectionMatrix, 0);
        
        GLES20.glLineWidth(8f);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
      
        GLES20.glDisableVertexAttribArray(PureColorVertexHandle);
        GLES20.glUseProgram(0);

        GLES20.glDisable(GLES20.GL_BLEND);
 }		
	}

	public void setARViewSize(int width, int height) {
	}

	public void setbIsHidden(boolean bIsHidden) {
		this.bIsHidden = bIsHidden;
	}

	public void setbIsTouchEnable(boolean bIsTouchEnable) {
		this.bIsTouchEnable = bIsTouchEnable;
	}

	public void setBitmapTexture(Bitmap mBitmapTexture) {
		this.mBitmapTexture = mBitmapTexture;
	}

	public void setHeight(int height) {
	}

	/**
	 * Ignored after destroy, when state is null; while animating it writes into the fetched
	 * animation state.
	 */
	public void setOffsetXY(float x, float y) {
		if(state != null){
			state.offsetX = x;
			state.offsetY = y;
		}
	}

	public void setOffsetXYZ(float x, float y, float z) {
		if(state != null){
			state.offsetX = x;
			state.offsetY = y;
			state.offsetZ = z;
		}
	}
	
	public void setRotate(float angles) {
		if(state != null){
			state.rotate = angles;
		}
	}

	public void setScale(float Scale) {
		if(state != null){
			state.scale = Scale;
		}
	}
	//使用了ImageUtil这个工具类
	public void setView(Context context,View view,int w,int h) {
		// The returned Bitmap becomes the texture only if set before the init job runs, which
		// uploads and then recycles it.
		setBitmapTexture(ImageUtil.getArBitmap(context, view, w, h));
	}

	public void setView(Context context,View view,float w,float h) {
		setBitmapTexture(ImageUtil.getArBitmap(context, view, w, h));
	}

	public void setWidth(int width) {
	}
	public ARWidget parent = null;

	/**
	 * Base unit for render's z lift of three quarters of this value.
	 */
	protected float unitHeight = 0.01f;


}
