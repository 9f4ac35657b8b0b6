/*
 * Background daemon thread that runs image tracking on preview frames handed over by
 * CameraPreviewHandler. nextFrame stores a frame and wakes the thread only while it is waiting, so
 * frames that arrive during a pass are dropped, not queued. Each pass converts the frame, calls
 * the native tracker and sets the handler's isReco from the result count; on a hit it copies the
 * frame into the shared render buffer. It then updates tracking state under frameLock and requests
 * a redraw only on a hit. The thread starts itself in the constructor.
 */
package com.bradelix.camera;

import HSAR.Features;
import HSAR.HSARDebug;
import HSAR.TrackerResult;

import com.bradelix.renderer.HSARRenderer;

import org.opencv.imgproc.Imgproc;

class ProcessWorker extends Thread {

	/**
	 * Supplies threadsRunning, the toolkit, the frame size, processLock and the GL view.
	 */
	final CameraPreviewHandler handler;
	
	private byte[] curFrame;
	private boolean newFrame = false;
	private int frameCount = 0;

	public ProcessWorker(CameraPreviewHandler handler) {
		super();
		this.handler = handler;
		// As a daemon, a worker left waiting does not keep the process alive.
		this.setDaemon(true);
		this.start();
	}

	/**
	 * Builds the same text as the handler's version but passes it to HSARDebug's debug buffer.
	 */
	public void addDebugBufferByResult(TrackerResult[] results, int resultCount){
		int i,j,k;
		String sInfo = new String();
		for(i=0 ; i<resultCount ;i++){
			sInfo += "=========== Result paraa :\n";
			sInfo += "targetID     :" + results[i].targetID + "\n";
			sInfo += "targetWidth  :" + results[i].targetWidth + "\n";
			sInfo += "targetHeight :" + results[i].targetHeight + "\n";
			sInfo += "targetName   :" + results[i].targetName + "\n";
			sInfo += "targetGroup  :" + results[i].targetGroup + "\n";
			sInfo += "targetType   :" + results[i].targetType + "\n";
			sInfo += "=========== ModelView Matrix\n";
			for( j=0 ; j<4 ; j++ ){
				for( k=0 ; k<4 ; k++ ){
					sInfo += String.format("%06.3f", results[i].pose[j*4 + k] );
					sInfo += "\t\t\t";
				}
				sInfo += "\n";
			}
		}

		sInfo += "===========Projection Matrix\n";
		for( j=0 ; j<4 ; j++ ){
			for( k=0 ; k<4 ; k++ ){
				sInfo += String.format("%06.3f", HSARRenderer.projectionMatrix[j*4 + k]);
				sInfo += "\t\t\t";
			}
			sInfo += "\n";
		}		
		HSARDebug.instance().addDebugBuffer(sInfo);
	}
	
	/**
	 * Only drops the last frame reference; the thread keeps running.
	 */
	public void free() {
		curFrame = null;
	}

	/**
	 * Wake up worker thread when a new frame is available.
	 */
	final void nextFrame(byte[] data)
	{
		System.out.println("camera running " + getState());
		// run() holds this monitor except inside wait(), so WAITING means the monitor is free and
		// notify reaches the worker. In any other state, such as mid-pass, the frame is dropped.
		if(getState() == State.WAITING) {
			if(handler.hsarToolkit.isUpdateFrame){
				this.curFrame = data;
				this.newFrame = true;
	
				synchronized(this) {
					this.notify();
				}
			}
		}
	}
	
	@Override
	public synchronized void run()
	{
		setName("ProcessWorker");

		while(handler.threadsRunning)
		{
			// Wait for next frame
			while(!newFrame)
			{
				try
				{
					this.wait();
				}
				catch (InterruptedException e){}
			}

			newFrame = false;

			// Proc image analysis
			if(handler.hsarToolkit.initialized)
			{
				synchronized(handler.processLock)
				{
					int resultCount = 0;
					int i = 0;
					int maxResult = handler.hsarToolkit.mState.MAX_NUM_TRACKABLERESULT;
					long timeStart = System.currentTimeMillis();
					TrackerResult[] results = new TrackerResult[maxResult];
					for(i=0;i<results.length;i++){
						results[i] = new TrackerResult();
					}
	
					Features features = new Features();
					
					handler.hsarToolkit.mImageTracker.mYuv.put(0, 0, curFrame);
					
					// Fills mRgba with a 4-channel BGRA image converted from the NV21 frame.
					Imgproc.cvtColor(handler.hsarToolkit.mImageTracker.mYuv, handler.hsarToolkit.mImageTracker.mRgba, 
							Imgproc.COLOR_YUV2BGRA_NV21, 4);
					
					
					resultCount = handler.hsarToolkit.mImageTracker.processCameraFrameWithYUVWrapper(
							handler.hsarToolkit.mImageTracker.mYuv.getNativeObjAddr(),
							handler.hsarToolkit.mImageTracker.mGraySubmat.getNativeObjAddr(),
							handler.hsarToolkit.mImageTracker.mRgba.getNativeObjAddr(),
							results, 
							handler.previewFrameWidth, 
							handler.previewFrameHeight, 
							maxResult,
							features);
					
					// isReco follows only the latest pass: a single frame with no result hands
					// drawing back to onPreviewFrame.
					if(resultCount > 0){
						handler.isReco = true;
						System.out.println("--tracking log on");
					} else{
						handler.isReco = false;
						System.out.println("--tracking log off");
					}
					
					if(handler.isReco){
						handler.hsarToolkit.frameLock.lock();
						// The frame is copied only when frames are live, yet bIsReady is set
						// either way.
						if (handler.hsarToolkit.isUpdateFrame && curFrame!=null) {
							handler.hsarToolkit.mState.frameRenderBuffer.position(0);
							handler.hsarToolkit.mState.frameRenderBuffer.put(curFrame);
							handler.hsarToolkit.mState.frameRenderBuffer.position(0);
							handler.hsarToolkit.mState.data = curFrame;
						}
						handler.hsarToolkit.mState.bIsReady = true;
						handler.hsarToolkit.frameLock.unlock();
					}

					long timeEnd = System.currentTimeMillis();

					handler.hsarToolkit.mState.mFeatures = features;
                    
					handler.hsarToolkit.frameLock.lock();

					// Runs on hits and misses alike.
					handler.hsarToolkit.mState.updateStateWithTrackableResult(results, resultCount);
	
	                handler.hsarToolkit.frameLock.unlock();     
	                
	                
	                // On a miss, onPreviewFrame is the one that requests the redraw.
	                if(handler.isReco){
	                	handler.glSurfaceView.requestRender();
	                }
					Thread.yield();
				}
			}
		}
	}
}
