package cn.com.obrafen.modernlady.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView which responds to a pull-down gesture to trigger a refresh op.
 */
public class RefreshableWebView extends WebView {

    public interface PullToRefreshListener {
        /**
         * Called when dragging the finger to initiate a pull to refresh.
         */
        void onStartIndicating();

        /**
         * Called when dragging the finger to perform a pull to refresh.
         *
         * @param ratio the ratio of the dragging distance to the pull-to-refresh distance.
         */
        void onPulling(float ratio);

        /**
         * Called when the dragging distance reaches the pull-to-refresh distance.
         */
        void onTriggerRefresh();

        /**
         * Called when the finger is released, or the gesture is canceled, while a pull is being
         * tracked.
         */
        void onCanceled();
    }

    private static final String TAG = "RefreshableWebView";
    /**
     * Compared directly with raw event coordinates, in pixels.
     */
    private static final float CONSIDER_AS_PULL_GESTURE_THREASHOLD = 30.0f;
    private int mPullToRefreshDistance;
    private PullToRefreshListener mListener;
    private float mDownY;
    private float mDownX;
    private float mPrevY;
    private boolean mIsTracking;
    private boolean mIsTrackable;
    private boolean mIsSwipingHorizontally;
    /**
     * The view moves this fraction of the finger's travel; a 100 px drag gives about 62 px of
     * translation.
     */
    private final float FRICTION = 0.6180339f;
    private ObjectAnimator mRestoreAnimator;

    public RefreshableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consume = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Move the scroll position 1 pixel, and roll back right away.
                int scrollY = getScrollY();
                scrollTo(getScrollX(), getScrollY() + 1);
                scrollTo(getScrollX(), scrollY);
                consume = false;
                // Down coordinates are recorded only while pulling is enabled.
                if (mIsTrackable) {
                    mDownY = event.getY();
                    mDownX = event.getX();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                consume = false;
                // As on ACTION_UP, a tracked pull is canceled and the translation animated back.
                if (mIsTrackable && mIsTracking) {
                    if (mListener != null) {
                        mListener.onCanceled();
                    }
                    if (getTranslationY() > 0) {
                        restorePositionWithAnimation();
                    }
                }
                restoreTouchState();
                break;

            case MotionEvent.ACTION_UP:
                // consume stays false here, so the WebView still receives the UP.
                if (mIsTrackable && mIsTracking) {
                    if (mListener != null) {
                        mListener.onCanceled();
                    }
                    if (getTranslationY() > 0) {
                        restorePositionWithAnimation();
                    }
                } else {
                    consume = false;
                }
                restoreTouchState();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mIsTrackable) {
                    consume = false;
                    break;
                }
                // A pull can only begin at the top of the page, and not once the gesture has been
                // marked horizontal.
                if (!mIsTracking) {
                    if (mIsSwipingHorizontally) {
                        consume = false;
                        break;
                    }
                    if (getScrollY() != 0) {
                        consume = false;
                        break;
                    }
                    float currentX = event.getX();
                    float currentY = event.getY();
                    // The gesture stays marked horizontal until restoreTouchState runs on UP or
                    // CANCEL.
                    if (!mIsSwipingHorizontally && Math.abs(mDownX - currentX) > CONSIDER_AS_PULL_GESTURE_THREASHOLD) {
                        consume = false;
                        mIsSwipingHorizontally = true;
                        break;
                    }
                    if (true == considerAsPullGesture(mDownX, currentX, mDownY, currentY)) {
                        mIsTracking = true;
                        // Distance is measured from where the pull was recognised, so the 30 px
                        // needed to recognise it does not count toward the ratio.
                        mPrevY = mDownY = event.getY();
                        if (mListener != null) {
                            mListener.onStartIndicating();
                        }
                    }
                    // Moves are still passed to the WebView until a pull is being tracked.
                    consume = false;

                } else {

                    float currentY = event.getY();
                    float deltaY = currentY - mDownY;
                    // With the default distance on a 1920 px screen (480 px), a 240 px drag gives
                    // 0.5.
                    float ratio = deltaY / mPullToRefreshDistance;
                    // The refresh fires once; tracking stops, and the restore animation blocks new
                    // pulls until it ends.
                    if (ratio >= 1) {
                        if (getTranslationY() > 0) {
                            restorePositionWithAnimation();
                        }
                        mIsTracking = false;
                        if (mListener != null) {
                            mListener.onTriggerRefresh();
                        }
                    } else {
                        // Consumed so the WebView does not also scroll while the view is pulled.
                        consume = true;
                        // Direction is judged against the previous event, not against the down
                        // point.
                        if (currentY > mPrevY) {
                            onDragDown(deltaY);
                        } else {
                            onDragUp(deltaY);
                        }
                        if (mListener != null) {
                            mListener.onPulling(ratio);
                        }
                    }
                    mPrevY = currentY;
                }

