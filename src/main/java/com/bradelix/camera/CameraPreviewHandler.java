/*
 * Receives camera preview frames and copies them into the toolkit's shared render buffer under
 * frameLock. It then asks the GL view to redraw and hands live frames to a ProcessWorker thread
 * for tracking. init must run first: it sizes the buffer from the preview size, registers this
 * object as the preview callback and starts the focus thread. isReco is written by the worker and
 * decides who fills the render buffer: this class while nothing is recognised, the worker once a
 * frame yields results. startThreads and stopThreads create and drop the worker and the focus
 * thread around pauses.
 */
package com.bradelix.camera;

import HSAR.Features;
import HSAR.HSARToolkit;
import HSAR.TrackerResult;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.bradelix.renderer.HSARRenderer;
import com.bradelix.utils.GraphicsUtil;

import java.util.List;

import org.opencv.imgproc.Imgproc;

public class CameraPreviewHandler implements Camera.AutoFocusCallback, Camera.PreviewCallback {

	private CameraConstFPS constFPS = null;
	private ProcessWorker processWorker = null;
	private AutoFocusHandler focusHandler = null;
	private Camera cam = null;
	
	// Camera preview frame size
	int previewFrameWidth = 240;
	int previewFrameHeight = 160;
	/**
	 * Set by ProcessWorker after each pass: true when the last analysed frame gave at least one
	 * result.
	 */
	boolean isReco = false;

	// Size of BW workimg image
	private int bwSize = previewFrameWidth/2 * (previewFrameHeight/2);
	
    /**
     * Held by ProcessWorker for the whole of each analysis pass.
     */
    Object processLock = new Object();

	// Debug info
	CameraStatus camStatus = null;

	// Flag for lifetime threads
	boolean threadsRunning = true;
	
	HSARToolkit hsarToolkit = null;

    private long preTime = -1;
    private long nowTime = -1;
    private int frameCount = 0;

    GLSurfaceView glSurfaceView;
	private HSARRenderer hsarRenderer;

	public CameraPreviewHandler(GLSurfaceView glSurfaceView, HSARRenderer hsarRenderer, HSARToolkit hsarToolkit, CameraStatus camStatus) {
		this.glSurfaceView = glSurfaceView;
		this.hsarRenderer = hsarRenderer;
		this.hsarToolkit = hsarToolkit;
		this.camStatus = camStatus;
		this.processWorker = new ProcessWorker(this);
	}

	/**
	 * Returns NV21 when the list contains it, otherwise -1; no other format is ever chosen.
	 */
	public static int getBestSupportedFormat(List<Integer> sformat){
		for(Integer i : sformat) {
			if(i == ImageFormat.NV21)
				return ImageFormat.NV21;
		}
		return -1;
	}

