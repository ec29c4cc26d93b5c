/*
 * Builds the speed setup menu: two buttons open the auto-cal and speed-adjust screens, a picker
 * and four switches configure the control box, and start() sends "RS?" each time the screen
 * starts. Two flags tie the rows together. isKPH follows the unit switch, whether the user sets it
 * or a "VSU" message arrives, and is handed to each child screen before it is pushed. bim follows
 * the signal switch or a "VST" message, gates the bim-adjust picker's sends and updates, and
 * decides which rows isEnabled allows. The unit switch also rewrites the service picker's unit
 * label and multiplier.
 */
package com.bralavex.automotive.fragments.setup.speed;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.IntPickerConfig;
import com.bralavex.automotive.config.SwitchConfig;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedMainFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * True when the signal switch selects the "B" (bim) input; stays false until a "VST" message
     * or a switch change sets it.
     */
    private boolean bim;
    /**
     * Kept as a field so both unit listeners can change its units and multiplier after it is
     * built.
     */
    private IntPickerConfig serviceConfig;
    private boolean isKPH;

    @Override
    public String getScreenTitle() {
        return "speed setup";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        // Service interval picker: 1 to 15 in steps of 1, starting at 1, shown in miles with
        // multiplier 500 until a unit listener changes it.
        serviceConfig = new IntPickerConfig(
                "service",
                "service",
                1,
                15,
                1,
                1,
                "miles",
                500.0f,
                "SR"
        );

        return new ArrayList<>(
            Arrays.asList(
                new ButtonConfig(
                        "autocal",
                        "auto cal",
                        new ButtonConfig.ClickListener() {
                            @Override
                            public void onClicked(ButtonConfig config) {
                                // A new child is built on each press and given the current isKPH
                                // before push, so it follows the unit switch as it stands at press
                                // time.
                                SpeedAutoCalFragment autoCalFragment = new SpeedAutoCalFragment();
                                autoCalFragment.setIsKPH(isKPH);
                                push(autoCalFragment);
                            }
                        }
                ),
                new ButtonConfig(
                        "adjust",
                        "speed adjust",
                        new ButtonConfig.ClickListener() {
                            @Override
                            public void onClicked(ButtonConfig config) {
                                // Same pattern as auto cal: isKPH is copied into the new fragment
                                // before it is pushed.
                                SpeedAdjustFragment adjustFragment = new SpeedAdjustFragment();
                                adjustFragment.setIsKPH(isKPH);
                                push(adjustFragment);
                            }
                        }
                ),
                new IntPickerConfig(
                        "bimadjust",
                        "bim adjust",
                        75,
                        125,
                        1,
                        100,
                        "%",
                        1.0f,
                        new IntPickerConfig.ChangeListener() {
                            @Override
                            public void onChanged(IntPickerConfig config, int index, int value) {
                                // Sends changes only in bim mode, as "SSCB" plus three zero-padded
                                // digits, so 95 becomes "SSCB095"; the picker spans 75 to 125
                                // percent, starting at 100.
                                if (bim) {
                                    Dakota.getInstance().sendMessage("SSCB" + BaseFragment.zeroPad(value, 3));
                                }
                            }
                        },
                        new BaseConfig.MessageListener<IntPickerConfig>() {
                            @Override
                            public void onMessage(IntPickerConfig config, String code, String value, String message) {
                                if (bim) {
                                    // Reads the whole message rather than value: "VSCBIM" is six
                                    // characters, so "VSCBIM105" sets the picker to 105. Such
                                    // messages are ignored unless bim is set.
                                    if (message.startsWith("VSCBIM")) {
                                        int val = util.parseInt(message.substring(6));
                                        config.setCurrentValue(val);
                                        config.update();
                                    }
                                }
                            }
                        }
                ),
                serviceConfig,
                new SwitchConfig(
                        "unit",
                        "unit",
                        "mph",
                        "M",
                        "km/h",
                        "K",
                        true,
                        "SU",
                        new SwitchConfig.ChangeListener() {
                            @Override
                            public void onChanged(SwitchConfig config, boolean on) {
                                // Switch on means mph, with 500 per step; off means km, with
                                // 804.672, which is 500 × 1.609344, the same distance expressed in
                                // kilometres.
                                if (on) {
                                    serviceConfig.setUnits("miles");
                                    serviceConfig.setMultiplier(500.0f);
                                    isKPH = false;
                                } else {
                                    serviceConfig.setUnits("km");
                                    serviceConfig.setMultiplier(804.672f);
                                    isKPH = true;
                                }
                                serviceConfig.update();
                            }
                        },
                        new BaseConfig.MessageListener<SwitchConfig>() {
                            @Override
                            public void onMessage(SwitchConfig config, String code, String value, String message) {
                                if (code.equals("VSU")) {
                                    // A "VSU" message with "M" selects miles; any other value
                                    // selects km, matching the user path above.
                                    if (value.equals("M")) {
                                        serviceConfig.setUnits("miles");
                                        serviceConfig.setMultiplier(500.0f);
                                        isKPH = false;
                                    } else {
                                        serviceConfig.setUnits("km");
                                        serviceConfig.setMultiplier(804.672f);
                                        isKPH = true;
                                    }
                                }
                                // This refresh runs for every message the listener receives, not
                                // only "VSU".
                                serviceConfig.update();
                            }
                        }
                ),
                new SwitchConfig(
                        "signal",
                        "signal",
                        "sensor",
                        "N",
                        "bim",
                        "B",
                        true,
                        "ST",
                        new SwitchConfig.ChangeListener() {
                            @Override
                            public void onChanged(SwitchConfig config, boolean on) {
                                // Switch on selects "sensor", so bim is its inverse; reload
                                // follows because isEnabled reads bim.
                                bim = !on;
                                reload();
                            }
                        },
                        new BaseConfig.MessageListener<SwitchConfig>() {
                            @Override
                            public void onMessage(SwitchConfig config, String code, String value, String message) {
                                if (code.equals("VST")) {
                                    // Only "B" sets bim; any other "VST" value clears it.
                                    bim = value.equals("B");
                                    reload();
                                }
                            }
                        }
                ),
                new SwitchConfig(
                        "pullup",
                        "pullup",
                        "on",
                        "N",
                        "off",
                        "F",
                        true,
                        "SP"
                ),
                new SwitchConfig(
                        "output",
                        "output",
                        "2kppm",
                        "2",
                        "4kppm",
                        "4",
                        true,
                        "SO"
                )
            )
        );
    }

    @Override
    protected void start() {
        // Sent on every start; the listeners above update isKPH, bim and the rows from whichever
        // "VSU", "VST" and "VSCBIM" messages then arrive.
        Dakota.getInstance().sendMessage("RS?");
    }

    @Override
    protected String helpText() {
        return "<b>SPEED SETUP</b><br><br>" +
                "<b>Auto CAL:</b><br>Auto calibrate speed by driving a marked mile.<br><br>" +
                "<b>Speed Adjust:</b><br>Adjust speed calibration to a certain speed.<br><br>" +
                "<b>BIM Adjust:</b><br>Adjust speed calibration if using a BIM module.<br><br>" +
                "<b>Service:</b><br>Select service interval.<br><br>" +
                "<b>Unit:</b><br>Select unit to be displayed on LCD display. This will not change the faceplate units. <br><br>" +
                "<b>Signal:</b><br>Select type of speed input that is connected.<br><br>" +
                "<b>Pullup:</b><br>Enable or disable resistive pullup for signal. " +
                           "Typically used when receiving signal from electronic transmissions.<br><br>" +
                "<b>Output:</b><br>Selectable 2000PPM or 4000PPM speed output for cruise or ECM.";
    }

    /**
     * Row numbers follow the order in configItems: 0 auto cal, 1 speed adjust, 2 bim adjust, 3
     * service, 4 unit, 5 signal, 6 pullup, 7 output. In bim mode rows 0, 1, 6 and 7 are off and
     * row 2 is on; otherwise only row 2 is off. Rows 3 to 5 and any other index stay enabled.
     */
    @Override
    public boolean isEnabled(int row) {
        boolean enabled = true;

        switch (row) {
            case 0:
                if (bim) enabled = false;
                break;

            case 1:
                if (bim) enabled = false;
                break;

            case 2:
                // Unlike the other cases, this row is enabled only in bim mode.
                enabled = bim;
                break;

            case 6:
                if (bim) enabled = false;
                break;

            case 7:
                if (bim) enabled = false;
                break;
        }

        return enabled;
    }
}
