/*
 * Builds the intensity setup screen and, once started, reads the current levels from the device
 * one request at a time. configItems reads the isDeadFaceSystem preference, which
 * LightingMainFragment stores, and uses it to choose the item list. When the flag is true, the
 * list includes the bar gauge sliders. start sends the first request and sets populating.
 * messageReceived then answers each reply with the next request until a reply starting with VLNNB
 * ends the chain, and the flag also chooses which of two request orders is walked.
 */
package com.bralavex.automotive.fragments.setup.lighting;

import android.content.Context;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.SliderConfig;
import com.bralavex.automotive.config.SliderMaxConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightingIntensityFragment extends SetupFragment {

    final private Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    @Override
    public String getScreenTitle() {
        return "intensity";
    }

    private TextConfig dayTimeLabel;
    private SliderMaxConfig dayDisplay, dayBarGauge;
    private TextConfig nightTimeLabel;
    private SliderConfig nightDisplay, nightBarGauge, nightFaceplate, nightNeedle;
    private TextConfig blankLabel;

    /**
     * True from start() until a reply starting with VLNNB arrives. Outside that window, replies
     * reach only the superclass handler and trigger no further requests.
     */
    private boolean populating = false;

    /**
     * Reloaded in every configItems call. messageReceived uses it to pick a request chain, so the
     * chain always matches the list that was last built.
     */
    private boolean deadFacePresent = false;

    @Override
    protected ArrayList<BaseConfig> configItems() {

        // Defaults to true when the preference has never been stored, so the longer layout is
        // shown until LightingMainFragment writes false.
        deadFacePresent = MainActivity.instance.getPreferences(Context.MODE_PRIVATE).getBoolean("isDeadFaceSystem", true);

        dayTimeLabel = new TextConfig("dayTimeLabel", "Day Time");
        dayDisplay = new SliderMaxConfig("daydisplay", "display", 1, 30, 31, 15, "LDDB");
        dayBarGauge = new SliderMaxConfig("daybargauge", "bar gauge", 1, 30, 31, 15, "LDBB");
        nightTimeLabel = new TextConfig("nightTimeLabel", "Night Time");
        nightDisplay = new SliderConfig("nightdisplay", "display", 1, 30, 15, "LNDB");
        nightBarGauge = new SliderConfig("nightbargauge", "bar gauge", 1, 30, 15, "LNBB");
        nightFaceplate = new SliderConfig("nightfaceplate", "faceplate", 1, 30, 15, "LNFB");
        nightNeedle = new SliderConfig("nightneedle", "needle", 1, 30, 15, "LNNB");
        blankLabel = new TextConfig("blanklabel", "");

        // With the flag set, the list has nine items. Without it, both bar gauge sliders are left
        // out, giving seven.
        return deadFacePresent ? new ArrayList<>(Arrays.asList(
                dayTimeLabel,
                dayDisplay,
                dayBarGauge,
                blankLabel,
                nightTimeLabel,
                nightDisplay,
                nightBarGauge,
                nightFaceplate,
                nightNeedle
        )) : new ArrayList<>(Arrays.asList(
                dayTimeLabel,
                dayDisplay,
                blankLabel,
                nightTimeLabel,
                nightDisplay,
                nightFaceplate,
                nightNeedle
        ));
    }

    @Override
    protected void start() {
        // The flag is set before sending, so the very first reply is already treated as part of
        // the chain.
        populating = true;
        Dakota.getInstance().sendMessage("RLDDB");
    }

    @Override
    protected void stop() {
    }

    @Override
    protected String helpText() {
        return "<b>INTENSITY ADJUSTMENT</b>" +
                "<br><br>Use this screen to adjust the various Day Time and Night Time intensity levels." +
                "<br><br>To select the maximum value for Day Time intensities, select the check box on the right." +
                "<br><br>Faceplate and needle intensities are adjustable for Night Time only.";
    }

    @Override
    public void messageReceived(String message, String code, String value) {
        // The superclass sees every message first, whatever the populating state.
        super.messageReceived(message, code, value);

        if (populating) {

            if (deadFacePresent) {
                // Replies are matched by prefix with startsWith, so any value after the leading
                // letters is ignored here. Counting the RLDDB from start(), this chain sends eight
                // requests: RLDDB, RLDBB, RLDFB, RLDNB, RLNBB, RLNDB, RLNFB, RLNNB.
                if (message.startsWith("VLDDB")) {
                    Dakota.getInstance().sendMessage("RLDBB");
                } else if (message.startsWith("VLDBB")) {
                    Dakota.getInstance().sendMessage("RLDFB");
                } else if (message.startsWith("VLDFBN") || message.startsWith("VLDFB")) {
                    Dakota.getInstance().sendMessage("RLDNB");
                } else if (message.startsWith("VLDNB")) {
                    Dakota.getInstance().sendMessage("RLNBB");
                } else if (message.startsWith("VLNBB")) {
                    Dakota.getInstance().sendMessage("RLNDB");
                } else if (message.startsWith("VLNDB")) {
                    Dakota.getInstance().sendMessage("RLNFB");
                } else if (message.startsWith("VLNFB")) {
                    Dakota.getInstance().sendMessage("RLNNB");
                } else if (message.startsWith("VLNNB")) {
                    // Only this reply ends the chain; replies that arrive after it no longer
                    // trigger requests.
                    populating = false;
                }
            } else {
                // This chain sends five requests in all: RLDDB from start(), then RLNDB, RLDNB,
                // RLNFB and RLNNB. It skips both bar gauge reads and the RLDFB read.
                if (message.startsWith("VLDDB")) {
                    Dakota.getInstance().sendMessage("RLNDB");
                } else if (message.startsWith("VLNDB")) {
                    Dakota.getInstance().sendMessage("RLDNB");
                } else if (message.startsWith("VLDNB")) {
                    Dakota.getInstance().sendMessage("RLNFB");
                } else if (message.startsWith("VLNFB")) {
                    Dakota.getInstance().sendMessage("RLNNB");
                } else if (message.startsWith("VLNNB")) {
                    populating = false;
                }
            }
        }
    }
}
