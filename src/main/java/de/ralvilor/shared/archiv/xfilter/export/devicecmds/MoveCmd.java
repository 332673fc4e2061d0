/*
 * Device command wrapping a MoveDefinition; it reports the SCANNER_COMMAND category while its
 * device type is MOVE.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.bluelineimpl.config.formdef.MoveDefinition;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;

/**
 * This class will hold the parameters for a move
 * in the outputdocument.
 * 
 */
public class MoveCmd implements IDeviceCmd {

	protected MoveDefinition moveDefinition;

	public MoveCmd(MoveDefinition moveDef) {
		this.moveDefinition = moveDef;
	}

	/**
	 * @return the moveDefinition
	 */
	public MoveDefinition getMoveDefinition() {
		return moveDefinition;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.MOVE;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.SCANNER_COMMAND;
	}

	@Override
	public String toString() {
		// Reads the definition's X and Y moves, so a null definition fails only here with
		// NullPointerException; moves 10 and -5 print as MoveCmd(10/-5).
		return "MoveCmd(" + this.moveDefinition.getMoveX() + "/"
				+ this.moveDefinition.getMoveY() + ")";
	}

}