	/**
	 * Builds a text block with each of the first resultCount results: ids, sizes, names, and the
	 * pose read as a 4x4 matrix from a flat 16-value array at index j*4+k. The renderer's
	 * projection matrix is appended in the same layout.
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
					sInfo += String.format("%06.3f", results[i].pose[j*4 + k]);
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
		
	}

	public void init(Camera cam) {
		System.out.println("camera init");
		Camera.Parameters camPar = cam.getParameters();

		// Retrieve desired input frame size
		Camera.Size frameSize = camPar.getPreviewSize();
		previewFrameWidth = frameSize.width;
		previewFrameHeight = frameSize.height;
		// A quarter of the pixel count; six times it equals width*height*3/2, the byte size of an
		// NV21 frame. For example 240x160 gives 9600 and a 57600-byte buffer. Frames longer than
		// the buffer are skipped by the length checks in onPreviewFrame.
		bwSize = previewFrameWidth/2 * (previewFrameHeight/2);

        // Any earlier buffer is cleared and dropped, so a repeated init gets a buffer sized for
        // the current preview.
        if(hsarToolkit.mState.frameRenderBuffer != null){
        	hsarToolkit.mState.frameRenderBuffer.clear();
        	hsarToolkit.mState.frameRenderBuffer = null;
		}
		// Allocate frame buffer for native image processing
		hsarToolkit.mState.frameRenderBuffer = GraphicsUtil.makeByteBuffer(bwSize * 6);

		int frameFormat = camPar.getPreviewFormat();

		// Renderer and toolkit both receive the same preview size, which the worker also passes to
		// the native tracker.
		hsarRenderer.setPreviewFrameSize(previewFrameWidth, previewFrameHeight);
		hsarToolkit.setFrameSize(previewFrameWidth, previewFrameHeight);

        // From here on, every preview frame arrives in onPreviewFrame.
        cam.setPreviewCallback(this);
        
		// Repeated init calls start only one focus thread; startThreads replaces it once it has
		// ended.
		if(this.focusHandler == null) {
			this.focusHandler = new AutoFocusHandler(this, cam);
			this.focusHandler.start();
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// After a focus pass completes, switches to continuous video focus where supported; the
		// parameters are written back either way.
		Camera.Parameters camPar = camera.getParameters();
		if(camPar.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			camPar.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		camera.setParameters(camPar);
	}

	/**
	 * Video frame object, which gets passed in onPreviewFrame
	 */
	public synchronized void onPreviewFrame(byte[] data, Camera cam)
	{
		if(data == null)
			return;

		// Keeps the camera that delivers frames for performAutoFocus. stopThreads clears it, so
		// the next frame sets it again.
		if(this.cam == null)
			this.cam = cam;

        // nowTime and preTime hold the arrival times of the last two frames; on the very first
        // frame both hold nearly the same time.
        preTime = nowTime;
        nowTime = System.currentTimeMillis();
        if(preTime == -1){
        	preTime = System.currentTimeMillis();
        }
        
	    // While nothing is recognised, this thread fills the render buffer itself: the live frame
	    // when isUpdateFrame is set, otherwise a copy of the static HSARToolkit.data frame. It
	    // does this under frameLock, the lock the worker also takes for its writes.
	    if(!isReco){
		    hsarToolkit.frameLock.lock();
		    
		    System.out.println("isUpdate: " + hsarToolkit.isUpdateFrame);
		    
			if(hsarToolkit.isUpdateFrame){
				hsarToolkit.mState.frameRenderBuffer.position(0);
				// A frame larger than the buffer is not copied, but mState.data and bIsReady are
				// still set.
				if(data.length<=bwSize * 6){
					hsarToolkit.mState.frameRenderBuffer.put(data);
				}
	            hsarToolkit.mState.frameRenderBuffer.position(0);
	            hsarToolkit.mState.data = data;
	            hsarToolkit.mState.bIsReady = true;
			} else if(HSARToolkit.data != null){
				// The array clone keeps mState.data from sharing its array with the static frame.
				hsarToolkit.mState.data = HSARToolkit.data.clone();
				
				hsarToolkit.mState.frameRenderBuffer.position(0);
				if(hsarToolkit.mState.data.length<=bwSize * 6){
					hsarToolkit.mState.frameRenderBuffer.put(hsarToolkit.mState.data);
				}
	            hsarToolkit.mState.frameRenderBuffer.position(0);
	            hsarToolkit.mState.bIsReady = true;
			}
		    hsarToolkit.frameLock.unlock();
            glSurfaceView.requestRender();
        }
	    // Only live frames go to the worker, none while stopThreads has dropped it, and it drops
	    // them while it is busy.
	    if(hsarToolkit.isUpdateFrame && processWorker != null){
	    	processWorker.nextFrame(data);
	    }
        
        // Once something is recognised with frames not live, the static frame is still copied and
        // redrawn on each callback. In live mode the worker writes the frame instead.
        if(isReco && !hsarToolkit.isUpdateFrame){
        	
        	if(HSARToolkit.data!=null){
        		hsarToolkit.mState.data = HSARToolkit.data.clone();
        		
        		hsarToolkit.mState.frameRenderBuffer.position(0);
        		if(hsarToolkit.mState.data.length<=bwSize * 6){
        			hsarToolkit.mState.frameRenderBuffer.put(hsarToolkit.mState.data);
        		}
        		hsarToolkit.mState.frameRenderBuffer.position(0);
        		glSurfaceView.requestRender();
        	}
        }
	}

