/*
 * Builds the Bluetooth setup screen from two config items: an availability picker and an
 * auto-connect switch whose changes save or clear the remembered device through the Dakota
 * singleton. When the screen starts it sends RHT to the device, and the help text describes both
 * settings.
 */
package com.bralavex.automotive.fragments.setup;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.config.SwitchConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothFragment extends SetupFragment {

	private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

	//*********************************************************************
	//* FRAGMENT BASE CLASS METHODS
	//*********************************************************************
	
	@Override public String getScreenTitle(){ return "bluetooth"; }

	@Override protected ArrayList<BaseConfig> configItems(){
		// The picker pairs the values "S" and "N" with the labels "setup only" and "always on". It
		// starts at index 1 ("always on"/"N") and carries the code "HT".
		return new ArrayList<BaseConfig>(Arrays.asList(
				new StringPickerConfig("availablity", "availablity", new String[]{"S", "N"}, new String[]{"setup only", "always on"}, 1, "HT"),
				new SwitchConfig("conn", "auto connect", "off", "S", "on", "N", !Dakota.getInstance().haveSavedDevice(), null, new SwitchConfig.ChangeListener(){
						// The switch's first position is labelled "off", so picking "on" (_on false)
						// saves the device and picking "off" clears it; the initial state is built
						// from the negation of haveSavedDevice() for the same reason.
						@Override public void onChanged(SwitchConfig _switchConfig, boolean _on){
							if(_on){ Dakota.getInstance().clearSavedDevice(); }
							else Dakota.getInstance().saveDevice();
						}
					}, null)
			));
	}
	
	/**
	 * Starting the screen sends one read request (RHT). Stopping sends nothing.
	 */
	@Override protected void start(){ Dakota.getInstance().sendMessage("RHT"); }
	@Override protected void stop(){}
	
	/**
	 * The help text is an HTML-formatted string with a bold heading and a section for each of the
	 * two settings.
	 */
	@Override protected String helpText(){ 
		return "<b>BLUETOOTH SETUP</b>"	+
				"<br><br>"	+
				"<b>"+"Availability:"+"</b>"+
				"<br>"+
				"Select whether the system Bluetooth should always be accessible or only while in setup mode."+
				"<br><br>"+
				"<b>"+"Auto Connect:"+"</b>"+
				"<br>"+
				"Lock and save the current system Bluetooth number to the app. The app will not search for systems on startup when this is turned on.";
	}
}
