package com.bradelix.texture;

/**
 * Shaders for the loading indicator
 */
public class LoadingShaders {
	/** Fragment shader, fixed color with a variable alpha */
	public static final String LOADING_FRAGMENT_SHADER = " \n"
			+ "precision mediump float; \n" + "uniform float alpha; \n"
			+ "void main() \n" + "{ \n"
			+ "   gl_FragColor = vec4(0.153,0.706,0.902,alpha); \n" + "} \n";

	/** Vertex shader, transforms the position and passes the normal on */
	public static final String LOADING_VERTEX_SHADER = "\n"
			+ "attribute vec4 vertexPosition; \n"
			+ "attribute vec4 vertexNormal; \n"
			+ "uniform mat4 modelViewProjectionMatrix; \n" + "\n"
			+ "varying vec4 normal; \n" + "\n" + "void main() \n" + "{ \n"
			+ "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
			+ "   normal = vertexNormal; \n" + "} \n";

}
