/*
 * Device command storing a font property string in a package-private field; it offers no getter,
 * so only classes in this package can read the value.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

/**
 * Definition of Extended Font Properties
 */
public class SetFontProperties implements IDeviceCmd {

	String fontDefProp;
	
	
	public SetFontProperties(String fontDefProp) {
		
		this.fontDefProp=fontDefProp;
		
		
	}


	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.SET_FONT_PROPERTIES;
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	
	
	
}
