// Stand-in for the native AR tracker HSAR: the feature points found in the last camera frame.
// Points are in the tracker's working image; relativeScale is its width over the frame width.
package HSAR;

public class Features {
    public int featureCount = 0;
    public float[] pointX = new float[0];
    public float[] pointY = new float[0];
    public float relativeScale = 1.0f;
}
