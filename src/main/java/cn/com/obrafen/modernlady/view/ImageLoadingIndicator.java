/*
 * A ProgressBar whose indicating state is nothing more than its visibility, toggled by
 * startIndicating and stopIndicating.
 */
package cn.com.obrafen.modernlady.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ImageLoadingIndicator extends ProgressBar {

    private static final String TAG = "ImageLoadingIndicator";

    public ImageLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startIndicating() {
        setVisibility(VISIBLE);
    }

    public void stopIndicating() {
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        setVisibility(GONE);
    }
}
