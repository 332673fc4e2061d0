/*
 * Device command naming an image file and its extension for APPEND_IMAGE. The constructor accepts
 * only a readable regular file and otherwise throws FormularDefinitionException.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;

import java.io.File;

public class AppendImagePages implements IDeviceCmd {

	protected File image;
	protected String extension;
	
	public AppendImagePages(File image,String extension) throws FormularDefinitionException {
		// The extension is stored as passed and never checked against the file; a directory or
		// unreadable path appears in the exception message as an absolute path.
		if(image.canRead() && image.isFile()){
			this.image=image;
			this.extension=extension;
		}else{
			throw new FormularDefinitionException("Can't read Image:"+image.getAbsolutePath());
		}
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.APPEND_IMAGE;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}


	@Override
	public String toString() {
		return "AppendImagePages";
	}
	
	public String getExtension() {
		return extension;
	}

	public File getImageFile(){
		return image;
	}
	
}
