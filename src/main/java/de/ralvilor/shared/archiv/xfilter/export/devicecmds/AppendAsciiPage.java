/*
 * A data-free command whose only content is its APPEND_ASCII_PAGE type and its DEVICE_COMMAND
 * category.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

public class AppendAsciiPage implements IDeviceCmd {

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.APPEND_ASCII_PAGE;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	@Override
	public String toString() {
		return "AppendAsciiPage";
	}

}
