// Stand-in for the native AR tracker HSAR: a tracked target, its pose and the widgets on it.
package HSAR;

import android.opengl.Matrix;

import com.bradelix.arwidget.ARWidget;
import com.bradelix.renderer.HSARRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackableResult {
    public String targetID;
    public String targetName;
    public String targetGroup;
    public STATUS mStatus = STATUS.DETECTED;
    /** Target width and height in target units (image pixels). */
    public float[] targetSize = new float[2];
    /** Column-major model-view matrix of the target. */
    public float[] mTrackablePose = new float[16];
    public List<ARWidget> mARWidgetList = new CopyOnWriteArrayList<ARWidget>();

    public TrackableResult() {
        Matrix.setIdentityM(mTrackablePose, 0);
    }

    void update(TrackerResult r) {
        targetID = r.targetID;
        targetName = r.targetName;
        targetGroup = r.targetGroup;
        targetSize[0] = r.targetWidth;
        targetSize[1] = r.targetHeight;
        mTrackablePose = r.pose.clone();
    }

    /** A widget the host adds to a tracked target is created (onCreate) if it was not yet. */
    public void addARWidget(ARWidget widget) {
        if (!widget.isbIsCreated()) {
            widget.onCreate();
        }
        mARWidgetList.add(widget);
    }

    public void removeARWidgetAtIndex(int index) {
        mARWidgetList.remove(index);
    }

    /**
     * Casts the touch at view pixel (x, y) onto the target plane: each widget's originalPoint gets
     * the hit in target units, its intersectionPoint the hit in the widget's own units.
     */
    public void setIntersectionPoint(float x, float y) {
        for (ARWidget widget : mARWidgetList) {
            float[] target = hitOnPlane(mTrackablePose, x, y);
            if (target != null) {
                widget.originalPoint[0] = target[0];
                widget.originalPoint[1] = target[1];
            }
            float[] local = hitOnPlane(widget.mModelViewMatrix, x, y);
            if (local != null) {
                widget.intersectionPoint[0] = local[0];
                widget.intersectionPoint[1] = local[1];
            }
        }
    }

    /** Point where the ray under view pixel (x, y) meets the z = 0 plane of modelView, or null. */
    static float[] hitOnPlane(float[] modelView, float x, float y) {
        // Viewport as HSARRenderer sets it: the renderer keeps the screen sizes swapped.
        float viewW = HSARRenderer.screenHeight, viewH = HSARRenderer.screenWidth;
        float vpW = HSARRenderer.configHeight, vpH = HSARRenderer.configWidth;
        if (vpW <= 0 || vpH <= 0) {
            vpW = viewW;
            vpH = viewH;
        }
        if (vpW <= 0 || vpH <= 0) {
            return null;
        }
        float ndcX = (x - (viewW - vpW) / 2) / vpW * 2 - 1;
        float ndcY = ((viewH - y) - (viewH - vpH) / 2) / vpH * 2 - 1;
        float[] mvp = new float[16];
        float[] inv = new float[16];
        Matrix.multiplyMM(mvp, 0, HSARRenderer.projectionMatrix, 0, modelView, 0);
        if (!Matrix.invertM(inv, 0, mvp, 0)) {
            return null;
        }
        float[] near = new float[4];
        float[] far = new float[4];
        Matrix.multiplyMV(near, 0, inv, 0, new float[] {ndcX, ndcY, -1, 1}, 0);
        Matrix.multiplyMV(far, 0, inv, 0, new float[] {ndcX, ndcY, 1, 1}, 0);
        for (int i = 0; i < 3; i++) {
            near[i] /= near[3];
            far[i] /= far[3];
        }
        float dz = far[2] - near[2];
        if (dz == 0) {
            return null;
        }
        float t = -near[2] / dz;
        return new float[] {near[0] + t * (far[0] - near[0]), near[1] + t * (far[1] - near[1])};
    }
}
