/*
 * Stand-in for smartfontslib's FontEditText, which no reachable registry serves: the platform
 * EditText, inflatable from layouts.
 */
package fr.arnaudguyon.smartfontslib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Any font attribute is ignored here.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
