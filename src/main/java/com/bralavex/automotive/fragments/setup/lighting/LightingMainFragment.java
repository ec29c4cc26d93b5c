/*
 * Builds the main lighting setup screen and keeps its switches and sliders in step with replies
 * from the device. configItems stores false for isDeadFaceSystem and reads isRtxSystem to choose
 * the item list. start then sends RLNFB, and messageReceived answers each reply with the next
 * request. On the rtx path, the chain ends by storing whether the dead face is present, for
 * LightingIntensityFragment and the customize button. messageReceived also runs a factory reset in
 * two phases: resetPressed covers the prompt after RHV, and resetting covers the set messages
 * until a VLPB reply restarts the reads.
 */
package com.bralavex.automotive.fragments.setup.lighting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.SliderConfig;
import com.bralavex.automotive.config.Switch3Config;
import com.bralavex.automotive.config.SwitchConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightingMainFragment extends SetupFragment {

    final private Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    @Override
    public String getScreenTitle() {
        return "lighting";
    }

    private ButtonConfig themeButton;
    private ButtonConfig customizeButton;
    private SwitchConfig daylightButton;
    private SliderConfig nightlightSlider;
    private ButtonConfig resetButton;
    private ButtonConfig intensityButton;
    private TextConfig themeListLabel;
    private Switch3Config themeListSwitch;
    private TextConfig blankLabel;

    /**
     * Set when the reset is confirmed and cleared by the VLPB reply. While it is set, replies
     * drive the reset messages instead of the read chain.
     */
    private boolean resetting = false;
    /**
     * Set by the reset button. It is cleared by either answer to the confirm prompt, or by the
     * read-only prompt's OK. While it is set, messageReceived acts only on a VHV reply.
     */
    private boolean resetPressed = false;

    /**
     * Set to false on every configItems call. It becomes true only after a VLDBC reply whose value
     * is not NA, and it chooses which customize screen opens.
     */
    private boolean deadFacePresent = false;
    /**
     * Loaded in configItems with a default of true. It chooses the item list, the help text and
     * which read chain messageReceived follows.
     */
    private boolean rtxSystem = true;

    @Override
    protected ArrayList<BaseConfig> configItems() {

        // The false value is saved before any reply arrives, so the intensity screen builds the
        // shorter list unless a later VLDBC reply stores true.
        deadFacePresent = false;

        SharedPreferences settings = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("isDeadFaceSystem", false);
        editor.commit();

        // A preference that was never stored counts as an rtx system.
        rtxSystem = MainActivity.instance.getPreferences(Context.MODE_PRIVATE).getBoolean("isRtxSystem", true);

        themeButton = new ButtonConfig("themebutton", "theme", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {
                push("lighting.LightingThemeFragment");
            }
        });

        customizeButton = new ButtonConfig("customizebutton", "customize", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {

                // The flag is read at click time, so the choice follows the most recent VLDBC
                // reply handled since configItems last ran.
                if (deadFacePresent) {
                    push("lighting.LightingCustomWithBarsFragment");
                } else {
                    push("lighting.LightingCustomFragment");
                }
            }
        });

        // Turning the switch on sends SLDABN and turning it off sends SLDABF. Its displayed state
        // is set separately by the message listener from replies.
        daylightButton = new SwitchConfig("daylight", "day light", "on", "N", "off", "F", true, new SwitchConfig.ChangeListener() {
            @Override
            public void onChanged(SwitchConfig config, boolean value) {

                if (value) {
                    Dakota.getInstance().sendMessage("SLDABN");
                } else {
                    Dakota.getInstance().sendMessage("SLDABF");
                }
            }
        }, new BaseConfig.MessageListener<SwitchConfig>() {
            @Override
            public void onMessage(SwitchConfig config, String code, String value, String message) {
                // Only these two codes move the switch: level 0 turns it off and level 30 turns it
                // on. Any level in between leaves the state as it was. update() still runs in
                // every case, so a level of 12 keeps the current state and only refreshes the
                // view.
                if (code.equals("VLDFB") || code.equals("VLDFBN")) {
                    int level = util.parseInt(value);
                    if (level == 0) {
                        config.setOn(false);
                    } else if (level == 30) {
                        config.setOn(true);
                    }
                    config.update();
                }
            }
        });

        // The change listener sends nothing. The slider's value is set from the value of each
        // VLNDB reply.
        nightlightSlider = new SliderConfig("nightlight", "night light", 0, 30, 15, "LNAB", new SliderConfig.ChangeListener() {
            @Override
            public void onChanged(SliderConfig config, int value) {
                // Do nothing.
            }
        }, new BaseConfig.MessageListener<SliderConfig>() {
            @Override
            public void onMessage(SliderConfig config, String code, String value, String message) {
                if (code.equals("VLNDB")) {
                    config.setCurrentValue(util.parseInt(value));
                    config.update();
                }
            }
        });

        intensityButton = new ButtonConfig("intensity button", "intensity", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {
                push("lighting.LightingIntensityFragment");
            }
        });

        themeListLabel = new TextConfig("themelistlabel", "needle theme list");
        // The left, middle and right positions send SLPOA, SLPOF and SLPOO. These are the same
        // letters A, F and O that the message listener below maps back to positions.
        themeListSwitch = new Switch3Config("themelist", "", "auto", "A", "white", "F", "orange", "O", Switch3Config.Value.Mid, new Switch3Config.ChangeListener() {
            @Override
            public void onChanged(Switch3Config config, Switch3Config.Value newValue) {
                switch (newValue) {
                    case Left:
                        Dakota.getInstance().sendMessage("SLPOA");
                        break;
                    case Mid:
                        Dakota.getInstance().sendMessage("SLPOF");
                        break;
                    case Right:
                        Dakota.getInstance().sendMessage("SLPOO");
                        break;
                }
                // reload() runs after every change, whichever of the three messages was sent.
                reload();
            }
        }, new BaseConfig.MessageListener<Switch3Config>() {
            @Override
            public void onMessage(Switch3Config config, String code, String value, String message) {
                if (code.equals("VLPO")) {
                    // Only the first character of the value is checked. An empty value would
                    // throw, and any letter other than A, F or O is ignored.
                    if (value.charAt(0) == 'A') {
                        config.setValue(Switch3Config.Value.Left);
                    } else if (value.charAt(0) == 'F') {
                        config.setValue(Switch3Config.Value.Mid);
                    } else if (value.charAt(0) == 'O') {
                        config.setValue(Switch3Config.Value.Right);
                    }
                }
            }
        });

        resetButton = new ButtonConfig("reset", "factory settings", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {
                // The flag is set before RHV goes out, so the VHV reply is routed to the prompt
                // branch of messageReceived.
                resetPressed = true;
                Dakota.getInstance().sendMessage("RHV");
            }
        });

        blankLabel = new TextConfig("blanklabel", "");

        // The rtx list has ten entries and adds the same blank label instance twice. The other
        // list has six entries and leaves out the needle theme label and switch.
        return rtxSystem ? new ArrayList<>(Arrays.asList(
                themeButton,
                customizeButton,
                daylightButton,
                nightlightSlider,
                intensityButton,
                blankLabel,
                themeListLabel,
                themeListSwitch,
                blankLabel,
                resetButton
        )) : new ArrayList<>(Arrays.asList(
                themeButton,
                customizeButton,
                daylightButton,
                nightlightSlider,
                intensityButton,
                resetButton
        ));
    }

    @Override
    protected void start() {
        // Starts the read chain. Each reply handled in messageReceived sends the next request.
        Dakota.getInstance().sendMessage("RLNFB");
    }

    @Override
    protected void stop() {
    }

    @Override
    protected String helpText() {

        // The two texts are the same except that the rtx text adds the needle theme list
        // paragraph.
        return rtxSystem ? "<b>LIGHTING SETUP</b>" +
                "<br><br><b>Theme:</b><br>Enter to personalize color settings using a list of preset color themes. Scroll through the various preset and custom themes. Select whether theme will be used for day, night mode or both. Press save to 'Save' to save changes or press 'Back' to exit without saving." +
                "<br><br><b>Customize:</b><br>Enter to create a custom color palette, adjust the various slides to customize the system. Select whether custom color palette will be used for day, night mode or both. The custom color palette can be saved as a custom theme in the app for future use or save it to the system for current use only. Press save to save changes or press back to exit without saving. Press Save/Load save as a custom theme. There can be up to three custom themes saved within the app. If there are already three saved themes, delete one, then press save." +
                "<br><br><b>Day light:</b><br>Select whether backlighting will be on or off during the Day Time. Changing this will modify all previously set Day Time intensities in the Intensity Menu." +
                "<br><br><b>Night light:</b><br>Set the Intensity of Night Time backlighting. Changing this will modify all previously set Night Time intensities in the Intensity Menu." +
                "<br><br><b>Intensity:</b><br>Enter to adjust individual lighting intensities." +
                "<br><br><b>Needle Theme List:</b><br>Select which themes are available based on needle color. Selecting <i>AUTO</i> allows the system to automatically determine which needle colors are in the system. Selecting <i>WHITE</i> forces the system to use themes based on white needles. Selecting <i>ORANGE</i> forces the system to use themes based on orange needles. " +
                "<br><br><b>Reset to factory settings</b>: Reset all system palette settings to default."

                : "<b>LIGHTING SETUP</b>" +
                "<br><br><b>Theme:</b><br>Enter to personalize color settings using a list of preset color themes. Scroll through the various preset and custom themes. Select whether theme will be used for day, night mode or both. Press save to 'Save' to save changes or press 'Back' to exit without saving." +
                "<br><br><b>Customize:</b><br>Enter to create a custom color palette, adjust the various slides to customize the system. Select whether custom color palette will be used for day, night mode or both. The custom color palette can be saved as a custom theme in the app for future use or save it to the system for current use only. Press save to save changes or press back to exit without saving. Press Save/Load save as a custom theme. There can be up to three custom themes saved within the app. If there are already three saved themes, delete one, then press save." +
                "<br><br><b>Day light:</b><br>Select whether backlighting will be on or off during the Day Time. Changing this will modify all previously set Day Time intensities in the Intensity Menu." +
                "<br><br><b>Night light:</b><br>Set the Intensity of Night Time backlighting. Changing this will modify all previously set Night Time intensities in the Intensity Menu." +
                "<br><br><b>Intensity:</b><br>Enter to adjust individual lighting intensities." +
                "<br><br><b>Reset to factory settings</b>: Reset all system palette settings to default.";
    }

    @Override
    public void messageReceived(String message, String code, final String value) {
        // The superclass is called first on every message, before any of the state branches below.
        super.messageReceived(message, code, value);

        // resetPressed is tested before resetting and before the read chains, so while it is set
        // every reply other than VHV is ignored by this method.
        if (resetPressed) {
            if (code.equals("VHV")) {
                // Dialogs and the progress indicator are handled through mainThreadHandler,
                // because Android views and dialogs must be touched on the main thread.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // "R" means read-only mode. Leaving pops every screen and clears
                        // resetPressed. Either answer to the other prompt clears it too.
                        if (value.equals("R")) {
                            showPrompt("READ ONLY MODE: TO MODIFY SETTINGS, ENTER SYSTEM SETUP BEFORE ACCESSING SETUP THROUGH THE APP.", "OK", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.instance.popAll();
                                    resetPressed = false;
                                }
                            }, null);
                        } else {
                            showOkCancelPrompt("Do you really want to reset?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // resetting is set before resetPressed is cleared, so the
                                    // reset replies land in the resetting branch. The four set
                                    // messages then go out at once: the first is the SLDABF that
                                    // the day light switch sends for off, and the last is the
                                    // SLPOA that the theme switch sends for auto.
                                    resetting = true;
                                    resetPressed = false;
                                    showProgress("Resetting");
                                    Dakota.getInstance().sendMessage("SLDABF");
                                    Dakota.getInstance().sendMessage("SLNAB15");
                                    Dakota.getInstance().sendMessage("SLPB00");
                                    Dakota.getInstance().sendMessage("SLPOA");
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    resetPressed = false;
                                }
                            });
                        }
                    }
                });
            }
        } else if (resetting) {
            // During the reset, some replies re-send part of it. A VLDFBN code or a message
            // starting with VLDFB00 sends SLNAB15 again, VLNFB sends SLPB00 again, and VLPB ends
            // the reset. Other replies are ignored while resetting is set.
            if (code.equals("VLDFBN") || message.startsWith("VLDFB00")) {
                Dakota.getInstance().sendMessage("SLNAB15");
            } else if (code.equals("VLNFB")) {
                Dakota.getInstance().sendMessage("SLPB00");
            } else if (code.equals("VLPB")) {
                resetting = false;
                hideProgress();
                // start() sends RLNFB again, so the read chain runs afresh and refreshes the
                // screen after the reset.
                this.start();
            }
        } else if(rtxSystem){

            // Counting RLNFB from start(), the rtx chain sends five requests: RLNFB, RLNDB, RLPO,
            // RLDBC and RLDFB. No branch here answers the VLDFB reply, so the chain stops after
            // it.
            if (code.equals("VLNFB")) {
                Dakota.getInstance().sendMessage("RLNDB");
            } else if (code.equals("VLNDB")) {
                Dakota.getInstance().sendMessage("RLPO");
            } else if (code.equals("VLPO")) {
                Dakota.getInstance().sendMessage("RLDBC");
            } else if (code.equals("VLDBC")) {

                // An NA value stores false and any other value stores true. The stored flag is
                // what LightingIntensityFragment reads when it next builds its list.
                if (value.equals("NA")) {
                    deadFacePresent = false;
                    SharedPreferences settings = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isDeadFaceSystem", false);
                    editor.commit();
                } else {
                    deadFacePresent = true;
                    SharedPreferences settings = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isDeadFaceSystem", true);
                    editor.commit();
                }
                // This request is sent whichever way the flag was stored.
                Dakota.getInstance().sendMessage("RLDFB");
            }
        } else {
            // On the non-rtx path, every reply, whatever its code, sets the flag to false and
            // saves it again before the checks below.
            deadFacePresent = false;
            SharedPreferences settings = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isDeadFaceSystem", false);
            editor.commit();

            // The non-rtx chain sends three requests: RLNFB, RLNDB and RLDFB. It skips the needle
            // theme read and the VLDBC read.
            if (code.equals("VLNFB")) {
                Dakota.getInstance().sendMessage("RLNDB");
            } else if (code.equals("VLNDB")) {
                Dakota.getInstance().sendMessage("RLDFB");
            }
        }
    }
}
