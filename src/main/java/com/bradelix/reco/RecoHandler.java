/*
 * Delivers the workers' messages on the handler's thread, calling the listener method that matches
 * each code; a message is dropped when no listener is set, and unknown codes are ignored.
 */
package com.bradelix.reco;

import android.os.Handler;
import android.os.Message;

class RecoHandler extends Handler {

	final AutoReco reco;

	/**
	 * The listener is read from AutoReco at delivery time, so one set after a round starts still
	 * receives that round's messages.
	 */
	RecoHandler(AutoReco reco) {
		this.reco = reco;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case AutoReco.RecoSuccess:
			if (reco.mOnRecoSuccessListener != null)
				reco.mOnRecoSuccessListener.onRecoSuccess(true);

			break;
		case AutoReco.RecoFail:
			if (reco.mOnRecoSuccessListener != null)
				reco.mOnRecoSuccessListener.onRecoSuccess(false);
			break;
		case AutoReco.LoadingStart:
			if (reco.mOnRecoSuccessListener != null)
				reco.mOnRecoSuccessListener.onLoadingPackagesStart();
			
			break;
		case AutoReco.LoadingEnd:
			if (reco.mOnRecoSuccessListener != null)
				reco.mOnRecoSuccessListener.onLoadingPackagesEnd();
			break;
		case AutoReco.LoadingFail:
			if (reco.mOnRecoSuccessListener != null)
				reco.mOnRecoSuccessListener.onLoadingPackagesFail();
			break;
		default:
			break;
		}
	}
}
