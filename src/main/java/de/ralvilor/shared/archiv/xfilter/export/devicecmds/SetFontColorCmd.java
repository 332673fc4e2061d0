/*
 * Device command carrying an AWT Color under type SET_FONT_COLOR.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

import java.awt.Color;

/**
 * To set FontColor
 */
public class SetFontColorCmd implements IDeviceCmd {

	protected Color color;
	
	
	public SetFontColorCmd(Color color) {
		this.color=color;
	}


	public Color getColor() {
		return color;
	}


	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.SET_FONT_COLOR;
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}


	@Override
	public String toString() {
		// Lists only red, green and blue, so alpha is omitted; pure red gives
		// SetFontColorCmd:255:0:0, and a null color throws NullPointerException here.
		return "SetFontColorCmd:"+this.color.getRed()+":"+this.color.getGreen()+":"+this.color.getBlue();
	}

	
	
	

	
}
