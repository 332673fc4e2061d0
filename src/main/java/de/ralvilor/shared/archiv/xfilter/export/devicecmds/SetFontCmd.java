/*
 * Device command wrapping a FontDefinition, with type SETFONT and category DEVICE_COMMAND.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.bluelineimpl.config.formdef.FontDefinition;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;

public class SetFontCmd implements IDeviceCmd {

	protected FontDefinition fontDefinition;

	public SetFontCmd(FontDefinition fontDef) {
		this.fontDefinition = fontDef;
	}

	/**
	 * @return the fontDefinition
	 */
	public FontDefinition getFontDefinition() {
		return fontDefinition;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.SETFONT;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	@Override
	public String toString() {
		// Prints the name and size as SetFont (name/size); a null definition from the constructor
		// throws NullPointerException only here.
		return "SetFont (" + this.fontDefinition.getFontName() + "/"
				+ this.fontDefinition.getFontSize() + ")";
	}

}
