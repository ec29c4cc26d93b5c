/*
 * Stand-in for multistatetogglebutton's MultiStateToggleButton, which no reachable registry
 * serves: one button per element, the selected one marked, with an enabled and a disabled look.
 * Tapping a button selects it and tells the listener its index.
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

public class MultiStateToggleButton extends ToggleButton {

    private CharSequence[] elements = new CharSequence[0];

    /**
     * Layout attributes are not read here, unlike the library, which can take its entries and
     * colors from them; elements come only from setElements, and the colors are fixed.
     */
    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setElements(CharSequence[] elements) {
        if (Arrays.equals(this.elements, elements)) {
            return;
        }
        this.elements = elements;
        removeAllViews();
        for (int i = 0; i < elements.length; i++) {
            final int index = i;
            Button button = new Button(getContext());
            button.setText(elements[i]);
            button.setFocusable(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setValue(index);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            boolean selected = i == getValue();
            if (isEnabled()) {
                button.setBackgroundColor(selected ? Color.rgb(0x00, 0x89, 0x7B) : Color.rgb(0x42, 0x42, 0x42));
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackgroundColor(selected ? Color.rgb(0x00, 0x4D, 0x40) : Color.rgb(0x21, 0x21, 0x21));
                button.setTextColor(Color.GRAY);
            }
        }
    }
}
