/*
 * GLSL ES source for ARView's textured quad: positions are transformed by the MVP matrix, and the
 * texture's colour is output with its alpha scaled by a uniform.
 */
package com.bradelix.arview;

public class ARViewShaders {

	public static final String ARVIEW_VERTEX_SHADER = " \n"
			+ "attribute vec4 vertexPosition; \n"
			+ "attribute vec4 vertexNormal; \n"
			+ "attribute vec2 vertexTexCoord; \n"
			+ "varying vec2 texCoord; \n"
			+ "varying vec4 normal; \n"
			+ "uniform mat4 modelViewProjectionMatrix; \n"
			+ "\n"
			+ "void main() \n"
			+ "{ \n"
			+ "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
			+ "   normal = vertexNormal; \n" + "   texCoord = vertexTexCoord; \n"
			+ "} \n";

	/**
	 * Alpha multiplies the texel's own alpha, so 0.5 on an opaque texel gives 0.5 with RGB
	 * unchanged.
	 */
	public static final String ARVIEW_FRAGMENT_SHADER = " \n"
			+ "precision mediump float; \n"
			+ "varying vec2 texCoord; \n"
			+ "uniform sampler2D texSampler2D; \n"
			+ "uniform float alpha; \n"
			+ "void main() \n"
			+ "{ \n"
			+ "   vec4 color = texture2D(texSampler2D, texCoord); \n"
			+ "   gl_FragColor = vec4(color.r,color.g,color.b,alpha*color.a); \n"
			+ "} \n";
}
