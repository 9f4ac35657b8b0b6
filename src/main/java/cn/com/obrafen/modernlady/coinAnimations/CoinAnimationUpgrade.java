/*
 * Shows a full-screen long toast with an HTML message, a star and a level image chosen by name. On
 * first draw it fades the star in and slides both images upward. The level drawable is looked up
 * at run time, so levelName must match the suffix of a drawable in this package.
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

public class CoinAnimationUpgrade {

    public void show(Context context, String message, String levelName) {
        // 获取Layout中Toast所需要定义的ViewGroup,这里的R.id.toast_layout_root指的是该ViewGroup
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.coin_animation_upgrade_layout, null)
                .findViewById(R.id.toast_layout_root);

        // 设置相应提示消息
        TextView text = (TextView) rootView.findViewById(R.id.text);
        text.setText(Html.fromHtml(message));

        // 创建Toast对象
        Toast toast = new Toast(context);

        // 设置Toast填满屏幕
        toast.setGravity(Gravity.FILL, 0, 0);

        // 设置显示的时间
        toast.setDuration(Toast.LENGTH_LONG);

        // 设置显示的View
        toast.setView(rootView);
        toast.show();

        final ImageView iv = (ImageView) rootView.findViewById(R.id.coin_animation_star);
        final ImageView level = (ImageView) rootView.findViewById(R.id.coin_animation_level);
        Context mcontext = level.getContext();
        // The name is built as coin_animation_level plus levelName; for example, levelName "3"
        // looks up coin_animation_level3, and getIdentifier returns 0 when no drawable has that
        // name.
        level.setImageResource(mcontext.getResources().getIdentifier(
                "coin_animation_" + "level" + levelName, "drawable", mcontext.getPackageName()));

        iv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                iv.getViewTreeObserver().removeOnPreDrawListener(this);
                // Alpha is set to 0 before the views are made visible, so the star does not appear
                // at full opacity before its fade starts.
                iv.setAlpha(0f);
                level.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                // The star fades in over 800 ms and rises 68 px over 1500 ms, both after a 200 ms
                // delay; the level image rises 75 px over 1200 ms with no delay.
                iv.animate().alpha(1).setDuration(800).setStartDelay(200).start();
                iv.animate().translationY(-68f)
                        .setDuration(1500).setStartDelay(200).start();
                level.animate().translationY(-75f)
                        .setDuration(1200).start();

                return true;
            }
        });
    }
}
