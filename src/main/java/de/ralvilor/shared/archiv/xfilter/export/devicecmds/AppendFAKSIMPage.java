/*
 * Device command holding one faksim page as an FDE header object plus the bytes that follow it. It
 * is built either by reading a file, whose first two bytes give the header length, or directly
 * from an existing FDE object and byte array.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.ISerClassFactory;

import de.ralvilor.bluelineimpl.interfaces.IInternalFaksimFDE;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;
import de.ralvilor.shared.util.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AppendFAKSIMPage implements IDeviceCmd {

	protected byte[] rawData;
	protected IInternalFaksimFDE faksimFDE;
	

	/**
	 * 
	 * @param img the faksim-File
	 * @throws IOException if reading faksimFDE is not possible (File is broken ?)
	 */
	public AppendFAKSIMPage(File img, ISerClassFactory factory) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(img));
		try {
		// Tools.intelArray2Int turns the first two bytes into the header length, and exactly that
		// many following bytes become the FDE raw data.
		int lenFDE = Tools.intelArray2Int(Tools.readBlock(in, 2), 0, 2);
		byte[] rawFDE = Tools.readBlock(in, lenFDE);
		// The factory result is cast to IInternalFaksimFDE, so any other returned type throws
		// ClassCastException.
		this.faksimFDE = (IInternalFaksimFDE) factory.getFDEInstance(1);
		this.faksimFDE.setRawData(rawFDE);
		byte[] buffer = new byte[128];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len;
		// Everything after the header is copied in 128-byte chunks until end of stream, so rawData
		// is empty when the file holds only the header.
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		this.rawData = out.toByteArray();
		out.close();
		} finally {
			// Runs even when reading or the cast fails, so the file stream is closed before the
			// exception reaches the caller.
			in.close();
		}
	}

	public AppendFAKSIMPage(IFaksimFDE ffde, byte[] rawData) {
		// The byte array is stored without copying, and the FDE is cast to IInternalFaksimFDE here
		// too.
		this.rawData = rawData;
		this.faksimFDE = (IInternalFaksimFDE) ffde;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.APPEND_FAKSIM_PAGE;
	}
	
	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	@Override
	public String toString() {
		return "AppendFAKSIMPage";
	}
	
	public byte[] getRawData() {
		return rawData;
	}

	public IFaksimFDE getFaksimFDE() {
		return faksimFDE;
	}


}
