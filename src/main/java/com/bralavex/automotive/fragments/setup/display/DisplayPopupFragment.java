/*
 * Sets where info or warning popups appear, depending on mode, with a location picker tied to DM
 * or DW. start asks for the group count (RDG?). The VDG? reply sets maxScreen, rebuilds the items
 * so the picker runs from 1 to that value, then reads the current location with RDM or RDW.
 */
package com.bralavex.automotive.fragments.setup.display;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.IntPickerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayPopupFragment extends SetupFragment {

	private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

	public enum DisplayPopupMode {
		Info,
		Warning,
	}

	/**
	 * Set before the screen is shown; any value other than Warning, null included, behaves as
	 * info.
	 */
	public DisplayPopupMode mode;

	@Override
	public String getScreenTitle() {
		if (mode == DisplayPopupMode.Warning) {
			return "warn popup";
		}

		return "info popup";
	}

	/**
	 * Upper bound of the location picker until the VDG? reply replaces it.
	 */
	private int maxScreen = 8;

	@Override
	protected ArrayList<BaseConfig> configItems() {
		String instr = "";
		if(mode == DisplayPopupMode.Warning) {
			instr = "press to select where you would like warn screens to popup while in a group menu screen.";
		} else {
			instr = "press to select where you would like info screens to popup while in a group menu screen.";
		}
		ArrayList<BaseConfig> configItems =
		new ArrayList<>(Arrays.asList(
			new TextConfig("instrucation", instr),
			new IntPickerConfig("location", "location", 1, maxScreen, 1, 0, "", 1.0f, (mode == DisplayPopupMode.Warning) ?  "DW" : "DM")
		));
		return configItems;
	}

	@Override
	protected void start() {
		Dakota.getInstance().sendMessage("RDG?");
	}

	@Override
	protected void stop() {

	}

	@Override
	public void messageReceived(String message, String code, String value) {
		super.messageReceived(message, code, value);
		if (code.equals("VDG?")) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Takes the digits after the group letter, so a value of D4 sets maxScreen to
					// 4.
					maxScreen = util.parseInt(value.substring(1));
					// The items are rebuilt before the location read, so the picker already has
					// the new range when that read is sent.
					repopulate();

					if (mode == DisplayPopupMode.Warning) {
						Dakota.getInstance().sendMessage("RDW");
					} else {
						Dakota.getInstance().sendMessage("RDM");
					}
				}
			});
		}
	}
}
