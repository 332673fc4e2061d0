/*
 * Stands for an FDE header with no content: it reports type code 5 and serializes to zero bytes.
 */
package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;
import com.ser.blueline.IEmptyFDE;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;

/**
 * Klasse, die einen leere FDE-Header darstellt
 *
 */
public class EmptyFDE extends FDE implements IEmptyFDE
{
	/**
	 * Serialisierungs-ID
	 */
	private static final long serialVersionUID = -9066374635446409672L;

	@Override
	public int getFDEType()
	{
		// Code 5 sets it apart from the ASCII header (2) and the facsimile header (1).
		return 5;
	} // getFDEType

	@Override
	public byte[] getRawFDE(IDescriptorValueTransformator pDVT)
		throws FormatException
	{
		// Returns an empty array rather than null, so callers can append or measure the result
		// without a null check.
		return new byte[0];
	} // getRawFDE

	@Override
	public String toString()
	{
		return "Type: Empty FDE"; //$NON-NLS-1$
	} // toString
} // class EmptyFDE
