/*
 * Data-free CLOSE_PAGE command that, unlike most commands here, reports the SCANNER_COMMAND
 * category.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

public class CloseOpenPage implements IDeviceCmd {

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.CLOSE_PAGE;
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.SCANNER_COMMAND;
	}

}
