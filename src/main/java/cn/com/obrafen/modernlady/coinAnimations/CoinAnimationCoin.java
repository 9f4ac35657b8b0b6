/*
 * Shows a full-screen short toast that carries an HTML-formatted message and a coin, then flips
 * the coin once the layout is about to be drawn. Only the toast_layout_root subtree of the
 * inflated layout becomes the toast's view. The flip starts from a pre-draw listener, so it is set
 * up after the views have been laid out.
 */
package cn.com.obrafen.modernlady.coinAnimations;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.FlipAnimation;

public class CoinAnimationCoin {

    public void show(Context context, String message) {
        // 获取Layout中Toast所需要定义的ViewGroup,这里的R.id.toast_layout_root指的是该ViewGroup
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.coin_animation_coin_layout, null)
                .findViewById(R.id.toast_layout_root);

        // 设置相应提示消息
        TextView text = (TextView) rootView.findViewById(R.id.text);
        text.setText(Html.fromHtml(message));

        // 创建Toast对象
        Toast toast = new Toast(context);

        // 设置Toast填满屏幕
        toast.setGravity(Gravity.FILL, 0, 0);

        // 设置显示的时间
        toast.setDuration(Toast.LENGTH_SHORT);

        // 设置显示的View
        toast.setView(rootView);
        toast.show();
        final View rootLayout = rootView.findViewById(R.id.coin_animation_coin_root);
        final View coinFace = rootView.findViewById(R.id.coin_animation_coin);
        final View coinBack = rootView.findViewById(R.id.coin_animation_coin_back);
        final ImageView iv = (ImageView) rootView.findViewById(R.id.coin_animation_coin_icon);
        // The listener removes itself on its first call, so the flip is started once rather than
        // before every frame.
        iv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                iv.getViewTreeObserver().removeOnPreDrawListener(this);

                FlipAnimation flipAnimation = new FlipAnimation(coinFace, coinBack);
                // 2000 - 1475 gives a start offset of 525 ms before the flip begins.
                flipAnimation.setStartOffset(2000 - 1475);

                // The animation is applied to the shared root layout, not to either face view; the
                // two faces are only handed to FlipAnimation.
                rootLayout.startAnimation(flipAnimation);
                return true;
            }
        });
    }
}
