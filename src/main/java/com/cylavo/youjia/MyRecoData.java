/*
 * Creates its own OnDistinguish and registers itself on it as the AR video, local recognition and
 * cloud recognition listener. Every callback only writes a line to Logcat under the class's simple
 * name, so the class records recognition and video events without acting on them.
 */
package com.cylavo.youjia;

import android.util.Log;

import com.bradelix.data.RecoData;
import com.bradelix.out.OnARVideoListener;
import com.bradelix.out.OnCloudRecognizeListener;
import com.bradelix.out.OnDistinguish;
import com.bradelix.out.OnRecognizeListener;

public class MyRecoData implements OnARVideoListener,OnRecognizeListener,OnCloudRecognizeListener{
	String TAG = getClass().getSimpleName();
	private OnDistinguish mOnDistinguish = new OnDistinguish();

	public MyRecoData(){
		mOnDistinguish.setOnARVideoListener(this);
		mOnDistinguish.setOnCloudRecognizeListener(this);
		mOnDistinguish.setOnRecognizeListener(this);
	}
	@Override
	public void onCompletion() {
		Log.i(TAG, "onCompletion");
	}

	@Override
	public void onError(int arg0) {
		Log.i(TAG, "onError"+arg0);
	}

	@Override
	public void onPrepared() {
		Log.i(TAG, "onPrepared");
	}

	@Override
	public void onCloudRecoFail(int arg0) {
		Log.i(TAG, "onCloudRecoFail");
	}

	@Override
	public void onCloudRecoSuccess(RecoData arg0) {
		Log.i(TAG, "onCloudRecoSuccess");
	}

	@Override
	public void onRecoFail(int arg0) {
		Log.i(TAG, "onRecoFail");
	}

	@Override
	public void onRecoSuccess(RecoData arg0) {
		Log.i(TAG, "onRecoSuccess");
	}

	/**
	 * Logs the two values with no separator, e.g. 12 and 300 give "current:12duration:300".
	 */
	@Override
	public void onProgress(int current, int duration) {
		Log.i(TAG, "current:"+current+"duration:"+duration);
	}

}
