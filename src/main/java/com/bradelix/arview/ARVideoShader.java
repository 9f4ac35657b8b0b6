/*
 * Holds GLSL source for drawing video from an external OES texture with an optional alpha mask.
 * The vertex shader transforms positions by the MVP matrix and forwards the normal, video and mask
 * coordinates.
 */
package com.bradelix.arview;

public class ARVideoShader {
	public static final String ARVIDEO_VERTEX_SHADER = " \n"
			+ "attribute vec4 vertexPosition; \n"
			+ "attribute vec4 vertexNormal; \n"
			+ "attribute vec2 vertexTexCoord; \n"	
			+ "attribute vec2 maskTexCoord; \n"
			+ "varying vec2 texCoord; \n" + "varying vec2 maskCoord; \n"
			+ "varying vec4 normal; \n"
			+ "uniform mat4 modelViewProjectionMatrix; \n"	
			+ "\n"
			+ "void main() \n"
			+ "{ \n"
			+ "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
			+ "   normal = vertexNormal; \n"
			+ "   texCoord = vertexTexCoord; \n"
			+ "   maskCoord = maskTexCoord; \n" + "} \n";

	/**
	 * With maskOn set, texels whose mask alpha is positive get the video color with alpha times
	 * mask alpha, and other texels output the mask color itself. With maskOn clear, alpha scales
	 * the video's own alpha. For example, mask alpha 0.5 and alpha 0.8 give 0.4.
	 */
	public static final String ARVIDEO_FRAGMENT_SHADER = " \n"
			+ "#extension GL_OES_EGL_image_external : require \n"
			+ "precision mediump float; \n"
			+ "varying vec2 texCoord; \n"
			+ "varying vec2 maskCoord; \n"		
			+ "uniform sampler2D mask; \n"
			+ "uniform float alpha; \n"
			+ "uniform bool maskOn; \n"
			+ "uniform samplerExternalOES texSamplerOES; \n"
			+ " \n"
			+ "void main() \n"
			+ "{ \n"
			+ "   vec4 video_color = texture2D(texSamplerOES, texCoord); \n"
			+ "   if (maskOn) {"
			+ "   vec4 mask_color = texture2D(mask, maskCoord); \n"
			+ "   if (mask_color.a > 0.0){"
			+ "       gl_FragColor = vec4(video_color.r, video_color.g, video_color.b, alpha*mask_color.a); \n"
			+ "   } else{"
			+ "       gl_FragColor = mask_color;"
			+ "   }"
			+ "   }"
			+ "   else {"
			+ "       gl_FragColor = vec4(video_color.r, video_color.g, video_color.b, alpha*video_color.a); \n"
			+ "   }} \n";
}
