/*
 * A WebViewActivity using the qa_web_view layout, whose close button routes "event/close" through
 * URLRouter and whose title text is hidden.
 */
package cn.com.obrafen.modernlady.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.URLRouter;

public class QAViewActivity extends WebViewActivity {

    private static final String TAG = "QAViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView closeButton = (ImageView)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is routed as an event URL instead of calling finish() directly.
                URLRouter.getInstance().open("event/close");
            }
        });
        TextView titleText = (TextView) findViewById(R.id.titled_web_view_title_text);
        // GONE also frees the title's layout space, unlike INVISIBLE.
        titleText.setVisibility(View.GONE);
    }

    @Override
    protected int layoutResourceId() {
        return R.layout.qa_web_view;
    }
}
