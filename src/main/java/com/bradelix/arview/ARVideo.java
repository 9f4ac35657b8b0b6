/*
 * Renders a playing video onto a tracked AR quad. Each frame, render polls the VideoPlayerHelper,
 * calls play once the player is READY or PAUSED, records the video's height-to-width ratio and
 * status, and then renderFrame draws the quad from the player's external OES texture. On the first
 * frame with a known ratio, setVideoTexCoords sizes the quad once to the target's or mask's
 * aspect. On each later frame, updateVideoTexCoords rereads the SurfaceTexture transform, maps the
 * base UVs through it and crops them so the video fills that aspect without stretching. The
 * texture vector doubles as an asset table: slot 0 is the finished/paused/ready icon, slot 1 not
 * ready, slot 2 error, and slots from 3 up are alpha masks, so four or more textures switch
 * masking on. Taps inside a square at the view's centre call play on a finished or paused video,
 * and destroy queues the player unload and texture release onto the GL thread.
 */
package com.bradelix.arview;

import HSAR.HSARToolkit;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.MEDIA_TYPE;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.b.a.ShaderUtil;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.texture.NativeTexture;
import com.bradelix.utils.GraphicsUtil;

import java.nio.Buffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps two GL programs: one samples the player's external texture with an optional mask, the
 * other draws 2D status icons. Every GLES20 call here needs a current GL context, which is why
 * destroy defers its GL work through queueEvent.
 */
public class ARVideo extends ARView
{
	/** 视频支持接口 ** */
	public VideoPlayerHelper	mVideoPlayerHelper;
	/**
	 * Load parameters stored by requestLoad and passed unchanged to load by reloadMediaPlayer.
	 */
	private String				mMovieUrl;
	/**
	 * Only the constructor assigns this, to ON_TEXTURE_FULLSCREEN.
	 */
	private MEDIA_TYPE			mCanRequestType;
	private int					mSeekPosition;
	private boolean				mShouldPlayImmediately;

	/** video quad attribute * */
	static int					NUM_QUAD_VERTEX				= 4;
	static int					NUM_QUAD_INDEX				= 6;
	public int					videoPlaybackTextureID;

	/** 当前视频的状态 * */
	MEDIA_STATE					currentStatus;
	/** video shader params * */
	private int					videoPlaybackShaderID		= 0;
	private int					videoPlaybackVertexHandle	= 0;
	private int					videoPlaybackNormalHandle	= 0;
	private int					videoPlaybackMaskTexCoordHandle = 0;
	private int					videoPlaybackTexCoordHandle	= 0;
	private int					videoPlaybackMVPMatrixHandle = 0;
	private int					videoPlaybackTexSamplerOESHandle = 0;
	private int videoPlaybackMaskHandle=0;
	private int videoPlaybackAlphaHandle=0;
	private int videoPlaybackMaskOnHandle=0;

	/** 纹理坐标 * */
	private float[]				videoQuadTextureCoords		= { 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f };
	/**
	 * Working UVs: each frame setVideoDimensions overwrites them with the transformed base UVs and
	 * updateVideoTexCoords then snaps them to the crop window.
	 */
	private float[]				videoQuadTextureCoordsTransform = { 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f };
	
	
	/**
	 * Mask UVs always span the whole mask, whatever crop the video gets; their v runs opposite to
	 * videoQuadTextureCoords for the same corners.
	 */
	private double[] maskTextureCoordsArray= {0.0,0.0,1.0,0.0,1.0,1.0,0.0,1.0};
	Buffer maskTextureCoords;
	
	/**
	 * x,y,z per corner. setVideoTexCoords rescales it in place once, so the x of corner 1 and the
	 * y of corner 0 become the quad's half-width and half-height, which isPointInside reads.
	 */
	private float[] videoQuadVerticesArray = { -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 0.0f };
	
	private float[] videoQuadCoverVerticesArray = { -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f };
	
	
	/**
	 * videoQuadVertices is rebuilt from the arrays on every drawVedioPlaying call.
	 */
	Buffer					videoQuadVertices;
	Buffer					videoQuadCoverVertices;
	/**
	 * Scratch arrays reused each frame instead of reallocating.
	 */
	float[]					quadVerticesTempArray = new float[12];
	float[]					quadTexCoordsTempArray = new float[8];
	float[]					videoQuadVerticesTempArray = new float[12];
	float[]					videoQuadTextureTempCoords = new float[8];
	/**
	 * Guards setVideoTexCoords, whose in-place scaling would compound if it ran twice.
	 */
	private boolean				bIsVideoQuadTextureCoordsSetted = false;
	
	boolean bInitVideoRatio=false;
	public boolean mIsActive=false;
	public boolean mShowStatus=true;
	float videoQuadAspectRatio;

	/**
	 * 4x4 column-major UV transform from the SurfaceTexture, in the layout uvMultMat4f reads.
	 */
	private float[]				mTexCoordTransformationMatrix = new float[16];
	/**
	 * Video height divided by width, set by render while the player is READY, PAUSED or PLAYING.
	 * It stays 0 before that, which keeps drawVedioPlaying from sizing the quad. Example: a
	 * 1280x720 stream gives 0.5625.
	 */
	public float videoRatio;
	/**
	 * Set at construction and by requestLoad, cleared by reloadMediaPlayer.
	 */
	private boolean				mLoadRequested				= true;
	/**
	 * Fraction of state.scale used both for the status icon's width and for the half-size of the
	 * square touch area in isCancelInside.
	 */
	private float statusScale=0.3f;
	/**
	 * True only while a press that began inside the touch square is down; onTouchEnd requires it,
	 * so a drag that starts outside cannot trigger playback.
	 */
	boolean isTouchIn=false;
	public ARViewTouchEventListener mARViewTouchEventListener = null;

