/*
 * Shows a labelled integer chosen from a stepped range through a picker dialog, and can send the
 * choice over the device link. Either the value button or the dropdown arrow opens
 * IntPickerDialogFragment with the range, step, current value and multiplier. A pick updates
 * currentValue, refreshes the row, sends an S-prefixed command message when command is set, and
 * then notifies the change listener. currentValue is stored unscaled and multiplied only for
 * display. bindView must run before update or the dialog callback, since update writes to the
 * cached widgets.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.dialogs.IntPickerDialogFragment;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class IntPickerConfig extends BaseConfig {

    protected String label;
    protected int minValue, maxValue, stepValue, currentValue;
    /**
     * Display scale applied to currentValue in update and passed to the dialog; the first
     * constructor's int argument is widened to it.
     */
    protected float multiplier;
    /**
     * stringOverrideValue, when non-null, replaces the whole button text, units included.
     */
    protected String units, stringOverrideValue;
    protected ChangeListener changeListener;
    protected FontTextView labelTextView;
    protected FontButton valueButton;
    protected ImageButton dropdownButton;

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, int multiplier) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, String command) {
        super(name, command);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, ChangeListener changeListener, MessageListener<IntPickerConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, String command, ChangeListener changeListener, MessageListener<IntPickerConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_picker_int, parent, false);
    }

    public void bindView(View view) {
        this.view = view;
        labelTextView = (FontTextView) view.findViewById(R.id.label);
        valueButton = (FontButton) view.findViewById(R.id.valueButton);
        valueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openPicker();
            }
        });
        dropdownButton = (ImageButton) view.findViewById(R.id.dropdownButton);
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openPicker();
            }
        });
    }

    protected void openPicker() {
        IntPickerDialogFragment pickerDialog = new IntPickerDialogFragment(label + " " + units, minValue, maxValue, stepValue, currentValue, multiplier, new IntPickerDialogFragment.IntPickerDialogListener() {
            public void onPicked(int index, int value) {
                // Stored as picked, without the snapping that setCurrentValue applies.
                currentValue = value;
                update();
                if (command!=null) {
                    // Pad width is the digit count of maxValue, so maxValue 250 gives width 3 and
                    // value 7 goes through zeroPad at that width; a negative maxValue counts its
                    // minus sign.
                    int padLength = String.format("%d", maxValue).length();
                    Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, padLength));
                }
                if (changeListener!=null) {
                    changeListener.onChanged(IntPickerConfig.this, index, value);
                }
            }
            // Cancelling leaves currentValue and the row unchanged.
            public void onCancelled() {
            }
        });
        MainActivity.instance.showDialog(pickerDialog);
    }

    public void update() {
        if (visible) {
            labelTextView.setText(label);
            if (stringOverrideValue!=null) {
                valueButton.setText(stringOverrideValue);
            } else {
                // The int cast truncates toward zero: currentValue 7 with multiplier 0.5 gives
                // 3.5, shown as 3, followed by a space and units when units is set.
                valueButton.setText(Integer.toString((int)(currentValue*multiplier)) + (units!=null?(" " + units):""));
            }
            valueButton.setEnabled(enabled);
            dropdownButton.setEnabled(enabled);
            if(enabled) {
                valueButton.setAlpha(1.0f);
                dropdownButton.setAlpha(1.0f);
            } else {
                valueButton.setAlpha(0.5f);
                dropdownButton.setAlpha(0.5f);
            }
        }
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    public int getStepValue() {
        return this.stepValue;
    }

    /**
     * Snaps the value down onto the grid minValue, minValue+stepValue, and so on up to maxValue.
     * With min 0, max 100, step 10: 37 becomes 30, 100 stays, 105 becomes 100, and -5 becomes 0
     * because last starts at minValue. stepValue must be positive or the loop cannot advance. The
     * view is not refreshed here; call update afterwards.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue; //just set it in-case we got a value outside our range.
        int last = minValue;
        for(int i = minValue; i<=maxValue; i+=stepValue) {
            if(i==currentValue) {
                return;
            } else if (i<currentValue) {
                last=i;
            } else if (i>currentValue) {
                this.currentValue=last;
                return;
            }
        }
        this.currentValue = maxValue; //if we made it out of the loop without hitting any of the values, the value must be higher than the max, so just set it to max.
    }

    public int getCurrentValue() {
        return this.currentValue;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getUnits() {
        return this.units;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }

    public float getMultiplier() {
        return this.multiplier;
    }

    public void setStringOverrideValue(String stringOverrideValue) {
        this.stringOverrideValue = stringOverrideValue;
    }

    public String getStringOverrideValue() {
        return this.stringOverrideValue;
    }

    public boolean processMessage(String message, String code, String value) {
        super.processMessage(message, code, value);
        // Same match rule as the other configs: code without its first character must equal
        // command. The incoming number is stored as is, not snapped through setCurrentValue, and
        // shown at once; true is returned whether or not it matched.
        if (code.substring(1).equals(command)) {
            this.currentValue = util.parseInt(value);
            update();
        }

        return true;
    }

    public interface ChangeListener {
        /**
         * Both arguments are passed straight from the dialog's onPicked callback.
         */
        void onChanged(IntPickerConfig thisConfig, int index, int value);
    }

}
