/*
 * Keeps a record's raw bytes exactly as passed in and returns that same array from getRawFDE
 * without parsing it; the transformator is ignored and the type code is -1.
 */
package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;

public class UnknownFDE extends FDE {
	private static final long serialVersionUID = -2365569325214670803L;

	private byte[] rawFDE;
	
	public UnknownFDE(byte[] rawFDE, IDescriptorValueTransformator dvt) {
		super();
		this.rawFDE = rawFDE;
	}

	@Override
	public byte[] getRawFDE(IDescriptorValueTransformator dvt) throws FormatException {
		return rawFDE;
	}

	@Override
	public int getFDEType() {
		return -1;
	}
}
