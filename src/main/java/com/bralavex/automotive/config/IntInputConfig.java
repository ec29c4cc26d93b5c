/*
 * Shows a label beside a numeric text field and reports what the user types. Constructors set the
 * label, starting value, optional input filter and change listener, and pass command and message
 * listener on to BaseConfig. inflate creates the row, bindView caches its widgets and wires the
 * editor action, and update pushes the stored fields into them, so bindView must run before
 * update. Values reach the field from setValue or processMessage. A user entry leaves the stored
 * value unchanged and goes only to the change listener.
 */
package com.bralavex.automotive.config;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontEditText;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class IntInputConfig extends BaseConfig {

    protected String label;
    protected int value;
    protected InputFilter filter;
    protected ChangeListener changeListener;
    protected FontTextView labelTextView;
    protected FontEditText valueEditText;

    public IntInputConfig(String name, String label, int value) {
        super(name);
        this.label = label;
        this.value = value;
    }

    public IntInputConfig(String name, String label, int value, InputFilter filter) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
    }

    public IntInputConfig(String name, String label, int value, InputFilter filter, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    public IntInputConfig(String name, String label, int value, InputFilter filter, String command) {
        super(name, command);
        this.label = label;
        this.value = value;
        this.filter = filter;
    }

    public IntInputConfig(String name, String label, int value, InputFilter filter, ChangeListener changeListener, MessageListener<IntInputConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    public IntInputConfig(String name, String label, int value, InputFilter filter, String command, ChangeListener changeListener, MessageListener<IntInputConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    /**
     * Inflates without attaching to parent (the false argument), leaving placement to the caller;
     * the result is what bindView must then be given.
     */
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_input, parent, false);
    }

    public void bindView(View view) {
        this.view = view;
        labelTextView = (FontTextView) view.findViewById(R.id.label);
        valueEditText = (FontEditText) view.findViewById(R.id.input);

        // Brings up the numeric keyboard; the entered text is parsed by util.parseInt when the
        // editor action fires.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no listener the action does nothing here, so focus and keyboard stay.
                // Returning false lets the platform still apply its default handling of the
                // action.
                if (changeListener!=null) {
                    v.clearFocus();
                    MainActivity.instance.hideKeyboard(v);
                    // The parsed entry goes to the listener only; value is not updated, so a later
                    // update() shows the old number unless the listener calls setValue.
                    changeListener.onChanged(IntInputConfig.this, util.parseInt(v.getText().toString()));
                }
                return false;
            }
        });
    }

    public void update() {
        // While not visible the widgets are left untouched; the fields keep the new state for a
        // later call.
        if (visible) {
            labelTextView.setText(label);
            valueEditText.setText(String.valueOf(value));
            if (filter!=null) {
                valueEditText.setFilters(new InputFilter[]{filter});
            } else {
                // An empty array clears any filter set by an earlier update, since setFilters
                // replaces the whole list.
                valueEditText.setFilters(new InputFilter[0]);
            }
            valueEditText.setEnabled(enabled);
            if(enabled) {
                valueEditText.setAlpha(1.0f);
            } else {
                valueEditText.setAlpha(0.5f);
            }
        }
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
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
    public boolean processMessage(String message, String code, String value) {
        super.processMessage(message, code, value);
        // Matches when code, minus its first character, equals command; with a null command this
        // never matches, and an empty code throws from substring.
        if (code.substring(1).equals(command)) {
            this.value = util.parseInt(value);
            update();
        }

        return true;
    }

    public interface ChangeListener {
        void onChanged(IntInputConfig thisConfig, int value);
    }

}
