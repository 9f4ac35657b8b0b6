/*
 * Abstract base fragment that stacks a camera preview SurfaceView, a translucent OpenGL ES 2.0
 * GLSurfaceView and optional debug text in one FrameLayout, and wires the camera, renderer and
 * CameraPreviewHandler into the HSARToolkit. The camera opens lazily. Preview.surfaceChanged
 * stores the holder in mSurfaceHolder and calls startPreview, which needs onResume to have cleared
 * mPausing first. Preview.surfaceDestroyed stops and closes the camera, while onPause only stops
 * the preview. Touches forwarded to onTouchEvent become touch begin, move and end calls, or
 * rotate-and-scale calls, on every AR widget of every tracked result, and the GestureDetector's
 * onScroll turns a two-finger spread into camera zoom steps.
 */
package com.bradelix.texture;

import HSAR.HSARDebug;
import HSAR.HSARToolkit;
import HSAR.TrackableResult;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradelix.camera.CameraHolder;
import com.bradelix.camera.CameraParameters;
import com.bradelix.camera.CameraPreviewHandler;
import com.bradelix.camera.CameraStatus;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.utils.HSUncaughtException;

import java.io.IOException;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * HSAR fragment class, this class controls the camera preview and the touch
 * events. It gives place for developer to integrate their widgets.
 * 
 */
