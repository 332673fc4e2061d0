/*
 * Reads and writes a text-format FDE record holding five fixed-width fields: form ID, format,
 * version, compression type and compression version. The byte-array constructor walks a layout
 * made of a block count and length-prefixed blocks, and passes each block to parseBlock, which
 * fills fields only from blocks flagged BLK1. The setters enforce each field's maximum width.
 * getRawFDE writes the fields back in the same layout, padded to width, so its output parses back
 * to the trimmed values.
 */
package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;
import com.ser.blueline.IFmtTxtFDE;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;
import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;

public class FmtTxtFDE extends FDE implements IFmtTxtFDE {
	private static final long serialVersionUID = -8452024239382801679L;
	/**
	 * Field widths in a BLK1 block. The setters reject longer values, getRawFDE pads or cuts to
	 * these widths, and parseBlock uses the same widths as literals.
	 */
	public static final int LEN_FORMID           = 4;
	public static final int LEN_FORMAT           = 6;
	public static final int LEN_VERSION          = 6;
	public static final int LEN_COMPRESSION_TYPE = 4;
	public static final int LEN_COMPRESSION_VERSION = 6;

	private String formularID;
	private String version;
	private String compressionVersion;
	private String format;
	private String compressionType;

	private static final Log log = BluelineUtils.getLog("blueline.archiv.fde.fmttxt");

	public FmtTxtFDE() {
		super();
	}

	public FmtTxtFDE(byte[] fde, IDescriptorValueTransformator dvt) throws FormatException {
		super();
		parse(fde, dvt);
	}

	private void parse(byte[] fde, IDescriptorValueTransformator dvt) throws FormatException {
		// after a two-byte header: two digits block count, then per block three digits length and the block data
		int pos = 2;
		// The count and length digits are decoded with the platform default charset. Non-digits
		// throw NumberFormatException rather than FormatException, and a length running past the
		// array throws IndexOutOfBoundsException.
		int countBlocks = Integer.parseInt( new String(fde, pos, 2) );
		pos += 2;
		if ( countBlocks <= 0) {
			throw new FormatException("Unknown Blocksize");
		}
		for ( int i=0; i < countBlocks; i++) {
			int blockLen = Integer.parseInt( new String(fde, pos, 3) );
			pos += 3;
			// For getRawFDE output this reads count 01, then length 032, then the 32-character
			// block.
			parseBlock( new String(fde, pos, blockLen, StandardCharsets.ISO_8859_1) );
			pos += blockLen;
		}
	}

	private void parseBlock(String block) throws FormatException {
		try {
			int pos = 0;
			// Only a BLK1 block sets fields: the two characters after the flag are skipped, then
			// widths 4, 6, 6, 4 and 6 are read and trimmed. A later BLK1 block overwrites an
			// earlier one.
			if ( "BLK1".equals(block.substring(pos, pos+4)) ) {
				pos += 4;
				pos += 2;
				formularID = block.substring(pos, pos+4).trim();
				pos += 4;
				format = block.substring(pos, pos+6).trim();
				pos += 6;
				version = block.substring(pos, pos+6).trim();
				pos += 6;
				compressionType = block.substring(pos, pos+4).trim();
				pos += 4;
				compressionVersion = block.substring(pos, pos+6).trim();
			} else {
				log.debug("UnknownBlockFlag:>" + block.substring(3,7) + "<");
			}
		} catch (Exception e) {
			throw new FormatException(e);
		}
	}

	@Override
	public String getFormularID() {
		return formularID;
	}

	/**
	 * Like the other setters, this rejects null and values over the field width; shorter values
	 * are stored unpadded.
	 */
	public void setFormularID(String formularID) throws FormatException {
		if (formularID == null) {
			throw new FormatException("FormularID is null");
		} else if (formularID.length() > LEN_FORMID) {
			throw new FormatException("FormularID to long:>" + formularID + "<");
		}
		this.formularID = formularID;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) throws FormatException {
		if (format == null) {
			throw new FormatException("Format is null");
		} else if (format.length() > LEN_FORMAT) {
			throw new FormatException("Format to long:>" + format + "<");
		}
		this.format = format;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) throws FormatException {
		if (version == null) {
			throw new FormatException("Version is null");
		} else if (version.length() > LEN_VERSION) {
			throw new FormatException("Version to long:>" + version + "<");
		}
		this.version = version;
	}

	public String getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(String comp) throws FormatException {
		if (comp == null) {
			throw new FormatException("CompressionType is null");
		} else if (comp.length() > LEN_COMPRESSION_TYPE) {
			throw new FormatException("CompressionType to long:>" + comp + "<");
		}
		this.compressionType = comp;
	}

	public String getCompressionVersion() {
		return compressionVersion;
	}

	public void setCompressionVersion(String compVersion) throws FormatException {
		if (compVersion == null) {
			throw new FormatException("CompressionVersion is null");
		} else if (compVersion.length() > LEN_COMPRESSION_VERSION) {
			throw new FormatException("CompressionVersion to long:>" + compVersion + "<");
		}
		this.compressionVersion = compVersion;
	}

	@Override
	public int getFDEType() {
		return 6;
	}

	@Override
	public String toString() {
		return "{{" + formularID + "}{" + format + "}{" + version + "}{" + compressionType + "}{" + compressionVersion + "}}";
	}

	@Override
	public byte[] getRawFDE(IDescriptorValueTransformator dvt) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write("05".getBytes());
			out.write("01".getBytes());
			out.write("03".getBytes());
			out.write("2".getBytes());
			out.write("BLK101".getBytes());
			out.write(getStrWithLen(formularID, LEN_FORMID).getBytes(StandardCharsets.ISO_8859_1));
			out.write(getStrWithLen(format, LEN_FORMAT).getBytes(StandardCharsets.ISO_8859_1));
			out.write(getStrWithLen(version, LEN_VERSION).getBytes(StandardCharsets.ISO_8859_1));
			out.write(getStrWithLen(compressionType, LEN_COMPRESSION_TYPE).getBytes(StandardCharsets.ISO_8859_1));
			out.write(getStrWithLen(compressionVersion, LEN_COMPRESSION_VERSION).getBytes(StandardCharsets.ISO_8859_1));
			out.close();
			return out.toByteArray();
		} catch (Exception e) {
			log.error("Exception occured", e);
			return null;
		}
	}

	/**
	 * Fits a value to exactly len characters: null becomes all spaces, longer values are cut and
	 * shorter ones are right-padded, e.g. "AB" with len 4 gives "AB  ".
	 */
	private String getStrWithLen(String str, int len) {
		if (str == null) {
			str = "";
		}
		if (str.length() == len) {
			return str;
		} else if (str.length() > len) {
			return str.substring(0, len);
		} else {
			int diff = len - str.length();
			StringBuilder buffer = new StringBuilder();
			buffer.append(str);
			for (int i=0; i < diff; i++) {
				buffer.append(" ");
			}
			return buffer.toString();
		}
	}
}
