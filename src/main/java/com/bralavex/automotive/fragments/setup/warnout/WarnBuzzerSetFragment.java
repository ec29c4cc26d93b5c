/*
 * Builds the buzzer setup screen: seven fixed warning switches plus one switch for each BIM
 * channel the device reports. On the first start it disables BIMManager and sends RBV?. VBV
 * replies then add channel rows, and after channel 16 the list is reloaded. A chain of requests
 * then reads every switch value, with each reply triggering the next request. The populating flag
 * gates all reply handling, and stop re-enables BIMManager.
 */
package com.bralavex.automotive.fragments.setup.warnout;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.SwitchConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarnBuzzerSetFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Set on the first start so the channel query goes out only once; stop clears it again only
     * when the chain had not finished.
     */
    private boolean donePopulating;
    /**
     * True from the RBV? request until the reply for channel 16 of the NBB chain; while false,
     * replies are only logged.
     */
    private boolean populating;

    public String getScreenTitle() {
        return "warn buzzer set";
    }


    /**
     * Rows shown before any reply: an instruction line and one switch per fixed warning, each tied
     * to its own NB command code.
     */
    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<>(Arrays.asList(
                new TextConfig("instruction", "select which buzzer you would like to set."),
                new SwitchConfig("volt", "volt", "on", "N", "off", "F", true, "NBV"),
                new SwitchConfig("oil", "oil", "on", "N", "off", "F", true, "NBO"),
                new SwitchConfig("rpm", "rpm", "on", "N", "off", "F", true, "NBT"),
                new SwitchConfig("water", "water", "on", "N", "off", "F", true, "NBW"),
                new SwitchConfig("fuel", "fuel", "on", "N", "off", "F", true, "NBF"),
                new SwitchConfig("extra+", "extra+", "on", "N", "off", "F", true, "NBP"),
                new SwitchConfig("extra-", "extra-", "on", "N", "off", "F", true, "NBN")
        ));
    }


    /**
     * BIMManager stays disabled while this screen is started; stop turns it back on.
     */
    protected void start() {
        BIMManager.getInstance().setDisabled(true);

        if (!donePopulating) {
            donePopulating = true;

            populating = true;
            Dakota.getInstance().sendMessage("RBV?");
        }
    }


    protected void stop() {
        BIMManager.getInstance().setDisabled(false);
        // A chain cut short runs again, on a fresh list, at the next start.
        if (populating) {
            donePopulating = false;
            repopulate();
        }
        populating = false;
    }


    /**
     * Each V-prefixed reply sends the next request, in the order volt, oil, rpm, water, fuel,
     * extra+, extra-, then channels 01 to 16.
     */
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);
        logger.debug("code: {}  value: {}", code, value);

        if (populating) {
            if (code.startsWith("VBV")) {
                // The channel sits in characters 3 and 4 of the raw message, so VBV07 gives
                // channel 7; a channel of 0 or below adds no row.
                int channelNumber = util.parseInt(message.substring(3,5));
                if (channelNumber > 0) {
                    String labelStr = "NONE";
                    // A value of NONE keeps the label NONE; otherwise its first two characters are
                    // a label id, so a value starting 12 looks up id 12.
                    if (!value.equals("NONE")) {
                        int labelId = util.parseInt(value.substring(0, 2));
                        labelStr = BIMManager.getInstance().textForLabelId(labelId);
                    }
                    String name = String.format("BIM %02d %s", channelNumber, labelStr);
                    // Channel 7 becomes a row named BIM 07 plus its label, with command NBB07.
                    String command = String.format("NBB%02d", channelNumber);
                    SwitchConfig sw = new SwitchConfig(name, name, "on", "N", "off", "F", true, command);
                    configItems.add(sw);
                    logger.debug("added {}", name);

                    // received 16 items - populate UI
                    if (channelNumber >= 16) {
                        // Reload and the first switch request run together on the main thread
                        // handler, so values are read only after the list holding the channel rows
                        // is reloaded; without a channel 16 reply, neither happens.
                        mainThreadHandler.post(new Runnable() {
                            @Override public void run() {
                                logger.debug("repopulating");
                                reload();
                                Dakota.getInstance().sendMessage("RNBV");
                            }
                        });
                    }
                }
            }
            else if (code.equals("VNBV")) {
                Dakota.getInstance().sendMessage("RNBO");
            }
            else if (code.equals("VNBO")) {
                Dakota.getInstance().sendMessage("RNBT");
            }
            else if (code.equals("VNBT")) {
                Dakota.getInstance().sendMessage("RNBW");
            }
            else if (code.equals("VNBW")) {
                Dakota.getInstance().sendMessage("RNBF");
            }
            else if (code.equals("VNBF")) {
                Dakota.getInstance().sendMessage("RNBP");
            }
            else if (code.equals("VNBP")) {
                Dakota.getInstance().sendMessage("RNBN");
            }
            else if (code.equals("VNBN")) {
                Dakota.getInstance().sendMessage("RNBB01");
            }
            else if (code.startsWith("VNBB")) {
                // Reads characters 4 and 5, so VNBB07 leads to a request for channel 8; at 16 the
                // chain ends.
                int channelNumber = util.parseInt(message.substring(4,6));
                if (channelNumber < 16) {
                    ++channelNumber;
                    Dakota.getInstance().sendMessage("RNBB"+zeroPad(channelNumber, 2));
                } else {
                    // The chain is complete, so a later stop keeps donePopulating set and the next
                    // start sends no query.
                    populating = false;
                }
            }
        } else {
            logger.debug("not populating");
        }
    }
}