	/**
	 * Needs the camera captured by onPreviewFrame, so it only works between the first frame and
	 * stopThreads. It switches to one-shot auto focus where supported and reports back to
	 * onAutoFocus, which restores continuous video focus.
	 */
	public void performAutoFocus() {
		Camera.Parameters camPar = cam.getParameters();
		if(camPar.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			camPar.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		cam.setParameters(camPar);
		cam.autoFocus(this);
	}

	/**
	 * Runs the same tracking steps as the worker, but synchronously on the calling thread and with
	 * a YUV420sp-to-RGB conversion. It leaves isReco and the render buffer untouched, and does
	 * nothing before the toolkit is initialised.
	 */
	public void processFrame(byte[] data) {
		if(!hsarToolkit.initialized) return;
		
		int resultCount = 0;
		int i = 0;
		int maxResult = hsarToolkit.mState.MAX_NUM_TRACKABLERESULT;
		// One result slot per possible trackable; the native call fills the first resultCount of
		// them.
		TrackerResult[] results = new TrackerResult[maxResult];
		for(i=0;i<results.length;i++){
			results[i] = new TrackerResult();
		}

		Features features = new Features();
        long timeStart = System.currentTimeMillis();
        
        hsarToolkit.mImageTracker.mYuv.put(0, 0, data);
        
        Imgproc.cvtColor(hsarToolkit.mImageTracker.mYuv, hsarToolkit.mImageTracker.mRgba, Imgproc.COLOR_YUV420sp2RGB, 4);
        
		resultCount = hsarToolkit.mImageTracker.processCameraFrameWithYUVWrapper(
									hsarToolkit.mImageTracker.mYuv.getNativeObjAddr(),
									hsarToolkit.mImageTracker.mGraySubmat.getNativeObjAddr(),
									hsarToolkit.mImageTracker.mRgba.getNativeObjAddr(),
									results, previewFrameWidth, 
									previewFrameHeight, 
									maxResult, features);

		long timeEnd = System.currentTimeMillis();

		hsarToolkit.mState.mFeatures = features;

        // The state update runs under frameLock so it does not interleave with frame copies here
        // or in the worker.
        hsarToolkit.frameLock.lock();
        
		hsarToolkit.mState.updateStateWithTrackableResult(results, resultCount);

        hsarToolkit.frameLock.unlock();        
        
       	glSurfaceView.requestRender();
	}
	  
	/**
	 * Resumes work after stopThreads: it resets the running flag, replaces an ended or interrupted
	 * focus thread, and creates a worker if none exists.
	 */
	public void startThreads()
	{
		threadsRunning = true;

		// A handler that stopThreads interrupted has ended, so a new one takes over.
		if(focusHandler != null && (focusHandler.isInterrupted() || !focusHandler.isAlive())) {
			focusHandler = new AutoFocusHandler(this, cam);
			focusHandler.start();
		}

		// ProcessWorker starts its own thread in its constructor, so creating it is enough.
		if(processWorker == null)
		{
			processWorker = new ProcessWorker(this);
		}
	}

	public void stopThreads()
	{
		threadsRunning = false;

		if(constFPS != null) {
			constFPS.interrupt();
		}

		// Interrupting marks the focus thread so startThreads later recognises it and replaces it.
		if(focusHandler != null) {
			focusHandler.interrupt();
		}

		// Dropping the reference stops onPreviewFrame from handing frames to this worker, since
		// that call checks for null.
		if(processWorker != null) {
			processWorker.free();
			processWorker = null;
		}
        
		cam = null;
		
	}
}
