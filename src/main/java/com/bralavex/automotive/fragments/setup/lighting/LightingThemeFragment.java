/*
 * Builds a day/night/both switch, a picker of preset numbers "00" to "99" and a save button that
 * sends the chosen preset. On start it requests the day preset. The VLPD reply stores dayTheme and
 * only then requests the night preset, whose VLPN reply stores nightTheme, so the two reads run
 * one after the other. Every reply and every switch change goes through showTheme to move the
 * picker. Replies are handled by posting to mainThreadHandler, so the fields and the picker are
 * changed on the main thread.
 */
package com.bralavex.automotive.fragments.setup.lighting;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.config.Switch3Config;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks one of the instrument's preset themes for day, night or both. The current day and night
 * presets are read with RLPD and RLPN; nothing is written until save sends SLPD, SLPN or SLPB with
 * the two-digit preset number.
 */
public class LightingThemeFragment extends SetupFragment {

    private StringPickerConfig themePicker;
    private Switch3Config modeSwitch;
    /**
     * These stay 0 until the replies arrive, so the picker starts at "00".
     */
    private int dayTheme, nightTheme;

    @Override
    public String getScreenTitle() {
        return "theme";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        // Entry i is i padded to two digits, for example index 7 shows "07", so the picker index
        // can be sent directly as the preset number.
        String[] themes = new String[100];
        for (int i = 0; i < themes.length; i++) {
            themes[i] = zeroPad(i, 2);
        }
        themePicker = new StringPickerConfig("theme", "preset", themes, themes.clone(), 0);
        // Left (day) starts selected. The change listener only shows the stored preset for the new
        // mode and sends nothing.
        modeSwitch = new Switch3Config("mode", "", "day", "D", "night", "N", "both", "B", Switch3Config.Value.Left,
                new Switch3Config.ChangeListener() {
                    @Override
                    public void onChanged(Switch3Config config, Switch3Config.Value value) {
                        showTheme();
                    }
                });
        return new ArrayList<BaseConfig>(Arrays.asList(
                new TextConfig("instruction", "select a preset theme and whether it is for day, night or both, then press save. theme 00 is the factory theme."),
                modeSwitch,
                themePicker,
                new ButtonConfig("save", "save", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        // Left gives D, Mid gives N and anything else gives B. For example, both
                        // with preset 12 sends "SLPB12".
                        String mode = modeSwitch.getValue() == Switch3Config.Value.Left ? "D"
                                : modeSwitch.getValue() == Switch3Config.Value.Mid ? "N" : "B";
                        Dakota.getInstance().sendMessage("SLP" + mode + zeroPad(themePicker.getCurrentIndex(), 2));
                    }
                })
        ));
    }

    @Override
    protected void start() {
        // Only the day read starts here. The night read is sent when the VLPD reply is handled.
        Dakota.getInstance().sendMessage("RLPD");
    }

    @Override
    protected String helpText() {
        return "<b>THEME</b>" +
                "<br><br><b>Mode:</b><br>Select whether the theme will be used for day, night mode or both." +
                "<br><br><b>Preset:</b><br>Scroll through the preset themes. Theme 00 is the factory theme." +
                "<br><br><b>Save:</b><br>Press to save the theme to the system. Press 'Back' to exit without saving.";
    }

    /** Shows the instrument's preset for the chosen mode; both shows the day preset. */
    private void showTheme() {
        // Only Mid shows nightTheme. Both Left and Right show dayTheme.
        themePicker.setCurrentIndex(modeSwitch.getValue() == Switch3Config.Value.Mid ? nightTheme : dayTheme);
        themePicker.update();
    }

    @Override
    public void messageReceived(String message, final String code, final String value) {
        // The superclass runs first, on the calling thread, before the post.
        super.messageReceived(message, code, value);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code.equals("VLPD")) {
                    // A reply of "05" gives 5, and a non-numeric reply gives 0, which moves the
                    // picker to "00".
                    dayTheme = util.parseInt(value);
                    showTheme();
                    // The night request is chained after the day reply, so the two requests never
                    // overlap. If VLPD never arrives, the night preset is not read.
                    Dakota.getInstance().sendMessage("RLPN");
                } else if (code.equals("VLPN")) {
                    nightTheme = util.parseInt(value);
                    showTheme();
                }
            }
        });
    }
}
