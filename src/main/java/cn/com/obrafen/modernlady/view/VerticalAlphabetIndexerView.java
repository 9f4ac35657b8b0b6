/*
 * Builds a vertical column of A–Z letters, greys out those with no entry in a supplied list, and
 * lets the user drag along it to pick a letter. On touch down or move, the letter under the finger
 * is looked up; if valid it turns red, a floating pin (grey label plus triangle) slides beside it,
 * and the listener is told. Lifting or cancelling the touch fades the pin out. initWithDataList
 * must run after this view is attached to a parent ViewGroup and before any touch, because it
 * creates the map, letter views, pin and animators that the touch path uses.
 */
package cn.com.obrafen.modernlady.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertical alphabet index view.
 */
public class VerticalAlphabetIndexerView extends LinearLayout {

    private static final String TAG = VerticalAlphabetIndexerView.class.getSimpleName();
    /**
     * The A–Z range sets the number of letter views and the map size: 'Z' - 'A' + 1 = 26, and
     * child i shows 'A' + i.
     */
    private static final char FIRST_INDEX_CHARACTER = 'A';
    private static final char LAST_INDEX_CHARACTER = 'Z';

    /**
     * Receives each valid letter picked by touch; may stay null.
     */
    private IndexStateListener mListener;
    /**
     * The single red letter; initAlphabetIndexView starts it as the first valid letter.
     */
    private TextView mHighlightedView;
    private ViewGroup mIndicatorPin;
    private TextView mIndicatorPinTextView;
    /**
     * Has a key for every letter A–Z; the value is true when some list item starts with that
     * letter, ignoring case.
     */
    private Map<Character, Boolean> mValidIndexesMap;
    /**
     * Stays true until the first showIndicatorPin, which applies a one-time horizontal offset to
     * the pin.
     */
    private boolean mShowIndicatorPinFirstTime;
    /**
     * Reused for every move event to convert touch y into parent coordinates without allocating.
     */
    private Rect mTempTransformRect;
    private ObjectAnimator mShowIndicatorPinAnim;
    private ObjectAnimator mHideIndicatorPinAnim;
    private ObjectAnimator mMoveIndicatorPinAnim;
    /**
     * These ids let the RelativeLayout rules in createPin refer to the triangle and its label.
     */
    private static final int ID_PIN = 0x200;
    private static final int ID_PIN_TEXT = 0x201;

    /**
     * Called only for letters marked valid, once per down or move event that lands on one, so the
     * same letter can be reported repeatedly while the finger stays inside it.
     */
    public interface IndexStateListener {

        public void onIndexChanged(char index);
    }

    public VerticalAlphabetIndexerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move both select the letter under the finger; up and cancel fade the pin out.
        // Returning true keeps the rest of the gesture coming to this view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateIndexAtY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                updateIndexAtY(event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                hideIndicatorPin();
                break;
        }
        return true;
    }

    /**
     * Initialize the view with incoming list. It will generate proper valid
     * index items from the list and initialize indicator pin.
     */
    public void initWithDataList(List<String> list) {
        // The map must exist first, because initAlphabetIndexView reads it to colour letters; the
        // animators come after the pin because they target it.
        generateValidIndexesMap(list);
        initAlphabetIndexView();
        // The pin is added to the parent rather than to this view, and updateIndicatorPin
        // positions it in the parent's coordinates.
        mIndicatorPin = createPin();
        ((ViewGroup) getParent()).addView(mIndicatorPin);

        initIndicatorPinAnimator();
    }

    public void setIndexStateListener(IndexStateListener listener) {
        mListener = listener;
    }

    public void setHighlightIndexViewByIndex(char c) {
        // Maps a letter to its child index, e.g. 'c' gives 'C' - 'A' = 2, the third child;
        // characters outside A–Z give an index for which getChildAt returns null. Unlike the touch
        // path, this checks no validity, moves no pin and notifies no listener.
        int index = Character.toUpperCase(c) - FIRST_INDEX_CHARACTER;
        TextView charView = (TextView) getChildAt(index);
        if (charView != null) {
            if (charView != mHighlightedView) {
                highlightIndexView(charView);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // Clickable so the view gets the touch stream; vertical so the letters stack from top to
        // bottom.
        setClickable(true);
        setOrientation(LinearLayout.VERTICAL);
        mShowIndicatorPinFirstTime = true;
        mTempTransformRect = new Rect();
    }

    /**
     * Generate a map of valid Index characters used by the user to highlight
     * valid indexes. Only those valid indexes can be seen as normal color
     * indexes, others should be grey color.
     */
    private void generateValidIndexesMap(List<String> list) {
        mValidIndexesMap = new HashMap<Character, Boolean>(
                LAST_INDEX_CHARACTER - FIRST_INDEX_CHARACTER + 1);

        for (char ch = FIRST_INDEX_CHARACTER;
                ch <= LAST_INDEX_CHARACTER;
                ch++) {
            // Seeding every letter with false keeps get() non-null for all 26 letter views.
            mValidIndexesMap.put(ch, false);
        }
        for (String item : list) {
            // Only the uppercased first character of each item counts, so "apple" and "Avocado"
            // both mark 'A'.
            char ch = Character.toUpperCase(item.charAt(0));
            mValidIndexesMap.put(ch, true);
        }
    }

    /**
     * Initialize all index items.
     */
    private void initAlphabetIndexView() {
        // One shared params object with weight 1 splits the extra height evenly among all 26
        // letters.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        for (char ch = FIRST_INDEX_CHARACTER;
                ch <= LAST_INDEX_CHARACTER;
                ch++) {
            TextView charView = new TextView(getContext());
            charView.setLayoutParams(params);
            charView.setGravity(Gravity.CENTER_HORIZONTAL);
            charView.setText(Character.toString(ch));
            addView(charView);
            // The first valid letter starts red as the highlight, other valid letters are black,
            // and invalid ones are grey.
            if (mValidIndexesMap.get(ch) == true) {
                if (mHighlightedView == null) {

                    mHighlightedView = charView;
                    mHighlightedView.setTextColor(Color.RED);
                } else {

                    charView.setTextColor(Color.BLACK);
                }
            } else {

                charView.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Create indicator pin.
     */
    private RelativeLayout createPin() {
        RelativeLayout rootContainer = new RelativeLayout(getContext());
        // Starts hidden; the show animator makes it visible when its fade begins.
        rootContainer.setVisibility(View.INVISIBLE);

        Pin pin = new Pin(getContext());
        pin.setId(ID_PIN);

        // The triangle is 25 pixels wide, pinned to the container's right, and stretched to the
        // label's top and bottom, so the arrow is as tall as the label that sits to its left.
        RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(
                25, LayoutParams.WRAP_CONTENT);
        pinParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pinParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_PIN_TEXT);
        pinParams.addRule(RelativeLayout.ALIGN_TOP, ID_PIN_TEXT);
        pin.setLayoutParams(pinParams);
        rootContainer.addView(pin);

        mIndicatorPinTextView = new TextView(getContext());
        mIndicatorPinTextView.setId(ID_PIN_TEXT);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.LEFT_OF, ID_PIN);
        mIndicatorPinTextView.setLayoutParams(textParams);
        mIndicatorPinTextView.setPadding(20, 6, 20, 6);
        mIndicatorPinTextView.setTextColor(Color.WHITE);
        mIndicatorPinTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        mIndicatorPinTextView.setGravity(Gravity.CENTER);
        mIndicatorPinTextView.setBackgroundColor(Color.GRAY);
        rootContainer.addView(mIndicatorPinTextView);

        return rootContainer;
    }

    /**
     * Initialize indicator pin animations.
     */
    private void initIndicatorPinAnimator() {
        // The show fade runs over 60 ms and the hide fade over 90 ms; both get their start value
        // from the current alpha each time they are used, so an interrupted fade resumes from
        // where it stopped.
        mShowIndicatorPinAnim = ObjectAnimator.ofFloat(mIndicatorPin, "alpha",
                0, 1);
        mShowIndicatorPinAnim.setDuration(60);
        mShowIndicatorPinAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                mIndicatorPin.setVisibility(View.VISIBLE);
            }
        });

        mHideIndicatorPinAnim = ObjectAnimator.ofFloat(mIndicatorPin, "alpha",
                1, 0);
        mHideIndicatorPinAnim.setDuration(90);
        mHideIndicatorPinAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mIndicatorPin.setVisibility(View.INVISIBLE);
            }
        });

        // Its values are replaced by updateIndicatorPin before every start.
        mMoveIndicatorPinAnim = ObjectAnimator.ofFloat(mIndicatorPin,
                "translationY", 0, 0);
        mMoveIndicatorPinAnim.setDuration(180);
    }

    /**
     * Show indicator pin with animation.
     */
    private void showIndicatorPin() {
        if (mShowIndicatorPinFirstTime == true) {
            mShowIndicatorPinFirstTime = false;
            int width = getMeasuredWidth();
            // move the pin out of sight initially
            mIndicatorPin.setTranslationX(-width);
        }

        if (mHideIndicatorPinAnim.isStarted()) {
            // Cancelling also runs the hide fade's end listener, which sets the pin invisible; the
            // show fade started next makes it visible again in its start listener, so this order
            // matters.
            mHideIndicatorPinAnim.cancel();
        }
        // A fade-in already running is left alone, so a stream of move events does not restart it.
        if (mShowIndicatorPinAnim.isStarted() == false) {
            float opacity = mIndicatorPin.getAlpha();
            mShowIndicatorPinAnim.setFloatValues(opacity, 1);
            mShowIndicatorPinAnim.start();
        }
    }

    /**
     * Hide indicator pin with animation.
     */
    private void hideIndicatorPin() {
        // Unlike show, hide always restarts, from the current alpha, on each up or cancel.
        if (mShowIndicatorPinAnim.isStarted()) {
            mShowIndicatorPinAnim.cancel();
        }
        float opacity = mIndicatorPin.getAlpha();
        mHideIndicatorPinAnim.setFloatValues(opacity, 0);
        mHideIndicatorPinAnim.start();
    }

    /**
     * Find corresponding view of specific Y coordinate value and update view.
     */
    private void updateIndexAtY(float y) {
        TextView charView = findAlphabetViewAtY(y);
        // A touch that falls outside every letter's bounds changes nothing, and the pin stays
        // where it was.
        if (charView == null) {

            return;
        }

        char ch = charView.getText().charAt(0);
        // Invalid letters are skipped: the highlight, pin and listener stay on the previous
        // letter.
        if (mValidIndexesMap.get(ch) == true) {
            highlightIndexView(charView);
            updateIndicatorPin(y, ch);
            if (mListener != null) {
                mListener.onIndexChanged(ch);
            }
        }
    }

    /**
     * Find corresponding view object of specific Y coordinate value.
     */
    private TextView findAlphabetViewAtY(float y) {
        // Top is inclusive and bottom exclusive, so a y on a shared edge belongs to the lower
        // letter; y and the children's bounds are both in this view's coordinates.
        for (int i = 0; i < LAST_INDEX_CHARACTER - FIRST_INDEX_CHARACTER + 1; i++) {
            TextView charView = (TextView) getChildAt(i);
            if (charView != null && charView.getTop() <= y && charView.getBottom() > y) {

                return charView;
            }
        }
        return null;
    }

    /**
     * Highlight specific view.
     */
    private void highlightIndexView(TextView charView) {
        if (mHighlightedView != null) {
            // The previous letter goes back to black, the colour of a valid letter.
            mHighlightedView.setTextColor(Color.BLACK);
        }
        mHighlightedView = charView;
        mHighlightedView.setTextColor(Color.RED);
    }

    /**
     * Update indicator pin according to specific character.
     */
    private void updateIndicatorPin(float y, char ch) {
        mIndicatorPinTextView.setText(Character.toString(ch));
        showIndicatorPin();

        if (mMoveIndicatorPinAnim.isStarted()) {
            // end() jumps a running move to its target, so getY below reads where the pin was
            // heading.
            mMoveIndicatorPinAnim.end();
        }

        float oldY = mIndicatorPin.getY();
        // Only bottom is used: the offset shifts it by this view's position inside the parent,
        // e.g. view top 100 and touch y 250 give 350.
        mTempTransformRect.bottom = (int) y;
        ((ViewGroup) getParent()).offsetDescendantRectToMyCoords(this,
                mTempTransformRect);
        float newY = mTempTransformRect.bottom;

        // adjust pin's position according to it will leave screen or not
        int pinHeight = mIndicatorPin.getMeasuredHeight();
        // Centres the pin on the finger, then clamps it to this view's top and bottom in the
        // parent. With pinHeight 80 and a view spanning 100..900, a converted y of 350 gives 310,
        // while 120 gives 80, which is raised to 100.
        newY -= pinHeight / 2;
        if (newY < getTop()) {

            newY = getTop();
        }
        if (newY + pinHeight > getBottom()) {

            newY = getBottom() - pinHeight;
        }

        mMoveIndicatorPinAnim.setFloatValues(oldY, newY);
        mMoveIndicatorPinAnim.start();
    }

    /**
     * The pin's arrow: a grey triangle, the colour of the pin label, pointing right at the index.
     */
    private static class Pin extends View {

        /**
         * Paint and path are reused on every draw.
         */
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        public Pin(Context context) {
            super(context);
            mPaint.setColor(Color.GRAY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            // Traces top-left, then the middle of the right edge, then bottom-left, so the
            // triangle fills the view's full width and height.
            mPath.moveTo(0, 0);
            mPath.lineTo(getWidth(), getHeight() / 2f);
            mPath.lineTo(0, getHeight());
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
