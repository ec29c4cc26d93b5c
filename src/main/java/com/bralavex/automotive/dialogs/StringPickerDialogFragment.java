/*
 * Lets the user pick one of a fixed list of labels on a wheel and reports the index and label to a
 * listener. The constructor upper-cases the prompt and each label, and it takes currentIndex as
 * both the start position and the pending choice. The change listener moves updatedIndex, which
 * done reads, while cancel calls onCancelled instead. Both buttons dismiss the dialog before
 * calling the listener.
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

public class StringPickerDialogFragment extends DialogFragment {
    protected String prompt;
    protected String[] displayValues;
    protected NumberPicker picker;
    protected DialogListener listener;
    protected int currentIndex;

    protected int updatedIndex;

    public StringPickerDialogFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public StringPickerDialogFragment(String prompt, String[] displayValues, int currentIndex, DialogListener listener) {
        // Upper-cased with the default locale, as are the labels below.
        this.prompt = prompt.toUpperCase();
        this.displayValues = displayValues;
        // currentIndex should lie within the array, because done reads displayValues at
        // updatedIndex even if the wheel was never moved.
        this.currentIndex = currentIndex;
        this.updatedIndex = currentIndex;
        this.listener = listener;

        // The labels are upper-cased in the caller's own array, since displayValues holds that
        // same reference, so the caller sees the change too.
        for(int i = 0; i < displayValues.length; ++i) {
            displayValues[i] = displayValues[i].toUpperCase();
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
        // An empty array gives setMaxValue(-1), which throws.
        picker.setMaxValue(displayValues.length - 1);
        picker.setDisplayedValues(displayValues);
        picker.setValue(currentIndex);
        // Set after the range, since changing the min or max value of a NumberPicker recomputes
        // its wrapping.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                updatedIndex = newVal;
            }
        });
        FontButton done = (FontButton) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    // The label passed back is the upper-cased one shown on the wheel, not the
                    // text as the caller first gave it.
                    listener.onPicked(updatedIndex, displayValues[updatedIndex]);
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
        void onPicked(int index, String displayValue);
    }
}
