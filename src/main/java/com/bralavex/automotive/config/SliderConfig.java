/*
 * Shows a labelled SeekBar for an integer between minValue and maxValue, with the number beside
 * it, and sends the chosen value over the device link when a command is set. The SeekBar works in
 * offsets from zero, so bindView maps currentValue to progress by subtracting minValue and every
 * read adds it back. While dragging only the number label changes; releasing commits the value,
 * sends the S-prefixed message and calls the change listener. Incoming messages and
 * setCurrentValue change the stored value, which update pushes to the widgets.
 */
package com.bralavex.automotive.config;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class SliderConfig extends BaseConfig {

    protected String label;
    protected int minValue;
    protected int maxValue;
    protected int currentValue;
    protected ChangeListener changeListener;
    protected FontTextView labelTextView;
    protected FontTextView valueTextView;
    protected SeekBar slider;

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentValue) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
    }

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentValue, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentValue, String command) {
        super(name, command);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
    }

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentValue, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentValue, String command, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_slider, parent, false);
    }

    public void bindView(View view) {
        this.view = view;
        labelTextView = (FontTextView) view.findViewById(R.id.label);
        valueTextView = (FontTextView) view.findViewById(R.id.value);
        slider = (SeekBar) view.findViewById(R.id.slider);
        // SeekBar progress starts at 0, so the range is shifted: min -10, max 10, current 3 gives
        // max 20 and progress 13. The range is set only here, so later changes to minValue or
        // maxValue do not reach the SeekBar until bindView runs again.
        slider.setMax(maxValue-minValue);
        slider.setProgress(currentValue-minValue);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, including setProgress from update, so the label
                // follows the thumb without committing anything.
                valueTextView.setText(Integer.toString(minValue+progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Committing on release means a drag sends one message, and a drag that ends on
                // the starting value sends none.
                int newValue = slider.getProgress()+minValue;
                if (newValue != currentValue) {
                    currentValue = newValue;
                    valueTextView.setText(Integer.toString(currentValue));
                    if (command != null) {
                        // Width is the digit count of maxValue, for example 3 for 255, so every
                        // sent value uses the same field width through zeroPad.
                        int padLength = String.format("%d", maxValue).length();
                        Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, padLength));
                    }
                    if (changeListener!=null) {
                        changeListener.onChanged(SliderConfig.this, currentValue);
                    }
                }
            }
        });
    }

    public void update() {
        if (visible) {
            labelTextView.setText(label);
            valueTextView.setText(Integer.toString(currentValue));
            // Offset by minValue to match the shifted SeekBar range; SeekBar clamps a progress
            // outside 0 to its max.
            slider.setProgress(currentValue - minValue);
            labelTextView.setEnabled(enabled);
            valueTextView.setEnabled(enabled);
            slider.setEnabled(enabled);
            if (enabled) {
                valueTextView.setAlpha(1.0f);
                slider.setAlpha(1.0f);
            } else {
                valueTextView.setAlpha(0.5f);
                slider.setAlpha(0.5f);
            }
        }
    }

    /**
     * Only stores the value; call update to move the slider and label.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public int getCurrentValue() {
        return this.currentValue;
    }

    public boolean processMessage(String message, String code, String value) {
        super.processMessage(message, code, value);
        // code without its first character must equal command; both branches log the message at
        // debug level, and true is returned either way.
        if (code.substring(1).equals(command)) {
            Log.d("RLT", "Setting " + message + "/" + code + "/" + value + "/ for " + name + "/" + command);
            this.currentValue = util.parseInt(value);
            update();
        } else {
            Log.d("RLT", "Ignoring " + message + "/" + code + "/" + value + "/ for " + name + "/" + command);
        }
        return true;
    }

    public interface ChangeListener {
        void onChanged(SliderConfig thisConfig, int value);
    }

}
