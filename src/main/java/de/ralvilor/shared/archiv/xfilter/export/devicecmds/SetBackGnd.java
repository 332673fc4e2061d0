/*
 * Device command naming a background image file, its extension and a style value. The constructor
 * resolves the file name first as given, then relative to the formular directory. It throws
 * FormularDefinitionException when neither is a readable regular file.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;
import de.ralvilor.shared.util.Tools;

import java.io.File;

public class SetBackGnd implements IDeviceCmd {

	protected File backGnd;
	protected String extension;
	protected int style;

	public SetBackGnd(String fileName, int style, File formularDir) {
		File backGndImage = new File(fileName);
		// For example, bg.tif that is unreadable in the working directory but present under
		// formularDir is taken from there; with a null formularDir only the first path is tried.
		if (!backGndImage.canRead() || !backGndImage.isFile()) {
			boolean fileFound=false;
			if(formularDir!=null){
				File backGnd2=new File(formularDir,fileName);
				if(backGnd2.canRead() && backGnd2.isFile()){
					fileFound=true;
					backGndImage=backGnd2;
				}
			}
			if(!fileFound) {
				// The message names the first path tried, not the one under formularDir.
				throw new FormularDefinitionException("Can't read backGndImage:"+ backGndImage.getAbsolutePath());
			}
		}
		this.backGnd = backGndImage;
		// The extension is derived from the resolved file, not from the raw name passed in.
		this.extension = Tools.getExtension4File(this.backGnd);
		this.style = style;
	}

	public String getExtension() {
		return extension;
	}

	public File getBackGnd() {
		return backGnd;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.SETBACKGND;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	@Override
	public String toString() {
		return "SetBackGnd:" + this.backGnd.getAbsolutePath();
	}

	public int getStyle() {
		return style;
	}



}
