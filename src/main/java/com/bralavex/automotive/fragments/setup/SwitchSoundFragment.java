/*
 * Switch-sound settings screen: two sliders for duration and volume, a four-choice picker for
 * speed-dependent volume, and a test button. start sets loading and sends RCD. Each reply then
 * requests the next value, VCD leading to RCV and VCV to RCS, and VCS ends loading. Moving either
 * slider, or pressing the button, sends a DCD or DCV demonstration command so the user hears the
 * setting.
 */
package com.bralavex.automotive.fragments.setup;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.SliderConfig;
import com.bralavex.automotive.config.StringPickerConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchSoundFragment extends SetupFragment {
	private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	@Override
	public String getScreenTitle() {
		return "sw sound";
	}
	/**
	 * True only during the startup read chain. Nothing outside messageReceived reads it.
	 */
	protected boolean loading = false;
	@Override
	protected ArrayList<BaseConfig> configItems() {
		return new ArrayList<BaseConfig>(Arrays.asList(
				new SliderConfig("duration", "duration", 0,10,0, "CD", new SliderConfig.ChangeListener() {
					
					@Override
					public void onChanged(SliderConfig config, int val) {
						// Fires on every slider change, so dragging sends one DCD per changed
						// value.
						demonstrateSoundDuration();
					}
				}, null),
				new SliderConfig("volume", "volume", 0,10,0, "CV", new SliderConfig.ChangeListener() {
					
					@Override
					public void onChanged(SliderConfig config, int val) {
						demonstrateSoundVolume();
					}
				}, null),
				new StringPickerConfig("speedcntvol", "speed cnt volume", 
						new String[]{"F","L","M","H"}, new String[]{"off","low","med","high"}, 0, "CS"),
				new ButtonConfig("testswsound", "test sw sound", new ButtonConfig.ClickListener() {
					
					@Override
					public void onClicked(ButtonConfig sender) {
						demonstrateSoundDuration();
					}
				})
				));
	}


	@Override
	protected void start() {
		loading = true;
		Dakota.getInstance().sendMessage("RCD");
	}

	@Override
	protected void stop() {
		
	}
	
	@Override
	protected String helpText() {
		return "<b>SWITCH SOUND SETUP</b><br><br>"+
		"<b>Duration:</b><br>"+
		"Length of time the switch press will be audible.<br><br>"+
		"<b>Volume:</b><br>"+
		"Volume of switch press.<br><br>"+
		"<b>Speed CNT VOL</b>:<br>"+
		"Increase or decrease the volume of the switch dependent on speed.<br><br>"+
		"<b>Test SW Sound:</b><br>"+
		"Press to test the current switch sound settings.";
		
	}
	
	@Override
	public void messageReceived(final String message, final String code, final String value) {
		super.messageReceived(message, code, value);
		// The chain advances on the thread that delivers the message, while the base class posts
		// config updates to the main thread.
		if(loading){
			if(code.equals("VCD")){
				 Dakota.getInstance().sendMessage("RCV");
			}else if(code.equals("VCV")){
				 Dakota.getInstance().sendMessage("RCS");
			}else if(code.equals("VCS")){
				loading = false;
			}
		}
	}
	
	private void demonstrateSoundDuration(){
		Dakota.getInstance().sendMessage("DCD");
	}
	private void demonstrateSoundVolume(){
		Dakota.getInstance().sendMessage("DCV");
	}
}
