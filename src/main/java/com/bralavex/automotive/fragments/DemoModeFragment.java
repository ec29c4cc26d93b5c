/*
 * Screen for switching the device's demo mode: configItems builds an explanatory text, spacers and
 * "on" and "off" buttons, each sending a fixed command through the Dakota singleton. Each start
 * sends RHV, and messageReceived waits for a VHV reply. A value of R hides progress and shows a
 * prompt whose OK pops the screen. Any message that is not VHV, error or not, makes it send RHV
 * again, so the query repeats until VHV arrives. Returning false from sendDemoOffOnBack opts this
 * screen out of the base default.
 */
package com.bralavex.automotive.fragments;

import android.content.DialogInterface;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoModeFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    @Override
    public String getScreenTitle() {
        return "demo mode";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<>(Arrays.asList(
                new TextConfig("test7", "demo mode cycles through the factory preset themes and sweeps the pointers.\n\n" +
                        "to activate demo mode, press 'on'. To exit demo mode, press 'off' or switch key to off."),
                new SpacerConfig("spacer1", 20),
                new ButtonConfig("on", "on", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        Dakota.getInstance().sendMessage("SEVN");
                    }
                }),
                new SpacerConfig("spacer2", 20),
                new ButtonConfig("off","off", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        Dakota.getInstance().sendMessage("SEVF");
                    }
                })
            ));
    }

    @Override
    protected void start() {
        // The VHV answer to this query decides whether the read-only prompt appears, as handled in
        // messageReceived.
        Dakota.getInstance().sendMessage("RHV");
    }

    @Override
    public boolean sendDemoOffOnBack() {
        return false;
    }

    @Override
    public void messageReceived(final String message, final String command, final String value) {
        logger.debug("messageReceived {} {}", message, getScreenTitle());
        if(command.equals("VHV")) {
            // The handler is posted to because the block touches the progress HUD and a dialog,
            // which must run on the main thread.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // Only R brings up the prompt. Other VHV values just clear progress and leave
                    // the buttons usable.
                    if(value.equals("R")) {
                        showPrompt("READ ONLY MODE: TO RUN DEMO MODE, ENTER SYSTEM SETUP BEFORE ACCESSING " +
                                "DEMO MODE THROUGH THE APP.","OK", null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pop();
                            }
                        }, null);
                    }
                }
            });
        }
        else if(message.contains("ERROR")) {
            // Both the error branch and the plain else re-send RHV, so every non-VHV message
            // triggers another query.
            Dakota.getInstance().sendMessage("RHV");
        } else {
            Dakota.getInstance().sendMessage("RHV");
        }
    }


}
