/*
 * Tracks one timed animation in wall-clock milliseconds, where a current time of -1 means idle.
 * isRunning refreshes the time and goes idle once the duration has passed.
 */
package com.bradelix.utils;

public class AnimationTime {

	public long mTimestampStart;//动画开始时间
	public long mTimestampCur = -1;//动画当前时间
	public long mDuration = 100;//动画时长
	/**
	 * 是否正在执行动画的判断方法
	 */
	public boolean isRunning() {
		boolean ret = false;
		// 如果当前时间大于等于0，说明正在执行动画
		if (mTimestampCur >= 0) {
			// 更新当前时间
			update();
			// 判断是否超时
			if (isTimeout()) {
				// 重置时间
				mTimestampCur = -1;
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 判断超时的方法
	 */
	public boolean isTimeout() {
		return mTimestampCur - mTimestampStart > mDuration;
	}

	public float progress() {
		// Example: started at 1000 with duration 200, a call at 1100 gives 0.5, one at 1200 gives
		// 1.0, and one at 1201 gives -1.
		return isRunning() ? progressWithoutCheck() : -1;
	}

	public float progressWithoutCheck() {
		return (mTimestampCur - mTimestampStart) * 1.0f / mDuration;
	}

	public void reset() {
		mTimestampCur = -1;
	}

	public void startAnimation(long duration) {
		mTimestampCur = mTimestampStart = System.currentTimeMillis();
		mDuration = duration;
	}
	
	public void update() {
		mTimestampCur = System.currentTimeMillis();
	}

}
