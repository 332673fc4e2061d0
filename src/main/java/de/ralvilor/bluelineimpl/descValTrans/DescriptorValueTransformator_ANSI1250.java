package de.ralvilor.bluelineimpl.descValTrans;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.FormatException;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;

import java.io.UnsupportedEncodingException;

/**
 * Dieser Descriptor kann zum Umwandeln der Descriptorwerte vom
 * Archiv-Encode zum Seratio-Encode benutzt werden.
 */
public class DescriptorValueTransformator_ANSI1250 implements
	IDescriptorValueTransformator
{
	/**
	 * Name der Zeichenkodierung
	 */
	public static final String CHARSET_ANSI1250 = "ANSI1250"; //$NON-NLS-1$

	/**
	 * Defaults only; the constructor always overwrites both names with the charset configured in
	 * BLConfig for the server key.
	 */
	private String archiveCharset = "windows-1250"; //$NON-NLS-1$

	private String seratioCharset = "windows-1250"; // $NON-NLS-1$
	
	private String serverKey;

	/**
	 * Transformatoren fuer den Server-Key anlegen
	 * @param pServerKey Key, fuer den dieses Objekt gueltig ist
	 */
	public DescriptorValueTransformator_ANSI1250(String pServerKey)
	{
		this.archiveCharset = BLConfig.getGlobal(pServerKey).getCharsetANSI1250();

		// Reads the same configuration entry as the archive side, so archive and Seratio encodings
		// are always equal and to/from can pass bytes through unchanged.
		this.seratioCharset = BLConfig.getGlobal(pServerKey).getCharsetANSI1250();
		
		// Kept so the validating methods can look up the archive's unknown-character setting on
		// each call.
		this.serverKey = pServerKey;
	} // DescriptorValueTransformator_ANSI1250

	public byte[] getValidArchiveByteRepresentation(String pIn)
		throws FormatException
	{
		byte[] array = this.getArchiveByteRepresentation(pIn);

		// The strict check runs only when the archive is configured to reject unmappable
		// characters; otherwise the '?' substitutes from getBytes are returned as they are. A null
		// input yields null without a check.
		if (array != null && BLConfig.getArchiv(this.serverKey).isExceptionForUnknownChar())
		{
			for (int i = 0; i < array.length; i++)
			{
				// Byte index i is matched against character index i, which relies on one byte per
				// character as in the single-byte windows code pages.
				if (array[i] == '?')
				{ // nicht abbildbare Zeichen wurden durch '?' ersetzt
					// A '?' already present in the input is allowed; only a '?' produced by
					// substitution throws. Example: "a?b" passes, while a character outside the
					// code page becomes '?' and fails.
					if (pIn.charAt(i) != '?')
					{
						throw new FormatException("Index value \"" //$NON-NLS-1$
							+ pIn
							+ "\" contains unsupported character."); //$NON-NLS-1$
					}
				}
			}
		}
		
		return array;
	}

	public byte[] getValidSeratioByteRepresentation(String pIn)
		throws FormatException
	{
		byte[] array = this.getSeratioByteRepresentation(pIn);

		// Uses the archive's setting as well; there is no separate switch for the Seratio side.
		if (array != null && BLConfig.getArchiv(this.serverKey).isExceptionForUnknownChar())
		{
			for (int i = 0; i < array.length; i++)
			{
				if (array[i] == '?')
				{ // nicht abbildbare Zeichen wurden durch '?' ersetzt
					if (pIn.charAt(i) != '?')
					{
						throw new FormatException("Index value \"" //$NON-NLS-1$
							+ pIn
							+ "\" contains unsupported character."); //$NON-NLS-1$
					}
				}
			}
		}
		
		return array;
	}

	/**
	 * Umwandeln von Byte-Array (Archiv-Encode) nach String.
	 * 
	 * @param pData Zu wandelndes Byte-Array
	 * @return String
	 * @throws FormatException Die Zeichenkodierung wird nicht unterstuetzt
	 */
	public String getArchiveStringRepresentation(byte[] pData)
		throws FormatException
	{
		try
		{
			// A null array throws NullPointerException here instead of returning null as the byte
			// direction does.
			return new String(pData, this.archiveCharset);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new FormatException(ex);
		} // try - catch
	} // getArchiveStringRepresentation

	/**
	 * Umwandeln von Byte-Array (Seratio-Encode) nach String.
	 * 
	 * @param pData Zu wandelndes Byte-Array
	 * @return String
	 * @throws FormatException Die Zeichenkodierung wird nicht unterstuetzt
	 */
	@Override
	public String getSeratioStringRepresentation(byte[] pData)
		throws FormatException
	{
		try
		{
			return new String(pData, this.seratioCharset);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new FormatException(ex);
		} // try - catch
	} // getSeratioStringRepresentation

	/**
	 * Umwandeln von String nach Byte-Array (Archiv-Encode).
	 * Nicht moegliche Zeichen werden durch den Character '?'
	 * ersetzt.
	 * 
	 * @param pData Zu wandelnder String
	 * @return Byte-Array (Archiv-Encode), null wenn pData null ist
	 * @throws FormatException Die Zeichenkodierung wird nicht unterstuetzt
	 */
	public byte[] getArchiveByteRepresentation(String pData)
		throws FormatException
	{
		try
		{
			if (pData == null)
				return null;

			// Unmappable characters become '?' through String.getBytes, which the getValid methods
			// then detect.
			return pData.getBytes(this.archiveCharset);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new FormatException(ex);
		} // try - catch
	} // getArchiveByteRepresentation

	/**
	 * Umwandeln von String nach Byte-Array (Seratio-Encode).
	 * Nicht moegliche Zeichen werden durch den Character '?'
	 * ersetzt.
	 * 
	 * @param pData Zu wandelnder String
	 * @return Byte-Array (Seratio-Encode), null wenn pData null ist
	 * @throws FormatException Die Zeichenkodierung wird nicht unterstuetzt
	 */
	@Override
	public byte[] getSeratioByteRepresentation(String pData)
		throws FormatException
	{
		try
		{
			if (pData == null)
				return null;

			return pData.getBytes(this.seratioCharset);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new FormatException(ex);
		} // try - catch
	} // getSeratioByteRepresentation

	/**
	 * Byte-Array(ANSI1250) nach Byte-Array(ANSI1250) umwandeln.
	 * Die Methode veraendert den Inhalt des Arrays nicht.
	 * Beide Arrays (Ein und Aus-Wert werden getrennt) voneinander 
	 * veraendert.
	 * 
	 * @param pIn ANSI1250-Encode Byte-Array
	 * @return Byte-Array im ANSI1250-Encode
	 */
	public byte[] to(byte[] pIn)
	{
		// Returns a fresh copy so input and result never share an array; a null input throws
		// NullPointerException.
		byte[] result = new byte[pIn.length];

		System.arraycopy(pIn, 0, result, 0, pIn.length);

		return result;
	} // to

	/**
	 * Byte-Array(ANSI1250) nach Byte-Array(ANSI1250) umwandeln.
	 * Die Methode veraendert den Inhalt des Arrays nicht.
	 * Beide Arrays (Ein und Aus-Wert werden getrennt) voneinander 
	 * veraendert.
	 * 
	 * @param pIn ANSI1250-Encode Byte-Array
	 * @return Byte-Array im ANSI1250-Encode
	 */
	public byte[] from(byte[] pIn)
	{
		byte[] result = new byte[pIn.length];

		System.arraycopy(pIn, 0, result, 0, pIn.length);

		return result;
	} // from

	/**
	 * Diese Methode macht nichts.
	 */
	public void modifyTo(byte[] pData, int pOffset, int pLength)
	{
	} // modifyTo

	/**
	 * Diese Methode macht nichts.
	 */
	public void modifyFrom(byte[] pData, int pOffset, int pLength)
	{
	} // modifyFrom

	public String getCharSet()
	{
		// Returns the configuration key name, not the Java charset name used for encoding.
		return CHARSET_ANSI1250;
	} // getCharSet

	/**
	 * Prueft ob alle konfigurierten Character Encodierungen
	 * gueltig sind
	 */
	public void checkCharacterSets()
	{
		try
		{
			String reference = "test";

			// The decoded String is unused; building it only forces the charset lookup, which
			// fails for an unknown configured name. The reference bytes come from the platform
			// default charset, which does not affect the check.
			String test = new String(reference.getBytes(), this.archiveCharset);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new BlueLineException(ex);
		}

		try
		{
			String reference = "test";

			// Same lookup check for the Seratio charset name.
			String test = new String(reference.getBytes(), this.seratioCharset);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new BlueLineException(ex);
		}
	} // checkCharacterSets
} // DescriptorValueTransformator_ANSI1250
