/*
 * Keeps up to three colour sets in MainActivity's private preferences, one comma-joined string per
 * slot, and rebuilds the config list from those preferences each time it is populated. Save writes
 * to the first empty slot, delete removes a slot's key, and both then call repopulate so the list
 * matches what is stored. Each occupied slot gets a spacer, a label, a load button and a delete
 * button. Load passes that slot's seven ids to the listener and pops the screen.
 */
package com.bralavex.automotive.fragments.setup.lighting;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;

/**
 * Saves the customize screen's colour ids as a custom theme in the app's preferences, lists the
 * saved themes, and loads or deletes one. At most three themes are kept. The caller sets the ids
 * and the listener before pushing this screen; loading hands the stored ids to the listener and
 * returns to the caller.
 */
public class LightingSaveFragment extends SetupFragment {

    /**
     * Slots are numbered 1 to MAX_THEMES, and both configItems and save loop over that range.
     */
    private static final int MAX_THEMES = 3;
    /**
     * The slot number is appended to form the key, so slot 2 is stored under "customTheme2".
     */
    private static final String PREF_THEME = "customTheme";

    public interface Listener {
        /**
         * Receives the ids in the order they were stored.
         */
        void loaded(int number, int needle, int gauge, int label, int grid, int barGauge, int barWarn);
    }

    /**
     * Read only when save is pressed, so the stored theme holds whatever values these fields have
     * at that moment.
     */
    public int number, needle, gauge, label, grid, barGauge, barWarn;
    public Listener listener;

    @Override
    public String getScreenTitle() {
        return "custom themes";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        ArrayList<BaseConfig> configs = new ArrayList<>();
        configs.add(new TextConfig("instruction", "save the current colors as a custom theme, or load or delete a saved theme. up to three themes can be saved."));
        configs.add(new ButtonConfig("save", "save", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {
                save();
            }
        }));

        // Empty slots are skipped, and the labels keep their slot numbers: with only slots 2 and 3
        // filled, the list shows "custom theme 2" and "custom theme 3".
        for (int slot = 1; slot <= MAX_THEMES; slot++) {
            final int[] ids = load(slot);
            if (ids == null) {
                continue;
            }
            // A final copy of the loop variable lets the anonymous listener capture it. ids is
            // captured the same way, so load hands over the values read when the list was built.
            final int themeSlot = slot;
            configs.add(new SpacerConfig("spacer" + slot, 15));
            configs.add(new TextConfig("theme" + slot, "custom theme " + slot));
            configs.add(new ButtonConfig("load" + slot, "load", new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config) {
                    if (listener != null) {
                        listener.loaded(ids[0], ids[1], ids[2], ids[3], ids[4], ids[5], ids[6]);
                    }
                    // The screen is popped even when no listener is set.
                    pop();
                }
            }));
            configs.add(new ButtonConfig("delete" + slot, "delete", new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config) {
                    // commit writes before it returns, so the rebuild in repopulate reads
                    // preferences without this slot.
                    preferences().edit().remove(PREF_THEME + themeSlot).commit();
                    repopulate();
                }
            }));
        }
        return configs;
    }

    @Override
    protected String helpText() {
        return "<b>CUSTOM THEMES</b>" +
                "<br><br><b>Save:</b><br>Save the current color palette as a custom theme in the app. There can be up to three custom themes saved within the app. If there are already three saved themes, delete one, then press save." +
                "<br><br><b>Load:</b><br>Load a saved theme and save it to the system." +
                "<br><br><b>Delete:</b><br>Remove a saved theme from the app.";
    }

    private void save() {
        // The first empty slot wins: with slots 1 and 3 filled, a save goes to slot 2.
        for (int slot = 1; slot <= MAX_THEMES; slot++) {
            if (load(slot) == null) {
                // Stored as seven comma-joined ids in listener order, for example "1,2,3,4,5,6,7".
                preferences().edit().putString(PREF_THEME + slot,
                        number + "," + needle + "," + gauge + "," + label + "," + grid + "," + barGauge + "," + barWarn).commit();
                repopulate();
                return;
            }
        }
        // Reached only when every slot holds a theme. Nothing is written in that case.
        showPrompt("There are already three saved themes. Delete one, then press save.", "OK", null, null, null);
    }

    /**
     * The ids stored in a slot, in the order number, needle, gauge, label, grid, bar gauge, bar
     * warn, or null when the slot is empty.
     */
    private int[] load(int slot) {
        String stored = preferences().getString(PREF_THEME + slot, null);
        if (stored == null) {
            return null;
        }
        // The array is as long as the stored part count. util.parseInt trims each part and gives 0
        // for any part that is not a number.
        String[] parts = stored.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = util.parseInt(parts[i]);
        }
        return ids;
    }

    private SharedPreferences preferences() {
        // This is the activity-scoped private preference file, so every instance of this screen
        // sees the same saved themes.
        return MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
    }
}
