/*
 * Builds the warn-output setup screen: switches that choose which warnings drive the output, with
 * fixed warnings first and then one row per BIM channel. It uses the same two-flag sequence as the
 * buzzer screen, but with NO command codes. The first start disables BIMManager and queries
 * channels with RBV?. VBV replies add rows, and after channel 16 the screen reloads. It then reads
 * every switch through a reply-driven chain from RNOV to RNOB16.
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

public class WarnOutputSetFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Makes the channel query a once-only step; it is reset only when stop interrupts a running
     * chain.
     */
    private boolean donePopulating;
    /**
     * Guards messageReceived; it stays true until the VNOB reply for channel 16 arrives.
     */
    private boolean populating;

    public String getScreenTitle() {
        return "warn output set";
    }


    /**
     * Default rows: an instruction line and the seven fixed output switches, each with its own NO
     * command code.
     */
    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<>(Arrays.asList(
                new TextConfig("instruction", "select which output you would like to set."),
                new SwitchConfig("volt", "volt", "on", "N", "off", "F", true, "NOV"),
                new SwitchConfig("oil", "oil", "on", "N", "off", "F", true, "NOO"),
                new SwitchConfig("rpm", "rpm", "on", "N", "off", "F", true, "NOT"),
                new SwitchConfig("water", "water", "on", "N", "off", "F", true, "NOW"),
                new SwitchConfig("fuel", "fuel", "on", "N", "off", "F", true, "NOF"),
                new SwitchConfig("extra+", "extra+", "on", "N", "off", "F", true, "NOP"),
                new SwitchConfig("extra-", "extra-", "on", "N", "off", "F", true, "NON")
        ));
    }


    /**
     * BIMManager is disabled here and re-enabled in stop.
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
     * Every reply reaches the superclass first; only replies during populating drive the chain.
     */
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);
        logger.debug("code: {}  value: {}", code, value);

        if (populating) {
            if (code.startsWith("VBV")) {
                // Characters 3 and 4 of the message give the channel, so VBV12 yields 12; zero or
                // negative channels add nothing.
                int channelNumber = util.parseInt(message.substring(3,5));
                logger.debug("channel: {}", channelNumber);
                if (channelNumber > 0) {
                    String labelStr = "NONE";
                    // Values other than NONE carry a two-digit label id at the start, which
                    // BIMManager turns into the label text.
                    if (!value.equals("NONE")) {
                        int labelId = util.parseInt(value.substring(0, 2));
                        labelStr = BIMManager.getInstance().textForLabelId(labelId);
                    }
                    String name = String.format("BIM %02d %s", channelNumber, labelStr);
                    // Channel 12 gives row BIM 12 plus label and command NOB12.
                    String command = String.format("NOB%02d", channelNumber);
                    SwitchConfig sw = new SwitchConfig(name, name, "on", "N", "off", "F", true, command);
                    configItems.add(sw);
                    logger.debug("added {}", name);

                    // received 16 items - populate UI
                    if (channelNumber >= 16) {
                        // Reloading and the RNOV request are posted together, so switch values are
                        // requested only once the channel rows are in the list.
                        mainThreadHandler.post(new Runnable() {
                            @Override public void run() {
                                logger.debug("repopulating");
                                reload();
                                Dakota.getInstance().sendMessage("RNOV");
                            }
                        });
                    }
                }
            }
            else if (code.equals("VNOV")) {
                Dakota.getInstance().sendMessage("RNOO");
            }
            else if (code.equals("VNOO")) {
                Dakota.getInstance().sendMessage("RNOT");
            }
            else if (code.equals("VNOT")) {
                Dakota.getInstance().sendMessage("RNOW");
            }
            else if (code.equals("VNOW")) {
                Dakota.getInstance().sendMessage("RNOF");
            }
            else if (code.equals("VNOF")) {
                Dakota.getInstance().sendMessage("RNOP");
            }
            else if (code.equals("VNOP")) {
                Dakota.getInstance().sendMessage("RNON");
            }
            else if (code.equals("VNON")) {
                // The last fixed switch hands over to the channel switches, beginning with channel
                // 01.
                Dakota.getInstance().sendMessage("RNOB01");
            }
            else if (code.startsWith("VNOB")) {
                // Characters 4 and 5 hold the channel, so VNOB15 requests channel 16; the reply
                // for 16 ends the chain.
                int channelNumber = util.parseInt(message.substring(4,6));
                if (channelNumber < 16) {
                    ++channelNumber;
                    Dakota.getInstance().sendMessage("RNOB"+zeroPad(channelNumber, 2));
                } else {
                    // Leaves donePopulating set, so later starts skip the query and keep the
                    // existing rows.
                    populating = false;
                }
            }
        } else {
            logger.debug("not populating");
        }
    }
}
