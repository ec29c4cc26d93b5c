/*
 * Top-level menu with five entries, each naming its target fragment by string with an icon. It
 * also probes door-open support: each start stores false under _doorOpenCompatible and sends RXDO,
 * and a VXDO reply stores true. The flag therefore shows whether the latest probe was answered.
 * Other messages are ignored.
 */
package com.bralavex.automotive.fragments;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;

public class MainMenuFragment extends MenuFragment {

    @Override
    public String getScreenTitle() {
        return "main menu";
    }

    @Override
    protected void start() {

        // assume door open is unsupported until the device answers RXDO
        SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("_doorOpenCompatible", false);
        // commit writes synchronously, so false is stored before RXDO goes out and can't overwrite
        // a quick true from the reply.
        editor.commit();

        Dakota.getInstance().sendMessage("RXDO");
    }

    @Override
    protected MenuItem[] menuItems() {

        // Targets are named as strings, and the setup entry carries a subpackage prefix.
        return new MenuItem[] {
            new MenuItem("setup", MenuItemType.Menu, "setup.SetupMenuFragment", R.drawable.setup_icon),
            new MenuItem("realtime\ngauges", MenuItemType.Screen, "RealtimeGaugesFragment", R.drawable.gauge_icon),
            new MenuItem("diagnostics", MenuItemType.Screen, "DiagnosticsFragment", R.drawable.diagnostics_icon),
            new MenuItem("information", MenuItemType.Screen, "InformationFragment", R.drawable.info_icon),
            new MenuItem("demo mode", MenuItemType.Screen, "DemoModeFragment", R.drawable.demo_icon)
        };
    }

    @Override
    public void messageReceived(String message, String command, String value) {

        // the device answered RXDO, so door open is supported
        if(command.equals("VXDO")) {

            // This uses the same activity preferences file as start, so both write the one key.
            SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("_doorOpenCompatible", true);
            editor.commit();
        }

    }
}
