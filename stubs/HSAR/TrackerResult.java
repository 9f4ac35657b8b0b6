// Stand-in for the native AR tracker HSAR: one target found in a camera frame.
package HSAR;

public class TrackerResult {
    public String targetID;
    public String targetName;
    public String targetGroup;
    public int targetType;
    public float targetWidth;
    public float targetHeight;
    /** Column-major model-view matrix of the target in camera space. */
    public float[] pose = new float[16];
}
