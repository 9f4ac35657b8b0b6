/*
 * Turns accelerometer readings into a three-level stability signal and reports each change of
 * level to an AutoReco callback. A low-pass filter estimates gravity, and the size of the
 * remaining linear acceleration is compared with thresholds while a timer decides when a still
 * device counts as stable. onResume registers the listener and onPause unregisters it, so readings
 * arrive only between the two.
 */
package com.bradelix.out.reco;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.bradelix.reco.AutoReco;

public class Accelerometer implements SensorEventListener{
	
	   private SensorManager mSensorManager;
	   private Sensor mAccelerometerSensor;
	   private AutoReco autoReco;

	   /**
	    * aL is the still threshold, aH is the tighter threshold that stable must stay under, and
	    * aTime is the milliseconds of stillness needed.
	    */
	   float aL = 0.6f;
	   float aH = 0.3f;
	   int aTime = 1500;
	   
	   float aX, aY, aZ, rotateX, rotateY, rotateZ;
	   
	   int stableLevel = 0;		//更加离散的大尺度判断
	   int preStableLevel = 0;
	   float[] gravity = new float[3];
	   private long preTime = -1;
	   private long nowTime = -1;

	   public Accelerometer(Context context,AutoReco autoreco) {
		      mSensorManager = 
		         (SensorManager) context.getSystemService(
		                    Context.SENSOR_SERVICE);
		      mAccelerometerSensor = 
		         mSensorManager
		         .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		      
		      this.autoReco = autoreco;
		   }

		   public void onAccuracyChanged(Sensor sensor, int i) {
		   }

		   public void onPause() {

		      mSensorManager.unregisterListener(this);
		   }

		   public void onResume() {
		      mSensorManager.registerListener(
		                 this, mAccelerometerSensor, 
		                       SensorManager.SENSOR_DELAY_NORMAL);
		   }

		   public void onSensorChanged(SensorEvent event) {
			   if(event.sensor == mAccelerometerSensor){
				   final float alpha = 0.8f;
				   // Gravity starts at zero, so the first readings look like motion: at rest with
				   // 9.8 on z, aZ is first 7.84 and shrinks over later samples.
				   gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
				   gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
				   gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
				   aX = event.values[0] - gravity[0];
				   aY = event.values[1] - gravity[1];
				   aZ = event.values[2] - gravity[2];
			   }
			   float a = (float)Math.sqrt(aX*aX+aY*aY+aZ*aZ);
			   
			   if(a < aL){
				   nowTime = System.currentTimeMillis();
				   if(stableLevel == 0){
					   preTime = nowTime;
					   stableLevel = 1;
				   } else{
					   // Example: a=0.2 at 0 ms gives level 1, and a=0.2 at 1600 ms gives level 2
					   // and onStable; a=0.4 next gives level 0, since it is at or above aH.
					   // Reaching level 2 also needs a below aH on that same sample.
					   if(nowTime-preTime > aTime)
						   stableLevel = 2;
					   if(stableLevel == 2 && a>=aH)
						   stableLevel = 0;
				   }
			   } else
				   stableLevel = 0;
			   System.out.println("a: " + a);
			   if(stableLevel == 0){
				   System.out.println(">>>>>>>>>>>>>>>No Stable");
			   } else if(stableLevel == 1){
				   System.out.println(">>>>>>>>>>>>>>>Pre Stable");
			   } else {
				   System.out.println(">>>>>>>>>>>>>>>Stable");
			   }
			   // Callbacks fire only when the level changes, not on every reading.
			   if(preStableLevel != stableLevel){
				   if(stableLevel == 0){
					   autoReco.onNotStable();
				   } else if(stableLevel == 1){
					   autoReco.onPreStable();
				   } else {
					   autoReco.onStable();
				   }
			   }
			   preStableLevel = stableLevel;
		   }
	
}
