package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;
import com.ser.blueline.IFDE;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;
import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

/**
 * Die abstrakte Basisklasse aller FDE-Typen
 *
 */
public abstract class FDE implements IFDE
{

	/**
	 * Versionsnummer für serialVersionUID
	 */
	private static final long serialVersionUID = 5608344837952446200L;

	/**
	 * Name eines internen Formulars
	 */
	protected String aliasName = null;

	/**
	 * Logger
	 */
	private static final Log log = BluelineUtils.getLog("de.ralvilor.shared.archiv.fde.FDE"); // $NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ser.blueline.IFDE#getFDEType()
	 */
	@Override
	public abstract int getFDEType();

	/**
	 * Liefert den FDE-Header als Byte-Array
	 */
	public abstract byte[] getRawFDE(IDescriptorValueTransformator pDVT)
		throws FormatException;

	/**
	 * Methode liefert die übergebene Zahl als Byte-Array - 2 Byte (Little-Endian)
	 * 
	 * @param pInt
	 *          Zahl, die als Byte-Array geliefert werden soll
	 * @return Byte-Array mit der Zahl pInt - 2 Zeichen lang
	 */
	protected static byte[] get2Bytes4Int(int pInt)
	{
		// Low byte first; bits above 16 are dropped. Example: 300 gives {0x2C, 0x01}, 70000 gives
		// {0x70, 0x11}, and -1 gives {0xFF, 0xFF}, which the unsigned reader in FaksimFDE returns
		// as 65535.
		byte[] out = new byte[2];
		out[0] = new Integer(pInt & 0xff).byteValue();
		out[1] = new Integer((pInt >> 8) & 0xff).byteValue();
		return out;
	} // get2Bytes4Int

	/**
	 * Methode liefert die übergebene Zahl als Byte-Array - 4 Byte (Little-Endian)
	 * 
	 * @param pInt
	 *          Zahl, die als Byte-Array geliefert werden soll
	 * @return Byte-Array mit der Zahl pInt - 4 Zeichen lang
	 */
	protected static byte[] get4Bytes4Int(int pInt)
	{
		// Least significant byte at index 0. Example: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
		byte[] out = new byte[4];
		out[3] = new Integer((pInt >> 0x18) & 0xff).byteValue();
		out[2] = new Integer((pInt >> 0x10) & 0xff).byteValue();
		out[1] = new Integer((pInt >> 8) & 0xff).byteValue();
		out[0] = new Integer(pInt & 0xff).byteValue();
		return out;
	} // get4Bytes4Int

	/**
	 * Methode liefert den internen Namen des FDE-Formulars.
	 * 
	 * @return the aliasName
	 */
	public String getAliasName()
	{
		return this.aliasName;
	} // getAliasName

	/**
	 * Methode setzt den internen Namen für das Format.
	 * 
	 * @param pAliasName
	 *          der internen Name des FDE-Formulars
	 */
	public void setAliasName(String pAliasName)
	{
		this.aliasName = pAliasName;
	} // setAliasName

} // class FDE
