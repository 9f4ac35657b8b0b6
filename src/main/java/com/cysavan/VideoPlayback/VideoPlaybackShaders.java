package com.cysavan.VideoPlayback;

/**
 * Shader sources compiled at runtime. The fragment shader must declare GL_OES_EGL_image_external
 * before it can use samplerExternalOES.
 */
public class VideoPlaybackShaders
{
    // Here we define some custom OpenGL Shaders for use with the Video
    // Playback:
    
    public static final String VIDEO_PLAYBACK_VERTEX_SHADER =
        " \n"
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
        + "   normal = vertexNormal; \n"
        + "   texCoord = vertexTexCoord; \n"
        + "} \n";


    /**
     * Both textures are sampled at the same texCoord. Where the mask's alpha is above zero, the
     * video frame is shown; where it is exactly zero, the mask texel itself is output.
     */
    public static final String VIDEO_PLAYBACK_FRAGMENT_SHADER =
        " \n"
        + "#extension GL_OES_EGL_image_external : require \n"
        + "precision mediump float; \n"
        
        // Data passed in from the vertex shader
        + "varying vec2 texCoord; \n"

        + "uniform sampler2D mask; \n"

        
        // Texture sampler for sampling the video texture
        + "uniform samplerExternalOES texSamplerOES; \n"
        + " \n"
        + "void main() \n"
        + "{ \n"
        + "   vec4 mask_color = texture2D(mask, texCoord); \n"
        + "   if (mask_color.a > 0.0){"
        + "       gl_FragColor = texture2D(texSamplerOES, texCoord); \n" // display normal playback
        + "   } else{" 
        + "       gl_FragColor = mask_color;" // display current mask screen
        + "   }" 
        + "} \n";
}