                break;
            default:
                consume = false;
                break;
        }
        // The WebView handles every event this method does not consume.
        return consume != true ? super.onTouchEvent(event) : true;
    }

    public void setPullToRefreshListener(PullToRefreshListener l) {
        // Setting the same listener again does nothing.
        if (mListener != l) {
            mListener = l;
        }
    }

    public void setPullToRefreshDistance(int pixels) {
        mPullToRefreshDistance = pixels;
    }

    public void setEnablePullToRefresh(boolean enable) {
        mIsTrackable = enable;
    }

    private void init(Context context) {
        mIsTrackable = true;
        mIsTracking = false;
        mIsSwipingHorizontally = false;
        // The default is a quarter of the screen height, for example 480 px on a 1920 px screen.
        mPullToRefreshDistance = context.getResources().getDisplayMetrics().heightPixels / 4;
    }


    private void restoreTouchState() {
        mIsTracking = false;
        mIsSwipingHorizontally = false;
        mDownY = 0.0f;
        mPrevY = 0.0f;
    }

    /**
     * Swipe down.
     */
    private void onDragDown(float deltaY) {
        // Clamped like onDragUp, as the finger may still be above where the pull was recognised.
        deltaY = deltaY < 0 ? 0 : deltaY;
        deltaY = FRICTION * deltaY;
        setTranslationY(deltaY);
    }

    /**
     * Swipe up.
     */
    private void onDragUp(float deltaY) {
        // Clamped so that dragging back up never moves the view above its resting position.
        deltaY = deltaY < 0 ? 0 : deltaY;
        deltaY = FRICTION * deltaY;
        setTranslationY(deltaY);
    }

    /**
     * Animates the view's translation back to 0; pulling is disabled while the animation runs.
     */
    private void restorePositionWithAnimation() {
        if (mRestoreAnimator == null) {
            mRestoreAnimator = ObjectAnimator.ofFloat(RefreshableWebView.this, "translationY", 0.0f, 0.0f);
            mRestoreAnimator.setDuration(300);
            mRestoreAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // While the animation runs, pulling is off. At the end it is turned back on,
                    // whatever setEnablePullToRefresh last set.
                    mIsTrackable = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsTrackable = true;
                }
            });
        }
        mRestoreAnimator.setFloatValues(getTranslationY(), 0.0f);
        mRestoreAnimator.start();
    }

    /**
     * Judge the gesture is a downward pull gesture.
     *
     * @param downX the initial touch point on X-axis.
     * @param currX current touch point on X-axis.
     * @param downY the initial touch point on Y-axis.
     * @param currY current touch point on Y-axis.
     * @return true if the downward slipping is larger than the threshold while the X direction slipping stays
     * below it, false otherwise.
     */
    private boolean considerAsPullGesture(float downX, float currX, float downY, float currY) {
        // True when the finger moved down by more than 30 px and sideways by less than 30 px; for
        // example, dx 10 and dy 40.
        if (Math.abs(downX - currX) - Math.abs(downY - currY) < CONSIDER_AS_PULL_GESTURE_THREASHOLD
                && Math.abs(downX - currX) < CONSIDER_AS_PULL_GESTURE_THREASHOLD
                && currY - downY > CONSIDER_AS_PULL_GESTURE_THREASHOLD) {
            return true;
        }
        return false;
    }
}
