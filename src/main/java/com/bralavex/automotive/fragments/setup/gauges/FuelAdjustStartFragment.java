/*
 * Lets the user pick a fuel sensor input, reset range learning, and begin the manual tank
 * calibration carried on by FuelAdjustFragment. start asks the device for its current input with
 * RFT. Each of the twelve inputs is then polled in turn with DFT, and each reading is appended to
 * the matching picker label. Finally a DFT for the input the device first reported is sent again,
 * and the rows reload. The manualInput flag is set from that reply or from the picker, and it
 * enables the tank size and start rows through isEnabled. A VDA message pauses handling until the
 * user acknowledges a prompt, which restarts the sequence.
 */
package com.bralavex.automotive.fragments.setup.gauges;

import android.content.DialogInterface;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.FloatPickerConfig;
import com.bralavex.automotive.config.FuelTankConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuelAdjustStartFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    private TextConfig blankLine, noteTxt, instructions;
    private ButtonConfig startBtn, fuelRangeReset;
    private StringPickerConfig fuelInputSel;
    private FloatPickerConfig tankSizeSel;
    /**
     * Indexed like the picker values 00 to 11. Index 0 is manual adjustment, and each entry gains
     * a reading suffix during polling.
     */
    private String[] fuelInputNames;
    /**
     * Starts at 1 and is changed only by the tank size picker's listener. It is handed to the
     * first adjust screen.
     */
    private float tankSize = 1;
    /**
     * currentDFT is the next input to poll, from 0 to 11. deviceDFT holds the input from the VFT
     * reply, or -1 when none is pending.
     */
    private int currentDFT = 0, deviceDFT = -1;
    /**
     * gotFuelInputs becomes true once the sweep ends. gotApprovalMsg blocks VFT and VFV handling
     * while the approval prompt is up.
     */
    private boolean gotFuelInputs = false, gotApprovalMsg = false, manualInput = false;

    @Override
    public String getScreenTitle() {
        return "Fuel Setup";
    }

    @Override
    protected ArrayList<BaseConfig> configItems(){
        fuelInputNames = new String[] { "manual adj", "gm 0-30", "gm 0-90", "63 vette", "gm 40-250", "gm 250-40", "ford 73-10", "ford 20-150", "vdo 10-180", "sw 240-33", "import 112-4", "bim" };
        blankLine = new TextConfig("blankLine", "");
        return new ArrayList<>(Arrays.asList(
            fuelInputSel = new StringPickerConfig("fuelinput", "fuel input", new String[] {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11"}, fuelInputNames, 0, "FT", new StringPickerConfig.ChangeListener() {
                @Override
                public void onChanged(StringPickerConfig config, int index, String value) {
                    // Picks are ignored until polling finishes. After that, index 0 turns manual
                    // mode on and any other index turns it off, and reload lets isEnabled
                    // re-evaluate the dependent rows.
                    if (gotFuelInputs) {
                        if (index == 0) {
                            manualInput = true;
                        } else {
                            manualInput = false;
                        }
                        reload();
                    }
                }
            }, null),
            fuelRangeReset = new ButtonConfig("rangeresetbutton", "range learn reset", new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config) {
                    // The cancel listener is null, so SFRRESET is sent only on OK.
                    showOkCancelPrompt("Do you really want to reset?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Dakota.getInstance().sendMessage("SFRRESET");
                        }
                    }, null);
                }
            }),
            blankLine,
            blankLine,
            instructions = new TextConfig("instruction", "to use the manual adjust feature, you must start with an empty fuel tank."),
            tankSizeSel = new FloatPickerConfig("tanksize", "tank size (gal)", 1, 40, .5f, 1, "gal", 1, new FloatPickerConfig.ChangeListener() {
                @Override
                public void onChanged(FloatPickerConfig config, int index, float value) {
                    tankSize = value;
                }
            }, null),
            startBtn = new ButtonConfig("start", "start", new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config){
                    // The tank size passed is the picker value at click time. SFC0 goes out after
                    // the first fill screen is pushed, and each later screen sends its own SFC
                    // message.
                    FuelAdjustFragment fuelAdjust = new FuelAdjustFragment();
                    fuelAdjust.setFuelLevel(FuelTankConfig.FuelLevel.OneThird);
                    fuelAdjust.setTankSize(tankSize);
                    push(fuelAdjust);
                    Dakota.getInstance().sendMessage("SFC0");
                }
            }),
            noteTxt = new TextConfig("note", "with the tank empty, press 'start'.")
        ));
    }

    @Override
    protected void start() {
        // Clearing this means a fresh VFT reply must arrive before the sweep's last step resends a
        // DFT for the device's input.
        deviceDFT = -1;
        // The progress indicator shows only on the first load. It is hidden when the sweep ends or
        // a VDA prompt appears.
        if (!gotFuelInputs) {
            showProgress("Loading Sensors");
        }
        Dakota.getInstance().sendMessage("RFT");
    }

    private void sendNextDFT() {
        // Requests the reading for input currentDFT, padded to two digits like the picker values.
        // The reply arrives as VFV.
        Dakota.getInstance().sendMessage("DFT" + zeroPad(currentDFT, 2));
    }

    @Override
    public boolean isEnabled(int row) {
        boolean ret = true;

        // Counting configItems' list from zero, rows 5 and 6 are the tank size picker and the
        // start button. They are usable only in manual mode, as the help text also says.
        switch (row) {
            case 5:
            case 6:
            ret = manualInput;
            break;
        }

        return ret;
    }

    @Override
    protected String helpText(){
        return "<b>FUEL SETUP</b>" +
                "<br><br><b>Fuel Input:</b><br>Select sensor type. Select <i>Manual Adj</i> within the list to allow calibration of a custom fuel sensor. The meaning of the numbers listed on the input control:" +
                "<br><br><u>-XXX-YYY-ZZZ%<br></u>-XXX : resistance in ohms with tank empty.<br>-YYY : resistance in ohms with tank full.<br>-ZZZ : % of full currently being measured.<br>" +
                "<br>Refer to the gauge system operator's manual for more information." +
                "<br><br><b>Range learn reset:</b><br>Clear distance to empty calculator to relearn fuel usage rates." +
                "<br><br><b>Tank Size:</b><br>Select tank size (available only when <i>MANUAL ADJ</i> Input is selected)." +
                "<br><br><b>Start:</b><br>With the tank empty, press start to begin fuel gauge setup (available only when <i>MANUAL ADJ</i> Input is selected)";
    }

    @Override
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);

        // Handled even before inputs load. Setting the flag stops the sweep below until OK is
        // pressed.
        if (code.equals("VDA")) {
            gotApprovalMsg = true;

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showPrompt("SEE SYSTEM TO APPROVE CHANGE", "OK", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag before start() lets the VFT and VFV replies to the
                            // resent RFT be handled again.
                            gotApprovalMsg = false;
                            start();
                        }
                    }, null);
                }
            });
        }

        // After the sweep, or while approval is pending, these replies are ignored.
        if (!gotFuelInputs && !gotApprovalMsg) {
            if(code.equals("VFT")) {
                deviceDFT = util.parseInt(value);

                // Input 0 is manual adjustment, so the device's current input decides manualInput.
                // For example, a VFT value of 0 enables the tank size and start rows.
                if (deviceDFT == 0) {
                    if (!manualInput) {
                        manualInput = true;
                    }
                }
                else {
                    if (manualInput) {
                        manualInput = false;
                    }
                }

                // Waits one second on the main thread before the first DFT request. Later requests
                // follow each VFV reply immediately.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendNextDFT();
                    }
                }, 1000);
            }
            else if (code.equals("VFV")) {
                // The status words HI, LO and ND are kept as they arrive. Any other value is
                // reparsed as an integer and given a % sign.
                if (!value.contains("HI") && !value.contains("LO") && !value.contains("ND")) {
                    value = util.parseInt(value) + "%";
                }

                // Replies for inputs 0 to 10 advance the index and request the next input. The
                // reply while currentDFT is 11 ends the sweep, so labels 0 through 11 each gain
                // one suffix.
                if (currentDFT < 11) {
                    fuelInputNames[currentDFT] = fuelInputNames[currentDFT] + " " + value;
                    currentDFT++;
                    sendNextDFT();
                }
                else {
                    fuelInputNames[currentDFT] = fuelInputNames[currentDFT] + " " + value;
                    gotFuelInputs = true;
                    hideProgress();

                    // The last DFT sent names the input reported by VFT. deviceDFT is then reset
                    // so this happens once, and reload runs on the main thread to refresh the
                    // rows.
                    if (deviceDFT > -1) {
                        Dakota.getInstance().sendMessage("DFT" + zeroPad(deviceDFT, 2));
                        deviceDFT = -1;

                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                reload();
                            }
                        });
                    }
                }
            }
        }
    }
}
