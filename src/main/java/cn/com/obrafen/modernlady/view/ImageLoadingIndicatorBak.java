package cn.com.obrafen.modernlady.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.obrafen.modernlady.R;

/**
 * Used for indicate image loading status.
 * <p/>
 * A gradient highlight line is swept repeatedly from top to bottom over the loading icon. Only the pixels of the
 * icon that are (almost) transparent take the icon's colour; the others take the highlight line's colour.
 * <p/>
 * Showing and hiding the indicator fade its alpha in and out.
 */
public class ImageLoadingIndicatorBak extends ImageView {

    private static final String TAG = "ImageLoadingIndicator";

    private Bitmap mOriginBitmap;
    private Bitmap mHighlightLineBitmap;
    private int[] mHighlightLinePixels;
    private ObjectAnimator mShowAnimator;
    private ObjectAnimator mHideAnimator;
    private ValueAnimator mProgressAnimator;
    /**
     * Set by startIndicating so that onDraw starts the sweep once the lazily created animator
     * exists.
     */
    private boolean mNeedStartAnimator = false;

    public ImageLoadingIndicatorBak(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        mOriginBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_loading_indicator, options);
    }


    /**
     * Creates the gradient highlight line bitmap, a quarter of the view's height, which is moved over the icon
     * in {@link #onDraw} by the progress animation.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The highlight line is a quarter of the view height; for example, a 200 px view gives a
        // 50 px line. A bitmap cannot be empty, so the line is at least 1 x 1 px.
        final int lineHeight = Math.max((int) (getMeasuredHeight() / 4.0f), 1);

        mHighlightLineBitmap = Bitmap.createBitmap(Math.max(getMeasuredWidth(), 1), lineHeight, Bitmap.Config.ARGB_8888);
        // The line's pixels are read again from the new bitmap at the next draw.
        mHighlightLinePixels = null;
        Canvas canvas = new Canvas(mHighlightLineBitmap);
        Paint p = new Paint();
        p.setShader(new LinearGradient(
                0, 0,
                0, lineHeight,
                new int[]{Color.rgb(244, 244, 244), Color.WHITE},
                new float[]{0, 1},
                Shader.TileMode.MIRROR));

        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getMeasuredWidth(), lineHeight, p);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Created here rather than in the constructor because the sweep range needs the measured
        // height.
        if (mProgressAnimator == null) {
            initProgressAnimator();
        }
        if (mNeedStartAnimator) {
            mNeedStartAnimator = false;
            if (!mProgressAnimator.isStarted()) {
                mProgressAnimator.start();
            }
        }
        // The value runs from minus a quarter of the height to the full height; a negative value
        // means part of the line is above the top.
        float val = (float) mProgressAnimator.getAnimatedValue();
        final int pixelCount = mHighlightLineBitmap.getWidth() * mHighlightLineBitmap.getHeight();
        int[] iconPixels = new int[pixelCount];
        // Rows of the icon under the line. With a 50 px line at val -20, 30 rows are read;
        // otherwise the count is clipped at the icon's bottom edge.
        int rowCount = val <= 0 ? (int) (val + mHighlightLineBitmap.getHeight())
                : Math.min(mHighlightLineBitmap.getHeight(), mOriginBitmap.getHeight() - (int) val);

        mOriginBitmap.getPixels(iconPixels, 0, mOriginBitmap.getWidth(), 0, Math.max((int) val, 0),
                mHighlightLineBitmap.getWidth(), rowCount);
        if (mHighlightLinePixels == null) {
            mHighlightLinePixels = new int[pixelCount];
            mHighlightLineBitmap.getPixels(mHighlightLinePixels, 0, mHighlightLineBitmap.getWidth(), 0, 0,
                    mHighlightLineBitmap.getWidth(), mHighlightLineBitmap.getHeight());
        }
        int[] targetVals = new int[pixelCount];
        // Number of pixels in the whole rows hidden above the top. For example, a 100 px width at
        // val -20 (or -20.5) gives 2000, which pushes the copied icon rows down by 20 rows.
        final int hiddenPixelCount =
                val < 0 ? mHighlightLineBitmap.getWidth() * (int) Math.abs(val) : 0;
        for (int i = 0; i < pixelCount - hiddenPixelCount; i++) {
            // Icon pixels with alpha 31 or below keep their RGB but are written fully transparent.
            if (Color.alpha(iconPixels[i]) <= 31) {
                targetVals[i + hiddenPixelCount] = Color.argb(0, Color.red(iconPixels[i]), Color.green(iconPixels[i]), Color.blue(iconPixels[i]));
            } else {
                targetVals[i + hiddenPixelCount] = mHighlightLinePixels[i + hiddenPixelCount];
            }
        }
        Bitmap targetBitmap =
                Bitmap.createBitmap(mHighlightLineBitmap.getWidth(), mHighlightLineBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
        targetBitmap.setPixels(targetVals, 0, mHighlightLineBitmap.getWidth(), 0, 0,
                mHighlightLineBitmap.getWidth(), mHighlightLineBitmap.getHeight());
        // Drawn at y = val, so the line moves as the animated value changes.
        canvas.drawBitmap(targetBitmap, 0, val, null);
        // The progress animator has no update listener; this request for another frame is what
        // keeps the sweep moving.
        invalidate();
        targetBitmap.recycle();
    }


    public void startIndicating() {
        // cancel() also reports onAnimationEnd, which sets GONE. The show animator's start
        // listener then sets VISIBLE again.
        if (mHideAnimator != null && mHideAnimator.isStarted()) {
            mHideAnimator.cancel();
        }
        if (mShowAnimator == null) {
            // The 0,0 values are placeholders; setFloatValues replaces them before every start.
            mShowAnimator = ObjectAnimator.ofFloat(ImageLoadingIndicatorBak.this, "alpha", 0.0f, 0.0f);
            mShowAnimator.setDuration(200);
            mShowAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(VISIBLE);
                }
            });
        }
        // The fade starts from the current alpha, so interrupting a fade-out continues smoothly
        // instead of jumping.
        mShowAnimator.setFloatValues(getAlpha(), 1.0f);
        mShowAnimator.start();

        mNeedStartAnimator = true;
        if (mProgressAnimator != null) {
            mProgressAnimator.start();
        }
        // Schedules a draw after the 200 ms fade, so onDraw runs and starts the sweep if the
        // animator did not exist yet.
        postInvalidateDelayed(200);
    }

    public void stopIndicating() {
        if (mShowAnimator != null && mShowAnimator.isStarted()) {
            mShowAnimator.cancel();
        }
        if (mHideAnimator == null) {
            mHideAnimator = ObjectAnimator.ofFloat(ImageLoadingIndicatorBak.this, "alpha", 0.0f, 0.0f);
            mHideAnimator.setDuration(200);
            mHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden only once the fade-out has finished, so the fade stays visible.
                    setVisibility(GONE);
                }
            });
        }
        mHideAnimator.setFloatValues(getAlpha(), 0.0f);
        mHideAnimator.start();

        mNeedStartAnimator = false;
        if (mProgressAnimator != null && mProgressAnimator.isStarted()) {
            mProgressAnimator.end();
        }
    }

    private void initProgressAnimator() {
        final float height = getMeasuredHeight();
        // The line starts fully above the view and ends at the bottom edge; a 200 px height sweeps
        // from -50 to 200.
        mProgressAnimator = ValueAnimator.ofFloat(-(int) (height / 4.0f), height);
        mProgressAnimator.setDuration(1000);
        mProgressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mProgressAnimator.setRepeatMode(ObjectAnimator.RESTART);
    }
}
