package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;
import com.ser.blueline.IAsciiFDE;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;
import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;

/**
 * Klasse, die den ASCII-FDE-Header hält und verwaltet
 *
 */
public class AsciiFDE extends FDE
																			implements
																			IAsciiFDE
{
	/**
	 * Serialisierungs-ID
	 */
	private static final long serialVersionUID = 1745180535669037326L;

	/**
	 * Länge der FormularID
	 */
	private static final int LEN_FORMULAR_ID = 4;

	/**
	 * Länge des Eintrages für den Character-Set
	 */
	private static final int LEN_CHARACTER_SET = 30;

	/**
	 * Länge des Eintrages für den Compression-Type
	 */
	private static final int LEN_COMPRESSION_TYPE = 4;

	/**
	 * Logger
	 */
	private static final Log log = BluelineUtils.getLog(AsciiFDE.class);

	/**
	 * FormularID, die im FDE abgelegt ist
	 */
	private String formularID;

	/**
	 * Character-Set, der im FDE abgelegt ist
	 */
	private String characterSet;

	/**
	 * Compression-Type, der im FDE abgelegt ist
	 */
	private String compressionType;

	/**
	 * Standard-Constructor - setzt standard-Werte für FormularID, Character-Set
	 * und Compression-Type
	 */
	public AsciiFDE()
	{
		// Defaults fit the fixed widths written by getRawFDE: 4-char formular ID and 4-char
		// compression type.
		this.formularID = "0001"; //$NON-NLS-1$
		this.characterSet = "SER_SET1"; //$NON-NLS-1$
		this.compressionType = "KO01"; //$NON-NLS-1$
	}

	/**
	 * Konstruktor, dem direkt eine FormularID mitgegeben wird. Diese wird dann
	 * auch direkt benutzt.
	 * 
	 * @param pFormularID
	 *          FormularID, die dann benutzt wird
	 */
	public AsciiFDE(String pFormularID)
	{

		if (pFormularID == null)
		{
			throw new FormatException("FormularID is null"); //$NON-NLS-1$
		}
		// Longer IDs are rejected; shorter ones are padded with spaces on write and read back
		// including those spaces.
		if (pFormularID.length() > LEN_FORMULAR_ID)
		{
			throw new FormatException("FormularID to long:>" + pFormularID + "<"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		this.formularID = pFormularID;

		this.characterSet = "SER_SET1"; //$NON-NLS-1$
		this.compressionType = "KO01"; //$NON-NLS-1$
	} // AsciiFDE

	/**
	 * Dieser Konstruktor wird benötigt, damit der FDE aus dem Archiv geparsed
	 * wird
	 * 
	 * @param pFDE
	 *          Die FDE, die gleich geparsed werden soll
	 * @param pDVT
	 *          wird nicht verwendet
	 */
	public AsciiFDE(byte[] pFDE, IDescriptorValueTransformator pDVT)
	{
		// pDVT is ignored; the header is read as plain text in the platform default charset.
		this.parse(pFDE);
	} // AsciiFDE

	/**
	 * Diese Methode parsed die übergebene FDE
	 * 
	 * @param pFDE
	 *          Zu parsende FDE
	 */
	private void parse(byte[] pFDE)
	{
		// Layout: 2 leading chars skipped, a 2-digit block count, then per block a 3-digit length
		// followed by the block text. Non-digit counts or lengths throw NumberFormatException, not
		// FormatException.
		int pos = 2;
		int countBlocks = Integer.parseInt(new String(pFDE, pos, 2));
		pos += 2;

		// Zero or negative counts are rejected; only a TEXT block sets fields, other blocks are
		// logged and skipped.
		if (countBlocks <= 0)
			throw new FormatException("Unknown Blocksize"); //$NON-NLS-1$
		for (int i = 0; i < countBlocks; i++)
		{
			int blockLen = Integer.parseInt(new String(pFDE, pos, 3));
			pos += 3;

			this.parseBlock(new String(pFDE, pos, blockLen, StandardCharsets.ISO_8859_1));
			pos += blockLen;
		} // for
	} // parse

	/**
	 * Diese Methode parsed einen Block der übergebenen FDE
	 * 
	 * @param pBlock
	 *          Parsed einen Block eines FDEs
	 */
	private void parseBlock(String pBlock)
	{
		try
		{
			if ("TEXT".equals(pBlock.substring(0, 4))) //$NON-NLS-1$
			{
				// Fixed offsets matching getRawFDE: a 47-char prefix, 30-char character set
				// (trimmed), then 4-char formular ID and compression type (untrimmed). A block
				// shorter than 85 chars ends in FormatException.
				this.characterSet = pBlock.substring(47, 77).trim();
				this.formularID = pBlock.substring(77, 81);
				this.compressionType = pBlock.substring(81, 85);
			}
			else
			{
				log.warn(pBlock.substring(0, 4));
			}
		}
		catch (Exception ex)
		{
			throw new FormatException(ex);
		}
	} // parseBlock

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ser.blueline.IFDE#getFDEType()
	 */
	@Override
	public int getFDEType()
	{
		return 2;
	}

	/**
	 * Liefert den Compression-Type
	 */
	public String getCompressionType()
	{
		return this.compressionType;
	}

	/**
	 * Setzt den Compression-Type
	 */
	public void setCompressionType(String pCompressionType)
	{
		this.compressionType = pCompressionType;

	}

	/**
	 * Liefert den Character-Set
	 */
	public String getCharacterSet()
	{
		return this.characterSet;
	}

	/**
	 * Setzt den Character-Set
	 */
	public void setCharacterSet(String pCharacterSet)
	{
		this.characterSet = pCharacterSet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ser.blueline.IAsciiFDE#getFormularID()
	 */
	@Override
	public String getFormularID()
	{
		return this.formularID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ser.blueline.IAsciiFDE#setFormularID(java.lang.String)
	 */
	@Override
	public void setFormularID(String pFormularID)
	{
		if (pFormularID == null)
		{
			throw new FormatException("FormularID is null"); //$NON-NLS-1$
		}
		if (pFormularID.length() > LEN_FORMULAR_ID)
		{
			throw new FormatException("FormularID to long:>" + pFormularID + "<"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.formularID = pFormularID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see FDE#getRawFDE(IDescriptorValueTransformator)
	 */
	@Override
	public byte[] getRawFDE(IDescriptorValueTransformator pDVT)
	{
		ByteArrayOutputStream out = null;

		try
		{
			out = new ByteArrayOutputStream();

			// The first "01" is skipped by parse, the second is the block count 1 and "125" the
			// block length; the other 47 chars are the prefix parseBlock skips. 47 + 30 + 4 + 4 +
			// 40 = 125, so changing any width means updating these digits and the parse offsets.
			out.write("0101125TEXTEV00800010CPI 0000V00720006LPI 000000000000".getBytes()); //$NON-NLS-1$
			out.write(this.getStrWithLen(this.characterSet, LEN_CHARACTER_SET).getBytes(StandardCharsets.ISO_8859_1));
			out.write(this.getStrWithLen(this.formularID, LEN_FORMULAR_ID).getBytes(StandardCharsets.ISO_8859_1));
			out.write(this.getStrWithLen(this.compressionType, LEN_COMPRESSION_TYPE)
				.getBytes(StandardCharsets.ISO_8859_1));
			out.write(this.getStrWithLen(null, 40).getBytes());

			out.close();

			return out.toByteArray();
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets null instead of an exception.
			log.error("Exception occured", e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Diese Methode liefert einen String mit der Länge
	 * 
	 * @param pStr
	 *          String, der auf die Länge gebracht werden soll
	 * @param len
	 *          Länge, auf die der String gebracht werden soll
	 * @return String mit der Länge len
	 */
	private String getStrWithLen(String pStr, int len)
	{
		if (pStr == null)
			pStr = ""; //$NON-NLS-1$

		// Example: ("KO1", 4) gives "KO1 ", ("SER_SET1", 4) gives "SER_", and null gives len
		// spaces.
		if (pStr.length() == len)
			return pStr;
		else if (pStr.length() > len)
		{
			return pStr.substring(0, len);
		}
		else
		{
			int diff = len - pStr.length();
			StringBuilder buffer = new StringBuilder();
			buffer.append(pStr);
			for (int i = 0; i < diff; i++)
			{
				buffer.append(" "); //$NON-NLS-1$
			}
			return buffer.toString();
		}
	}

} // Class AsciiFDE
