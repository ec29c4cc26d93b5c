/*
 * A row with a label and a button that shows a float value. Tapping the button or the dropdown
 * arrow opens FloatPickerDialogFragment. The picked value is stored and shown, sent to the device
 * as "S" + command + a zero-padded integer when command is set, and passed to changeListener. An
 * incoming message whose command matches replaces the value. The stored value is in raw units, and
 * multiplier scales it for display and for the dialog.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.dialogs.FloatPickerDialogFragment;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class FloatPickerConfig extends BaseConfig
{
    protected String label;
    protected float minValue;
    protected float maxValue;
    protected float stepValue;
    protected float currentValue;
    protected String units;
    /**
     * Display scale: the button shows currentValue * multiplier. For example, 25 with 0.1 shows
     * "2.5". The device is always sent the unscaled value.
     */
    protected float multiplier;
    protected FontTextView labelTextView;
    protected FontButton valueButton;
    protected ImageButton dropdownButton;
    protected ChangeListener changeListener;

    /**
     * The constructors differ only in which of command, changeListener and messageListener they
     * set.
     */
    public FloatPickerConfig(String name, String label, float minValue, float maxValue, float stepValue, float currentvalue, String units, float multiplier) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
    }

    public FloatPickerConfig(String name, String label, float minValue, float maxValue, float stepValue, float currentvalue, String units, float multiplier, ChangeListener changeListener) {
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

    public FloatPickerConfig(String name, String label, float minValue, float maxValue, float stepValue, float currentvalue, String units, float multiplier, String command) {
        super(name, command);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
    }

    public FloatPickerConfig(String name, String label, float minValue, float maxValue, float stepValue, float currentvalue, String units, float multiplier, ChangeListener changeListener, BaseConfig.MessageListener<FloatPickerConfig> messageListener) {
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

    public FloatPickerConfig(String name, String label, float minValue, float maxValue, float stepValue, float currentvalue, String units, float multiplier, String command, ChangeListener changeListener, BaseConfig.MessageListener<FloatPickerConfig> messageListener) {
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

    @Override
    public View inflate(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // This item reuses the config_picker_int layout.
        return inflater.inflate(R.layout.config_picker_int, container, false);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        labelTextView = (FontTextView)view.findViewById(R.id.label);
        valueButton = (FontButton)view.findViewById(R.id.valueButton);
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });
        dropdownButton = (ImageButton)view.findViewById(R.id.dropdownButton);
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });
    }

    protected void openPicker() {
        // The dialog title joins label and units with a space. If units is null, this shows the
        // text "null".
        FloatPickerDialogFragment dialog = new FloatPickerDialogFragment(label + " " + units, minValue, maxValue, stepValue, currentValue, multiplier, new FloatPickerDialogFragment.DialogListener() {
            @Override
            public void onPicked(int id, float value) {
                // The new value is stored and shown before it is sent, so the row matches what the
                // device is being told.
                currentValue = value;
                update();
                if (command != null) {
                    // The pad width is the digit count of (int)maxValue. For example, a maxValue
                    // of 150 gives "150", so the width is 3.
                    int minCharCount = String.format("%d", (int)maxValue).length();
                    // Adding 0.5 and truncating rounds non-negative values half up. For example,
                    // 7.6 gives (int)8.1 = 8, which is padded to width 3 and sent as "S" + command
                    // + the padded digits.
                    Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad((int)(currentValue + 0.5), minCharCount));
                }
                if (changeListener != null) {
                    changeListener.onChanged(FloatPickerConfig.this, id, value);
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        // Needs MainActivity.instance to be set at the moment of the tap.
        MainActivity.instance.showDialog(dialog);
    }

    @Override
    public void update() {
        if (visible) {
            labelTextView.setText(label);
            // One decimal place, with units added after a space only when units is non-null.
            valueButton.setText(String.format("%.1f", currentValue * multiplier) + (units != null ? " " + units : ""));
            valueButton.setEnabled(enabled);
            dropdownButton.setEnabled(enabled);
            if (enabled) {
                valueButton.setAlpha(1.0f);
                dropdownButton.setAlpha(1.0f);
            } else {
                valueButton.setAlpha(0.5f);
                dropdownButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * Only stores the value; call update to refresh the button.
     */
    public void setCurrentValue(float currentValue) {
        this.currentValue = currentValue;
    }

    public float getCurrentValue() {
        return this.currentValue;
    }

    @Override
    public boolean processMessage(String message, String command, String data) {
        super.processMessage(message, command, data);

        // The first character of the incoming command is ignored before comparing. command must
        // therefore be at least one character long. A null this.command never matches.
        if (command.substring(1).equals(this.command)) {
            currentValue = util.parseFloat(data);
            update();
        }

        // Always returns true, unlike the base version, which returns true only when a listener
        // exists.
        return true;
    }

    public interface ChangeListener {
        void onChanged(FloatPickerConfig item, int id, float value);
    }
}
