// Stand-in for the native AR tracker HSAR: the image tracker. It keeps the loaded targets (grey
// images from loadTargetsFromDir and loadTargetFromImageWrapper) and reports a target as found
// when the grey camera frame matches its image: both are shrunk with OpenCV resize and compared
// by mean absolute difference. Textures are loaded into GL for NativeTextureManager.
package HSAR;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.bradelix.texture.NativeTexture;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImageTracker {
    /** Side of the square both images are shrunk to before comparing. */
    static final int MATCH_SIZE = 32;
    /** Largest mean grey difference (0-255) that still counts as the same picture. */
    static final double MATCH_LIMIT = 20;
    static final int WORK_WIDTH = 160;
    static final String[] GROUPS = {"local_temp", "local_private", "local_public"};

    public Mat mYuv;
    public Mat mRgba;
    public Mat mGraySubmat;

    private static class Target {
        String name;
        String dir;
        int group;
        int width;
        int height;
        Mat small;
    }

    private final Map<String, Target> targets = new ConcurrentHashMap<String, Target>();
    private Set<String> specified = null;
    private boolean running = false;
    private int tempCount = 0;
    private float focal = 1;
    /** Java wrappers of Mats owned by callers; held so that only the owner frees the native Mat. */
    private static final List<Mat> BORROWED = new ArrayList<Mat>();

    void allocate(int width, int height) {
        mYuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
        mGraySubmat = mYuv.submat(0, height, 0, width);
        mRgba = new Mat();
    }

    private Mat mat(long addr) {
        if (mYuv != null && addr == mYuv.getNativeObjAddr()) return mYuv;
        if (mGraySubmat != null && addr == mGraySubmat.getNativeObjAddr()) return mGraySubmat;
        if (mRgba != null && addr == mRgba.getNativeObjAddr()) return mRgba;
        Mat m = new Mat(addr);
        synchronized (BORROWED) {
            BORROWED.add(m);
        }
        return m;
    }

    private static Mat shrink(Mat grey) {
        Mat small = new Mat();
        Imgproc.resize(grey, small, new Size(MATCH_SIZE, MATCH_SIZE), 0, 0, Imgproc.INTER_AREA);
        return small;
    }

    private static Mat grey(Mat image) {
        if (image.channels() == 1) return image;
        Mat g = new Mat();
        Imgproc.cvtColor(image, g, image.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
        return g;
    }

    private void addTarget(String name, String dir, int group, Mat grey) {
        Target t = new Target();
        t.name = name;
        t.dir = dir;
        t.group = group;
        t.width = grey.cols();
        t.height = grey.rows();
        t.small = shrink(grey);
        targets.put(name, t);
    }

    public void startTracker() {
        running = true;
        HSARToolkit.isHSARToolkitRunning = true;
    }

    public void stopTracker() {
        running = false;
        HSARToolkit.isHSARToolkitRunning = false;
    }

    /** Only the given targets are tracked ("@cysavan_" + id or the image name); null tracks all. */
    public void specifyTargetIDsWrapper(String[] ids) {
        if (ids == null) {
            specified = null;
            return;
        }
        Set<String> names = new HashSet<String>();
        for (String id : ids) {
            names.add(id.startsWith("@cysavan_") ? id.substring("@cysavan_".length()) : id);
        }
        specified = names;
    }

    public void specifyTargetIDs(String[] ids) {
        specifyTargetIDsWrapper(ids);
    }

    /** Loads every image under dir as a target; group 1 is private, 2 public. */
    public void loadTargetsFromDir(String dir, int group) {
        File root = new File(dir);
        List<File> files = new ArrayList<File>();
        collect(root, files);
        for (File f : files) {
            Mat image = Imgcodecs.imread(f.getAbsolutePath(), Imgcodecs.IMREAD_GRAYSCALE);
            if (!image.empty()) {
                addTarget(f.getName(), dir, group, image);
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) collect(f, out);
            else if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) out.add(f);
        }
    }

    /** Keeps the image at matAddr as a new target of the group and returns its name. */
    public String loadTargetFromImageWrapper(long yuvAddr, long grayAddr, long matAddr, int width, int height, int group) {
        String name = "temp" + (tempCount++) + ".jpg";
        addTarget(name, "", group, grey(mat(matAddr)).clone());
        return name;
    }

    /** Drops the targets of the group loaded from under dir ("" drops the whole group). */
    public void unloadTargetsFromDirWrapper(String dir, int group) {
        for (Target t : targets.values()) {
            if (t.group == group && t.dir.startsWith(dir)) {
                targets.remove(t.name);
            }
        }
    }

    /** Finds the loaded targets in the grey frame; fills results and features, returns the count. */
    public int processCameraFrameWithYUVWrapper(long yuvAddr, long grayAddr, long rgbaAddr,
            TrackerResult[] results, int width, int height, int max, Features features) {
        Mat grey = mat(grayAddr);
        if (grey.empty()) return 0;
        findFeatures(grey, width, features);
        if (!running) return 0;
        Mat small = shrink(grey);
        Mat turned = new Mat();
        Core.rotate(grey, turned, Core.ROTATE_90_CLOCKWISE);
        Mat smallTurned = shrink(turned);
        int count = 0;
        Mat diff = new Mat();
        for (Target t : targets.values()) {
            if (count >= max) break;
            if (specified != null && !specified.contains(t.name)) continue;
            Core.absdiff(small, t.small, diff);
            double d = Core.mean(diff).val[0];
            Core.absdiff(smallTurned, t.small, diff);
            d = Math.min(d, Core.mean(diff).val[0]);
            if (d <= MATCH_LIMIT) {
                TrackerResult r = results[count++];
                r.targetID = t.name;
                r.targetName = t.name;
                r.targetGroup = GROUPS[Math.max(0, Math.min(2, t.group))];
                r.targetWidth = t.width;
                r.targetHeight = t.height;
                // The target faces the camera, at the distance where it fills the frame width.
                Matrix.setIdentityM(r.pose, 0);
                Matrix.translateM(r.pose, 0, 0, 0, -focal * t.width / width);
            }
        }
        if (count > 0) {
            HSARToolkit.instance().getVideoFrameBufferCopy();
        }
        return count;
    }

    private static void findFeatures(Mat grey, int width, Features features) {
        float scale = WORK_WIDTH * 1.0f / width;
        Mat work = new Mat();
        Imgproc.resize(grey, work, new Size(WORK_WIDTH, Math.max(1, Math.round(grey.rows() * scale))));
        MatOfPoint corners = new MatOfPoint();
        Imgproc.goodFeaturesToTrack(work, corners, 300, 0.01, 3);
        Point[] points = corners.toArray();
        features.featureCount = points.length;
        features.pointX = new float[points.length];
        features.pointY = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            features.pointX[i] = (float) points[i].x;
            features.pointY[i] = (float) points[i].y;
        }
        features.relativeScale = scale;
    }

    /** Perspective projection of a camera whose focal length is the preview width in pixels. */
    public float[] onSurfaceChangedWrapper(int previewWidth, int previewHeight, int screenWidth, int screenHeight) {
        float near = 1f, far = 100000f;
        focal = previewWidth;
        float[] p = new float[16];
        p[0] = 2 * focal / previewWidth;
        p[5] = 2 * focal / previewHeight;
        p[10] = -(far + near) / (far - near);
        p[11] = -1;
        p[14] = -2 * far * near / (far - near);
        return p;
    }

    public void loadTextureByFilePath(String path, NativeTexture texture) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        setTextureParameters();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        texture.mTextureID = ids[0];
        texture.mWidth = bitmap.getWidth();
        texture.mHeight = bitmap.getHeight();
        texture.mChannels = 4;
        bitmap.recycle();
    }

    /** data holds width x height RGBA pixels. */
    public void loadTextureByImageData(byte[] data, int format, int width, int height, NativeTexture texture) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        setTextureParameters();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        texture.mTextureID = ids[0];
        texture.mWidth = width;
        texture.mHeight = height;
        texture.mChannels = 4;
    }

    public void unloadTextureByNativeTextureID(int textureID) {
        GLES20.glDeleteTextures(1, new int[] {textureID}, 0);
    }

    private static void setTextureParameters() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
