/*
 * Edits the gauge warning points and sensor inputs and opens fuel setup on request. Settings are
 * loaded from the device one after another: start sends RVW, and messageReceived answers each
 * reply with the next read request. The order runs from the volt warnings through water input,
 * unit and warning, to oil input and warning. The water warning is held in Fahrenheit in
 * currentValue, and the celsius flag decides whether the picker shows and accepts Celsius. A VDA
 * message shows an approval prompt whose OK restarts the whole read chain.
 */
package com.bralavex.automotive.fragments.setup.gauges;

import android.content.DialogInterface;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.FloatPickerConfig;
import com.bralavex.automotive.config.IntPickerConfig;
import com.bralavex.automotive.config.SwitchConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaugesMainFragment extends SetupFragment { 

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    private FloatPickerConfig voltLowWarn, voltHighWarn;
    private IntPickerConfig waterHighWarn, oilLowWarn;
    private SwitchConfig oilInput, waterInput, waterUnits;
    private ButtonConfig fuelSetupBtn;
    private TextConfig voltLabel, waterLabel, oilLabel;
    /**
     * celsius starts false, matching the picker's initial Fahrenheit range. It is updated by the
     * unit switch and by its VWU reply.
     */
    private boolean celsius, gotApprovalMsg = false;
    /**
     * The last water warning in Fahrenheit, from either the device or the picker. It starts at the
     * picker's initial 150.
     */
    private int currentValue = 150;

    @Override
    public String getScreenTitle() {
        return "gauges";
    }

    @Override
    protected ArrayList<BaseConfig> configItems(){
        return new ArrayList<>(Arrays.asList(
            voltLabel = new TextConfig("voltlabel", "volt"),
            voltLowWarn = new FloatPickerConfig("voltwarn", "low warn", 100.0f, 131.0f, 1.0f, 100.0f, "v", 0.1f, "VW"),
            voltHighWarn = new FloatPickerConfig("highvoltwarn", "high warn", 165.0f, 200.0f, 5.0f, 165.0f, "v", 0.1f, "VH"),
            waterLabel = new TextConfig("waterlabel", "water"),
            waterInput = new SwitchConfig("waterinput", "input", "sensor", "N", "bim", "B", false, "WT"),
            waterUnits = new SwitchConfig("waterunit", "unit", "f", "F", "c", "C", false, "WU", new SwitchConfig.ChangeListener() {
                @Override
                public void onChanged(SwitchConfig config, boolean on) {
                    // The switch is "on" when set to f, so celsius is the opposite of it.
                    celsius = !on;
                }
            }, new BaseConfig.MessageListener<SwitchConfig>() {
                @Override
                public void onMessage(SwitchConfig config, String code, String value, String message) {
                    // Any value other than C is treated as Fahrenheit. updateTempUnits then
                    // switches the picker's range and units to match.
                    if (code.equals("VWU")) {
                        celsius = value.equals("C");
                        updateTempUnits();
                    }
                }
            }),
            waterHighWarn = new IntPickerConfig("watertemp", "high warn", 150, 305, 5, 150, "F", 1, new IntPickerConfig.ChangeListener() {
                @Override
                public void onChanged(IntPickerConfig config, int index, int value) {
                    // The device takes Fahrenheit, so a Celsius pick is converted first. For
                    // example, 65 C becomes 150 and is sent as SWW150.
                    if (celsius) {
                        value = toF(value);
                    }
                    currentValue = value;
                    Dakota.getInstance().sendMessage("SWW" + zeroPad(value, 3));
                }
            }, new BaseConfig.MessageListener<IntPickerConfig>() {
                @Override
                public void onMessage(IntPickerConfig config, String code, String value, String message) {
                    // Keeps the raw Fahrenheit reading, then shows Celsius when needed. For
                    // example, a reading of 150 displays as 65.
                    if (code.equals("VWW")) {
                        int val = util.parseInt(value);
                        currentValue = val;

                        if (celsius) {
                            val = toC(val);
                        }

                        config.setCurrentValue(val);
                        config.update();
                    }
                }
            }),
            oilLabel = new TextConfig("oillabel", "oil"),
            oilInput = new SwitchConfig("oilinput", "input", "sensor", "N", "bim", "B", false, "OT"),
            oilLowWarn = new IntPickerConfig("oilpressure", "low warn", 5, 36, 1, 5, "PSI", 1, "OW"),
            fuelSetupBtn = new ButtonConfig("FuelInput", "Fuel Setup", new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig button){
                    // Opens the fuel setup screen by name. Its flow later pops back here.
                    push("gauges.FuelAdjustStartFragment");
                }
            })
        ));
    }

    @Override
    protected void start() {
        // Only the first read is sent here. Each later read is triggered by the previous reply in
        // messageReceived.
        Dakota.getInstance().sendMessage("RVW");
    }

    @Override
    protected void stop() {}

    @Override
    protected String helpText(){
        return "<b>GAUGES SETUP</b>" + 

            "<br><br><b><u>Volt</u></b>" +

            "<br><br><b>Low Warn:</b><br>Selectable warning set point for low voltage. If changing to a level inconsistent with the meter face, a message will appear to confirm the change using the gauge system." +
            "<br><b>High Warn:</b><br>Selectable warning set point for high voltage. If changing to a level inconsistent with the meter face, a message will appear to confirm the change using the gauge system." +

            "<br><br><b><u>Water</b></u>" +

            "<br><br><b>Input:</b><br>Select sensor type." + 
            "<br><b>Unit:</b><br>Select unit to be displayed on the LCD display." +
            "<br><b>High Warn:</b><br>Selectable warning set point for max temperature. If changing to a level inconsistent with the meter face, a message will appear to confirm the change using the gauge system." +

            "<br><br><b><u>Oil</u></b>" +

            "<br><br><b>Sensor:</b><br>Select sensor type" +
            "<br><b>Low Warn:</b><br>Selectable warning set point for low pressure. If changing to a level inconsistent with the meter face, a message will appear to confirm the change using the gauge system." +

            "<br><br><b>Fuel Setup</b><br>Press to enter Fuel Setup. After sensor values are loaded, follow instructions on screen.";
    }

    @Override
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);

        // The prompt's OK calls start, which resends RVW so every setting reloads from the device.
        if (code.equals("VDA")) {
            gotApprovalMsg = true;

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showPrompt("SEE SYSTEM TO APPROVE CHANGE", "OK", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start();
                        }
                    }, null);
                }
            });
        }

        // Each reply code is its request with the leading R swapped for V, and each reply triggers
        // the next read, so values load strictly in this order. RWW goes out only after VWU
        // arrives, so the unit reply comes before the water warning reply. The chain ends after
        // ROW.
        if(code.equals("VVW")) {
            Dakota.getInstance().sendMessage("RVH");
        }
        else if(code.equals("VVH")) {
            Dakota.getInstance().sendMessage("RWT");
        }
        else if(code.equals("VWT")) {
            Dakota.getInstance().sendMessage("RWU");
        }
        else if(code.equals("VWU")) {
            Dakota.getInstance().sendMessage("RWW");
        }
        else if(code.equals("VWW")) {
            Dakota.getInstance().sendMessage("ROT");
        }
        else if (code.equals("VOT")) {
            Dakota.getInstance().sendMessage("ROW");
        }
    }

    private int toF(int c) {
        // Rounds to the nearest multiple of 5 to fit the Fahrenheit step. For example, 65 C gives
        // 149, and floor(29.8 + 0.5) * 5 = 150.
        int f = (int)(c * 1.8 + 32);
        return (int)(Math.floor(f / 5.0 + 0.5) * 5.0);
    }

    private int toC(int f) {
        // Truncates toward zero. For example, 150 F gives 118 / 1.8 = 65.5, which becomes 65.
        return (int)((f - 32) / 1.8);
    }

    /**
     * Celsius uses a range of 65 to 152 in steps of 3, and Fahrenheit uses 150 to 305 in steps of
     * 5. The shown value is always derived from the stored Fahrenheit currentValue, so repeated
     * unit changes don't accumulate rounding.
     */
    private void updateTempUnits() {
        if (celsius) {
            waterHighWarn.setMinValue(65);
            waterHighWarn.setMaxValue(152);
            waterHighWarn.setStepValue(3);
            waterHighWarn.setUnits("c");
            waterHighWarn.setCurrentValue(toC(currentValue));
        }
        else {
            waterHighWarn.setMinValue(150);
            waterHighWarn.setMaxValue(305);
            waterHighWarn.setStepValue(5);
            waterHighWarn.setUnits("f");
            waterHighWarn.setCurrentValue(currentValue);
        }

        waterHighWarn.update();
    }
}
