/*
 * Holds the settings of one displayed item: a type string, flags for touch and animation, an
 * ARAnimation that steps through blended ARState values, a single ARState and a list of texture
 * names, each read and written through plain getters and setters.
 */
package com.bradelix.aranimation;

import java.util.ArrayList;

public class ARViewItem
{
    private String type;
    
    private boolean touchEnable;
    
    /**
     * Stored by reference, so playback progress is shared with any other holder of the same
     * object.
     */
    private ARAnimation arAnimation;
    
    private ARState arState;
    
    /**
     * The list given to the setter is kept as is, not copied.
     */
    private ArrayList<String> textureNames;
    
    private boolean animationEnable;
    
    public ARAnimation getArAnimation()
    {
        return arAnimation;
    }
    
    public ARState getArState()
    {
        return arState;
    }
    
    public ArrayList<String> getTextureNames()
    {
        return textureNames;
    }
    
    public String getType()
    {
        return type;
    }
    
    public boolean isAnimationEnable()
    {
        return animationEnable;
    }
    
    public boolean isTouchEnable()
    {
        return touchEnable;
    }
    
    public void setAnimationEnable(boolean animationEnable)
    {
        this.animationEnable = animationEnable;
    }
    
    public void setArAnimation(ARAnimation arAnimation)
    {
        this.arAnimation = arAnimation;
    }
    
    public void setArState(ARState arState)
    {
        this.arState = arState;
    }
    
    public void setTextureNames(ArrayList<String> textureNames)
    {
        this.textureNames = textureNames;
    }
    
    public void setTouchEnable(boolean touchEnable)
    {
        this.touchEnable = touchEnable;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
}
