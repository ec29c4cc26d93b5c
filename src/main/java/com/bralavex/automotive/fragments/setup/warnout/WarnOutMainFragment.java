/*
 * Top menu of the warn-out setup. Two buttons open the output and buzzer sub-screens, and the
 * remaining controls cover buzzer tone, volume and speed-dependent volume, plus a buzzer test.
 * Each start sets loading and sends RNT. The VNT and VNV replies then request RNV and RNS, and the
 * VNS reply ends the chain. The test button and every volume change send one-off D-prefixed
 * messages.
 */
package com.bralavex.automotive.fragments.setup.warnout;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.IntPickerConfig;
import com.bralavex.automotive.config.SliderConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarnOutMainFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * True from each start until the VNS reply; stop leaves it unchanged, so replies arriving
     * after leaving still advance the chain.
     */
    protected boolean loading = false;


    public String getScreenTitle() {
        return "warn out";
    }


    @Override
    protected ArrayList<BaseConfig> configItems() {
        // Each setting control is tied to a code (NT, NV, NS); the tone picker's change and
        // message listeners are empty, so it adds no behaviour of its own here.
        return new ArrayList<>(Arrays.asList(
                new ButtonConfig("outputsetbutton", "output set", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        // Screens are pushed by a name made of subpackage and class name.
                        push("warnout.WarnOutputSetFragment");
                    }
                }),
                new ButtonConfig("buzzersetbutton", "buzzer set", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        push("warnout.WarnBuzzerSetFragment");
                    }
                }),
                new IntPickerConfig("buzzertone", "buzzer tone", 0, 10, 1, 0, "", 1f, "NT", new IntPickerConfig.ChangeListener() {
                    public void onChanged(IntPickerConfig config, final int index, final int value) { }
                }, new BaseConfig.MessageListener<IntPickerConfig>() {
                    public void onMessage(IntPickerConfig config, String code, String value, String message) { }
                }),
                new SliderConfig("buzzervolume", "buzzer volume", 0, 10, 0, "NV", new SliderConfig.ChangeListener() {
                    public void onChanged(SliderConfig config, final int value) {
                        // Called once per slider change, so dragging across several values sends
                        // DNV once for each change.
                        demonstrateBuzzerVolume();
                    }
                }, null),
                new StringPickerConfig("speedcntvol", "speed cnt volume", new String[] { "F", "L", "M", "H" }, new String[] { "off", "low", "mid", "high" }, 0, "NS"),
                new ButtonConfig("buzzertest", "test buzzer", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        demonstrateBuzzerTone();
                    }
                })
        ));
    }


    @Override
    protected void start() {
        loading = true;
        // Unlike the two set screens, this read is sent on every start, not only the first.
        Dakota.getInstance().sendMessage("RNT");
    }


    @Override
    protected void stop() {
    }


    @Override
    protected String helpText() {
        // Returns markup with b and br tags rather than plain text; its six sections follow the
        // six controls in configItems, in the same order.
        return "<b>WARN OUTPUT SETUP</b>" +
                "<br><br><b>Output set:</b>" +
                "<br>Select items that will activate the Warn Out terminal on the control box." +
                "<br><br><b>Buzzer set:</b>" +
                "<br>Select items that will activate the buzzer when in a warning state." +
                "<br><br><b>Buzzer tone:</b>" +
                "<br>Adjust tone of the buzzer." +
                "<br><br><b>Buzzer Volume:</b>" +
                "<br>Adjust volume of the buzzer." +
                "<br><br><b>Speed CNT Vol:</b>" +
                "<br>Increase or decrease the volume of the warning buzzer dependent on speed." +
                "<br><br><b>Test Buzzer:</b>" +
                "<br>Press to test the current buzzer tone settings.";

    }


    @Override
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);

        // Replies outside loading are ignored; each handled reply sends the next read, giving the
        // order tone, volume, speed-count volume.
        if (loading) {
            if (code.equals("VNT")) {
                Dakota.getInstance().sendMessage("RNV");
            } else if (code.equals("VNV")) {
                Dakota.getInstance().sendMessage("RNS");
            } else if (code.equals("VNS")) {
                loading = false;
            }
        }
    }


    /**
     * Sends only the demo request; the picker values are not sent with it.
     */
    private void demonstrateBuzzerTone() {
        Dakota.getInstance().sendMessage("DNT");
    }


    private void demonstrateBuzzerVolume() {
        Dakota.getInstance().sendMessage("DNV");
    }
}
