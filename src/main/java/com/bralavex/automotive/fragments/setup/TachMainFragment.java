/*
 * Builds the tach setup screen as a list of config rows and keeps it in step with the device
 * through Dakota messages. start() sends one read request, and the replies are handled by type in
 * the row listeners: VTT sets the input type, VTC the cylinder count, VTW the shift light point,
 * and VDA raises a confirmation prompt. User edits travel the other way as set commands. The flags
 * bim and gotVTC00 are shared by the input type and cylinder listeners, and bim also drives
 * isEnabled, which switches off the cylinder row while BIM input is chosen.
 */
package com.bralavex.automotive.fragments.setup;

import android.content.DialogInterface;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.IntPickerConfig;
import com.bralavex.automotive.config.Switch3Config;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TachMainFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    IntPickerConfig shiftLight;
    /**
     * Rows are listed in order, so position 2 here is the cylinder picker, the row that isEnabled
     * checks. inputType and shiftLight are assigned inside the list as it is built. Arrays.asList
     * evaluates its arguments left to right, so inputType is set before the cylinder picker is
     * even constructed.
     */
    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<BaseConfig>(Arrays.asList(
            new TextConfig("inputtypelabel", "input type"),
            inputType = new Switch3Config("inputtype",
                    "",
                    "12v high", "H",
                    "5v low", "L",
                    "bim", "B",
                    Switch3Config.Value.Mid,
                    new Switch3Config.ChangeListener() {
                        @Override
                        public void onChanged(Switch3Config item, Switch3Config.Value value) {
                            // Any manual choice drops the remembered VTC 0 reply, so a later VTT
                            // reply is judged by its own value and is not forced to Right.
                            gotVTC00 = false;
                            switch (value) {
                                case Left:
                                    // STC08 is sent ahead of the level command only when leaving
                                    // BIM mode, that is when bim is still true. Choosing Right
                                    // sends STC00 instead.
                                    if (bim) {
                                        Dakota.getInstance().sendMessage("STC08");
                                    }
                                    Dakota.getInstance().sendMessage("STTH");
                                    bim = false;
                                    break;
                                case Mid:
                                    if (bim) {
                                        Dakota.getInstance().sendMessage("STC08");
                                    }
                                    Dakota.getInstance().sendMessage("STTL");
                                    bim = false;
                                    break;
                                case Right:
                                    // Choosing BIM sends only STC00 and no level command. A VTC
                                    // reply of 0 is what the cylinder listener reads back as BIM.
                                    Dakota.getInstance().sendMessage("STC00");
                                    bim = true;
                                    break;
                            }
                            // reload() runs only after bim has been updated, in every case.
                            reload();
                        }
                    }, new BaseConfig.MessageListener<Switch3Config>() {
                @Override
                public void onMessage(Switch3Config item, String messageType, String value, String message) {
                    if (messageType.equals("VTT")) {
                        // gotVTC00 takes priority over the VTT value: if the cylinder reply was 0,
                        // the input shows BIM whatever H or L says. If VTT arrives before VTC
                        // instead, the cylinder listener moves the switch to Right itself.
                        if (gotVTC00) {
                            item.setValue(Switch3Config.Value.Right);
                            bim = true;
                        }
                        else {
                            bim = false;
                            // Only an exact "H" selects 12v high. Any other value falls to 5v low.
                            if (value.equals("H")) {
                                item.setValue(Switch3Config.Value.Left);
                            } else {
                                item.setValue(Switch3Config.Value.Mid);
                            }
                        }
                        reload();
                    }
                }
            }),
            new IntPickerConfig("cylinder", "cylinder", 1, 16, 1, 1, "", 1, "TC", null, new BaseConfig.MessageListener<IntPickerConfig>() {
                @Override
                public void onMessage(IntPickerConfig item, String messageType, String value, String message) {
                    if (messageType.equals("VTC")) {
                        int val = util.parseInt(value);
                        // A cylinder count of 0 is the BIM marker. The picker shows the text bim
                        // instead of a number, both flags are set so a later VTT keeps Right, and
                        // the input switch is moved to Right directly.
                        if (val == 0) {
                            item.setStringOverrideValue("bim");
                            item.update();
                            gotVTC00 = true;
                            bim = true;
                            inputType.setValue(Switch3Config.Value.Right);
                        }
                        else {
                            // For a non-zero count, for example a parsed 6, the override text is
                            // "6" and both flags are cleared.
                            item.setStringOverrideValue(String.valueOf(val));
                            item.update();
                            gotVTC00 = false;
                            bim = false;
                        }

                    }
                }
            }),
            new TextConfig("updateratelabel", "update rate"),
            new Switch3Config("updaterate", "", "slow", "S", "mid", "M", "fast", "F", Switch3Config.Value.Mid, "TU"),
            shiftLight = new IntPickerConfig("shiftlight", "shift light", 22, 148, 1, 2, "rpm", 100, new IntPickerConfig.ChangeListener() {
                @Override
                public void onChanged(IntPickerConfig item, int index, int value) {
                    // Each change is sent at once as STW plus the picked value, passed through
                    // zeroPad with width 3. There is no confirmation step here.
                    Dakota.getInstance().sendMessage("STW" + BaseFragment.zeroPad(value, 3));
                }
            }, new BaseConfig.MessageListener<IntPickerConfig>() {
                @Override
                public void onMessage(IntPickerConfig item, String messageType, String value, String message) {
                    // VTW carries the stored set point, which is applied with setCurrentValue and
                    // shown by update().
                    if (messageType.equals("VTW")) {
                        int val = util.parseInt(value);
                        item.setCurrentValue(val);
                        item.update();
                    }
                    else if (messageType.equals("VDA")) {
                        // VDA is posted to the main thread because it hides the progress indicator
                        // and opens a dialog, and Android allows that UI work only there.
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                showPrompt("SEE SYSTEM TO APPROVE CHANGE", "OK", null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Pressing OK calls start() again, so the values are
                                        // requested anew with RT?.
                                        start();
                                    }
                                }, null);
                            }
                        });
                    }
                }
            })
        ));
    }

    protected void start() {
        // Sends a single read request. The replies arrive later as separate messages, handled by
        // the listeners in configItems.
        Dakota.getInstance().sendMessage("RT?");
    }

    protected void stop() {

    }

    /**
     * Only row 2, the cylinder picker, depends on state: it is off while bim is true, when the
     * count reads bim. Every other row is always enabled.
     */
    public boolean isEnabled(int row) {
        switch (row) {
            case 2:
                return !bim;
        }
        return true;
    }


    protected String helpText() {
        return "<b>TACH SETUP</b>" +
                "<br><br><b>Input Type:</b>" +
                "<br>Select RPM signal voltage level or BIM." +
                "<br><br><b>Cylinder:</b>" +
                "<br>Set engine Cylinder count." +
                "<br><br><b>Update rate:</b>" +
                "<br>Set RPM update rate." +
                "<br><br><b>Shift light:</b>" +
                "<br>Selectable warning set point for max RPM. If changing to a value inconsistent with the meter face, a message will appear to confirm the change using the gauge system.";
    }

    /**
     * Both flags start false, so before any reply the input is treated as not BIM and the cylinder
     * row is enabled.
     */
    private boolean bim, gotVTC00;
    private Switch3Config inputType;

    public String getScreenTitle() {
        return  "tach setup";
    }
}
