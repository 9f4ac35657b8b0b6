/*
 * Holds the GLSL sources for the ripple cover program. The vertex shader applies the MVP and
 * passes the video and mask coordinates through. The fragment shader converts a camera sample from
 * the Y and UV textures to RGB and uses the mask's alpha as the output alpha.
 */
package com.bradelix.arview;

public class ARRippleCoverShaders {
	
	/**
	 * These attribute and uniform names must match the strings looked up in
	 * ARRippleCover.initAllShaders; a lookup of a name that does not match returns -1.
	 */
	public static final String ARRIPPLECOVERVIEW_VERTEX_SHADER = " \n" + "attribute vec4 vertexPosition; \n"
	+ "uniform mat4 modelViewProjectionMatrix; \n"								
	+"attribute vec2 vertexTexCoord; \n" 
	+"attribute vec2 maskTexCoord; \n"
	+"varying vec2 texCoord; \n"
	+"varying vec2 maskCoord; \n"
	+"\n"							            
	+"void main() \n"								            
	+"{ \n"											            
	+"   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
	+"   texCoord = vertexTexCoord; \n"		
	+"   maskCoord = maskTexCoord; \n"
	+"} \n";
	// Fragment Shader 片元着色器
	public static final String ARRIPPLECOVERVIEW_FRAGMENT_SHADER =
	" \n"
	+"precision mediump float; \n"
	+"varying vec2 texCoord; \n"
	+"varying vec2 maskCoord; \n"
	+"uniform sampler2D mask; \n"
	+"uniform sampler2D videoFrameY; \n"
	+"uniform sampler2D videoFrameUV; \n"
	+" \n"
	+"void main() \n"
	+"{ \n"
	+"   mediump vec3 yuv; \n"
	+"   lowp vec3 rgb; \n"
	+"   yuv.x = texture2D(videoFrameY, texCoord).r;   yuv.yz = texture2D(videoFrameUV, texCoord).ar - vec2(0.5, 0.5); \n"
	+"   rgb = mat3(     1,               1,      1, \n"
	+"0,         -.18732, 1.8556, \n"
	+"1.57481,   -.46813,      0     ) * yuv; \n"
	+"   vec4 mask_color = texture2D(mask, maskCoord); \n"
	+"   if (mask_color.a > 0.0){       gl_FragColor = vec4(rgb, mask_color.a); \n"
	+"   } else{       gl_FragColor = mask_color;   }} \n";

}
