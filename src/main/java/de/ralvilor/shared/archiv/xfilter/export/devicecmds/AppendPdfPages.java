/*
 * Device command holding a PDF file for APPEND_PDF. Unlike AppendImagePages, the constructor does
 * not check the file, so a missing or null file is stored as is.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

import java.io.File;

public class AppendPdfPages implements IDeviceCmd {

	private File pdfFile;
	
	public AppendPdfPages(File pdf){
		this.pdfFile=pdf;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.APPEND_PDF;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}


	@Override
	public String toString() {
		return "AppendPdfPages";
	}
	
	public File getPdfFile(){
		return this.pdfFile;
	}
	
}
