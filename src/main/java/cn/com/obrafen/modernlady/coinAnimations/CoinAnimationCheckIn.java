/*
 * Inflates the check-in layout, sets its HTML message and shows it in a short toast that fills the
 * screen. It then animates the icon from half size and transparent to full size. The pre-draw
 * listener ties that animation to the moment the toast view is first laid out, rather than to when
 * show() is called.
 */
package cn.com.obrafen.modernlady.coinAnimations;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.R;

/**
 * Shows the daily check-in as a full-screen short toast whose icon pops in once laid out.
 */
public class CoinAnimationCheckIn {

    public void show(Context context, String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the toast takes the view; the root is then picked out
        // by id.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.coin_animation_check_in_layout, null)
                .findViewById(R.id.toast_layout_root);

        // The message is parsed as HTML, like the other coin animations.
        TextView text = (TextView) rootView.findViewById(R.id.text);
        text.setText(Html.fromHtml(message));

        Toast toast = new Toast(context);
        // FILL gravity stretches the toast over the whole screen, and the zero offsets keep it
        // unshifted.
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(rootView);
        toast.show();

        final ImageView icon = (ImageView) rootView.findViewById(R.id.coin_animation_check_in_icon);
        icon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the pop runs only once.
                icon.getViewTreeObserver().removeOnPreDrawListener(this);
                icon.setAlpha(0f);
                icon.setScaleX(0.5f);
                icon.setScaleY(0.5f);
                // Starts 200 ms after the first draw and lasts 600 ms, so it finishes well within
                // a short toast.
                icon.animate().alpha(1).scaleX(1).scaleY(1).setDuration(600).setStartDelay(200).start();
                return true;
            }
        });
    }
}
