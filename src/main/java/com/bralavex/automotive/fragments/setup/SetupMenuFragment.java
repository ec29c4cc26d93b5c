/*
 * Root setup menu, listing the setup screens that open on selection. On a real device, start shows
 * a progress dialog and asks for the system mode with RHV after 200 ms. A VHV reply hides the
 * progress. Value R shows a read-only prompt whose OK button leaves the menu. Values T and S store
 * isRtxSystem as true or false in the activity's private preferences. Every other message sends
 * RHV again, so the query repeats until a VHV reply arrives.
 */
package com.bralavex.automotive.fragments.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.fragments.MenuFragment;
import com.bralavex.automotive.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupMenuFragment extends MenuFragment {
	
	private MenuItem lightingMenu;
	private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	
	@Override
	public String getScreenTitle() {
		return "setup menu";
	}

	@Override
	protected void start() {
		// Emulator runs skip the mode check, so no progress dialog is shown there.
		if(util.isEmulator() == false){
			logger.debug("start {}", getScreenTitle());
			showProgress("Checking Mode");
			mainThreadHandler.postDelayed(new Runnable() {
				public void run() {
					Dakota.getInstance().sendMessage("RHV");
				}
			}, 200);
		}
	}

	@Override
	protected MenuItem[] menuItems() {
		return new MenuItem[] {
				new MenuItem("bluetooth", MenuItemType.Menu, "setup.BluetoothFragment", 0),
				new MenuItem("speed", MenuItemType.Screen, "setup.speed.SpeedMainFragment", 0),
				new MenuItem("tach", MenuItemType.Screen, "setup.TachMainFragment", 0),
				new MenuItem("gauges", MenuItemType.Screen, "setup.gauges.GaugesMainFragment", 0),
				lightingMenu = new MenuItem("lighting", MenuItemType.Screen, "setup.lighting.LightingMainFragment", 0),
				new MenuItem("bim", MenuItemType.Screen, "setup.bim.BIMMainFragment", 0),
				new MenuItem("display", MenuItemType.Screen, "setup.display.DisplayMainFragment", 0),
				new MenuItem("preset odo", MenuItemType.Screen, "setup.PresetODOFragment", 0),
				new MenuItem("warn out", MenuItemType.Screen, "setup.warnout.WarnOutMainFragment", 0),
				new MenuItem("sw sound", MenuItemType.Screen, "setup.SwitchSoundFragment", 0),
				new MenuItem("extra input", MenuItemType.Screen, "setup.ExtraInputFragment", 0)
		};
	}

	@Override
	protected String menuTitle() {
		return "Setup";
	}

	@Override
	protected int menuIconResourceId() {
		return R.drawable.setup_white_icon;
	}

	@Override
	public void messageReceived(String message, final String code, final String value) {
		logger.debug("messageReceived {} {}", message,getScreenTitle());		
		if(code.equals("VHV")){
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
					if(value.equals("R")){
						showPrompt("READ ONLY MODE: TO MODIFY SETTINGS, ENTER SYSTEM SETUP BEFORE ACCESSING SETUP THROUGH THE APP.", "OK", null, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pop();
							}
						}, null);
					}else if(value.equals("T")){
						// getPreferences is scoped to MainActivity. commit writes synchronously on
						// the main thread before the prompt-free path continues.
						SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isRtxSystem", true);
						editor.commit();
					}else if(value.equals("S")){
						SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isRtxSystem", false);
						editor.commit();
					}
					// Runs for every VHV value, including R, after the branch above.
					lightingMenu.className = "setup.lighting.LightingMainFragment";
				}
			});
		
		}else if(message.contains("ERROR")){
			Dakota.getInstance().sendMessage("RHV");
		}else{
			Dakota.getInstance().sendMessage("RHV");
		}
	}
}
