/*
 * Callback pair for a local recognition: a RecoData on success, an integer code on failure.
 */
package com.bradelix.out;

import com.bradelix.data.RecoData;

/**
 * Result of a local recognition, passed on by OnDistinguish.
 */
public interface OnRecognizeListener
{
	void onRecoSuccess(RecoData data);

	void onRecoFail(int errorCode);
}
