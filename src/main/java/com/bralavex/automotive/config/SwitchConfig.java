/*
 * Presents a labelled two-position toggle for an on/off setting, where element 0 is on and element
 * 1 is off. A user toggle that changes the state sets on, sends "S" + command + onValue or
 * offValue through Dakota when a command is set, and notifies changeListener. update redraws from
 * on, and processMessage sets on from an incoming value.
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

public class SwitchConfig extends BaseConfig {

    public interface ChangeListener {
        void onChanged(SwitchConfig config, boolean on);
    }

    protected FontTextView labelTextView;
    protected MultiStateToggleButton toggle;

    protected String label;
    protected String onLabel;
    /**
     * onValue and offValue are sent and matched in messages; the Label strings are shown on the
     * toggle.
     */
    protected String onValue;
    protected String offLabel;
    protected String offValue;
    protected boolean on;

    protected ChangeListener changeListener;

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on) {
        super(name);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        this.changeListener = changeListener;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, String command) {
        super(name, command);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, String command, ChangeListener changeListener, MessageListener<SwitchConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        this.changeListener = changeListener;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, ChangeListener changeListener, MessageListener<SwitchConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.config_switch, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        this.labelTextView = view.findViewById(R.id.label);
        this.toggle = view.findViewById(R.id.toggle);
        this.toggle.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                // Index 0 means on, matching the {onLabel, offLabel} order set in update.
                boolean newOn = newValue == 0;
                // update's setValue(on?0:1) reports the state already held, so it fails this test
                // and nothing is sent or notified.
                if (on != newOn) {
                    on = newOn;
                    if (command != null) {
                        Dakota.getInstance().sendMessage("S" + command + (on?onValue:offValue));
                    }
                    if (changeListener != null) {
                        changeListener.onChanged(SwitchConfig.this, on);
                    }
                }
            }
        });
    }

    @Override
    public void update() {
        // Skipped before bindView; labelTextView is null-checked as well.
        if (visible && toggle != null) {
            if (this.labelTextView != null) {
                this.labelTextView.setText(label);
            }
            CharSequence[] entries = {onLabel, offLabel};
            this.toggle.setElements(entries);
            // Runs on every redraw; the listener's state comparison keeps it from sending.
            this.toggle.setValue(on?0:1);
            this.toggle.setEnabled(enabled);
            if (enabled) {
                this.toggle.setAlpha(1.0f);
            } else {
                this.toggle.setAlpha(.5f);
            }
        }
    }

    /**
     * Stores the state only; call update to move the toggle.
     */
    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean getOn() {
        return this.on;
    }

    @Override
    public boolean processMessage(String message, String command, String value) {
        super.processMessage(message, command, value);
        if (command.substring(1).equals(this.command)) {
            // Only an exact match with onValue turns the switch on; any other string, known or
            // not, turns it off. The command needs at least one character, as its first is
            // dropped.
            on = value.equals(this.onValue);
            update();
        }
        // Returns true whether or not the command matched.
        return true;
    }

}
