/*
 * Lets the user choose which reading appears in each screen position of each display group,
 * through a chain of requests and replies with the device. On its first start it asks for BIM
 * labels (RBV?) and folds each VBV reply into screenNames; the reply for channel 16 sends RDG?.
 * The VDG? reply gives the group count and the screens per group, builds a group picker plus one
 * placeholder per screen, then fetches group A one screen at a time. Each screen reply replaces
 * its placeholder with a picker and asks for the next screen. Picking a value sends an SDG
 * command, and stop sends SEVF and re-enables BIMManager.
 */
package com.bralavex.automotive.fragments.setup.display;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayGroupFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    @Override
    public String getScreenTitle() {
        return "group set";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        ArrayList<BaseConfig> configItems = new ArrayList<>(Arrays.asList(
            new TextConfig("instruction", "select which group you would like to modify.")
        ));

        return configItems;
    }

    @Override
    protected void start() {
        // BIMManager stays disabled while this screen is open; stop turns it back on.
        BIMManager.getInstance().setDisabled(true);
        showMessage("Loading");

        // Labels are fetched only on the first start of this instance; screenNames keeps them, so
        // later starts go straight to the group query.
        if (!didVBQ) {
            didVBQ = true;
            Dakota.getInstance().sendMessage("RBV?");
        } else {
            Dakota.getInstance().sendMessage("RDG?");
        }
    }

    @Override
    protected void stop() {
        Dakota.getInstance().sendMessage("SEVF");
        BIMManager.getInstance().setDisabled(false);
    }

    private boolean didVBQ;
    private int vbqCount;
    /**
     * Display names for the screen pickers, paired by index with screenValues. Entries 0 to 15
     * stand for BIM channels 1 to 16 and get a label appended when a VBV reply arrives.
     */
    private String[] screenNames = {
        "bim ch1",
        "bim ch2",
        "bim ch3",
        "bim ch4",
        "bim ch5",
        "bim ch6",
        "bim ch7",
        "bim ch8",
        "bim ch9",
        "bim ch10",
        "bim ch11",
        "bim ch12",
        "bim ch13",
        "bim ch14",
        "bim ch15",
        "bim ch16",
        "trans temp",
        "air temp",
        "intake temp",
        "odometer",
        "trip a",
        "trip b",
        "service",
        "range",
        "timer",
        "speed standard",
        "speed alternate",
        "high speed",
        "0-60 time",
        "1/4 mile",
        "1/8 mile",
        "tach digital",
        "tach bar",
        "high rpm",
        "water",
        "oil",
        "volt",
        "fuel",
        "gear",
        "clock",
    };
    /**
     * Ids sent to and read from the device; entry i is i written with two digits, so its 40
     * entries match the 40 names one to one.
     */
    private String[] screenValues = {
            "00",
            "01",
            "02",
            "03",
            "04",
            "05",
            "06",
            "07",
            "08",
            "09",
            "10",
            "11",
            "12",
            "13",
            "14",
            "15",
            "16",
            "17",
            "18",
            "19",
            "20",
            "21",
            "22",
            "23",
            "24",
            "25",
            "26",
            "27",
            "28",
            "29",
            "30",
            "31",
            "32",
            "33",
            "34",
            "35",
            "36",
            "37",
            "38",
            "39",
    };

    // screens
    private int screensToGet;

    /**
     * Screen positions per group, taken from the digits after the group letter in the VDG? reply.
     */
    private int maxScreen;
    private int numGroups;
    /**
     * Group whose screens are being fetched; screen replies for any other group are dropped.
     */
    private String currentGroup;

    @Override
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);

        // Each message is handed to handleMessage on the main thread, so all list edits and reload
        // calls run there in arrival order.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(message, code, value);
            }
        });
    }

    public void handleMessage(String message, String code, String value) {
        if (code.startsWith("VBV")) {
            // a bim label is reporting in; a label of NONE keeps the default name
            int channel = util.parseInt(message.substring(3, 5));
            if (!value.equals("NONE")) {
                int labelId = util.parseInt(value.substring(0, 2));
                // Channel n writes entry n - 1, so channel 3 renames screenNames[2]; channel 0 is
                // skipped so the index stays in range.
                if (channel > 0)
                    screenNames[channel - 1] = String.format("bim ch%d %s", channel, BIMManager.getInstance().textForLabelId(labelId));
            }
            // The channel 16 reply counts as the last label and starts the group query.
            if (channel >= 16) {
                Dakota.getInstance().sendMessage("RDG?");
            }
        }
        else if (code.equals("VDG?")) {
            // This exact VDG? check must stay ahead of the startsWith("VDG") branch below, or the
            // group count reply would be parsed as a screen report.
            hideProgress();
            // this gives us the max screen value
            String maxGroup = value.substring(0, 1);
            // A value of C4 gives group letter C and maxScreen 4.
            maxScreen = util.parseInt(value.substring(1));

            // Letters A to E give one to five groups; any other letter leaves numGroups at its
            // previous value.
            if (maxGroup.equals("A")) {
                numGroups = 1;
            } else if (maxGroup.equals("B")) {
                numGroups = 2;
            } else if (maxGroup.equals("C")) {
                numGroups = 3;
            } else if (maxGroup.equals("D")) {
                numGroups = 4;
            } else if (maxGroup.equals("E")) {
                numGroups = 5;
            }

            ArrayList<String> groups = new ArrayList<>();
            for (int i = 0; i < numGroups; i++) {
                // Adding i to 'A' yields the letters in order, so three groups give A, B and C.
                // The same list serves as both values and labels.
                groups.add(String.format("%c", 'A' + i));
            }

            StringPickerConfig groupSettings = new StringPickerConfig(
                "group",
                "group",
                    groups.toArray(new String[0]),
                    groups.toArray(new String[0]),
                0,
                new StringPickerConfig.ChangeListener() {
                    @Override
                    public void onChanged(StringPickerConfig config, int index, String value) {
                        getScreensForGroup(value);
                    }
                },
                null
            );

            // configItems here is the inherited list, not the method of the same name.
            configItems.add(groupSettings);

            // One spacer per screen reserves a slot that the screen reply for that position later
            // replaces in place.
            for (int i = 0; i < maxScreen; i++) {
                configItems.add(new SpacerConfig("", 1));
            }


            // force a reload
            reload();

            // Group A is fetched first to match the picker's starting index of 0.
            getScreensForGroup("A");
        }
        else if (message.startsWith("VDG")) {
            // Replies for a group no longer chosen are dropped, which ends that group's chain.
            if (!message.substring(3, 4).equals(currentGroup)) {
                return;
            }
            // Counts down from maxScreen; with maxScreen 4 the fourth reply brings it to 0 and
            // ends the chain.
            screensToGet--;

            // message carries group letter, screen position, then screen id

            String group = message.substring(3, 4);
            // The position is a single character, so only positions 0 to 9 can be read here.
            final int screenNum = util.parseInt(message.substring(4, 5));

            String screenId = message.substring(5);
            final int valueIndex = Arrays.asList(screenValues).indexOf(screenId);

            // Prefix the listener below uses to pick out later reports for this same group and
            // screen.
            final String valueCommand = String.format("VDG%s%d", group, screenNum);

            StringPickerConfig groupSettings = new StringPickerConfig(
                    "screen" + screenNum,
                    "s" + screenNum,
                    screenValues,
                    screenNames,
                    valueIndex,
                    new StringPickerConfig.ChangeListener() {
                        @Override
                        public void onChanged(StringPickerConfig config, int index, String value) {
                            // value is the chosen screenValues entry, so choosing oil for screen 2
                            // of group B sends SDGB235.
                            Dakota.getInstance().sendMessage(String.format("SDG%s%d%s", group, screenNum, value));
                        }
                    },
                    new BaseConfig.MessageListener<StringPickerConfig> () {
                        @Override
                        public void onMessage(StringPickerConfig config, String code, String value, String message) {
                            // Later matching reports move the picker to the reported screen id,
                            // which keeps it in step with the device.
                            if (message.startsWith(valueCommand)) {
                                String screenId = message.substring(5);
                                int valueIndex = Arrays.asList(screenValues).indexOf(screenId);
                                config.setCurrentIndex(valueIndex);
                            }
                        }
                    }
                    );

            // The instruction and the group picker sit ahead of the placeholders, so screen n
            // replaces index n + 1 and screen 1 lands at index 2.
            configItems.set(screenNum + 1, groupSettings);

            if (screensToGet <= 0) {
                hideProgress();
            } else {
                // The next screen is requested only after this reply, so requests for one group
                // never overlap.
                Dakota.getInstance().sendMessage(String.format("RDG%s%d", group, screenNum + 1));
            }

            // Reloading after each reply shows the screens as they arrive.
            reload();
        }
    }

    private void getScreensForGroup(String group) {
        // The count is reset on every group change, so switching groups partway through restarts
        // the chain from screen 1, for the new group only.
        screensToGet = maxScreen;
        currentGroup = group;
        // The chain always starts at screen 1, and each reply asks for the following screen.
        Dakota.getInstance().sendMessage(String.format("RDG%s1", group));
    }
}
