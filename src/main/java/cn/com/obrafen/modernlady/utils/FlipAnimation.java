/*
 * Computes a Y-axis rotation from the interpolated time, pivoting about the view's centre. The
 * first time the halfway point is crossed, it swaps which child is visible. initialize resets the
 * camera, centre and flip flag, so the same instance can run again.
 */
package cn.com.obrafen.modernlady.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated container half a turn around its vertical axis. Halfway, when the edge faces
 * the viewer, the front view is hidden and the back view shown. The turn takes 1475 ms, so with
 * CoinAnimationCoin's 525 ms start offset it ends with the short toast at 2 s.
 */
public class FlipAnimation extends Animation {

    private final View mFront;
    private final View mBack;
    private Camera mCamera;
    private float mCenterX;
    private float mCenterY;
    private boolean mFlipped;

    public FlipAnimation(View front, View back) {
        mFront = front;
        mBack = back;
        setDuration(1475);
        // Fill-after keeps the final frame's transformation, with the back at 0 degrees, after the
        // animation ends.
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width / 2f;
        mCenterY = height / 2f;
        mCamera = new Camera();
        // Reset on each initialize so a rerun swaps the views again.
        mFlipped = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, at time 0.75 this is 135 degrees, which the branch below reduces to -45.
        // The back therefore turns from -90 to 0 during the second half.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            // The back side is turned the rest of the way so it does not show mirrored.
            degrees -= 180f;
            // The flag makes the visibility change happen once instead of on every frame past the
            // half.
            if (!mFlipped) {
                mFlipped = true;
                mFront.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
            }
        }

        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // The pre- and post-translation move the rotation's pivot from the top-left corner to the
        // view's centre.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
