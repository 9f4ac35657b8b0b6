package com.bradelix.aranimation;

import java.util.ArrayList;
import java.util.List;

public class ARAnimation
{
    private int currentIndex = 0;
    
    private int currentStepIndex = 0;
    
    public boolean isEnd = false;
    
    private boolean loopEnable = false;
    
    private int stepIndex = 0;
    
    public List<ARState> states = new ArrayList<ARState>();
    
    /**
     * Each call returns one frame and moves one frame forward. A keyframe with step n gives n + 1
     * frames before moving to the next pair. For example, step 2 gives amounts 0, 0.5 and 1.0.
     */
    public ARState fetchCurrentState()
    {
        if (currentIndex + 1 >= states.size())// now, you have reach to the end , you go to the default state
        {
            if (loopEnable && states.size() > 1)
            {
                startAnimation();
            }
            else
            {
                isEnd = true;
                // A non-looping animation that has run out, or one with fewer than two states,
                // returns the last state on every later call. An empty list returns null.
                return states.size() > 0 ? states.get(states.size() - 1) : null;
            }
        }
        isEnd = false;
        // we get the parameter
        int currentIndexNum = states.get(currentIndex).step;
        
        // get the current state fetched
        ARState tempARS;
        
        // get current state
        ARState from = states.get(currentIndex);
        
        // get next state
        ARState to = states.get(currentIndex + 1);
        
        if (currentIndexNum > 0)
        {
            
            tempARS = ARState.slerpARState(from, to,
                    stepIndex * 1.0f / (float) currentIndexNum);
            // use the tempARS
            tempARS.setTextureIndex(states.get(currentIndex).textureIndex);
        }
        else
        {
            // A step of 0 holds the from state for a single frame. The step test below then moves
            // on at once.
            tempARS = ARState.slerpARState(from, to, 0.0f);
            // use the tempARS
            tempARS.setTextureIndex(states.get(currentIndex).textureIndex);
        }
        
        if (stepIndex == currentIndexNum)
        {
            stepIndex = 0;
            currentIndex += 1;
        }
        else
        {
            stepIndex += 1;
        }
        
        currentStepIndex += 1;
        
        return tempARS;
        
    }
    
    public List<ARState> getStates()
    {
        return states;
    }
    
    public boolean isLoopEnable()
    {
        return loopEnable;
    }
    
    public void setLoopEnable(boolean loopEnable)
    {
        this.loopEnable = loopEnable;
    }
    
    public void setStates(List<ARState> states)
    {
        this.states = states;
    }
    
    public void startAnimation()
    {
        // the animation must init .!
        currentStepIndex = 0;
        currentIndex = 0;
        stepIndex = 0;
    }
}
