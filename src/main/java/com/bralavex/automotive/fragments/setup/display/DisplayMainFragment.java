/*
 * Main display setup menu. Buttons open the info popup, warn popup and group editor screens, and
 * the switches and pickers are each built with a device command code. start runs a loading chain
 * in which each reply sends the next read (RDR, RDI, RGD, then RDG?); the VDG? reply sets the max
 * screen picker, ends loading and sends SEVF. The factory settings button sends RHV and sets
 * resetPressed. The VHV reply then shows either a read-only notice or a confirmation that writes
 * default values and restarts loading.
 */
package com.bralavex.automotive.fragments.setup.display;

import android.content.DialogInterface;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.config.SwitchConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayMainFragment extends SetupFragment {

	private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

	@Override
	public String getScreenTitle() {
		return "display setup";
	}
	/**
	 * True from start until the VDG? reply; while it is set, each reply sends the next read.
	 */
	protected boolean loading = false;

	/**
	 * Kept as a field so the VDG? reply can set its index directly.
	 */
	private StringPickerConfig maxScreenCnt;

	@Override
	protected ArrayList<BaseConfig> configItems() {
		ArrayList<BaseConfig> configItems =
		new ArrayList<>(Arrays.asList(

				new ButtonConfig("infopopup", "info popup", new ButtonConfig.ClickListener() {
					@Override
					public void onClicked(ButtonConfig config) {
						DisplayPopupFragment frag = new DisplayPopupFragment();
						frag.mode = DisplayPopupFragment.DisplayPopupMode.Info;
						push(frag);
					}
				}),
								new ButtonConfig("warnpopup", "warn popup", new ButtonConfig.ClickListener() {
									@Override
									public void onClicked(ButtonConfig config) {
										DisplayPopupFragment frag = new DisplayPopupFragment();
										frag.mode = DisplayPopupFragment.DisplayPopupMode.Warning;
										push(frag);
									}
								}),
								new SwitchConfig("screenindicators", "screen indicators", "on", "N", "off", "F", true, "DI"),
						new SwitchConfig("turnreminder", "turn reminder", "oem", "O", "gauge", "G", true, "DR"),
								new ButtonConfig("groupset", "group set", new ButtonConfig.ClickListener() {
									@Override
									public void onClicked(ButtonConfig config) {
										push("display.DisplayGroupFragment");
									}
								}),
								maxScreenCnt = new StringPickerConfig("maxscreencount", "max screen cnt", new String[] { "B", "C", "D", "E" }, new String[] { "a-b", "a-b-c", "a-b-c-d", "a-b-c-d-e"}, 0, "DG?"),
						new StringPickerConfig("gearposition", "gear position", new String[] { "0", "1", "2", "3", "4", "5", "6" }, new String[] { "prnodsl", "prnod21", "prnd321", "prn4321", "pnd21r", "prn1234", "prn12do" }, 0, "GD"),
								new ButtonConfig("factorysettings", "factory settings", new ButtonConfig.ClickListener() {
							@Override
							public void onClicked(ButtonConfig config) {
								// Routes the coming VHV reply into the reset flow instead of the
								// loading branch.
								resetPressed = true;
								Dakota.getInstance().sendMessage("RHV");
							}
						})
		));

		return configItems;
	}

	@Override
	protected void start() {
		// First read of the chain; messageReceived sends each later read.
		loading = true;
		Dakota.getInstance().sendMessage("RDR");
	}

	@Override
	protected void stop() {

	}

	@Override
	protected String helpText() {
		return "<b>DISPLAY SETUP</b><br><br>"
				+"<b>Info popup:</b><br>Select info popup location on LCD display.<br><br>"
				+"<b>Warn popup:</b><br>Select warning popup location on LCD display.<br><br>"
				+"<b>Screen Indicators:</b><br>Enable indicators in the LCD display.<br><br>"
				+"<b>Turn reminder:</b><br>The LEFT and RIGHT input terminals on the Control Box can be connected to stock turn signal wiring in order to get a reminder when the turn signals are left on for too long. Select GAUGE if you want the gauge system turn signal indicators to light up when the reminder occurs.  Select OEM if you have OEM turn signal indicators operating and do not want the gauge system indicators to light up when the reminder occurs.<br><br>"
				+"<b>Group Set:</b><br>Customize group screens to personal preference. Use the drop down menus to select which readings should appear in each area on the display.<br><br>"
				+"<b>Max Screen Count:</b><br>Select the maximum number of screens displayed.<br><br>"
				+"<b>Gear position format:</b><br>Select format for gear indicator on the display.<br><br>"
				+"<b>Reset to factory settings:</b><br>Reset all system settings to default.<br><br>";
	}

	private boolean resetPressed = false;
	@Override
	public void messageReceived(String message, String code, String value) {
		super.messageReceived(message, code, value);

		// While a reset is pending, this branch takes every message, so loading replies that
		// arrive then are not handled.
		if (resetPressed) {
			if (code.equals("VHV")) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();

						// A value of R means read-only mode; any other value goes on to the
						// confirmation prompt.
						if (value.equals("R")) {
							showPrompt("READ ONLY MODE: TO MODIFY SETTINGS, ENTER SYSTEM SETUP BEFORE ACCESSING SETUP THROUGH THE APP.", "OK", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// go to dashboard
									MainActivity.instance.popAll();
									resetPressed = false;
								}
							}, null);
						} else {
							showOkCancelPrompt("Do you really want to reset?", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// Cleared first so that the start() call at the end
											// leads replies back into the loading branch.
											resetPressed = false;

											// Writes the default settings in order, including the
											// screen layouts of groups A, B and C, before the
											// reset command.
											Dakota.getInstance().sendMessage("SDG?C");
											Dakota.getInstance().sendMessage("SGD1");
											Dakota.getInstance().sendMessage("SDRG");
											Dakota.getInstance().sendMessage("SDIF");
											Dakota.getInstance().sendMessage("SDW2");
											Dakota.getInstance().sendMessage("SDM2");
											Dakota.getInstance().sendMessage("SDGA123");
											Dakota.getInstance().sendMessage("SDGA221");
											Dakota.getInstance().sendMessage("SDGA322");
											Dakota.getInstance().sendMessage("SDGA424");
											Dakota.getInstance().sendMessage("SDGB136");
											Dakota.getInstance().sendMessage("SDGB237");
											Dakota.getInstance().sendMessage("SDGB334");
											Dakota.getInstance().sendMessage("SDGB435");
											Dakota.getInstance().sendMessage("SDGC128");
											Dakota.getInstance().sendMessage("SDGC227");
											Dakota.getInstance().sendMessage("SDGC329");
											Dakota.getInstance().sendMessage("SDGC430");
											Dakota.getInstance().sendMessage("SGD1");

											// SDFRESET goes out one second later through
											// mainThreadHandler, while start() runs at once, so
											// its first read is sent before the reset command.
											mainThreadHandler.postDelayed(new Runnable() { @Override public void run() { Dakota.getInstance().sendMessage("SDFRESET");} }, 1000);
											start();
										}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												// Cancelling only clears the flag, so the next
												// factory settings press asks again.
												resetPressed = false;
											}
										});
						}
					}
				});
			}
		} else if (loading) {

			// Each reply asks for the next setting: VDR leads to RDI, VDI to RGD, and VGD to the
			// group count query.
			if (code.equals("VDR")) {
				Dakota.getInstance().sendMessage("RDI");
			} else if (code.equals("VDI")) {
				Dakota.getInstance().sendMessage("RGD");
			} else if (code.equals("VGD")) {
				Dakota.getInstance().sendMessage("RDG?");
			} else if (code.equals("VDG?")) {
				// we are done loading
				switch (value.charAt(0)) {
					case 'C':
						maxScreenCnt.setCurrentIndex(1);
						break;

					case 'D':
						maxScreenCnt.setCurrentIndex(2);
						break;

					case 'E':
						maxScreenCnt.setCurrentIndex(3);
						break;

					default:
						maxScreenCnt.setCurrentIndex(0);
						break;
				}

				loading = false;
				// SEVF is sent only once, when loading ends.
				Dakota.getInstance().sendMessage("SEVF");
			}
		}
	}
}
