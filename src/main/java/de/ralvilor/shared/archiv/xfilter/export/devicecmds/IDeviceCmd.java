package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.ICommand;

/**
 * Holds a device command to be processed by the renderer.
 */

public interface IDeviceCmd extends ICommand{

    /**
     * This returns the command type for the device command and facilitates casting.
     * @return the type of the command.
     */
	 DeviceCmdType getDeviceCommandType();
}
