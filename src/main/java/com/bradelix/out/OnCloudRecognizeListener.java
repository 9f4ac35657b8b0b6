/*
 * Callback pair for a cloud recognition: a RecoData on success, an integer code on failure.
 */
package com.bradelix.out;

import com.bradelix.data.RecoData;

/**
 * Result of a cloud recognition, passed on by OnDistinguish.
 */
public interface OnCloudRecognizeListener
{
	void onCloudRecoSuccess(RecoData data);

	void onCloudRecoFail(int errorCode);
}