public abstract class HSARFragment extends Fragment implements
		GestureDetector.OnGestureListener, SurfaceHolder.Callback,
		View.OnClickListener, Thread.UncaughtExceptionHandler {

	static {
		// Loads the OpenCV native libraries packaged with the app once, when the class is first
		// initialised, before any instance uses OpenCV.
		OpenCVLoader.initDebug();
	}

	// ===========================================================
	// Constants
	// ===========================================================
	private static int NONE = 0;
	/**
	 * Touch modes held in mode: DRAG while one finger is down, ZOOM_ROTA after a second finger
	 * lands more than 10 px away, NONE between gestures.
	 */
	private static int DRAG = 1;
	private static int ZOOM_ROTA = 2;
	/** Zoom-in **/
	private static int BIG = 0;
	/** Zoom-out **/
	private static int SMALL = 1;
	/** Minimum change of the finger distance that triggers a zoom step **/
	private static int scrollStep = 10;

	// ===========================================================
	// Fields
	// ===========================================================
	// Camera instance used for the application
	private Camera camera;

	/**
	 * Bottom layer of the frame; its surface callbacks open, start, stop and close the camera, and
	 * its isCalled flag tells onResume whether a live surface has already started once.
	 */
	private Preview previewSurface = null;

	/** SurfaceHolder instance for the camera view - used to create preview **/
	SurfaceHolder mSurfaceHolder = null;

	/** HSAR output debug information - set to FALSE to disable **/
	private boolean debugOn = false;

	/**
	 * Set as the camera's preview callback in onResume; its threads are started by Preview and
	 * onResume and stopped by Preview.
	 */
	CameraPreviewHandler cameraHandler;

	/** HSAR Renderer for attached GLSurfaceView **/
	protected HSARRenderer hsRenderer;

	/** Camera status used for camera preview handler **/
	private CameraStatus camStatus = new CameraStatus();

	// HSAR toolkit instance
	protected HSARToolkit hsarToolkit;

	// GLSurfaceView for handling OpenGL markerless widget handling
	public GLSurfaceView glSurfaceView;

	/**
	 * Always handed to HSARDebug, but only added to the frame when debugOn is true.
	 */
	public TextView debugTextView;

	private HSARDebug debug;

	private FrameLayout frame;

	// Used for touch input as well as the onScroll event - converts events to
	// zoom function calls
	private GestureDetector mGestureDetector;

	/**
	 * Starts true so startPreview refuses to open the camera until onResume has run; onPause sets
	 * it back.
	 */
	private boolean mPausing = true;

	/**
	 * Read by Preview.surfaceChanged: when false, the first surface change does not start the
	 * camera and startPreview must be called explicitly.
	 */
	boolean startPreviewRightAway;

	private boolean surfaceCreated = true;

	// ===========================================================
	// Constructors
	// ===========================================================
	public HSARFragment() {
		// The system re-creates fragments through this no-argument constructor, so a restored
		// fragment always starts the preview right away.
		startPreviewRightAway = true;
	}

	public HSARFragment(boolean recognitionEnabled) {
		startPreviewRightAway = recognitionEnabled;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	final void closeCamera() {
        // Releases through CameraHolder rather than on the Camera object, then drops the reference
        // so openCamera opens a fresh one; Preview.surfaceDestroyed calls this after stopPreview.
        if (camera != null) {
            CameraHolder.instance().release();
            camera = null;
            camStatus.previewing = false;
        }
    }
	
	/**
	 * 
	 * @return HSARToolkit
	 */
	public HSARToolkit getHSARToolkit() {
		return hsarToolkit;
	}

	/**
	 * 
	 * @return the GLSurfaceView
	 */
	public SurfaceView getSurfaceView() {
		return glSurfaceView;
	}

	@Override
	public void onClick(View v) {
		// saveDebugLog does nothing in this class, so a subclass can override it; a click only
		// reaches it in debug mode.
		if (debugOn) {
			saveDebugLog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler, so an uncaught exception on any thread goes
		// to HSUncaughtException.
		Thread.setDefaultUncaughtExceptionHandler(new HSUncaughtException(
				getActivity()));
		hsarToolkit = HSARToolkit.instance();
		glSurfaceView = new GLSurfaceView(getActivity());
		previewSurface = new Preview(this, getActivity());
		debugTextView = new TextView(getActivity());
		hsRenderer = new HSARRenderer(hsarToolkit);
		cameraHandler = new CameraPreviewHandler(glSurfaceView, hsRenderer,
				hsarToolkit, camStatus);

		// ======================================================================
		// GLSurfaceView Settings
		// ======================================================================
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setRenderer(hsRenderer);
		// A translucent format plus media-overlay Z order put the GL layer above the camera
		// surface, so pixels it leaves transparent show the preview.
		glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Frames are drawn only when requestRender is called, not continuously.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glSurfaceView.getHolder().addCallback(this);

		// HSAR Toolkit settings
		hsarToolkit.hsarRenderer = hsRenderer;
		// These toolkit references are cleared again in onDestroy.
		hsarToolkit.glSurfaceView = glSurfaceView;
		hsarToolkit.cameraPreviewHandler = cameraHandler;

		glSurfaceView.setZOrderMediaOverlay(true);

		// Debug
		debugTextView.setTextColor(Color.RED);

		frame = new FrameLayout(getActivity());

		// A FrameLayout draws children in the order they are added, so the camera preview sits
		// beneath the GL view and the debug text sits above both.
		frame.addView(previewSurface);
		frame.addView(glSurfaceView);

		if (debugOn) {
			frame.addView(debugTextView);
		}

		debug = HSARDebug.instance();
		debug.setDebugTextView(debugTextView);

		mGestureDetector = new GestureDetector(getActivity(), this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Returns the frame built in onCreate instead of inflating a layout.
		return frame;
	}

	@Override
	public void onDestroy() {
		// Drops the references onCreate put into the toolkit, so it no longer holds this
		// fragment's renderer, GL view or handler.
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

		// Asks the runtime to run pending finalizers after the fields above have been released.
		System.runFinalization();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onPause() {
		mPausing = true;
		hsarToolkit.mState.bIsReady = false;

		// Only stops the preview; the camera stays open until the preview surface is destroyed.
		if (camera != null)
			stopPreview();

		super.onPause();
	}

	@Override
	public void onResume() {

		hsarToolkit.mState.bIsReady = false;

		mPausing = false;
		// isCalled is false only while the preview surface exists and has already handled its
		// first surfaceChanged. Those callbacks will not fire again, so the preview callback,
		// preview and handler threads are restarted here; otherwise Preview.surfaceChanged starts
		// the camera.
		if (!previewSurface.isCalled && camera != null) {
			camera.setPreviewCallback(cameraHandler);

			camera.startPreview();
			camStatus.previewing = true;

			if (cameraHandler != null) {
				cameraHandler.startThreads();
			}
		}

		super.onResume();
		// Status 0 equals LoaderCallbackInterface.SUCCESS, so this runs the callback's success
		// branch directly and initialises the toolkit on this thread.
		if (!hsarToolkit.isOpenCVloaded) {
			mOpenCVLoaderCallback.onManagerConnected(0);
		}
	}

	/**
	 * Finger spacing at the previous two-finger scroll event; 0 means there is no reference yet,
	 * and any pointer going up resets it.
	 */
	private double lastFingerDis = 0;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Single-finger scrolls are ignored, and the first two-finger event only records the
		// spacing.
		if (e2.getPointerCount() == 2) {
			if (lastFingerDis == 0) {
				lastFingerDis = distanceBetweenFingers(e2);
			} else {
				double x = distanceBetweenFingers(e2);

				// Zooms one step only when the spacing changed by more than scrollStep since the
				// last event. From 200 px, 215 zooms in, 185 zooms out and 205 does nothing. The
				// reference is updated either way, so a pinch moving under 10 px per event never
				// zooms.
				if (x > (lastFingerDis + scrollStep)) {
					zoom(BIG);
				} else if (x + scrollStep < lastFingerDis) {
					zoom(SMALL);
				}
				lastFingerDis = x;
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * State of the touch handling in onTouchEvent; oldDistance and oldAngle are the finger spacing
	 * and angle captured when the second finger landed.
	 */
	private int mode = NONE;
	private float oldDistance;
	private float oldAngle;

	/**
	 * Fragment has no onTouchEvent of its own, so this runs only when a caller forwards touch
	 * events to it.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// Masking strips the pointer index bits, so a second finger's down and up arrive as
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		// A pressed gesture has started, the motion contains the initial
		// starting location.
		case MotionEvent.ACTION_DOWN:
			System.out.println("touch state: action down");
			
			// The intersection point of each TrackableResult is set to the touch position, and
			// then each of its widgets gets onTouchBegin.
			for (String key : hsarToolkit.mState.mTrackableResultMap.keySet()) {
				TrackableResult ret = hsarToolkit.mState.mTrackableResultMap
						.get(key);

				ret.setIntersectionPoint(event.getX(), event.getY());

				for (int i = 0; i < ret.mARWidgetList.size(); i++) {

					ret.mARWidgetList.get(i).onTouchBegin();
				}

			}

			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger counts only during a drag, and switches to rotate-and-scale only
			// beyond 10 px, which also keeps the later scale division off a zero distance.
			if (mode == DRAG) {
				System.out.println("touch state: action pointer down");
				oldDistance = getDistance(event);
				oldAngle = rotation(event);
				if (oldDistance > 10f) {
					mode = ZOOM_ROTA;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Any finger lifting ends the gesture. A drag ends its widgets' touch, while a pinch
			// just returns to NONE, so the remaining finger does nothing until the next
			// ACTION_DOWN.
			lastFingerDis = 0;
			System.out.println("touch state: action point up");
			if (DRAG == mode) {

				for (String key : hsarToolkit.mState.mTrackableResultMap
						.keySet()) {
					TrackableResult ret = hsarToolkit.mState.mTrackableResultMap
							.get(key);

					ret.setIntersectionPoint(event.getX(), event.getY());

					for (int i = 0; i < ret.mARWidgetList.size(); i++) {

						ret.mARWidgetList.get(i).onTouchEnd();
					}

				}

				mode = NONE;
			} else {
				mode = NONE;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			System.out.println("touch state: move");
			if (DRAG == mode) {

				for (String key : hsarToolkit.mState.mTrackableResultMap
						.keySet()) {
					TrackableResult ret = hsarToolkit.mState.mTrackableResultMap
							.get(key);

					ret.setIntersectionPoint(event.getX(), event.getY());

					for (int i = 0; i < ret.mARWidgetList.size(); i++) {
						ret.mARWidgetList.get(i).onTouchMove();
					}
				}
			} else if (ZOOM_ROTA == mode) {
				// Scale and angle are measured against the values captured when the second finger
				// landed, not the previous move: fingers that started 100 px apart and are now 150
				// px apart give scale 1.5. The angle change is passed negated.
				float newDistance = getDistance(event);
				float scale = newDistance / oldDistance;
				float newAngle = rotation(event);
				float rotate = newAngle - oldAngle;
				for (String key : hsarToolkit.mState.mTrackableResultMap
						.keySet()) {
					TrackableResult ret = hsarToolkit.mState.mTrackableResultMap
							.get(key);

					for (int i = 0; i < ret.mARWidgetList.size(); i++) {

						ret.mARWidgetList.get(i).gestureRotateAndScale(
								-rotate, scale);
					}

				}
			}

			break;
		}

		// Every event, including those handled above, also goes to the GestureDetector, which
		// calls onScroll for two-finger zoom.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Output debug information to local storage
	 */
	protected void saveDebugLog() {

	}

	/** Remove window title **/
	public void setNoTitle() {
		// Must run before the activity sets its content view, as Window.requestWindowFeature
		// requires.
		getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// ===========================================================
	// PRIVATE METHODS
	// ===========================================================

	/**
	 * Open camera
	 */
	private void openCamera() {
		// Does nothing when a camera is already open, so repeated startPreview calls reuse it.
		if (camera == null) {
			System.out.println("camera open");

			camera = CameraHolder.instance().open();
			// If CameraHolder cannot supply a camera, the whole activity is finished.
			if (camera == null) {
				getActivity().finish();
				return;
			}

			// Rotates only the displayed preview by 90 degrees; frames delivered to the preview
			// callback keep the sensor orientation.
			camera.setDisplayOrientation(90);

			try {
				// Uses the holder that Preview.surfaceChanged stored; an IOException is only
				// printed and the method carries on.
				camera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Sized from the preview view, which has its dimensions when this runs from
			// Preview.surfaceChanged.
			CameraParameters.setCameraParameters(camera,
					previewSurface.getHeight(), previewSurface.getWidth());

			try {

				// Any exception from the handler's initialisation is printed and ignored, and the
				// camera stays open.
				cameraHandler.init(camera);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * On the surfaceChanged() call start preview
	 */
	public void startPreview() {
		// Runs only while resumed, with the surface flag set and the activity not finishing; a
		// running preview is stopped first so the camera restarts from a stopped state.
		if (surfaceCreated && !mPausing && !getActivity().isFinishing()) {
			if (camStatus.previewing)
				stopPreview();
			openCamera();
			if (camera != null)
				camera.startPreview();
			camStatus.previewing = true;
		}
	}

	/**
	 * Stop camera preview if object is not null
	 */
	final void stopPreview() {
		// Clearing the flag first means a second call does not stop the same camera again, and
		// startPreview sees that it can start it.
		if (camera != null && camStatus.previewing == true) {
			camStatus.previewing = false;

			camera.stopPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The GL view's surface callbacks only log; the camera follows Preview's surface instead.
		System.out.println("surfaceChanged");

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceCreated");
		surfaceCreated = true;

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceDestroyed");

	}

	/**
	 * Steps the camera zoom one level in or out
	 * 
	 * @param x
	 *            BIG to zoom in, SMALL to zoom out
	 */
	private void zoom(int x) {

		// With no open camera, the request is dropped.
		if (camera != null) {

			Camera.Parameters p = camera.getParameters();
			int zoom = p.getZoom();

			/**
			 * Only enlarge if the current zoom level is below 20 and the
			 * request is to enlarge
			 **/
			if (x == BIG && zoom < 20) {
				// The level moves by one within 0 to 20, so at 20 a zoom-in and at 0 a zoom-out
				// leave it unchanged.
				zoom++;

			}/**
			 * Only shrink if the current zoom level is above 0 and the
			 * request is to shrink
			 **/
			else if (x == SMALL && zoom > 0) {
				zoom--;
			}

			/**
			 * Apply the new zoom level only if the camera supports zoom and
			 * smooth zoom
			 **/
			if (camera.getParameters().isZoomSupported()
					&& camera.getParameters().isSmoothZoomSupported()) {

				// Parameters are fetched again and written back only when both zoom and smooth
				// zoom are reported as supported; a rejected value is printed and ignored.
				try {
					Camera.Parameters camParams = camera
							.getParameters();
					camParams.setZoom(zoom);
					camera.setParameters(camParams);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Both distance helpers read pointer index 1, so the event needs at least two pointers.
	 * Pointers at (0, 0) and (30, 40) are 50 px apart.
	 */
	private float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Same distance as getDistance, but as a double; taking absolute values does not change the
	 * squares.
	 */
	private double distanceBetweenFingers(MotionEvent event) {
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}

	private float rotation(MotionEvent event) {
		// Angle in degrees of the vector from pointer 1 to pointer 0, from atan2, so it lies
		// between -180 and 180; a difference of (10, 10) gives 45.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);

	}

	// ===========================================================
	// METHODS
	// ===========================================================

	/**
	 * Add child view of type <code>View</code> to HSARFragment's frame layout
	 * 
	 * @param view
	 *            View to add to the layout
	 */
	public void addChildView(View view) {
		// Ignored before onCreate and after onDestroy, when frame is null; a view added here draws
		// above the GL view.
		if (frame != null)
			frame.addView(view);
	}

	/**
	 * Add <code>View</code> to specific depth in Z coordinate frame layout
	 * 
	 * @param view
	 *            View to add to the layout
	 * @param index
	 *            Position in the frame layout
	 */
	public void addChildView(View view, int index) {
		// FrameLayout draws children in index order, so index 0 places the view beneath the camera
		// preview.
		if (frame != null)
			frame.addView(view, index);
	}

	/**
	 * 
	 * @return Frame layout
	 */
	public FrameLayout getFrame() {
		if (frame != null)
			return frame;
		else
			return null;
	}

	// ===========================================================
	// INNER AND ANONYMOUS CLASSES
	// ===========================================================

	public BaseLoaderCallback mOpenCVLoaderCallback = new BaseLoaderCallback(getActivity()) {
		// On success, initialises the toolkit and sets the flag that stops onResume from calling
		// this again; any other status goes to BaseLoaderCallback's own handling.
		@Override
		public void onManagerConnected(int status) {
			if (status == LoaderCallbackInterface.SUCCESS) {
				hsarToolkit.initAfterOpenCVLoaded();
				hsarToolkit.isOpenCVloaded = true;
			} else {
				super.onManagerConnected(status);
			}
		}
	};

}
