/*
 * Stand-in for smartfontslib's FontButton, which no reachable registry serves: the platform
 * Button, inflatable from layouts.
 */
package fr.arnaudguyon.smartfontslib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Any font attribute is ignored here.
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
