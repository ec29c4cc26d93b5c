package com.bralavex.automotive.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.bralavex.automotive.R;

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
    protected List<String> valueStrings = new ArrayList<String>();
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

        // Each value is worked out from its index, so no rounding error builds up and max stays in
        // the list. A step of zero never ends.
        for(int n = 0; n <= Math.round((max - min) / step); n++) {
            float i = min + n * step;
            valueStrings.add(String.format("%.1f", i * multiplier));
            // The nearest value to current is chosen. If current is not one of them, the picker
            // opens at index 0.
            if(Math.abs(i - current) < step / 2) {
                this.current = valueStrings.size() - 1;
                updated = this.current;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system through the empty constructor, after a rotation or a restore,
        // the picker has lost its values and listener, so it closes instead.
        if (prompt == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (prompt == null) {
            return null;
        }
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
                    // The stepped value itself, not the one-decimal label.
                    listener.onPicked(updated, min + updated * step);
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
