/*
 * Holds the GLSL source for ARTargetCover's camera-textured passes: the vertex stage applies the
 * MVP matrix and passes texture coordinates through, and the fragment stage rebuilds RGB from
 * separate Y and UV planes.
 */
package com.cysavan.arview;

public class ARTargetCoverShaders {

	public static final String ARTARGETCOVERVIEW_VERTEX_SHADER = " \n" +
			"attribute vec4 vertexPosition; \n" +
			"uniform mat4 modelViewProjectionMatrix; \n" +
			"attribute vec2 vertexTexCoord; \n" +
			"varying vec2 texCoord; \n" +
			"\n"+
			"void main() \n" +
			"{ \n" +
			"   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" +
			"   texCoord = vertexTexCoord; \n" +
			"} \n";
	/**
	 * Luma comes from the red channel of the Y texture, and the two chroma values come from the
	 * alpha and red channels of the UV texture, centred by subtracting 0.5. The column-major mat3
	 * gives R = Y + 1.57481·V, G = Y − 0.18732·U − 0.46813·V and B = Y + 1.8556·U, with alpha 1.
	 */
	public static final String ARTARGETCOVERVIEW_FRAGMENT_SHADER = " \n" +
			"precision mediump float; \n" +
			"varying vec2 texCoord; \n" +
			"uniform sampler2D videoFrameY; \n" +
			"uniform sampler2D videoFrameUV; \n" +
			" \n"+
			"void main() \n" +
			"{ \n" +
			"mediump vec3 yuv; \n" +
			"lowp vec3 rgb; \n" +
			"yuv.x = texture2D(videoFrameY, texCoord).r;"+
			"yuv.yz = texture2D(videoFrameUV, texCoord).ar - vec2(0.5, 0.5); \n" +
			"rgb = mat3(     1,               1,      1, \n" +
			"0,         -.18732, 1.8556, \n" +
			"1.57481,   -.46813,      0     ) * yuv; \n" +
			"gl_FragColor = vec4(rgb, 1); \n" +
			"} \n";
}
