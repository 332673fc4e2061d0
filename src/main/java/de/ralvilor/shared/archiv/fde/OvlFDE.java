/*
 * An FDE that needs no input: getRawFDE returns the same fixed byte array instance on every call,
 * whatever the transformator, and the type code is 4.
 */
package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;

public class OvlFDE extends FDE {
	private static final long serialVersionUID = 9194199306580314929L;

	private byte[] rawData = { 5,0,1,0,18,0,79,86,76,32,0,1,0,0,0,0,0,0,0,0,0,0 };

	public OvlFDE() {
		super();
	}

	@Override
	public byte[] getRawFDE(IDescriptorValueTransformator dvt) throws FormatException {
		return rawData;
	}

	@Override
	public int getFDEType() {
		return 4;
	}
}
