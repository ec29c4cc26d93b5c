/*
 * Stand-in for multistatetogglebutton's ToggleButton, which no reachable registry serves: a row
 * that holds the selected index and tells its listener each time a value is set.
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToggleButton extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener listener;
    private int value = -1;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        this.value = value;
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }

    public int getValue() {
        return value;
    }
}
