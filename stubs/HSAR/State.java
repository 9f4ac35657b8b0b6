// Stand-in for the native AR tracker HSAR: the shared tracking state (frame buffers, tracked
// targets) and the widget glue: a newly tracked target gets its widgets from mWidgetCreator and
// onCreate; status changes call onDetected/onDisappear; deletable widgets are dropped after
// onDestroy; renderWidgets draws the rest.
package HSAR;

import android.opengl.Matrix;

import com.bradelix.arwidget.ARWidget;
import com.bradelix.arwidget.creator.WidgetCreator;
import com.bradelix.renderer.HSARRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

public class State {
    public final int MAX_NUM_TRACKABLERESULT = 5;

    /** NV21 frame the renderer draws. */
    public ByteBuffer frameRenderBuffer;
    public byte[] data;
    public boolean bIsReady = false;
    public boolean bIsRecod = false;
    public int frameWidth;
    public int frameHeight;
    public Features mFeatures = new Features();
    public WidgetCreator mWidgetCreator;
    public Map<String, TrackableResult> mTrackableResultMap = new ConcurrentHashMap<String, TrackableResult>();
    /** Pose that puts a unit-half-width quad over the identify share of the view. */
    public float[] identifyPose = new float[16];

    public void updateStateWithTrackableResult(TrackerResult[] results, int resultCount) {
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < resultCount; i++) {
            TrackerResult r = results[i];
            seen.add(r.targetID);
            TrackableResult result = mTrackableResultMap.get(r.targetID);
            if (result == null) {
                result = new TrackableResult();
                result.update(r);
                // Put after the creator ran: it may clear the tracked targets (removeAllWidgets).
                for (ARWidget widget : buildWidgets(result)) {
                    widget.updateTrackableResult(result);
                    widget.onCreate();
                    result.addARWidget(widget);
                }
                mTrackableResultMap.put(r.targetID, result);
            } else {
                result.update(r);
                if (result.mStatus == STATUS.DISAPPEAR) {
                    result.mStatus = STATUS.DETECTED;
                    for (ARWidget widget : result.mARWidgetList) {
                        widget.onDetected();
                    }
                }
            }
        }
        for (TrackableResult result : mTrackableResultMap.values()) {
            if (result.mStatus == STATUS.DETECTED && !seen.contains(result.targetID)) {
                result.mStatus = STATUS.DISAPPEAR;
                for (ARWidget widget : result.mARWidgetList) {
                    widget.onDisappear();
                }
            }
            dropDeletable(result);
            if (result.mStatus == STATUS.DISAPPEAR && result.mARWidgetList.isEmpty()) {
                mTrackableResultMap.remove(result.targetID);
            }
        }
    }

    private List<ARWidget> buildWidgets(TrackableResult result) {
        List<ARWidget> widgets = mWidgetCreator != null ? mWidgetCreator.buildARWidgetByResult(result) : null;
        return widgets != null ? widgets : new ArrayList<ARWidget>();
    }

    private void dropDeletable(TrackableResult result) {
        for (ARWidget widget : result.mARWidgetList) {
            if (widget.isDeletable()) {
                widget.onDestroy();
                result.mARWidgetList.remove(widget);
            }
        }
    }

    public void renderWidgets(GL10 gl) {
        for (TrackableResult result : mTrackableResultMap.values()) {
            for (ARWidget widget : result.mARWidgetList) {
                if (widget.isVisable()) {
                    widget.render(gl);
                }
            }
        }
    }

    public void removeAllWidgets() {
        for (TrackableResult result : mTrackableResultMap.values()) {
            for (ARWidget widget : result.mARWidgetList) {
                widget.onDestroy();
            }
            result.mARWidgetList.clear();
        }
        mTrackableResultMap.clear();
    }

    public void setIdentifyPose(float share) {
        Matrix.setIdentityM(identifyPose, 0);
        float p0 = HSARRenderer.originalProjectionMatrix[0];
        if (p0 != 0 && share > 0) {
            Matrix.translateM(identifyPose, 0, 0, 0, -p0 / share);
        }
    }
}