	/**
	 * Touch is enabled at once, so touches inside the square reach mARViewTouchEventListener,
	 * which setARViewTouchEventListener sets.
	 */
	public ARVideo()
	{
		super();
		mTexCoordTransformationMatrix = new float[16];
		mCanRequestType=MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
		mSeekPosition=0;
		mShouldPlayImmediately=false;
		bIsTouchEnable = true;
		
	}
	
	/** 画视频 */
	private void drawVedioPlaying()
	{

		// The first pass only sizes the quad and crop and draws nothing; drawing starts on the
		// next frame. setVideoTexCoords reads videoRatio, which render sets when the player is
		// READY, PAUSED or PLAYING, so the quad waits until the ratio is known.
		if(!bIsVideoQuadTextureCoordsSetted){
			if(videoRatio>0){
				setVideoTexCoords();
			}
			return;
		}else{
			// Later frames reread the SurfaceTexture transform and recompute the crop every time.
			updateVideoTexCoords();	
		}

	      // Model matrix: translate by the view's offset, rotate, move unitHeight*2/4 along local
	      // z, then scale x and y by state.scale. The result is premultiplied by the parent's
	      // model-view and the shared projection. Example: unitHeight 2 moves the quad 1 unit
	      // along z.
	      float[] modelTranslation2=new float[16];
	      float[] modelViewMatrix2=new float[16];
	      float[] modelViewProjectionMatrix2=new float[16];
	       Matrix.setIdentityM(modelTranslation2, 0); 
	       Matrix.translateM(modelTranslation2, 0,state.offsetX, state.offsetY, state.offsetZ ); 
	       float[] tempMatrix=new float[16];
	       Matrix.multiplyMM(tempMatrix, 0, modelTranslation2, 0, state.getRotateMatrix(), 0);
	       Matrix.translateM(tempMatrix, 0, 0, 0, 1.0f*unitHeight*2/4  );
	       Matrix.scaleM(tempMatrix, 0, state.scale, state.scale, 1); 
	       Matrix.multiplyMM(modelViewMatrix2, 0, parentModelViewMatrix, 0, tempMatrix, 0);
	       Matrix.multiplyMM(modelViewProjectionMatrix2,0, HSARRenderer.projectionMatrix, 0, modelViewMatrix2, 0);

		// Blending is needed because the shader writes the state alpha or the mask alpha into
		// gl_FragColor.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glUseProgram(videoPlaybackShaderID);
		
		// With per-state vertices, each coordinate is |base| times the state value, so the state
		// gives direction and proportion while the base keeps the video's aspect. Corners are read
		// in reverse: index i%3+3*(3-i/3) maps corner 0 to state corner 3, corner 1 to 2, and so
		// on. Example: i=4 (corner 1, y) reads element 7.
		if(state.vertice.size()>0){
			for(int i=0;i<12;i++){
				videoQuadVerticesTempArray[i]=Math.abs(videoQuadVerticesArray[i])*state.vertice.get(i%3+3*(3-i/3)).floatValue();
			}	

			videoQuadVertices=GraphicsUtil.makeFloatBuffer(videoQuadVerticesTempArray);
		}else{
			videoQuadVertices=GraphicsUtil.makeFloatBuffer(videoQuadVerticesArray);
		}

		
		// State UVs t in 0..1 are mapped about the centre as |base-0.5|*(2t-1)+0.5. Example: a
		// base of 0.2 has half-extent 0.3, so t=0 gives 0.2 and t=1 gives 0.8, keeping the crop
		// while letting the state choose the side.
		if(state.texCoord.size()>0){
			for(int i=0;i<8;i++){
				quadTexCoordsTempArray[i]=(float)(Math.abs(quadTexCoordsArray[i]-0.5)*(state.texCoord.get(i).floatValue()*2-1)+0.5);
				videoQuadTextureTempCoords[i]=Math.abs(videoQuadTextureCoordsTransform[i]-0.5f)*(state.texCoord.get(i).floatValue()*2-1)+0.5f;
			}	

			quadTexCoords=GraphicsUtil.makeFloatBuffer(quadTexCoordsTempArray);
		}else{
			// Without state UVs, the cropped coordinates are used as they are; this assigns the
			// array reference, not a copy.
			videoQuadTextureTempCoords=videoQuadTextureCoordsTransform;
		}
		
		

		// Render the video quad with the selected shader
		GLES20.glVertexAttribPointer(videoPlaybackVertexHandle, 3, GLES20.GL_FLOAT, false, 0, videoQuadVertices);
		GLES20.glVertexAttribPointer(videoPlaybackTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, GraphicsUtil.makeFloatBuffer(videoQuadTextureTempCoords));
		GLES20.glVertexAttribPointer(videoPlaybackMaskTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, maskTextureCoords);
		GLES20.glVertexAttribPointer(videoPlaybackNormalHandle, 3, GLES20.GL_FLOAT, false, 0, quadNormals);

		GLES20.glEnableVertexAttribArray(videoPlaybackVertexHandle);
		GLES20.glEnableVertexAttribArray(videoPlaybackNormalHandle);
		GLES20.glEnableVertexAttribArray(videoPlaybackTexCoordHandle);
		GLES20.glEnableVertexAttribArray(videoPlaybackMaskTexCoordHandle);
		
		// Unit 0 holds the video frame, read through samplerExternalOES, so it binds to
		// GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoPlayerHelper.mVideoTextureID);
		GLES20.glUniform1i(videoPlaybackTexSamplerOESHandle, 0);
		 
	
		// With fewer than four textures there is no mask slot: maskOn is 0, unit 1 is bound to 0,
		// and alpha is the animated state alpha or 1. With masks, the animated case uses mask
		// state.textureIndex+3, otherwise slot 3. In the shader, a texel with mask alpha above 0
		// shows the video at alpha times mask alpha, and one at 0 outputs the mask texel, which
		// the blend makes invisible.
		if(mTextures.size()<4)
		{
			GLES20.glUniform1i(videoPlaybackMaskOnHandle, 0);
			if(bIsAnimationOn)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				GLES20.glUniform1i(videoPlaybackMaskHandle, 1); 
		        GLES20.glUniform1f(videoPlaybackAlphaHandle, state.alpha);
			}
			else
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				GLES20.glUniform1i(videoPlaybackMaskHandle, 1); 
		        GLES20.glUniform1f(videoPlaybackAlphaHandle, 1f);
			}
		}
		else
		{
			GLES20.glUniform1i(videoPlaybackMaskOnHandle, 1);
			if(bIsAnimationOn)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(state.textureIndex+3).mTextureID);
				GLES20.glUniform1i(videoPlaybackMaskHandle, 1); 
		        GLES20.glUniform1f(videoPlaybackAlphaHandle, state.alpha);
			}
			else
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(3).mTextureID);
				GLES20.glUniform1i(videoPlaybackMaskHandle, 1); 
		        GLES20.glUniform1f(videoPlaybackAlphaHandle, 1f);
			}
		}
		
		// Draws the two triangles from quadIndices, built in initAllShaders, then disables the
		// attributes and unbinds textures, program and blend, so later draws do not inherit them.
		GLES20.glUniformMatrix4fv(videoPlaybackMVPMatrixHandle, 1, false, modelViewProjectionMatrix2, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX, GLES20.GL_UNSIGNED_SHORT, quadIndices);
		
		GLES20.glDisableVertexAttribArray(videoPlaybackVertexHandle);
		GLES20.glDisableVertexAttribArray(videoPlaybackNormalHandle);
		GLES20.glDisableVertexAttribArray(videoPlaybackTexCoordHandle);
		GLES20.glDisableVertexAttribArray(videoPlaybackMaskTexCoordHandle);

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glUseProgram(0);

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private void drawVideoStatus()
	{
		
		// The icon is shown only when the animation has ended or is off and the player reports
		// anything but PLAYING. Its size and texture come from currentStatus, the last mirrored
		// state.
		if((animation.isEnd||!bIsAnimationOn)&&MEDIA_STATE.PLAYING!=mVideoPlayerHelper.getStatus())
		{   
		      float[] modelTranslation2=new float[16];
		      float[] modelViewMatrix2=new float[16];
		      float[] modelViewProjectionMatrix2=new float[16];
			  float width = 0;
			  float height = 0;
				// Texture slot per state: 0 for REACHED_END, PAUSED and READY, 1 for NOT_READY, 2
				// for ERROR.
				switch (currentStatus)
				{
					case REACHED_END:
						width = mTextures.get(0).mWidth;
						height = mTextures.get(0).mHeight;
						
					break;
					case PAUSED:
						width = mTextures.get(0).mWidth;
						height = mTextures.get(0).mHeight;
						break;
					case READY:
						width = mTextures.get(0).mWidth;
						height = mTextures.get(0).mHeight;
						break;
					case NOT_READY:
						width = mTextures.get(1).mWidth;
						height = mTextures.get(1).mHeight;
						break;
					case ERROR:
						width = mTextures.get(2).mWidth;
						height = mTextures.get(2).mHeight;
						break;
				}
		       Matrix.setIdentityM(modelTranslation2, 0); 
		       // Same transform chain as the video quad, but 0.005 further along z, so the icon
		       // and the video do not share a depth.
		       Matrix.translateM(modelTranslation2, 0,state.offsetX, state.offsetY, state.offsetZ+0.005f ); 
		       float[] tempMatrix=new float[16];
		       Matrix.multiplyMM(tempMatrix, 0, modelTranslation2, 0, state.getRotateMatrix(), 0);
		       Matrix.translateM(tempMatrix, 0, 0, 0, 1.0f*unitHeight*2/4  );
				
				
		       // Width is state.scale*statusScale and height follows the icon texture's aspect.
		       // Example: scale 1 and a 128x64 icon give x 0.3 and y 0.15.
		       Matrix.scaleM(tempMatrix, 0, state.scale*statusScale, state.scale*statusScale*height/width, 1); 
		       Matrix.multiplyMM(modelViewMatrix2, 0, parentModelViewMatrix, 0, tempMatrix, 0);
		       Matrix.multiplyMM(modelViewProjectionMatrix2,0, HSARRenderer.projectionMatrix, 0, modelViewMatrix2, 0);			
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glUseProgram(ARViewShaderID);
			GLES20.glVertexAttribPointer(ARViewVertexHandle, 3, GLES20.GL_FLOAT, false, 0,  quadVertices);
			GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
			GLES20.glVertexAttribPointer(ARViewTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
			GLES20.glEnableVertexAttribArray(ARViewVertexHandle);
			GLES20.glEnableVertexAttribArray(ARViewNormalHandle);
			GLES20.glEnableVertexAttribArray(ARViewTexCoordHandle);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			switch (currentStatus)
			{
				case REACHED_END:
		        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(0).mTextureID);
	
				break;
				case PAUSED:
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(0).mTextureID);
					break;
				case READY:
		        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(0).mTextureID);
					break;
				case NOT_READY:
		        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(1).mTextureID);
					break;
				case ERROR:
		        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures.get(2).mTextureID);
					break;
			}
			
			GLES20.glUniformMatrix4fv(ARViewMVPMatrixHandle, 1, false, modelViewProjectionMatrix2, 0);
			GLES20.glUniform1i(ARViewTexSampler2DHandle, 0);
			// Alpha follows the animation only while it is on; otherwise only the icon's own texel
			// alpha applies.
			if(bIsAnimationOn)
	        GLES20.glUniform1f(ARViewAlphaHandle, state.alpha);
			else
		    GLES20.glUniform1f(ARViewAlphaHandle, 1f);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, NUM_QUAD_INDEX, GLES20.GL_UNSIGNED_SHORT, quadIndices);
			GLES20.glDisableVertexAttribArray(ARViewVertexHandle);
			GLES20.glDisableVertexAttribArray(ARViewNormalHandle);
			GLES20.glDisableVertexAttribArray(ARViewTexCoordHandle);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			GLES20.glUseProgram(0);
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	/**
	 * Square hit test in the view's local coordinates: |x| and |y| must both be strictly under
	 * state.scale*statusScale, and y uses the same bound as x. Example: scale 2 accepts (0.5,
	 * -0.5) but not (0.6, 0).
	 */
	private boolean isCancelInside(float x,float y){
		if(-state.scale*statusScale<x&&x<state.scale*statusScale&&-state.scale*statusScale<y&&y<state.scale*statusScale)
			return true;
		else 
			return false;
	}
	
	/**
	 * Releases the player and textures on the GL thread, while tearing down the base view
	 * immediately.
	 */
	@Override
	public void destroy()
	{
		mARViewTouchEventListener=null;
		// Read now, since the queued work runs later on the GL thread, where textures can be
		// freed. super.destroy() runs at once on the caller's thread, before that work, and clears
		// parent and mTextures.
		final boolean isEditor=parent.isEditor;
		final Vector<NativeTexture> textures=mTextures;
		HSARToolkit.instance().glSurfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				// Non-editor textures go back through textureObject.FreeTexture with
				// cacheVedioDeleted raised; editor textures are deleted directly.
				mVideoPlayerHelper.unload();
				if(!isEditor)
				{
					HSARToolkit.instance().cacheVedioDeleted=true;
					for(NativeTexture texture:textures)
						HSARToolkit.instance().textureObject.FreeTexture(texture);
				}
				else
				{
					for(NativeTexture texture:textures)
						texture.delete();
				}
			}
		});
		super.destroy();
	}
	
	/**
	 * Unloads the player without touching textures or GL state, unlike destroy.
	 */
	public void finishMediaPlayer()
	{
		mVideoPlayerHelper.unload();
	}

	/**
	 * Compiles both programs, caches their locations and builds the shared buffers. It needs a
	 * current GL context and must run before any draw, since the draws use these handles.
	 */
	@Override
	public void initAllShaders()
	{
		// The fragment shader requires GL_OES_EGL_image_external to sample the video's external
		// texture.
		videoPlaybackShaderID = ShaderUtil
				.createProgram(
						" \n" +
						"attribute vec4 vertexPosition; \n" +
						"attribute vec4 vertexNormal; \n" +
						"attribute vec2 vertexTexCoord; \n" +
						"attribute vec2 maskTexCoord; \n" +
						"varying vec2 texCoord; \n" +
						"varying vec2 maskCoord; \n" +
						"varying vec4 normal; \n" +
						"uniform mat4 modelViewProjectionMatrix; \n" +
						"\n" +
						"void main() \n" +
						"{ \n" +
						"   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" +
						"   normal = vertexNormal; \n" +
						"   texCoord = vertexTexCoord; \n" +
						"   maskCoord = maskTexCoord; \n" +
						"} \n",
						" \n" +
						"#extension GL_OES_EGL_image_external : require \n" +
						"precision mediump float; \n" +
						"varying vec2 texCoord; \n" +
						"varying vec2 maskCoord; \n" +
						"uniform sampler2D mask; \n" +
						"uniform float alpha; \n" +
						"uniform bool maskOn; \n" +
						"uniform samplerExternalOES texSamplerOES; \n" +
						" \n" +
						"void main() \n" +
						"{ \n" +
						"   vec4 video_color = texture2D(texSamplerOES, texCoord); \n" +
						"   if (maskOn) {" +
						"   vec4 mask_color = texture2D(mask, maskCoord); \n" +
						"   if (mask_color.a > 0.0){" +
						"       gl_FragColor = vec4(video_color.r, video_color.g, video_color.b, alpha*mask_color.a); \n" +
						"   } else{" +
						"       gl_FragColor = mask_color;" +
						"   }" +
						"   } " +
						"  else {" +
						"       gl_FragColor = vec4(video_color.r, video_color.g, video_color.b, alpha*video_color.a); \n" +
						"   }}" +
						" \n");
		// Locations are looked up by the exact GLSL names above, so renaming a shader variable
		// needs the matching string changed here.
		videoPlaybackVertexHandle = GLES20.glGetAttribLocation(videoPlaybackShaderID, "vertexPosition");
		videoPlaybackNormalHandle = GLES20.glGetAttribLocation(videoPlaybackShaderID, "vertexNormal");
		videoPlaybackTexCoordHandle = GLES20.glGetAttribLocation(videoPlaybackShaderID, "vertexTexCoord");
		videoPlaybackMaskTexCoordHandle = GLES20.glGetAttribLocation(videoPlaybackShaderID, "maskTexCoord");
		videoPlaybackMVPMatrixHandle = GLES20.glGetUniformLocation(videoPlaybackShaderID, "modelViewProjectionMatrix");
		videoPlaybackTexSamplerOESHandle = GLES20.glGetUniformLocation(videoPlaybackShaderID, "texSamplerOES");
		videoPlaybackMaskHandle = GLES20.glGetUniformLocation(videoPlaybackShaderID, "mask");
		videoPlaybackAlphaHandle = GLES20.glGetUniformLocation(videoPlaybackShaderID, "alpha");
		videoPlaybackMaskOnHandle = GLES20.glGetUniformLocation(videoPlaybackShaderID, "maskOn");
		
		// A plain textured program with an alpha multiplier, stored in the base-class fields and
		// used for the status icons.
		ARViewShaderID = ShaderUtil
				.createProgram(" \n" +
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
						"} \n",
						" \n" +
						"precision mediump float; \n" +
						"varying vec2 texCoord; \n" +
						"uniform sampler2D texSampler2D; \n" +
						"uniform float alpha; \n" +
						"void main() \n" +
						"{ \n" +
						"   vec4 color = texture2D(texSampler2D, texCoord); \n" +
						"   gl_FragColor = vec4(color.r,color.g,color.b,alpha*color.a); \n" +
						"} \n" +
						"");
		
		ARViewVertexHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexPosition");
		ARViewNormalHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexNormal");
		ARViewTexCoordHandle = GLES20.glGetAttribLocation(ARViewShaderID, "vertexTexCoord");
		ARViewMVPMatrixHandle = GLES20.glGetUniformLocation(ARViewShaderID, "modelViewProjectionMatrix");
		ARViewTexSampler2DHandle = GLES20.glGetUniformLocation(ARViewShaderID, "texSampler2D");
		ARViewAlphaHandle = GLES20.glGetUniformLocation(ARViewShaderID, "alpha");
		
		// quadVertices and quadTexCoords serve the status icon; drawVedioPlaying replaces
		// quadTexCoords when state UVs exist.
		quadVertices = GraphicsUtil.makeDoubleBuffer(quadVerticesArray);
		quadTexCoords = GraphicsUtil.makeDoubleBuffer(quadTexCoordsArray);
		quadIndices = GraphicsUtil.makeByteBuffer(quadIndicesArray);
		quadNormals = GraphicsUtil.makeDoubleBuffer(quadNormalsArray);
		// Built once; the mask UVs never change.
		maskTextureCoords=GraphicsUtil.makeDoubleBuffer(maskTextureCoordsArray);
	}

	/**
	 * After the base textures are set up, the clear colour is set to transparent black for the
	 * whole context.
	 */
	@Override
	protected void initAllTexture()
	{
		super.initAllTexture();
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
	}

	@Override
	public void initRendering()
	{
		super.initRendering();
		
	}


	/**
	 * Rectangle hit test against the quad's half-size, as sized by setVideoTexCoords and scaled by
	 * state.scale. Example: with no mask, videoRatio 0.5625 and no crop give half-width 1 and
	 * half-height 0.5625, so at scale 1 the point (0.9, 0.6) is outside.
	 */
	public boolean isPointInside(float x, float y)
	{
		if (-state.scale * videoQuadVerticesArray[3] < x && x < state.scale * videoQuadVerticesArray[3])
		{
			if (-state.scale * videoQuadVerticesArray[1] < y && y < state.scale * videoQuadVerticesArray[1])
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		else
		{
			return false;
		}
	}
	
	@Override
	public void onTouchBegin(float localX, float localY)
	{
		// Each press re-evaluates isTouchIn, and the listener is notified only when the press
		// starts inside the square.
		isTouchIn=bIsTouchEnable&&isCancelInside(localX, localY);
		if(isTouchIn)
		{
			mARViewTouchEventListener.onTouchDown();
		}
	}

	@Override
	public void onTouchEnd(float localX, float localY)
	{
		// A tap counts only if it began and ends inside the square with touch enabled; it then
		// notifies the listener and calls play(false, 0) on a finished or paused player. A release
		// outside leaves isTouchIn set until the next onTouchBegin overwrites it.
		if(bIsTouchEnable&&isCancelInside(localX, localY)&&isTouchIn)
		{
			isTouchIn=false;
			mARViewTouchEventListener.onTouchUp();
			if(MEDIA_STATE.REACHED_END == mVideoPlayerHelper.getStatus()||MEDIA_STATE.PAUSED == mVideoPlayerHelper.getStatus())
			{
				mVideoPlayerHelper.play(false, 0);
			}
		}
	}

	@Override
	public void onTouchMove(float localX, float localY)
	{
		if(bIsTouchEnable)
		{
			isCancelInside(localX, localY);
		}
	}
	/**
	 * Unloads, then loads with the values requestLoad last stored, so requestLoad must run first
	 * for a URL to be set.
	 */
	public void reloadMediaPlayer()
	{
		mVideoPlayerHelper.unload();
		mVideoPlayerHelper.load(mMovieUrl, mCanRequestType, mShouldPlayImmediately, mSeekPosition);
		mLoadRequested = false;
	}
	
	@Override
	public void render(GL10 gl)
	{
		// Per-frame entry: polls the player, updates videoRatio, mirrors the status, then draws.
		super.render(gl);
		if (mVideoPlayerHelper != null)
		{
			
			if (mVideoPlayerHelper.isPlayableOnTexture())
			{
				// The ratio is captured first, then play(false, 0) is sent on every frame the
				// player is found READY or PAUSED.
				if (mVideoPlayerHelper.getStatus() == MEDIA_STATE.READY||mVideoPlayerHelper.getStatus() == MEDIA_STATE.PAUSED)
				{
					videoRatio=mVideoPlayerHelper.getVideoHeight()*1.0f/mVideoPlayerHelper.getVideoWidth();
		        	mVideoPlayerHelper.play(false, 0);

				}

				if (mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING)
				{
					// The ratio is also refreshed while PLAYING, before updateVideoData.
					videoRatio=mVideoPlayerHelper.getVideoHeight()*1.0f/mVideoPlayerHelper.getVideoWidth();
					mVideoPlayerHelper.updateVideoData();
				}

				// The transform is read here, and updateVideoTexCoords reads it again under the
				// lock before use.
				mVideoPlayerHelper.getSurfaceTextureTransformMatrix(mTexCoordTransformationMatrix);
				videoQuadAspectRatio = (float) mVideoPlayerHelper.getVideoHeight() / (float) mVideoPlayerHelper.getVideoWidth();
			}
			// Status travels as its numeric code; setStatus does the mapping.
			setStatus(mVideoPlayerHelper.getStatus().getNumericType());
		}
		renderFrame();
	}
	
	void renderFrame()  
    {  
				
        // Skips drawing until initialisation is done, while hidden, or while the player is
        // NOT_READY; otherwise only the video quad is drawn.
        if (!bIsInitialed||bIsHidden||MEDIA_STATE.NOT_READY == mVideoPlayerHelper.getStatus())
		{
			return;
		}
        
		drawVedioPlaying();

    } 
	
	/** 播放视频接口 ** */
	public void requestLoad(String movieName, int seekPosition, boolean playImmediately)
	{
		// Only stores the request; nothing loads until reloadMediaPlayer passes these values to
		// the helper.
		mMovieUrl=movieName;
		mSeekPosition=seekPosition;
		mShouldPlayImmediately=playImmediately;
		mLoadRequested = true;
	}

	public void setARViewTouchEventListener(ARViewTouchEventListener arviewTouchEventListener)
	{
		mARViewTouchEventListener=arviewTouchEventListener;
		// Setting a listener also turns touch handling back on.
		bIsTouchEnable=true;
	}

	void setStatus(int newStatus)
	{
		// Maps the numeric codes 0 to 6 onto MEDIA_STATE, and any other value falls back to
		// NOT_READY. Example: 3 becomes PLAYING, 9 becomes NOT_READY.
		switch (newStatus)
		{
			case 0:
				currentStatus = MEDIA_STATE.REACHED_END;
				break;
			case 1:
				currentStatus = MEDIA_STATE.PAUSED;
				break;
			case 2:
				currentStatus = MEDIA_STATE.STOPPED;
				break;
			case 3:
				currentStatus = MEDIA_STATE.PLAYING;
				break;
			case 4:
				currentStatus = MEDIA_STATE.READY;
				break;
			case 5:
				currentStatus = MEDIA_STATE.NOT_READY;
				break;
			case 6:
				currentStatus = MEDIA_STATE.ERROR;
				break;
			default:
				currentStatus = MEDIA_STATE.NOT_READY;
				break;
		}
	}

	public void setTextures(Vector<NativeTexture> textures)
	{
		// Keeps the caller's vector itself, not a copy. Slot 0 is the ready/paused/finished icon,
		// slot 1 not ready, slot 2 error, and slots from 3 on are masks; a size of four or more
		// turns masking on.
		mTextures = textures;
	}

	void setVideoDimensions(float[] textureCoordMatrix)
	{
		// Maps each corner's base UV through the texture matrix into
		// videoQuadTextureCoordsTransform; because it starts from the unchanged base, repeated
		// calls do not compound. Example: a matrix that flips v (m5=-1, m13=1) turns corner 0's
		// (0,1) into (0,0).
		float[] mTextureCoords = videoQuadTextureCoords.clone();

		float [] temp=uvMultMat4f(mTextureCoords[0], mTextureCoords[1], textureCoordMatrix);
		videoQuadTextureCoordsTransform[0] = temp[0];
		videoQuadTextureCoordsTransform[1] = temp[1];
		temp=uvMultMat4f(mTextureCoords[2], mTextureCoords[3], textureCoordMatrix);
		videoQuadTextureCoordsTransform[2] = temp[0];
		videoQuadTextureCoordsTransform[3] = temp[1];
		temp=uvMultMat4f(mTextureCoords[4], mTextureCoords[5], textureCoordMatrix);
		videoQuadTextureCoordsTransform[4] = temp[0];
		videoQuadTextureCoordsTransform[5] = temp[1];
		temp=uvMultMat4f(mTextureCoords[6], mTextureCoords[7], textureCoordMatrix);
		videoQuadTextureCoordsTransform[6] = temp[0];
		videoQuadTextureCoordsTransform[7] = temp[1];
		
		
	}
	
	public void setVideoPlayerHelper(VideoPlayerHelper videoPlayerHelper)
	{
		// render tolerates a null helper, but the other methods read it without a check, so set it
		// before they run.
		mVideoPlayerHelper=videoPlayerHelper;
	}
	
	void setVideoTexCoords()
	{
		// No mask: the target's height/width comes from targetSize[1]/targetSize[0]. The quad
		// first gets half-height videoRatio, and a video taller than the target is squashed to the
		// target's ratio, with its excess cropped by updateVideoTexCoords. Example: a square
		// target (1.0) and a 720x1280 video (1.778) give y = 1.778*(1/1.778) = 1, a 2x2 quad.
		if(mTextures.size()<4){
			float orignRatio=parent.result.targetSize[1]*1f/parent.result.targetSize[0];
			updateVideoTexCoords();
			videoQuadVerticesArray[1]=videoQuadVerticesArray[1]*videoRatio;
			videoQuadVerticesArray[4]=videoQuadVerticesArray[4]*videoRatio;
			videoQuadVerticesArray[7]=videoQuadVerticesArray[7]*videoRatio;
			videoQuadVerticesArray[10]=videoQuadVerticesArray[10]*videoRatio;
			if(videoRatio>orignRatio){
				float ratio=orignRatio/videoRatio;
				videoQuadVerticesArray[0]*=1;
				videoQuadVerticesArray[1]*=ratio;
				videoQuadVerticesArray[3]*=1;
				videoQuadVerticesArray[4]*=ratio;
				videoQuadVerticesArray[6]*=1;
				videoQuadVerticesArray[7]*=ratio;
				videoQuadVerticesArray[9]*=1;
				videoQuadVerticesArray[10]*=ratio;
			}

			videoQuadVertices=GraphicsUtil.makeFloatBuffer(videoQuadVerticesArray);
			videoQuadCoverVertices=GraphicsUtil.makeFloatBuffer(videoQuadCoverVerticesArray);

			bIsVideoQuadTextureCoordsSetted=true;		
		
		}else{
			// With masks, the first mask's aspect is the goal: taller videos shrink y as above,
			// others shrink x by videoRatio/orignRatio, so the quad always ends at the mask's
			// ratio. Example: a square mask and videoRatio 0.5625 give half-sizes of 0.5625 by
			// 0.5625.
			float orignRatio=mTextures.get(3).mHeight*1f/mTextures.get(3).mWidth;
			updateVideoTexCoords();
			videoQuadVerticesArray[1]=videoQuadVerticesArray[1]*videoRatio;
			videoQuadVerticesArray[4]=videoQuadVerticesArray[4]*videoRatio;
			videoQuadVerticesArray[7]=videoQuadVerticesArray[7]*videoRatio;
			videoQuadVerticesArray[10]=videoQuadVerticesArray[10]*videoRatio;
			if(videoRatio>orignRatio){
				float ratio=orignRatio/videoRatio;
				videoQuadVerticesArray[0]*=1;
				videoQuadVerticesArray[1]*=ratio;
				videoQuadVerticesArray[3]*=1;
				videoQuadVerticesArray[4]*=ratio;
				videoQuadVerticesArray[6]*=1;
				videoQuadVerticesArray[7]*=ratio;
				videoQuadVerticesArray[9]*=1;
				videoQuadVerticesArray[10]*=ratio;
			}else{
				float ratio=1/orignRatio/(1/videoRatio);
				videoQuadVerticesArray[0]*=ratio;
				videoQuadVerticesArray[1]*=1;
				videoQuadVerticesArray[3]*=ratio;
				videoQuadVerticesArray[4]*=1;
				videoQuadVerticesArray[6]*=ratio;
				videoQuadVerticesArray[7]*=1;
				videoQuadVerticesArray[9]*=ratio;
				videoQuadVerticesArray[10]*=1;
			}

			videoQuadVertices=GraphicsUtil.makeFloatBuffer(videoQuadVerticesArray);
			videoQuadCoverVertices=GraphicsUtil.makeFloatBuffer(videoQuadCoverVerticesArray);
			bIsVideoQuadTextureCoordsSetted=true;
		}
	}
	
	public void stopMediaPlayer()
	{
		mVideoPlayerHelper.stop();
	}

	
	void updateVideoTexCoords()
	{    
		// Reads the SurfaceTexture transform under the helper's lock and maps the base UVs through
		// it. Along the cropped axis, each coordinate is then replaced with ratio or 1-ratio, so
		// only the centred part matching the quad's aspect is sampled.
		if(mTextures.size()<4) {
			float orignRatio = parent.result.targetSize[1] * 1f / parent.result.targetSize[0];
			mVideoPlayerHelper.mSurfaceTextureLock.lock();
			mVideoPlayerHelper.mSurfaceTexture.getTransformMatrix(mTexCoordTransformationMatrix);
			mVideoPlayerHelper.mSurfaceTextureLock.unlock();

			setVideoDimensions(mTexCoordTransformationMatrix);

			if (videoRatio > orignRatio) {
				// Fraction cut from each side. Example: videoRatio 1.778 and a target of 1.0 give
				// 0.777/3.556 = 0.21875, keeping the middle 0.5625 of the height, which is
				// 1/1.778.
				float ratio = (videoRatio - orignRatio) / (videoRatio * 2);
				//旋转
				if ((float) Math.abs(Math.asin(mTexCoordTransformationMatrix[4])) > 1) {
					for (int i = 0; i < 8; i += 2) {
						if (videoQuadTextureCoordsTransform[i] > 0.5) {
							videoQuadTextureCoordsTransform[i] = 1 - ratio;
						} else {
							videoQuadTextureCoordsTransform[i] = ratio;
						}
					}
				} else {
					for (int i = 1; i < 8; i += 2) {
						if (videoQuadTextureCoordsTransform[i] > 0.5) {
							videoQuadTextureCoordsTransform[i] = 1 - ratio;
						} else {
							videoQuadTextureCoordsTransform[i] = ratio;
						}
					}
				}
			}
		}else{
			// With masks, both orientations crop: val1 and val2 are the height/width ratios for a
			// taller video and their reciprocals otherwise, so the same formula trims height or
			// width. Example: a square mask and videoRatio 0.5625 give val1 1.778, val2 1, and
			// 0.21875 off each side of the width. Equal ratios give 0, snapping the UVs to 0 and
			// 1.
			float orignRatio = mTextures.get(3).mHeight * 1f / mTextures.get(3).mWidth;
			mVideoPlayerHelper.mSurfaceTextureLock.lock();
			mVideoPlayerHelper.mSurfaceTexture.getTransformMatrix(mTexCoordTransformationMatrix);
			mVideoPlayerHelper.mSurfaceTextureLock.unlock();

			setVideoDimensions(mTexCoordTransformationMatrix);

			float val1 = videoRatio;
			float val2 = orignRatio;
			if (videoRatio > orignRatio) {

				val1 = videoRatio;
				val2 = orignRatio;
			} else {
				val1 = 1 / videoRatio;
				val2 = 1 / orignRatio;
			}

			float ratio = (val1 - val2) / (val1 * 2);

			if (videoRatio > orignRatio) {
				if ((float) Math.abs(Math.asin(mTexCoordTransformationMatrix[4])) > 1) {
					for (int i = 0; i < 8; i += 2) {
						if (videoQuadTextureCoordsTransform[i] > 0.5) {
							videoQuadTextureCoordsTransform[i] = 1 - ratio;
						} else {
							videoQuadTextureCoordsTransform[i] = ratio;
						}
					}
				} else {
					for (int i = 1; i < 8; i += 2) {
						if (videoQuadTextureCoordsTransform[i] > 0.5) {
							videoQuadTextureCoordsTransform[i] = 1 - ratio;
						} else {
							videoQuadTextureCoordsTransform[i] = ratio;
						}
					}
				}
			}
			else {

				// Width crop: the axes swap relative to the height crop, so a quarter-turn matrix
				// crops the odd entries and an unrotated one the even entries.
				if ((float) Math.abs(Math.asin(mTexCoordTransformationMatrix[4])) > 1) {
					for (int i = 1; i < 8; i += 2) {
						if (videoQuadTextureCoordsTransform[i] > 0.5) {
							videoQuadTextureCoordsTransform[i] = 1 - ratio;
						} else {
							videoQuadTextureCoordsTransform[i] = ratio;
						}
					}
				} else {
					for (int i = 0; i < 8; i += 2) {
						if (videoQuadTextureCoordsTransform[i] > 0.5) {
							videoQuadTextureCoordsTransform[i] = 1 - ratio;
						} else {
							videoQuadTextureCoordsTransform[i] = ratio;
						}
					}
				}
			}
		}
	}

	/**
	 * Applies a column-major 4x4 to (x, y, 0, 1) and keeps only x and y, so the z column and the w
	 * row play no part; it returns a new two-element array on each call.
	 */
	float[] uvMultMat4f(float x, float y, float[] matrix)
	{
		float x_new = matrix[0] * x + matrix[4] * y + matrix[12] * 1.f;
		float y_new = matrix[1] * x + matrix[5] * y + matrix[13] * 1.f;
		return new float[] { x_new, y_new };
	}
}
