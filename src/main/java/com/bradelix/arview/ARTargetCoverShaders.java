/*
 * Holds the GLSL source for the camera-textured cover quad. The vertex shader transforms each
 * position by the MVP matrix and forwards its texture coordinate, and the fragment shader turns
 * camera YUV samples into opaque RGB.
 */
package com.bradelix.arview;

public class ARTargetCoverShaders {
	public static final String ARTARGETCOVERVIEW_VERTEX_SHADER = 
			" \n" + "attribute vec4 vertexPosition; \n"
			+ "uniform mat4 modelViewProjectionMatrix; \n"
			+ "attribute vec2 vertexTexCoord; \n"
			+ "varying vec2 texCoord; \n" 
			+ "\n"
			+ "void main() \n"
			+ "{ \n"
			+ "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
			+ "   texCoord = vertexTexCoord; \n" + "} \n";
	
	/**
	 * Y comes from the red channel, and chroma comes from the alpha and red channels, each
	 * centered by subtracting 0.5. A sample with both chroma values at 0.5 therefore gives a gray
	 * rgb equal to Y.
	 */
	public static final String ARTARGETCOVERVIEW_FRAGMENT_SHADER = 
			" \n" + "precision mediump float; \n"
			+ "varying vec2 texCoord; \n" 
			+ "uniform sampler2D videoFrameY; \n"
			+ "uniform sampler2D videoFrameUV; \n" + " \n"
			+ "void main() \n"
			+ "{ \n"
			+ "mediump vec3 yuv; \n"
			+ "lowp vec3 rgb; \n"
			+ "yuv.x = texture2D(videoFrameY, texCoord).r;"
			+ "yuv.yz = texture2D(videoFrameUV, texCoord).ar - vec2(0.5, 0.5); \n"
			+ "rgb = mat3(     1,               1,      1, \n"
			+ "0,         -.18732, 1.8556, \n"
			+ "1.57481,   -.46813,      0     ) * yuv; \n"
			+ "gl_FragColor = vec4(rgb, 1); \n" + "} \n";

}
