// Stand-in for the native AR tracker HSAR: the toolkit singleton that ties the camera, the
// renderer, the tracking State and the ImageTracker together (no native code; OpenCV for JVM).
package HSAR;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.bradelix.camera.CameraPreviewHandler;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.texture.NativeTexture;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HSARToolkit {
    public interface OnCreatePreviewListener {
        /** The camera preview has its frame size. */
        void onCreatePreview();

        /** The tracker is ready for frames. */
        void onPreviewInitial();
    }

    /** Frees GL textures on the GL thread. */
    public static class TextureObject {
        public void FreeTexture(NativeTexture texture) {
            GLES20.glDeleteTextures(1, new int[] {texture.mTextureID}, 0);
        }
    }

    private static HSARToolkit sInstance;

    /** Frozen NV21 frame shown while isUpdateFrame is off. */
    public static byte[] data;
    public static boolean isHSARToolkitRunning = false;
    public static ByteBuffer videoFrameBufferCopy;

    public State mState = new State();
    public ImageTracker mImageTracker = new ImageTracker();
    public TextureObject textureObject = new TextureObject();
    public Lock frameLock = new ReentrantLock();
    public GLSurfaceView glSurfaceView;
    public HSARRenderer hsarRenderer;
    public CameraPreviewHandler cameraPreviewHandler;
    public boolean isUpdateFrame = true;
    public boolean initialized = false;
    public boolean isOpenCVloaded = false;
    public boolean cacheVedioDeleted = false;
    public boolean isEditor = false;
    public String userID;
    public int frameWidth;
    public int frameHeight;
    public int screenWidth;
    public int screenHeight;
    private boolean openCVReady = false;
    private OnCreatePreviewListener onCreatePreviewListener;

    public static synchronized HSARToolkit instance() {
        if (sInstance == null) {
            sInstance = new HSARToolkit();
        }
        return sInstance;
    }

    public void initAfterOpenCVLoaded() {
        openCVReady = true;
        initTracker();
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        mState.frameWidth = width;
        mState.frameHeight = height;
        initialized = false;
        initTracker();
        if (onCreatePreviewListener != null) {
            onCreatePreviewListener.onCreatePreview();
        }
    }

    private void initTracker() {
        if (openCVReady && frameWidth > 0 && frameHeight > 0 && !initialized) {
            mImageTracker.allocate(frameWidth, frameHeight);
            initialized = true;
            if (onCreatePreviewListener != null) {
                onCreatePreviewListener.onPreviewInitial();
            }
        }
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setOnCreatePreviewListener(OnCreatePreviewListener listener) {
        onCreatePreviewListener = listener;
    }

    /** Keeps showing the current frame. */
    public void stopFrame() {
        frameLock.lock();
        try {
            if (mState.data != null) {
                data = mState.data.clone();
            }
            isUpdateFrame = false;
        } finally {
            frameLock.unlock();
        }
    }

    public void startFrame() {
        isUpdateFrame = true;
    }

    /** A heap copy of the current NV21 frame (also kept in videoFrameBufferCopy). */
    public ByteBuffer getVideoFrameBufferCopy() {
        byte[] frame = mState.data;
        if (frame == null) {
            return videoFrameBufferCopy;
        }
        videoFrameBufferCopy = ByteBuffer.wrap(frame.clone());
        return videoFrameBufferCopy;
    }

    public void printMemory() {
        Runtime rt = Runtime.getRuntime();
        System.out.println("HSAR memory: used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB, max "
                + rt.maxMemory() / 1024 + " KB");
    }
}
