/*
 * Device command wrapping a PositionDefinition under type POSITION; unlike MoveCmd, it reports the
 * DEVICE_COMMAND category.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.bluelineimpl.config.formdef.PositionDefinition;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;

public class SetPositionCmd implements IDeviceCmd {

	/**
	 * Defines an absolut position.
	 */
	protected PositionDefinition positionDefinition;

	 public SetPositionCmd(PositionDefinition positionDefinition) {
		 this.positionDefinition=positionDefinition;
	}

	/**
	 * @return the positionDefinition
	 */
	public PositionDefinition getPositionDefinition() {
		return positionDefinition;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.POSITION;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}


	@Override
	public String toString() {
		// Reads the start X and Y, so 100 and 200 print as SetPosition (100/200); a null
		// definition throws NullPointerException only here.
		return "SetPosition (" + this.positionDefinition.getStartX() + "/"
				+ this.positionDefinition.getStartY() + ")";
	}
	
	
	 
}
