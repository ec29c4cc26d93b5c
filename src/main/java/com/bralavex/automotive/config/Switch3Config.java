/*
 * Presents a labelled three-position toggle whose positions map to the Value enum and, for
 * messages, to leftValue, midValue and rightValue. Enum order matches the element order set in
 * update, so an ordinal is used directly as the toggle index. A user change updates value, sends
 * "S" + command + that position's string through Dakota when a command is set, and notifies
 * changeListener. Programmatic moves from update or setValue raise the setting flag so the
 * callback only records the new value; processMessage turns an incoming string into a position and
 * redraws.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;

import fr.arnaudguyon.smartfontslib.FontTextView;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

public class Switch3Config extends BaseConfig {

    /**
     * Ordinals 0, 1 and 2 are the toggle indices of leftLabel, midLabel and rightLabel; reordering
     * the constants changes which string is sent.
     */
    public enum Value {Left, Mid, Right};

    public interface ChangeListener {
        void onChanged(Switch3Config config, Value value);
    }

    protected FontTextView labelTextView;
    protected MultiStateToggleButton toggle;

    protected String label;
    protected String leftLabel;
    /**
     * The Value strings are what is sent and matched in messages; the Label strings are only
     * shown.
     */
    protected String leftValue;
    protected String midLabel;
    protected String midValue;
    protected String rightLabel;
    protected String rightValue;
    protected Value value;

    protected ChangeListener changeListener;

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value) {
        super(name);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        this.changeListener = changeListener;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, ChangeListener changeListener, MessageListener<Switch3Config> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        this.changeListener = changeListener;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, String command) {
        super(name, command);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, String command, ChangeListener changeListener, MessageListener<Switch3Config> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.config_switch3, parent, false);
    }

    /**
     * Raised just before a programmatic toggle.setValue and cleared by the callback it triggers,
     * so that callback neither sends nor notifies.
     */
    private boolean setting = false;

    @Override
    public void bindView(View view) {
        this.view = view;
        this.labelTextView = view.findViewById(R.id.label);
        this.toggle = view.findViewById(R.id.toggle);
        this.toggle.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                // Programmatic move: record the position and clear the flag, with nothing sent.
                if (setting) {
                    setting = false;
                    value = Value.values()[newValue];
                } else {
                    // Maps the toggle index back to the enum, e.g. index 2 gives Right and sends
                    // rightValue.
                    value = Value.values()[newValue];
                    if (command != null) {
                        String val = null;
                        switch (value) {
                            case Left:
                                val = leftValue;
                                break;
                            case Mid:
                                val = midValue;
                                break;
                            case Right:
                                val = rightValue;
                                break;
                        }
                        Dakota.getInstance().sendMessage("S" + command + val);
                    }
                    if (changeListener != null) {
                        changeListener.onChanged(Switch3Config.this, value);
                    }
                }
            }
        });
    }

    @Override
    public void update() {
        // The toggle null check makes update a no-op before bindView.
        if (visible && toggle != null) {
            this.labelTextView.setText(label);
            // Elements are set on every redraw in left, mid, right order to match the Value
            // ordinals.
            CharSequence[] entries = {leftLabel, midLabel, rightLabel};
            this.toggle.setElements(entries);
            // The flag is raised only when the position really changes, since only then does a
            // callback clear it; a flag left raised would make the next user tap update value
            // without sending.
            if (this.toggle.getValue() != value.ordinal()) {
                setting = true;
                this.toggle.setValue(value.ordinal());
            }
            this.toggle.setEnabled(enabled);
            if (enabled) {
                this.toggle.setAlpha(1.0f);
            } else {
                this.toggle.setAlpha(.5f);
            }
        }
    }

    /**
     * Moves the toggle without sending; value itself is assigned by the callback this triggers.
     * Needs bindView first, as toggle is used without a null check.
     */
    public void setValue(Value value) {
        if (this.toggle.getValue() != value.ordinal()) {
            setting = true;
            this.toggle.setValue(value.ordinal());
        }
    }

    public Value getValue() {
        return this.value;
    }

    @Override
    public boolean processMessage(String message, String command, String value) {
        super.processMessage(message, command, value);
        if (command.substring(1).equals(this.command)) {
            // Only leftValue and rightValue are matched; midValue and any other string select Mid,
            // so an unknown value shows the middle position.
            if (value.equals(this.leftValue)) {
                this.value = Value.Left;
            } else if (value.equals(rightValue)) {
                this.value = Value.Right;
            } else {
                this.value = Value.Mid;
            }
            update();
        }
        // Returns true for every message, matched or not.
        return true;
    }

}
