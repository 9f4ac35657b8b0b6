/*
 * A Switch subclass that adapts the platform checked-change callback to its own listener, passing
 * itself as the source.
 */
package cn.com.obrafen.modernlady.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * On/off switch of the settings page; the listener hears each change with the new value.
 */
public class EvaSwitchBar extends Switch {

    public interface OnChangeListener {

        public void onChange(EvaSwitchBar switchBar, boolean newValue);
    }

    /**
     * This class has only the two-argument constructor, so it is created from layout XML.
     */
    public EvaSwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangeListener(final OnChangeListener listener) {
        // Passing null clears the underlying listener, so later changes report nothing.
        if (listener == null) {
            setOnCheckedChangeListener(null);
            return;
        }
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires for programmatic setChecked calls that change the state, as well as for
                // user toggles.
                listener.onChange(EvaSwitchBar.this, isChecked);
            }
        });
    }
}
