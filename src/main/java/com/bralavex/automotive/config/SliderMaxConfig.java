/*
 * Renders a labelled slider row with a checkbox that pins the setting to a separate value, and
 * keeps currentValue in step with both controls and with incoming device messages. inflate creates
 * the row, bindView must run next to find its views and attach listeners, and update then redraws
 * from the fields. A finished slider drag or a checkbox toggle changes currentValue, calls update
 * and, when a command is set, sends it through Dakota prefixed with "S"; processMessage applies
 * values coming back for the same command. The updatingCheck flag lets update set the checkbox
 * without its listener treating that as a user action.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class SliderMaxConfig extends BaseConfig {

    /**
     * Called when a slider drag ends on a value different from currentValue.
     */
    public interface ChangeListener {
        void onChanged(SliderMaxConfig config, int newValue);
    }

    protected FontTextView labelTextView;
    protected FontTextView valueTextView;
    protected CheckBox maxCheck;
    protected SeekBar slider;

    protected String label;
    protected int minValue;
    protected int maxValue;
    /**
     * The value the checkbox stands for; update ticks the box exactly when currentValue equals it,
     * and while it is ticked the value label shows it whatever the slider position.
     */
    protected int checkMaxValue;
    /**
     * Either a slider value in minValue..maxValue or checkMaxValue; set by user input,
     * setCurrentValue or processMessage.
     */
    protected int currentValue;

    protected ChangeListener changeListener;

    /**
     * Without a command no messages are sent, and without a listener a change is only reflected in
     * currentValue.
     */
    public SliderMaxConfig(String name, String label, int minValue, int maxValue, int checkMaxValue, int currentValue) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
    }

    public SliderMaxConfig(String name, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderMaxConfig(String name, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderMaxConfig(String name, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, String command) {
        super(name, command);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
    }

    public SliderMaxConfig(String name, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, String command, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.config_slidermax, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        this.labelTextView = view.findViewById(R.id.label);
        this.valueTextView = view.findViewById(R.id.value);
        this.maxCheck = view.findViewById(R.id.max);
        this.slider = view.findViewById(R.id.slider);

        // The SeekBar counts from zero, so the range is shifted by minValue: with minValue 10 and
        // maxValue 50 the bar runs 0..40, and a currentValue of 25 sits at progress 15.
        this.slider.setMax(this.maxValue - this.minValue);
        this.slider.setProgress(this.currentValue - this.minValue);
        this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (maxCheck.isChecked()) {
                    valueTextView.setText(Integer.toString(checkMaxValue));
                } else {
                    valueTextView.setText(Integer.toString(minValue + progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps progress back to the setting's units, e.g. progress 15 with minValue 10
                // gives 25.
                int newValue = slider.getProgress() + minValue;
                // Releasing on the same value sends nothing and skips the listener.
                if (newValue != currentValue) {
                    currentValue = newValue;
                    update();
                    if (command != null) {
                        // The pad length is the digit count of maxValue, so with maxValue 100 a
                        // value of 7 goes to BaseFragment.zeroPad with length 3.
                        int padLength = String.format("%d", maxValue).length();
                        Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, padLength));
                    }
                    if (changeListener != null) {
                        changeListener.onChanged(SliderMaxConfig.this, currentValue);
                    }
                }
            }
        });
        this.maxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Skipped while update sets the box itself; otherwise a redraw would reassign
                    // currentValue and send a message.
                    if (!updatingCheck) {
                        currentValue = checkMaxValue;
                        update();
                        if (command != null) {
                            int padLength = String.format("%d", checkMaxValue).length();
                            Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, padLength));
                        }
                    }
                } else {
                    if (!updatingCheck) {
                        // Unticking sets currentValue to maxValue, sent with the digit count of
                        // maxValue as pad length.
                        currentValue = maxValue;
                        update();
                        if (command != null) {
                            int padLength = String.format("%d", maxValue).length();
                            Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, padLength));
                        }
                    }
                }
            }
        });
    }

    /**
     * True only around update's setChecked call, so the checkbox listener can tell programmatic
     * changes from user taps.
     */
    private boolean updatingCheck = false;

    @Override
    public void update() {
        // Requires bindView to have run, since the view fields are used without null checks;
        // hidden rows are left as they are.
        if (visible) {
            this.labelTextView.setText(label);
            updatingCheck = true;
            this.maxCheck.setChecked(currentValue == checkMaxValue);
            updatingCheck = false;
            this.valueTextView.setText(Integer.toString(currentValue));
            // Triggers onProgressChanged, which rewrites the label from the checkbox state or the
            // progress.
            this.slider.setProgress(currentValue - minValue);
            this.labelTextView.setEnabled(enabled);
            this.valueTextView.setEnabled(enabled);
            this.slider.setEnabled(enabled);
            this.maxCheck.setEnabled(enabled);
            if (enabled) {
                this.valueTextView.setAlpha(1.0f);
                this.slider.setAlpha(1.0f);
                this.maxCheck.setAlpha(1.0f);
            } else {
                this.valueTextView.setAlpha(.5f);
                this.slider.setAlpha(.5f);
                this.maxCheck.setAlpha(.5f);
            }
        }
    }

    /**
     * Stores the value without redrawing or sending; call update to show it.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public int getCurrentValue() {
        return this.currentValue;
    }

    @Override
    public boolean processMessage(String message, String command, String value) {
        super.processMessage(message, command, value);
        // The incoming command loses its first character before the compare, so it must be
        // non-empty; on a match value is parsed with util.parseInt and the row redrawn.
        if (command.substring(1).equals(this.command)) {
            currentValue = util.parseInt(value);
            update();
        }
        // Returns true whether or not the command matched.
        return true;
    }


}
