/*
 * Shows a wheel of whole numbers from min to max in steps of step, each scaled by multiplier and
 * labelled with the scaled value cut to an int, and reports the choice to a listener. The
 * constructor builds the values and labels and finds the start index, and onCreateView fills the
 * NumberPicker from them. updated holds the wheel position: the constructor sets it, the change
 * listener moves it, and done reads it to hand back the index and the unscaled number, while
 * cancel calls onCancelled. Both buttons dismiss the dialog before calling the listener.
 */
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

public class IntPickerDialogFragment extends DialogFragment {
    protected String prompt;
    protected int min;
    protected int max;
    protected int step;
    protected List<Float> values = new ArrayList<Float>();
    protected List<String> valueStrings = new ArrayList<String>();
    protected NumberPicker picker;
    protected int selectedIndex = 0;
    protected IntPickerDialogListener listener;
    protected float multiplier;
    protected int current;

    protected int updated;

    public IntPickerDialogFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public IntPickerDialogFragment(String prompt, int min, int max, int step, int current, float multiplier, IntPickerDialogListener listener) {
        // A prompt is only ever set here, so a null prompt in onCreate marks an instance made
        // through the empty constructor.
        this.prompt = prompt.toUpperCase();
        this.min = min;
        this.max = max;
        this.step = step;
        this.multiplier = multiplier;
        this.listener = listener;
        selectedIndex = current;

        // The loop needs a positive step and stops at the last value not above max: min 0, max 10,
        // step 3 gives 0, 3, 6, 9. Only an exact hit on current moves the start index, so with
        // current 5 in that range the wheel opens at index 0.
        for(int i = min; i <= max; i += step) {
            // values keeps the unrounded product for done to divide back, while the label drops
            // the fraction.
            values.add(i * multiplier);
            valueStrings.add(Integer.toString((int) (i * multiplier)));
            if(i == current) {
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
        picker.setMinValue(0);
        // If min is above max the lists are empty, and setMaxValue(-1) throws.
        picker.setMaxValue(valueStrings.size() - 1);
        picker.setDisplayedValues(valueStrings.toArray( new String[0] ));
        picker.setValue(current);
        // Set after the range, since changing the min or max value of a NumberPicker recomputes
        // its wrapping.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                selectedIndex = newVal;
                updated = newVal;
            }
        });
        FontButton done = (FontButton) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    // The result comes from the unrounded product, so it gives back the original
                    // i. For example, i=7 with multiplier 0.5 shows "3", and (3.5/0.5) returns 7.
                    // It is rounded, so float error does not make it one less.
                    float v = values.get(updated);
                    listener.onPicked(updated, Math.round(v / multiplier));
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

    public interface IntPickerDialogListener {
        void onCancelled();
        void onPicked(int index, int value);
    }
}
