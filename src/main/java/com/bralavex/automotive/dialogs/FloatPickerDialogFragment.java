package com.bralavex.automotive.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.bralavex.automotive.R;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker over evenly stepped floats, min to max inclusive, each shown times the multiplier to one
 * decimal.
 */
public class FloatPickerDialogFragment extends DialogFragment {
    protected String prompt;
    protected float min;
    protected float max;
    protected float step;
    protected List<String> valueStrings = new ArrayList<String>();;
    protected NumberPicker picker;
    protected DialogListener listener;
    protected float multiplier;
    protected int current;

    protected int updated;

    public FloatPickerDialogFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public FloatPickerDialogFragment(String prompt, float min, float max, float step, float current, float multiplier, DialogListener listener) {
        this.prompt = prompt.toUpperCase();
        this.min = min;
        this.max = max;
        this.step = step;
        this.multiplier = multiplier;
        this.listener = listener;

        // The float step builds up rounding error, so the last value may fall just over max and be
        // left out. A step of zero or less never ends.
        for(float i = min; i <= max; i += step) {
            valueStrings.add(String.format("%.1f", i * multiplier));
            // Exact float equality. If current is not hit exactly, the picker opens at index 0.
            if(i == current) {
                this.current = valueStrings.size() - 1;
                updated = this.current;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_picker_int, container);
        FontTextView promptView = (FontTextView) view.findViewById(R.id.prompt);
        promptView.setText(prompt);
        picker = (NumberPicker) view.findViewById(R.id.picker);
        // The picker works in indexes 0 to size-1, with the formatted strings as labels. An empty
        // list gives max -1.
        picker.setMinValue(0);
        picker.setMaxValue(valueStrings.size() - 1);
        picker.setDisplayedValues(valueStrings.toArray( new String[0] ));
        picker.setValue(current);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                updated = newVal;
            }
        });
        FontButton done = (FontButton) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    // The value is parsed back from the one-decimal label and divided by the
                    // multiplier. So it is rounded: with multiplier 3, 0.1 shows "0.3" and returns
                    // 0.1, but 0.15 shows "0.5" and returns about 0.1667.
                    listener.onPicked(updated,util.parseFloat(valueStrings.get(updated)) / multiplier);
                }
            }
        });
        FontButton cancel = (FontButton) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    listener.onCancelled();
                }
            }
        });

        return view;
    }

    public interface DialogListener {
        void onCancelled();
        void onPicked(int index, float value);
    }
}
