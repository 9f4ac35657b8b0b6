/*
 * Hosts the camera preview surface with a translucent OpenGL surface stacked above it in one
 * FrameLayout, and wires the shared toolkit, renderer and preview handler to each other in
 * onCreate. The camera is opened and previewed through startPreview once the Preview surface
 * reports its size. It is stopped in onPause, restarted in onResume when the surface survived, and
 * released when the Preview surface is destroyed. Touches are passed to the widgets of every
 * trackable result, either as a one-finger drag or as a two-finger rotate and scale. Subclasses
 * extend it and may override saveDebugLog.
 */
package com.bradelix.pub;

import HSAR.HSARDebug;
import HSAR.HSARToolkit;
import HSAR.TrackableResult;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradelix.utils.HSUncaughtException;
import com.bradelix.camera.CameraHolder;
import com.bradelix.camera.CameraParameters;
import com.bradelix.camera.CameraPreviewHandler;
import com.bradelix.camera.CameraStatus;
import com.bradelix.renderer.HSARRenderer;

import java.io.IOException;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public abstract class HSARFragment extends Fragment implements SurfaceHolder.Callback,View.OnClickListener, Thread.UncaughtExceptionHandler{
	static {
		// Loads the OpenCV native libraries when the class is loaded, before any instance exists;
		// the returned success flag is ignored.
		OpenCVLoader.initDebug();
	}

	/**
	 * Read by Preview.surfaceChanged; when false the camera is not started automatically and
	 * startPreview has to be called explicitly.
	 */
	boolean startPreviewRightAway; 
	private Preview previewSurface = null;	
	/**
	 * Set by Preview.surfaceChanged and cleared when that surface is destroyed; openCamera hands
	 * it to setPreviewDisplay, so the camera must be opened only after surfaceChanged has run.
	 */
	SurfaceHolder mSurfaceHolder = null;
	
	protected HSARToolkit hsarToolkit;
	protected HSARRenderer hsRenderer;
	public GLSurfaceView glSurfaceView;
	CameraPreviewHandler cameraPreviewHandler;

	private HSARDebug debug;
	private boolean debugOn = false;
	public TextView debugTextView;
	private CameraStatus camStatus =new CameraStatus();

	private Camera sCamera;
	/**
	 * Starts true, so startPreview does nothing until onResume has cleared it.
	 */
	private boolean mPausing=true;
	private boolean surfaceCreated=true;
	
	private FrameLayout frame;
	
	  public HSARFragment(){		  
		  startPreviewRightAway=true;
	  }
	
	  public HSARFragment(boolean startPreview){
		  startPreviewRightAway=startPreview;
	  }
	 /**
	  * Clears the flag before stopping, and does nothing when no camera is open or no preview is
	  * running.
	  */
	 final void stopPreview(){
		 if (sCamera!=null&&camStatus.previewing) {
			 camStatus.previewing=false;
				sCamera.stopPreview();
			}			
		}
	   /**
	    * Releases the camera through the CameraHolder singleton, then forgets the local reference
	    * so a later openCamera opens it again.
	    */
	   final void closeCamera(){
			if(sCamera != null) {
				CameraHolder.instance().release();
				sCamera = null;
				camStatus.previewing=false;				
			}
		}
	/**
	 * Does nothing when a camera is already held. If opening fails, the hosting activity is
	 * finished. The 90 degree display orientation is for portrait, so the preview view's height
	 * and width are passed in swapped order to match the rotated image.
	 */
	private void openCamera(){
		
		if(sCamera == null) {
			System.out.println("camera open");
			sCamera = CameraHolder.instance().open();
			if(sCamera == null) {
				  getActivity().finish();
	            } 
			else {
				sCamera.setDisplayOrientation(90);
				try {
					sCamera.setPreviewDisplay(mSurfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				CameraParameters.setCameraParameters(sCamera, previewSurface.getHeight(), previewSurface.getWidth());
				try {
					cameraPreviewHandler.init(sCamera);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}

	}

	public void addChildView(View view){
		if(frame != null){
			frame.addView(view);
		}
	}
	
	public void addChildView(View view,int index){
		if(frame != null){
			frame.addView(view, index);
		}
	}
	
	public FrameLayout getFrame(){
		if(frame != null){
			return frame;
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if(debugOn)
			saveDebugLog();			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default handler for every thread in the process, not just this fragment's.
		Thread.setDefaultUncaughtExceptionHandler(new HSUncaughtException(
		        getActivity()));
		//init toolkit
		hsarToolkit = HSARToolkit.instance();
		//init glsurface view
		glSurfaceView = new GLSurfaceView(getActivity());
		//init preview
		previewSurface = new Preview(this,getActivity());
		
		debugTextView = new TextView(getActivity());
		hsRenderer = new HSARRenderer(hsarToolkit);	
		
		cameraPreviewHandler = new CameraPreviewHandler(glSurfaceView,hsRenderer,hsarToolkit,camStatus);
			
		// Requests an OpenGL ES 2.0 context. The translucent format and the media-overlay Z order
		// let rendered content show over the camera preview. Frames are drawn only when a render
		// is requested, not continuously.
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setRenderer(hsRenderer);		
		glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glSurfaceView.getHolder().addCallback(this);

		// assign renderer			
		hsarToolkit.hsarRenderer = hsRenderer;
		hsarToolkit.glSurfaceView = glSurfaceView;
		hsarToolkit.cameraPreviewHandler = cameraPreviewHandler;

		glSurfaceView.setZOrderMediaOverlay(true);
		debugTextView.setTextColor(Color.RED);

			// set layout
		frame = new FrameLayout(getActivity());
		// Child order sets drawing order: the preview is added first so the GL view sits on top of
		// it.
		frame.addView(previewSurface);
		frame.addView(glSurfaceView);
		// debugOn starts false, so the debug text view is attached only if that flag is changed.
		if (debugOn)
			frame.addView(debugTextView);
		
		debug = HSARDebug.instance();
		debug.setDebugTextView(debugTextView);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		// Returns the frame built in onCreate; the inflater and container are not used.
		return frame;
	}

	/**
	 * Unregisters the surface callback and drops every view and toolkit reference, so the
	 * singleton toolkit holds nothing from this fragment after it is gone.
	 */
	public void onDestroy() {
		hsarToolkit.hsarRenderer = null;
		glSurfaceView.getHolder().removeCallback(this);
		hsarToolkit.glSurfaceView = null;
		hsarToolkit.cameraPreviewHandler = null;
		previewSurface = null;
		mSurfaceHolder = null;
		hsRenderer = null;
		glSurfaceView = null;
		debugTextView = null;
		debug = null;
		frame = null;
		mOpenCVLoaderCallback = null;
		super.onDestroy();
		System.runFinalization();
	}

	@Override
	public void onPause() {
		mPausing = true;
		// Marks the toolkit not ready; onResume does the same, so readiness has to be set again
		// elsewhere after each resume.
		hsarToolkit.mState.bIsReady = false;
		
		if (sCamera!=null) {
			stopPreview();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		hsarToolkit.mState.bIsReady = false;
		mPausing = false;
		// Preview.isCalled is false only while the preview surface is still alive after an earlier
		// start. In that case the preview callback is reattached and the preview restarted here.
		// When the surface is recreated instead, Preview.surfaceChanged does the start.
		if(!previewSurface.isCalled && sCamera!=null){		
			sCamera.setPreviewCallback(cameraPreviewHandler); 
			sCamera.startPreview();
			camStatus.previewing = true;
			
			if(cameraPreviewHandler!=null){
				cameraPreviewHandler.startThreads();
			}
		}
		super.onResume();
		// Calls the SUCCESS branch of the callback directly, without a loader manager, so toolkit
		// initialisation runs on the first resume only.
		if(!hsarToolkit.isOpenCVloaded)
			mOpenCVLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		
	}

	/**
	 * Gesture state machine: ACTION_DOWN enters DRAG, and a second finger moves DRAG to ZOOM_ROTA.
	 * Any up event returns to NONE, so lifting one of two fingers ends the gesture instead of
	 * resuming a drag. The method always reports the event as consumed.
	 */
	public boolean onTouchEvent(MotionEvent me){
			
		switch (me.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Single touch	
			System.out.println("touch state: action down");
			TrackableResult tr;
			TrackableResult tmptr;

	        for( String key: hsarToolkit.mState.mTrackableResultMap.keySet() ){
				tmptr = hsarToolkit.mState.mTrackableResultMap.get(key);
				// Each trackable gets the intersection point from the first pointer's coordinates
				// before its widgets are notified.
				tmptr.setIntersectionPoint(me.getX(), me.getY());
				for ( int i = 0; i < tmptr.mARWidgetList.size(); i++ )
	       		{
	       			tmptr.mARWidgetList.get(i).onTouchBegin();
	       		}
	        } 	
			
			mode=DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			System.out.println("touch state: move");
			
			if(mode==DRAG){	
				
		       
		        for( String key: hsarToolkit.mState.mTrackableResultMap.keySet() ){
					tmptr = hsarToolkit.mState.mTrackableResultMap.get(key);
					tmptr.setIntersectionPoint(me.getX(), me.getY());
					for ( int i = 0; i < tmptr.mARWidgetList.size(); i++ )
		       		{
		       			tmptr.mARWidgetList.get(i).onTouchMove();
		       		}
		        } 
				
			}
			else if(mode==ZOOM_ROTA){
				float newDist = getDistance(me);
				// Scale and rotation are measured from the moment the second finger went down, not
				// from the previous move. Example: a spread from 100 px to 150 px gives 1.5. A
				// turn from 30 to 45 degrees gives totalRotation 15, and widgets receive -15.
				float totalScale=newDist/oldDistance;			
				
				float newRotation = rotation(me);
				float totalRotation=newRotation-oldAngle;
				 
			 	 	
			 	 	for( String key: hsarToolkit.mState.mTrackableResultMap.keySet() ){
				 		tr = hsarToolkit.mState.mTrackableResultMap.get(key);
				 		for ( int i = 0; i < tr.mARWidgetList.size(); i++ )
					    {
					      tr.mARWidgetList.get(i).gestureRotateAndScale(-totalRotation,totalScale);
					    }
			 	 	}				 
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			System.out.println("touch state: action point up");
			// Single touch
			if(DRAG==mode){
				for( String key: hsarToolkit.mState.mTrackableResultMap.keySet() ){
					tmptr = hsarToolkit.mState.mTrackableResultMap.get(key);
					tmptr.setIntersectionPoint(me.getX(), me.getY());
					for ( int i = 0; i < tmptr.mARWidgetList.size(); i++ )
		       		{
		       			tmptr.mARWidgetList.get(i).onTouchEnd();
		       		}
		        } 	
			
			
			}
			mode=NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if(mode==DRAG){
			// Multi touch
			System.out.println("touch state: action pointer down");
			oldDistance = getDistance(me);
			oldAngle=rotation(me);
			// A spread of 10 px or less stays in DRAG, which also keeps oldDistance from being a
			// near-zero divisor in the scale calculation.
			if ( oldDistance > 10f )
			 	 {
				mode=ZOOM_ROTA;
			  	 	
			 	 }
			}
			break;
		}

		return true;
	}

	private float oldDistance;

	private float oldAngle;
	private int mode;
	private static int NONE = 0;
	private static int DRAG = 1;
	private static int ZOOM_ROTA = 2;
	/**
	 * Uses pointer indices 0 and 1, so it must only be called while two pointers are down, as in
	 * POINTER_DOWN and ZOOM_ROTA.
	 */
	private float getDistance(MotionEvent me){
		float x = me.getX(0) - me.getX(1);
		float y = me.getY(0) - me.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Angle in degrees of the vector from pointer 1 to pointer 0, in the range -180 to 180, taken
	 * from atan2.
	 */
	private float rotation(MotionEvent event) {		
	        double delta_x = (event.getX(0) - event.getX(1));
	        double delta_y = (event.getY(0) - event.getY(1));
	        double radians = Math.atan2(delta_y, delta_x);
	        return (float)Math.toDegrees(radians);
	    }
	
	/**
	 * Hook for subclasses; onClick calls it only when debugOn is set, and the default does
	 * nothing.
	 */
	protected void saveDebugLog(){
		return;
	}
	
	public SurfaceView getSurfaceView(){
		return glSurfaceView;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		System.out.println("surfaceChanged");
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceCreated");
		surfaceCreated=true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceDestroyed");	
	}

	public HSARToolkit getHSARToolkit() {
		return hsarToolkit;
	}
	
	/**
	 * On SUCCESS it initialises the toolkit and then sets isOpenCVloaded, which stops onResume
	 * from calling it again. Other statuses go to the base class handling.
	 */
	public BaseLoaderCallback mOpenCVLoaderCallback = new BaseLoaderCallback(getActivity()){
	    @Override
	    public void onManagerConnected(int status) {
	        switch (status) {
	            case LoaderCallbackInterface.SUCCESS:
	            {
	                Log.i("AndARActivity", "OpenCV loaded successfully");
	                hsarToolkit.initAfterOpenCVLoaded(); 
	                hsarToolkit.isOpenCVloaded = true;
	            } break;
	            default:
	            {
	                super.onManagerConnected(status);
	            } break;
	        }
	    }
	};
	
	/**
	 * Runs only when the surface exists, the fragment is not pausing and the activity is not
	 * finishing. It stops any running preview, opens the camera if needed and starts the preview.
	 * The previewing flag is set to true even when no camera could be opened.
	 */
	public void startPreview(){		
		if (surfaceCreated&&!mPausing&&!getActivity().isFinishing()) {				
			if (camStatus.previewing) {
				stopPreview();
			}
			openCamera();

			if (sCamera != null) {
				sCamera.startPreview();
			}
			camStatus.previewing = true;
		}

	}
	
	/**
	 * Window features must be requested before the activity's content is set, so this has to be
	 * called early.
	 */
	public void setNoTitle() {
		getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
