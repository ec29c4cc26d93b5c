/*
 * Builds the extra-input setup screen. It has a label field plus display and type switches for the
 * ex(+) and ex(-) inputs. When the stored "_doorOpenCompatible" preference is true, it also has
 * the wait and 4x4 inputs and a door-open picker. start() sets loading and sends RXPL;
 * messageReceived then follows a fixed chain in which each V reply fills a value and requests the
 * next setting, clearing loading and calling reload() at the last one. While loading is true, the
 * per-item message listeners ignore replies. isEnabled greys rows by list position, using the
 * picker's index and four disabled flags.
 */
package com.bralavex.automotive.fragments.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.InputConfig;
import com.bralavex.automotive.config.StringPickerConfig;
import com.bralavex.automotive.config.SwitchConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtraInputFragment extends SetupFragment {

	private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	
	private TextConfig inputExPosHeader, inputExNegHeader, inputWaitHeader, input4x4Header, inputDoorOpenHeader;
	private InputConfig inputExPos, inputExNeg, inputWait, input4x4;
	private SwitchConfig inputWaitDisplaySw, inputWaitTypeSw, input4x4DisplaySw, input4x4TypeSw, inputExPosDisplaySw, inputExPosTypeSw, inputExNegDisplaySw, inputExNegTypeSw;
	private StringPickerConfig inputDoorOpen;
	private ButtonConfig reset4x4Btn, resetWaitBtn;
	/**
	 * Each *Disabled flag is true when the device reported "D" or "N" for that switch.
	 * doorOpenCompatible chooses the long or short layout and stays false until configItems reads
	 * the preference. loading is true from start() until the last reply of the read chain arrives.
	 */
	private boolean inputWaitDisplaySwDisabled = false, inputWaitTypeSwDisabled = false, input4x4DisplaySwDisabled = false, input4x4TypeSwDisabled = false, doorOpenCompatible = false, loading = false;
	
	/**
	 * Removes rejected characters from newly entered text. It is an inner class because it calls
	 * the outer isCharAllowed, and configItems shares one instance across all four label inputs.
	 */
	private class NameInputFilter implements android.text.InputFilter {
		@Override public CharSequence filter(CharSequence _source, int _start, int _end, Spanned _dest, int _dstart, int _dend) {
			// keepOriginal stays true only if every character in the range passes. For example,
			// typing "a;b" builds "ab" and sets keepOriginal to false, so the filtered text
			// replaces the input.
			boolean keepOriginal = true;
			StringBuilder sb = new StringBuilder(_end - _start);
			for(int i = _start; i < _end; i++){
				char c = _source.charAt(i);
				if(isCharAllowed(c)){ sb.append(c); } else keepOriginal = false;
			}
			
			// No changes were made - return null to indicate the editText should keep the
			// entered text as-is
			if(keepOriginal) return null;
			else{
				// The user is typing a special character - construct a new CharSequence from the original
				// string, retaining any original formatting (bold, strike-through, etc.)
				if(_source instanceof Spanned){ SpannableString sp = new SpannableString(sb); TextUtils.copySpansFrom((Spanned)_source, _start, _start + sb.length(), null, sp, 0); return sp; }
				// A special character was entered but the original string was plain text so you can just return the CharSequence
				else return sb;
			}
		}
	}
	/**
	 * Rejects thirteen characters: ; $ @ { } # ^ = \ | < > and the single quote. Because '^' is
	 * among them, a typed label can never contain the character that the reset buttons send.
	 */
	private boolean isCharAllowed(char _char){ return (_char!=';')&&(_char!='$')&&(_char!='@')&&(_char!='{')&&(_char!='}')&&(_char!='#')&&(_char!='^')&&(_char!='=')&&(_char!='\\')&&(_char!='|')&&(_char!='<')&&(_char!='>')&&(_char!='\''); }
	
	//*********************************************************************
	//* FRAGMENT BASE CLASS METHODS
	//*********************************************************************
	
	@Override public String getScreenTitle(){ return "extra input"; }

	@Override protected ArrayList<BaseConfig> configItems(){
        // The preference defaults to true when it is absent. Reading it here, before any item is
        // built, decides which list is returned; helpText, isEnabled and messageReceived read the
        // same field afterwards.
        SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        doorOpenCompatible =  prefs.getBoolean("_doorOpenCompatible", true);

		inputExPosHeader = new TextConfig("ex+label", "ex(+) input");
		InputFilter nameInputFilter = new NameInputFilter();
		// Editing the label sends SXPL followed by the value, padded by spacePad to width 8 and
		// upper-cased. Incoming VXPL values are lower-cased for display, so the field shows lower
		// case while the device receives upper case. The message listener acts only when loading
		// is false; during the startup chain, messageReceived fills the field instead.
		inputExPos = new InputConfig("ex+", "", "", nameInputFilter, null, new InputConfig.ChangeListener(){
				@Override public void onChanged(InputConfig _inputConfig, String _strValue) { Dakota.getInstance().sendMessage("SXPL"+BaseFragment.spacePad(_strValue, 8).toUpperCase()); }
			}, new BaseConfig.MessageListener<InputConfig>(){
				@Override public void onMessage(InputConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VXPL")) { baseConfig.setValue(value.toLowerCase()); baseConfig.update(); } }
			});
		// These switches carry the codes XPD and XPT and have no listeners of their own in this
		// class.
		inputExPosDisplaySw = new SwitchConfig("display+", "display", "always", "A", "on change", "C", true, "XPD");
		inputExPosTypeSw = new SwitchConfig("type+", "type", "info", "I", "warn", "W", true, "XPT");
		inputExNegHeader = new TextConfig("ex-label", "ex(-) input");
		inputExNeg = new InputConfig("ex-", "", "", nameInputFilter, null, new InputConfig.ChangeListener(){
				@Override public void onChanged(InputConfig _inputConfig, String _strValue) { Dakota.getInstance().sendMessage("SXNL"+BaseFragment.spacePad(_strValue, 8).toUpperCase()); }
			}, new BaseConfig.MessageListener<InputConfig>(){
				@Override public void onMessage(InputConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VXNL")) { baseConfig.setValue(value.toLowerCase()); baseConfig.update(); } }
			});
		inputExNegDisplaySw = new SwitchConfig("display+", "display", "always", "A", "on change", "C", true, "XND");
		inputExNegTypeSw = new SwitchConfig("type-", "type", "info", "I", "warn", "W", true, "XNT");
		inputWaitHeader = new TextConfig("wait-label","wait(+) input");
		inputWait = new InputConfig("wait", "", "", nameInputFilter, null, new InputConfig.ChangeListener(){
				// After sending the wait label, start() reruns the whole read chain. This
				// refreshes the wait display and type flags from the device's new replies.
				@Override public void onChanged(InputConfig _inputConfig, String _strValue) { Dakota.getInstance().sendMessage("SXWL"+BaseFragment.spacePad(_strValue, 8).toUpperCase()); start(); }
			}, new BaseConfig.MessageListener<InputConfig>(){
				@Override public void onMessage(InputConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VXWL")) { baseConfig.setValue(value.toLowerCase()); baseConfig.update(); } }
			});
		// The reset button sends SXWL with eight '^' characters, the same width as a padded label,
		// and then restarts the read chain so the label and flags are read back.
		resetWaitBtn = new ButtonConfig("resetWaitLabel", "Reset Label", new ButtonConfig.ClickListener(){
				@Override public void onClicked(ButtonConfig _buttonConfig){ Dakota.getInstance().sendMessage("SXWL^^^^^^^^"); start(); }
			});
		inputWaitDisplaySw = new SwitchConfig("waitdisplay","display","always", "A","on change", "C", true, "XWD", new SwitchConfig.ChangeListener(){
				@Override public void onChanged(SwitchConfig _switchConfig, boolean _on){ reload(); }
			}, new BaseConfig.MessageListener<SwitchConfig>(){
				// An unsolicited VXWD outside loading recomputes the flag that disables the wait
				// display row (position 11), then calls reload().
				@Override public void onMessage(SwitchConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VXWD")){ inputWaitDisplaySwDisabled = value.equals("D") || value.equals("N"); reload(); } }
			});
		inputWaitTypeSw = new SwitchConfig("waittype", "type","info", "I","warn", "W", true, "XWT", new SwitchConfig.ChangeListener(){
				@Override public void onChanged(SwitchConfig _switchConfig, boolean _on){ reload(); }
			}, new BaseConfig.MessageListener<SwitchConfig>(){
				// Same rule as the display switch, but it disables the wait type row (position
				// 12).
				@Override public void onMessage(SwitchConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VXWT")){ inputWaitTypeSwDisabled = value.equals("D") || value.equals("N"); reload(); } }
			});
			
		input4x4Header = new TextConfig("4x4-label", "4x4(-) input");
		input4x4 = new InputConfig("4x4", "", "", nameInputFilter, null, new InputConfig.ChangeListener(){
				// Same as the wait label: it sends SX4L with the padded upper-case value, then
				// restarts the chain.
				@Override public void onChanged(InputConfig _inputConfig, String _strValue) { Dakota.getInstance().sendMessage("SX4L"+BaseFragment.spacePad(_strValue, 8).toUpperCase()); start(); }
			}, new BaseConfig.MessageListener<InputConfig>(){
				@Override public void onMessage(InputConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VX4L")) { baseConfig.setValue(value.toLowerCase()); baseConfig.update(); } }
			});
		reset4x4Btn = new ButtonConfig("reset4x4Label", "Reset Label", new ButtonConfig.ClickListener(){
				// Sends an eight-character '^' payload for the 4x4 label and rereads everything,
				// as the wait reset does.
				@Override public void onClicked(ButtonConfig _buttonConfig){ Dakota.getInstance().sendMessage("SX4L^^^^^^^^"); start(); }
			});
		input4x4DisplaySw = new SwitchConfig("display4x4", "display", "always", "A", "on change", "C", true, "X4D", new SwitchConfig.ChangeListener(){
				@Override
				public void onChanged(SwitchConfig _switchConfig, boolean _on) {
					reload(); 
				}
			}, new BaseConfig.MessageListener<SwitchConfig>(){
				// A VX4D value of "D" or "N" disables row 16.
				@Override public void onMessage(SwitchConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VX4D")){ input4x4DisplaySwDisabled = value.equals("D") || value.equals("N"); reload(); } }
			});
		input4x4TypeSw = new SwitchConfig("displaytype", "type", "info", "I", "warn", "W", true, "X4T", new SwitchConfig.ChangeListener(){
				@Override
				public void onChanged(SwitchConfig _switchConfig, boolean _on) {
					reload();
				}
			}, new BaseConfig.MessageListener<SwitchConfig>(){
				// A VX4T value of "D" or "N" disables row 17.
				@Override public void onMessage(SwitchConfig baseConfig, String code, String value, String _message) { if(!loading && code.equals("VX4T")){ input4x4TypeSwDisabled = value.equals("D") || value.equals("N"); reload(); } }
			});

		inputDoorOpenHeader = new TextConfig("OpenDoorInputlabel", "open door input");
		// The picker's codes F, P, N, W and 4 sit at indices 0–4. isEnabled uses the index: 1
		// greys the ex(+) rows, 2 the ex(-) rows, 3 the wait rows and 4 the 4x4 rows. A user
		// change sends SXDO followed by the chosen code.
		inputDoorOpen = new StringPickerConfig("dooropeninput", "",
				new String[]{"F", "P", "N","W", "4"}, new String[]{"off", "extra +", "extra -","wait","4x4"}, 0,
				new StringPickerConfig.ChangeListener(){
					@Override public void onChanged(StringPickerConfig _config, int _index, String _strValue){ Dakota.getInstance().sendMessage("SXDO"+_strValue); }
				}, new BaseConfig.MessageListener<StringPickerConfig>() {
					@Override
					public void onMessage(StringPickerConfig baseConfig, String code, String value, String _message) {
						// A VXDO outside loading selects the matching index through
						// doorOpenDisable, then calls reload() so the greyed rows follow the new
						// choice.
						if(!loading && code.equals("VXDO")){ doorOpenDisable(value); reload();}
					}
		});

		// isEnabled addresses rows by their position in this list. For example, position 11 is
		// inputWaitDisplaySw and position 19 is the picker. Reordering or inserting items here
		// requires matching changes in isEnabled.
		if(doorOpenCompatible){
			return new ArrayList<BaseConfig>(Arrays.asList(
					inputExPosHeader, inputExPos, inputExPosDisplaySw, inputExPosTypeSw,
					inputExNegHeader, inputExNeg, inputExNegDisplaySw, inputExNegTypeSw,
					inputWaitHeader, inputWait, resetWaitBtn, inputWaitDisplaySw, inputWaitTypeSw,
					input4x4Header, input4x4, reset4x4Btn, input4x4DisplaySw, input4x4TypeSw,
					inputDoorOpenHeader, inputDoorOpen
				));
		}
		else
		{
			// The short list has eight items (positions 0–7). The door-open picker is still
			// constructed, so isEnabled can read its index; left at 0 ("off"), it disables none of
			// these rows.
			return new ArrayList<BaseConfig>(Arrays.asList(
					inputExPosHeader, inputExPos, inputExPosDisplaySw, inputExPosTypeSw,
					inputExNegHeader, inputExNeg, inputExNegDisplaySw, inputExNegTypeSw
			));
		}
	}
	
	/**
	 * loading must be set before RXPL goes out, so that the replies feed the chain in
	 * messageReceived rather than the item listeners. Label edits and reset buttons also call this
	 * to reread everything.
	 */
	@Override protected void start(){ loading = true; Dakota.getInstance().sendMessage("RXPL"); }
	@Override protected void stop(){  }

	/**
	 * Maps a reply code to the picker index. "F" and any unrecognised value both select index 0
	 * ("off"); for example, "W" selects 3 and "4" selects 4.
	 */
	protected void doorOpenDisable(String inputDoorOpenState){
		switch (inputDoorOpenState) {
			case "F":
			default:
				inputDoorOpen.setCurrentIndex(0);
				break;
			case "P":
				inputDoorOpen.setCurrentIndex(1);
				break;
			case "N":
				inputDoorOpen.setCurrentIndex(2);
				break;
			case "W":
				inputDoorOpen.setCurrentIndex(3);
				break;
			case "4":
				inputDoorOpen.setCurrentIndex(4);
				break;
		}
	}

	/**
	 * Wraps the TextView's current text in a SpannableString and converts it with Html.toHtml. It
	 * is static and reads no fragment state.
	 */
	public static String htmlToString(TextView textView) {
		SpannableString spannedText = new SpannableString(textView.getText());
		return Html.toHtml(spannedText).toString();
	}

	/**
	 * helpText concatenates these three sections. The first covers the ex(+) and ex(-) rows, the
	 * other two cover the wait, 4x4 and door-open rows.
	 */
	private final String helpStr_ExPosExNeg =
			"<b>EXTRA INPUT SETUP</b>"	+
					"<br><br>"	+
					"<b><u>EX+ Input</u></b>" +
					"<br><br>" +
					"<b>"+"Label:"+"</b>"+
					"<br>"+
					"To customize label, enter what will be displayed on the LCD display for an item connected to the EX+ input (8 Characters max)."+
					"<br><br>"+
					"<b>"+"Display:"+"</b>"+
					"<br>"+
					"Select when an item connected to EX+ terminal will show up on the display."+
					"<br><br>"+
					"<b>"+"Type:"+"</b>"+
					"<br>"+
					"Select whether this item will show up as an info or a warning item."+
					"<br><br>"+
					"<b><u>EX- Input</u></b>" +
					"<br><br>" +
					"<b>"+"Label:"+"</b>"+
					"<br>"+
					"To customize label, enter what will be displayed on the LCD display for an item connected to the EX- input (8 Characters max)."+
					"<br><br>"+
					"<b>"+"Display:"+"</b>"+
					"<br>"+
					"Select when an item connected to EX- terminal will show up on the display."+
					"<br><br>"+
					"<b>"+"Type:"+"</b>"+
					"<br>"+
					"Select whether this item will show up as an info or a warning item."+
					"<br><br>";
	private final String  helpStr_Wait4x4 =
					"<b><u>WAIT Input</u></b>" +
					"<br><br>" +
					"<b>"+"Label:"+"</b>"+
					"<br>"+
					"To customize label, enter what will be displayed on the LCD display for an item connected to the WAIT input (8 Characters max)."+
					"<br><br>"+
					"<b>"+"Reset Label:"+"</b>"+
					"<br>"+
					"Press to reset to the default (WAIT)."+
					"<br><br>"+
					"<b>"+"Display:"+"</b>"+
					"<br>"+
					"Select when an item connected to WAIT terminal will show up on the display. This is setting not available until the wait label has been customized."+
					"<br><br>"+
					"<b>"+"Type:"+"</b>"+
					"<br>"+
					"Select whether this item will show up as an info or a warning item. This is setting not available until the wait label has been customized."+
					"<br><br>"+
					"<b><u>4X4 Input</u></b>" +
					"<br><br>" +
					"<b>"+"Label:"+"</b>"+
					"<br>"+
					"To customize label, enter what will be displayed on the LCD display for an item connected to the 4X4 input (8 Characters max)."+
					"<br><br>"+
					"<b>"+"Reset Label:"+"</b>"+
					"<br>"+
					"Press to reset to the default (4x4)."+
					"<br><br>"+
					"<b>"+"Display:"+"</b>"+
					"<br>"+
					"Select when an item connected to 4X4 terminal will show up on the display. This is setting not available until the 4x4 label has been customized."+
					"<br><br>"+
					"<b>"+"Type:"+"</b>"+
					"<br>"+
					"Select whether this item will show up as an info or a warning item. This is setting not available until the 4x4 label has been customized."+
					"<br><br>";

	private final String helpStr_DoorOpen =
					"<b><u>Door Open Input</u></b>" +
					"<br><br>" +
					"Select which input is used as the <i>Door Open</i> input."+
					"<br><br>"+
					"The label, display, and type settings of the chosen <i>Door Open</i> input are not available.";

	/**
	 * Without door-open support, only the ex(+)/ex(-) section is returned, matching the eight-item
	 * list from configItems.
	 */
	@Override protected String helpText(){
		if(doorOpenCompatible) {
			return helpStr_ExPosExNeg + helpStr_Wait4x4 + helpStr_DoorOpen;
		}
		else {
			return helpStr_ExPosExNeg;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// result starts false and becomes true only when a row's conditions pass. Headers (0, 4,
		// 8, 13, 18) and the picker (19) fall to the default and are always enabled. For example,
		// with the picker at index 3, rows 9–12 are disabled. With the picker at 0 and
		// inputWaitTypeSwDisabled true, only row 12 of that group is disabled.
		boolean result = false;
		switch (position) {
			case 1:
			case 2:
			case 3:
				// Rows 1–3 (ex(+) label, display, type) are disabled only while ex(+) is the
				// chosen door-open input.
				if(inputDoorOpen.getCurrentIndex()!=1){
					result = true;
				}
				break;
			case 5:
			case 6:
			case 7:
				if(inputDoorOpen.getCurrentIndex()!=2){
					result = true;
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
				// The label and reset rows (9, 10) depend only on the picker. The display and type
				// rows (11, 12) additionally require their flag to be false.
				if((inputDoorOpen.getCurrentIndex()!=3) &&
						!((position==11)&&inputWaitDisplaySwDisabled) &&
						!((position==12)&&inputWaitTypeSwDisabled)) {
					result = true;
				}
				break;
			case 14:
			case 15:
			case 16:
			case 17:
				// Same rule for the 4x4 rows: 14 and 15 depend only on the picker, 16 and 17 also
				// on their flags.
				if((inputDoorOpen.getCurrentIndex()!=4) &&
						!((position==16)&&input4x4DisplaySwDisabled) &&
						!((position==17)&&input4x4TypeSwDisabled)) {
					result = true;
				}break;
			default:
				result = true;
				break;
		}

		return result;
	}

	/**
	 * super runs first for every message. The chain below runs only while loading is true, and is
	 * posted to mainThreadHandler so the value changes and the next request happen there.
	 */
	@Override public void messageReceived(final String _rawMessage, final String _messageKey, final String _messageValue){
        super.messageReceived(_rawMessage, _messageKey, _messageValue);
        if(loading) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The long chain asks for each setting in turn: XPL, XPD, XPT, XNL, XND, XNT,
                    // XWL, XWD, XWT, X4L, X4D, X4T and XDO. Each reply sends the next request, so
                    // a reply that never arrives leaves loading true.
                    if(doorOpenCompatible) {
                        if (_messageKey.equals("VXPL")) {
                            inputExPos.setValue(_messageValue.toLowerCase());
                            Dakota.getInstance().sendMessage("RXPD");
                        } else if (_messageKey.equals("VXPD")) {
                            // The VXPD and VXPT values are not stored here; their arrival only
                            // advances the chain. The same applies to VXND and VXNT.
                            Dakota.getInstance().sendMessage("RXPT");
                        } else if (_messageKey.equals("VXPT")) {
                            Dakota.getInstance().sendMessage("RXNL");
                        } else if (_messageKey.equals("VXNL")) {
                            inputExNeg.setValue(_messageValue.toLowerCase());
                            Dakota.getInstance().sendMessage("RXND");
                        } else if (_messageKey.equals("VXND")) {
                            Dakota.getInstance().sendMessage("RXNT");
                        } else if (_messageKey.equals("VXNT")) {
                            Dakota.getInstance().sendMessage("RXWL");
                        } else if (_messageKey.equals("VXWL")) {
                            inputWait.setValue(_messageValue.toLowerCase());
                            Dakota.getInstance().sendMessage("RXWD");
                        }  else if (_messageKey.equals("VXWD")) {
                            // The same "D" or "N" rule as the switch listeners, applied here
                            // because those listeners ignore replies while loading.
                            inputWaitDisplaySwDisabled = _messageValue.equals("D") || _messageValue.equals("N");
                            Dakota.getInstance().sendMessage("RXWT");
                        } else if (_messageKey.equals("VXWT")) {
                            inputWaitTypeSwDisabled = _messageValue.equals("D") || _messageValue.equals("N");
                            Dakota.getInstance().sendMessage("RX4L");
                        } else if (_messageKey.equals("VX4L")) {
                            input4x4.setValue(_messageValue.toLowerCase());
                            Dakota.getInstance().sendMessage("RX4D");
                        } else if (_messageKey.equals("VX4D")) {
                            input4x4DisplaySwDisabled = _messageValue.equals("D") || _messageValue.equals("N");
                            Dakota.getInstance().sendMessage("RX4T");
                        } else if (_messageKey.equals("VX4T")) {
                            input4x4TypeSwDisabled = _messageValue.equals("D") || _messageValue.equals("N");
                            Dakota.getInstance().sendMessage("RXDO");
                        } else if (_messageKey.equals("VXDO")) {
							// The final step of the long chain selects the picker's index, clears
							// loading so the item listeners act again, and calls reload().
							doorOpenDisable(_messageValue);
							loading = false;
							reload();
						}
                    }
                    else{
                        // The short chain reads only the ex(+) and ex(-) settings and ends after
                        // VXNT.
                        if (_messageKey.equals("VXPL")) {
                            inputExPos.setValue(_messageValue.toLowerCase());
                            Dakota.getInstance().sendMessage("RXPD");
                        } else if (_messageKey.equals("VXPD")) {
                            Dakota.getInstance().sendMessage("RXPT");
                        } else if (_messageKey.equals("VXPT")) {
                            Dakota.getInstance().sendMessage("RXNL");
                        } else if (_messageKey.equals("VXNL")) {
                            inputExNeg.setValue(_messageValue.toLowerCase());
                            Dakota.getInstance().sendMessage("RXND");
                        } else if (_messageKey.equals("VXND")) {
                            Dakota.getInstance().sendMessage("RXNT");
                        } else if (_messageKey.equals("VXNT")) {
							// Clearing loading here ends the short chain; no wait, 4x4 or
							// door-open requests are sent.
							loading = false;
							reload();
						}
                    }
                }
            });
        }
	}
}
