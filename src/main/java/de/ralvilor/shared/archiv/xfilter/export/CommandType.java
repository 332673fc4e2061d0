package de.ralvilor.shared.archiv.xfilter.export;

/**
 * Type an ICommand implementation can have.
 * 
 *
 */
public enum CommandType {
	/**
	 * Returned by ICommand.getCommandType so a renderer can choose the cast before handling a
	 * command.
	 */
	SCANNER_COMMAND, DEVICE_COMMAND;
}
