/*
 * Shows a labelled picker row whose choice is an index into two parallel arrays: displayValues
 * gives the text on the button and in the dialog, values gives the string sent to and matched from
 * the device. bindView wires both buttons to openPicker, which opens a StringPickerDialogFragment
 * through MainActivity. A pick sets currentIndex, redraws, sends "S" + command + values[index]
 * through Dakota when a command is set, and notifies changeListener. processMessage maps an
 * incoming string back to its index.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.dialogs.StringPickerDialogFragment;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class StringPickerConfig extends BaseConfig {

    public interface ChangeListener {
        public void onChanged(StringPickerConfig config, int newIndex, String value);
    }

    protected FontTextView labelTextView;
    protected FontButton valueButton;
    protected ImageButton dropdownButton;

    protected String label;
    /**
     * values and displayValues must have the same length and order, since currentIndex indexes
     * both.
     */
    protected String values[];
    protected String displayValues[];
    /**
     * Must be a valid index; update reads displayValues[currentIndex] with no bounds check.
     */
    protected int currentIndex;

    protected ChangeListener changeListener;

    public StringPickerConfig(String name, String label, String values[], String displayValues[], int currentIndex) {
        super(name);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
    }

    public StringPickerConfig(String name, String label, String values[], String displayValues[], int currentIndex, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
    }

    public StringPickerConfig(String name, String label, String values[], String displayValues[], int currentIndex, String command) {
        super(name, command);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
    }

    public StringPickerConfig(String name, String label, String values[], String displayValues[], int currentIndex, ChangeListener changeListener, MessageListener<StringPickerConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
    }

    public StringPickerConfig(String name, String label, String values[], String displayValues[], int currentIndex, String command, ChangeListener changeListener, MessageListener<StringPickerConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Uses the config_picker_int layout, which must contain the label, valueButton and
        // dropdownButton ids.
        return inflater.inflate(R.layout.config_picker_int, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        this.labelTextView = view.findViewById(R.id.label);
        this.valueButton = view.findViewById(R.id.valueButton);
        this.valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker();
            }
        });
        this.dropdownButton = view.findViewById(R.id.dropdownButton);
        this.dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker();
            }
        });
    }

    /**
     * The dialog only gets the display strings, so the picked index is what ties a choice back to
     * values.
     */
    protected void openPicker() {
        StringPickerDialogFragment pickerDialog = new StringPickerDialogFragment(label, displayValues, currentIndex, new StringPickerDialogFragment.DialogListener() {
            @Override
            public void onPicked(int index, String displayValue) {
                // Picking the entry already selected still redraws, sends and notifies, as no
                // change check is made here.
                currentIndex = index;
                update();
                if (command != null) {
                    Dakota.getInstance().sendMessage("S" + command + values[currentIndex]);
                }
                if (changeListener != null) {
                    changeListener.onChanged(StringPickerConfig.this, index, values[index]);
                }
            }

            @Override
            public void onCancelled() {

            }
        });
        MainActivity.instance.showDialog(pickerDialog);
    }

    @Override
    public void update() {
        // Requires bindView first, since the view fields are used without null checks.
        if (visible) {
            this.labelTextView.setText(label);
            this.valueButton.setText(displayValues[currentIndex]);
            this.valueButton.setEnabled(enabled);
            this.dropdownButton.setEnabled(enabled);
            if (enabled) {
                this.valueButton.setAlpha(1.0f);
                this.dropdownButton.setAlpha(1.0f);
            } else {
                this.valueButton.setAlpha(.5f);
                this.dropdownButton.setAlpha(.5f);
            }
        }
    }

    /**
     * Stores the index only; nothing is sent, and update must be called to show it.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    @Override
    public boolean processMessage(String message, String command, String value) {
        super.processMessage(message, command, value);
        // The incoming command loses its first character before the compare, so it must be
        // non-empty.
        if (command.substring(1).equals(this.command)) {
            // Linear search over values in which the first equal entry wins; with no match
            // currentIndex keeps its old value but the row is still redrawn.
            for (int i=0; i<this.values.length; i++) {
                if (value.equals(this.values[i])) {
                    this.currentIndex = i;
                    break;
                }
            }
            update();
            return true;
        }
        // Unmatched commands also report true.
        return true;
    }

}
