/*
 * Device command carrying a text and a newline flag; only the flag can be changed after
 * construction.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

public class AppendTextCmd implements IDeviceCmd {

	private String text;
	private boolean newLine;
	
	
	public AppendTextCmd(String text , boolean newLine) {
		this.text=text;
		this.newLine=newLine;
	}


	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.APPEND_TEXT;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	
	public String getText() {
		return text;
	}


	public boolean isNewLine() {
		return newLine;
	}


	@Override
	public String toString() {
		// The > and < marks keep leading and trailing spaces visible; for example, text " a " with
		// newLine true prints AppendTextCmd(true):> a <.
		return "AppendTextCmd("+newLine+"):>"+text+"<";
	}


	public void setNewLine(boolean newLine) {
		this.newLine = newLine;
	}

	
	
	
	
}
