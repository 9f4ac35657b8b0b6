/*
 * Activity that initializes a plugin and prints memory use on creation, then starts the AR explore
 * screen whenever it resumes. Its click handler turns the toolkit's current video frame into a
 * rotated colour image and registers it with the image tracker, while two other buttons start and
 * stop frame delivery. A helper copies one file to another and reports the outcome as 0 or -1.
 */
package com.bradelix.pub;

import HSAR.HSARToolkit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradelix.out.ExploreARActivity;
import com.bradelix.out.SnappPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CustomActivity extends HSARActivity implements View.OnClickListener {

	private Button mButton;
	private Button mButton2;
	private Button mButton3;
	public Mat mYuv;
	public Mat mRgba;
	public Mat mGraySubmat;
	
	/**
	 * The frame size, frame buffer, frame start and stop, and image tracker used by onClick come
	 * from this toolkit.
	 */
	HSARToolkit hsarToolkit;
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent(this,ExploreARActivity.class);
		startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		SnappPlugin.getInstance().init(CustomActivity.this);
		
		System.out.println("memory customActivity");
		HSARToolkit.instance().printMemory();
	}

	private void initTextures() {
		
	}

	private void loadTextures() {
	}
	@Override
	public void onClick(View v) {
		if(v==mButton){
			int newWidth = hsarToolkit.frameWidth;
			int newHeight = hsarToolkit.frameHeight;
			// Mats are allocated on the first click and reused afterwards. mYuv has height plus
			// half height rows, so a 640x480 frame gives 720 rows by 640 columns, and mGraySubmat
			// views its first 480 rows.
			if( mYuv == null )
				mYuv = new Mat(newHeight + newHeight / 2, newWidth, CvType.CV_8UC1);
			if( mGraySubmat == null )
				mGraySubmat = mYuv.submat(0, newHeight, 0, newWidth);
			if( mRgba == null )
				mRgba = new Mat();
			ByteBuffer buffer = hsarToolkit.getVideoFrameBufferCopy();

			mYuv.put(0, 0, buffer.array());
			Imgproc.cvtColor(mYuv, mRgba, 97, 4);
			Mat resizeImage = new Mat();
            int widthParam, heightParam;
            // Rotating by -90 about (min/2, min/2) into a Size of newHeight by newWidth swaps the
            // axes. For 640x480 the centre is (240, 240) and the output is 480 wide by 640 tall.
            int min = Math.min(mRgba.cols(),mRgba.rows());
            widthParam = min;
            heightParam = min;
            Point pt = new Point(widthParam/2.0F, heightParam/2.0F);  
            Mat r = Imgproc.getRotationMatrix2D(pt, -90.0,1.0);  
            
            Size dsize = new Size(newHeight, newWidth);
            Imgproc.warpAffine(mRgba, resizeImage, r, dsize);
            
			
			// The rotated Mat is passed by its native address, and frame delivery is stopped once
			// the load returns.
			String result = hsarToolkit.mImageTracker.loadTargetFromImageWrapper(0, 0, resizeImage.getNativeObjAddr(), newWidth, newHeight, 2);
			hsarToolkit.stopFrame();
			System.out.println(">>>>>>>>>>>>>>>>>>"+result);
			
		}
		else if(v == mButton2)
			hsarToolkit.startFrame();
		else if(v == mButton3)
			hsarToolkit.stopFrame();
	}

	/**
	 * Copies in chunks of up to 1 MiB; any exception during the copy returns -1.
	 */
	public int CopySdcardFile(String fromFile,String toFile){
		 
	     try
	     {
	    	  File f1 = new File(fromFile);
	    	  File f2 = new File(toFile);
	    	  
	    	  InputStream fosfrom = new FileInputStream(f1); 
	          OutputStream fosto = new FileOutputStream(f2); 
	          byte bt[] = new byte[1024*1024]; 
	          int c;
	          while ((c = fosfrom.read(bt)) > 0) { 
	        	  fosto.write(bt, 0, c); 
	          }
	          fosfrom.close(); 
	          fosto.close();
	         return 0;  //success
	        
	     }
	     catch(Exception ex)
	     {
	         return -1;  //failure
	     }
	 }
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		
	}
}
