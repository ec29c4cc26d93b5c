/*
 * Lets the user preset the odometer reading on the device, converting between miles and
 * kilometers. start sends RSU. The VSU reply sets the unit and the field label and sends RMR. The
 * VMR reply decides whether the input and save rows are enabled, rebuilds the list and sends RMC.
 * The input's message listener copies a VSM or VMC value into the field. Save asks for
 * confirmation, shows progress and sends SMC with the value in the device unit. While that save is
 * pending, only a VMC reply is acted on; it closes the screen.
 */
package com.bralavex.automotive.fragments.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.IntInputConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetODOFragment extends SetupFragment {
	
	@Override
	public String getScreenTitle() {
		return "preset odo";
	}
	
	private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	private IntInputConfig input;
	private boolean saving = false;
	/**
	 * Set from the VSU reply, where value K means kilometers. It chooses the field label and the
	 * conversions used on display and on save.
	 */
	private boolean kilometers = false; 
	/**
	 * Starts true, so the input and save rows stay disabled until a VMR reply whose value does not
	 * start with NONE clears it.
	 */
	private boolean expired = true;
	/**
	 * Holds the number shown in the field, in the unit chosen by kilometers. Typing and the
	 * VSM/VMC listener write it; the save button reads it.
	 */
	private int miles;
	@Override
	protected ArrayList<BaseConfig> configItems() {
		final InputFilter milesInputFilter = new MilesInputFilter();
		input =new  IntInputConfig("miles", "miles", 0, milesInputFilter, null, new IntInputConfig.ChangeListener() {
			
			@Override
			public void onChanged(IntInputConfig config, int val) {
				miles = val;
			}
		}, new BaseConfig.MessageListener<IntInputConfig>() {
			
			@Override
			public void onMessage(IntInputConfig config, String code, String value, String message) {
				if(code.equals("VSM") || code.equals("VMC")){
					int speed = util.parseInt(value); 
					// Device values are multiplied for kilometer display and truncated: 62 becomes
					// (int) 99.78 = 99.
					if(kilometers) miles = (int) (speed*1.6094f);
					else miles = speed;
					config.setValue(miles);
					config.update();
				}
				
			}
		});
		return new ArrayList<BaseConfig>(Arrays.asList(
				new TextConfig("instruction","set odo can only be adjusted within the first 100 miles/161 kilometers."),
					input,
					new ButtonConfig("save", "save", new ButtonConfig.ClickListener() {
							
							@Override
							public void onClicked(ButtonConfig sender) {
								AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
								alert.setMessage(String.format("Is %d %s the correct milage?", miles, kilometers ? "kilometers" : "miles"));

								alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									   dialog.dismiss();
									   // Set before sending, so messageReceived drops every reply
									   // except the VMC confirmation.
									   saving = true;
									   showProgress("SAVING");
									   int value;
									   // Converting back rounds up: 100 kilometers gives
									   // ceil(62.13) = 63.
									   if(kilometers) value = (int) Math.ceil(miles / 1.6094);
									   else value = miles;
									   Dakota.getInstance().sendMessage("SMC"+BaseFragment.zeroPad(value,6));
									}
								});
								alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								alert.show();
							}
						})
					
				));
	}

	@Override
	protected void start() {
		Dakota.getInstance().sendMessage("RSU");
	}

	@Override
	protected void stop() {

	}

	@Override
	protected String helpText() {
		return "<b>PRESET ODOMETER</b><br><br>"+
		"Set speedometer units (km/h or mph) (located in setup -> speed).<br><br>"+
		"Enter the starting point for odometer.<br><br>"+
		"This feature is only available during the first 100 miles after installing the system.";
	}
	
	@Override
	public boolean isEnabled(int item) {
		boolean enabled = true;
		switch(item){
		// Positions count only visible rows, so 1 and 2 are the input and save rows when all three
		// configs are visible.
		case 1:
			if(expired) enabled = false;
			break;
		case 2:
			if(expired) enabled = false;
			break;
		}
		return enabled;
	}

	@Override
	public void messageReceived(final String message, final String code, final String value) {
		super.messageReceived(message, code, value);
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// While saving, every message but VMC is ignored. VMC clears the flag, hides the
				// progress and leaves the screen.
				if(saving){
					if(code.equals("VMC")){
						saving = false;
						hideProgress();
						pop();
					}
					return;
				}
				if(code.equals("VSU")){
					if(value.equals("K")){
						kilometers = true;
						input.setLabel("kilometers");
					}else{
						kilometers = false;
						input.setLabel("miles");
					}
					input.update();
					// Each reply triggers the next query, VSU then RMR then RMC, so the unit is
					// known before a stored value arrives.
					Dakota.getInstance().sendMessage("RMR");
				}else if(code.equals("VMR")){
					if(value.startsWith("NONE")){
						expired = true;
					}else{
						expired = false;
					}
					// Rebuilding the rows makes the adapter apply isEnabled again with the new
					// expired state.
					reload();
					Dakota.getInstance().sendMessage("RMC");
				}
			}
		});
	}
	
	/**
	 * Returns an empty string to reject the whole insertion if any inserted character is not a
	 * digit. Cuts an insertion longer than six characters to its first six, and returns null to
	 * keep a valid edit unchanged. The six-character limit applies to each inserted chunk, not to
	 * the field's total length.
	 */
	private class MilesInputFilter implements InputFilter{

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
		        char c = source.charAt(i);
		        
		        if (!(c == '0' || c == '1' || c == '2'  || c == '3' || c == '4' || c == '5'
		        		|| c == '6' || c == '7' || c == '8' || c == '9')) {
		        	return "";
		        }
			}
			if(source.length() > 6){
				return source.subSequence(0, 6);
			}
			return null;
		}	
		
	}
}
