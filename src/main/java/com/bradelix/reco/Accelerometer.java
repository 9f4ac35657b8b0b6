package com.bradelix.reco;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Accelerometer implements SensorEventListener{
	private SensorManager mSensorManager; 
	private Sensor mAccelerometerSensor;
	float aX;
	float aY;
	float aZ;
	float rotateX;
	float rotateY;
	float rotateZ;
	/**
	 * aH is not below aL, so a reading under 0.6 keeps the level, and a reading of at least 0.6
	 * drops it back to 0.
	 */
	float aL = .6f; // stable limit, when le aL, stable
	float aH = .6f; // break limit, when ge aH, break stable
	int aTime = 1500; // 1.5s
	int stableLevel = 0; // 0 - not stable, 1 - pre stable, 2 - stable
	int preStableLevel = 0;
	private AutoReco autoReco;
	public Accelerometer(Context context, AutoReco autoReco){
		// 得到一个SensorManager对象
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// 取得加速度传感器
		mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.autoReco = autoReco;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	public void onPause(){
		mSensorManager.unregisterListener(this);
	}
	public void onResume(){
		mSensorManager.registerListener(
				this, 
				mAccelerometerSensor,
				SensorManager.SENSOR_DELAY_NORMAL
				);
	}
	
	float[] gravity = new float[3];
	private long preTime = -1;
	private long nowTime = -1;
	@Override
	public void onSensorChanged(SensorEvent event) {
        // Events from other sensors keep the previous aX/aY/aZ, and the state update below still
        // runs on them.
        if(event.sensor == mAccelerometerSensor){  
            // gravity starts at zero, so early readings count gravity as motion. After n samples
            // 0.8^n of it remains, and with 9.8 m/s² that stays above aL until about 13 samples.
            final float alpha = 0.8f;
            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            // Remove the gravity contribution with the high-pass filter.
            aX = event.values[0] - gravity[0];
            aY = event.values[1] - gravity[1];
            aZ = event.values[2] - gravity[2];
        }  
        float a = (float) Math.sqrt(aX*aX + aY*aY + aZ*aZ);
        // The level goes from 0 to 1 on the first quiet reading, and from 1 to 2 once readings
        // have stayed below aL for more than aTime ms.
        if(a < aL) {
        	nowTime = System.currentTimeMillis();
        	if (stableLevel == 0){
        		preTime = nowTime;
        		stableLevel = 1;
        	}
        	else {
        		if(nowTime - preTime > aTime) 
        			stableLevel = 2;
        		if(stableLevel == 2 && a >= aH)
        			stableLevel = 0;        			
        	}
        }
        else
        	stableLevel = 0;
        System.out.println("a: " + a);
        if(stableLevel == 0)
        	System.out.println(">>>>>>>>>>>>>>>No Stable");
        else if(stableLevel == 1)
        	System.out.println(">>>>>>>>>>>>>>>Pre Stable");
        else 
        	System.out.println(">>>>>>>>>>>>>>>Stable");
        // autoReco hears only changes of level, not every sample.
        if(preStableLevel != stableLevel){
        	if(stableLevel == 0)
        		autoReco.onNotStable();
        	else if(stableLevel == 1)
        		autoReco.onPreStable();
        	else 
        		autoReco.onStable();
        }
        preStableLevel = stableLevel;
	}
}
