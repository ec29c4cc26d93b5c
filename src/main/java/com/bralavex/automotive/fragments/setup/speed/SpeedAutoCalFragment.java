/*
 * Runs a two-press auto-calibration. The first press of the button sends "SSAN", relabels the
 * button "done" and starts sending "RSA" once a second. The second press sends "SSAF", stops the
 * polling and closes the screen. Any "VSA" messages that arrive show a ppm reading in the last
 * row, which is cleared when the value is "F". The isKPH flag, set by the parent before the items
 * are built, only changes whether the instructions say km or mile.
 */
package com.bralavex.automotive.fragments.setup.speed;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedAutoCalFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * False until the first press, and decides which branch the shared button takes; it is never
     * reset, but the speed setup screen creates a new fragment each time it opens this one.
     */
    private boolean started;
    private Timer updateTimer;
    private TextConfig ppm;
    private boolean isKPH;

    @Override
    public String getScreenTitle() {
        return "speed autocal";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        // Final so the button listener can rewrite this same item's text after the first press.
        final TextConfig instruction;
        if (isKPH) {
            instruction = new TextConfig("instruction", "drive a marked km to calibrate your speedometer. press the start button to begin autocal.");
        } else {
            instruction = new TextConfig("instruction", "drive a marked mile to calibrate your speedometer. press the start button to begin autocal.");
        }

        return new ArrayList<>(
            Arrays.asList(
                instruction,
                new ButtonConfig(
                        "startbutton",
                        "start",
                        new ButtonConfig.ClickListener() {
                            @Override
                            public void onClicked(ButtonConfig config) {
                                if (started) {
                                    Dakota.getInstance().sendMessage("SSAF");
                                    stopUpdating();
                                    // stopUpdating runs before pop so no "RSA" timer outlives the
                                    // screen.
                                    pop();
                                } else {
                                    started = true;

                                    if (isKPH) {
                                        instruction.setText("press done once you've reached the marked km.");
                                    } else {
                                        instruction.setText("press done once you've reached the marked mile.");
                                    }
                                    instruction.update();

                                    config.setTitle("done");
                                    config.update();

                                    // The start message goes out before polling begins, so "SSAN"
                                    // always precedes the first "RSA".
                                    Dakota.getInstance().sendMessage("SSAN");
                                    startUpdating();
                                }
                            }
                        }
                ),
                new TextConfig(
                        "ppm",
                        "ppm",
                        null,
                        new BaseConfig.MessageListener<TextConfig>() {
                            @Override
                            public void onMessage(TextConfig config, String code, String value, String message) {
                                if (code.equals("VSA")) {
                                    // "F" clears the row; any other value is shown with a " ppm"
                                    // suffix, so "2000" becomes "2000 ppm".
                                    if (value.equals("F")) {
                                        config.setText("");
                                    } else {
                                        config.setText(value + " ppm");
                                    }
                                    config.update();
                                }
                            }
                        }
                )
            )
        );
    }

    /**
     * Leaving mid-run cancels polling without sending "SSAF"; with no start override, polling
     * begins only from the button.
     */
    @Override
    protected void stop() {
        stopUpdating();
    }

    public void setIsKPH(boolean value) {
        this.isKPH = value;
    }

    public boolean getIsKPH() {
        return this.isKPH;
    }

    private void startUpdating() {
        updateTimer = new Timer(this.getScreenTitle() + " update timer");
        // The first request is immediate (delay 0), then one every 1000 ms on the timer's own
        // thread.
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Dakota.getInstance().sendMessage("RSA");
            }
        }, 0, 1000);
    }

    private void stopUpdating() {
        // Null before the first press and after a stop, so repeated calls do nothing further.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    protected String helpText() {
        return "<b>SPEED AUTO CAL</b><br><br>" +
               "Auto calibrate speed by driving a marked mile. Drive a known mile with a properly installed sensor and the system will calibrate itself. " +
               "OK to stop or vary vehicle speed; the system is measuring distance traveled only. Do not back up or spin the tires.";
    }
}
