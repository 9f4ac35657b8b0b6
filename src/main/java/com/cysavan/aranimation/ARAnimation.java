package com.cysavan.aranimation;

import java.util.ArrayList;
import java.util.List;

public class ARAnimation {
	private int currentIndex;
	private int currentStepIndex;
	private int stepIndex;
	public List<ARState> states = new ArrayList<ARState>();
	private boolean loopEnable = false;
	public boolean isEnd = false;

	/**
	 * Returns the blended state for this frame, then advances one frame. Each segment gives step+1
	 * frames; step 4 gives weights 0, 0.25, 0.5, 0.75, 1. Past the last state without looping, or
	 * with fewer than two states, it sets isEnd and returns the last state, or null when empty.
	 */
	public ARState fetchCurrentState() {
		if (currentIndex + 1 >= states.size()) {
			if (loopEnable && states.size() > 1) {
				this.startAnimation();
			} else {
				isEnd = true;
				return states.size() > 0 ? states.get(states.size() - 1) : null;
			}
		}
		isEnd = false;
		ARState state = null;
		int step = states.get(currentIndex).step;
		ARState currentState = states.get(currentIndex);
		ARState nextState = states.get(currentIndex + 1);
		if (step > 0) {
			state = ARState.slerpARState(currentState, nextState, stepIndex
					* 1.0f / step);
			state.textureIndex = states.get(currentIndex).textureIndex;
		} else {
			state = ARState.slerpARState(currentState, nextState, 0.0f);
			state.textureIndex = states.get(currentIndex).textureIndex;
		}

		// Weight 1 of this segment is emitted before moving on, so the next segment's weight 0
		// repeats that pose.
		if (stepIndex == step) {
			stepIndex = 0;
			currentIndex++;
		} else {
			stepIndex++;
		}
		currentStepIndex++;

		return state;
	}

	public List<ARState> getStates() {
		return states;
	}

	public boolean isLoopEnable() {
		return loopEnable;
	}

	public void setLoopEnable(boolean loopEnable) {
		this.loopEnable = loopEnable;
	}

	public void setStates(List<ARState> states) {
		this.states = states;
	}

	public void startAnimation() {
		currentStepIndex = 0;
		currentIndex = 0;
		stepIndex = 0;
	}
}
