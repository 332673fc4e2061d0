package de.ralvilor.shared.archiv.xfilter.export;

/**
 * Holds a command which will be processed
 * by the renderer.
 */
public interface ICommand {

    /**
     * @return the type of this command to facilitate casting.
     */
	CommandType getCommandType();
}
