/*
 * A row with a label and a text field. update copies value and the optional InputFilter into the
 * field. When the keyboard action fires, the typed text goes to changeListener, after focus is
 * cleared and the keyboard is hidden. A device message whose command matches replaces value and
 * refreshes the field.
 */
package com.bralavex.automotive.config;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;

import fr.arnaudguyon.smartfontslib.FontEditText;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class InputConfig extends BaseConfig
{
    protected String label;
    protected String value;
    /**
     * Applied in update as the field's only filter, for example to limit length or characters.
     */
    protected InputFilter filter;
    protected FontTextView labelTextView;
    protected FontEditText valueEditText;
    protected ChangeListener changeListener;

    public InputConfig(String name, String label, String value) {
        super(name);
        this.label = label;
        this.value = value;
    }

    public InputConfig(String name, String label, String value, InputFilter filter) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
    }

    /**
     * The constructors differ only in which of filter, command, changeListener and messageListener
     * they set.
     */
    public InputConfig(String name, String label, String value, InputFilter filter, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    public InputConfig(String name, String label, String value, InputFilter filter, String command) {
        super(name, command);
        this.label = label;
        this.value = value;
        this.filter = filter;
    }

    public InputConfig(String name, String label, String value, InputFilter filter, ChangeListener changeListener, BaseConfig.MessageListener<InputConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    public InputConfig(String name, String label, String value, InputFilter filter, String command, ChangeListener changeListener, BaseConfig.MessageListener<InputConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        return inflater.inflate(R.layout.config_input, container, false);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        labelTextView = (FontTextView)view.findViewById(R.id.label);
        valueEditText = (FontEditText)view.findViewById(R.id.input);
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Without a changeListener, the action does nothing here, and focus and the
                // keyboard are left as they are.
                if (changeListener != null) {
                    v.clearFocus();
                    MainActivity.instance.hideKeyboard(v);
                    // Typing does not change value; getValue keeps returning the last set value
                    // until setValue or processMessage changes it.
                    changeListener.onChanged(InputConfig.this, v.getText().toString());
                }
                // Returning false lets the framework still run its default handling for the
                // action.
                return false;
            }
        });
    }

    @Override
    public void update() {
        if (visible) {
            labelTextView.setText(label);
            // Overwrites whatever the user has typed with the stored value.
            valueEditText.setText(value);
            if (filter != null) {
                valueEditText.setFilters(new InputFilter[]{filter});
            } else {
                // setFilters replaces the whole set, so an empty array removes any filter applied
                // earlier.
                valueEditText.setFilters(new InputFilter[0]);
            }
            valueEditText.setEnabled(enabled);
            if (enabled) {
                valueEditText.setAlpha(1.0f);
            } else {
                valueEditText.setAlpha(0.5f);
            }
        }
    }

    /**
     * Does not touch the view until update is called.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setFilter(InputFilter filter) {
        this.filter = filter;
    }

    public InputFilter getFilter() {
        return this.filter;
    }

    @Override
    public boolean processMessage(String message, String command, String data) {
        super.processMessage(message, command, data);

        // As in FloatPickerConfig, the incoming command's first character is skipped before
        // comparing, so command must be at least one character long.
        if (command.substring(1).equals(this.command)) {
            this.value = data;
            update();
        }

        // Always returns true, whether or not the command matched.
        return true;
    }

    public interface ChangeListener {
        void onChanged(InputConfig item, String value);
    }
}
