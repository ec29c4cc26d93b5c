/*
 * Stand-in for smartfontslib's FontTextView, which no reachable registry serves: the platform
 * TextView, inflatable from layouts.
 */
package fr.arnaudguyon.smartfontslib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Any font attribute is ignored here.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
