// Stand-in for the native AR tracker HSAR: its debug text, shown in the host's debug TextView.
package HSAR;

import android.widget.TextView;

public class HSARDebug {
    private static HSARDebug sInstance;
    private TextView debugTextView;
    private String buffer = "";

    public static synchronized HSARDebug instance() {
        if (sInstance == null) {
            sInstance = new HSARDebug();
        }
        return sInstance;
    }

    public void setDebugTextView(TextView textView) {
        debugTextView = textView;
    }

    public void addDebugBuffer(String info) {
        buffer = info;
        final TextView view = debugTextView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setText(buffer);
                }
            });
        }
    }
}
