/*
 * Holds the descriptor of a stored file (program, pattern, short and long names, size, format
 * descriptions, date, directory and fragment sizes) and converts it to and from a binary record of
 * type 3. The byte constructor walks a sequence of length-prefixed blocks, each tagged by a
 * four-character name. It decodes text through the given IDescriptorValueTransformator and numbers
 * as little-endian unsigned integers, and getRawFDE writes the same layout back. init and
 * initFileName fill the fields from a file or a name, deriving a short name of at most 12
 * characters and format descriptions from the extension. After setReadOnly most setters refuse
 * changes, except that a CSB server in mode 1 may still rename through setLongFileName, which
 * isFileNameChanged then reports; getters for names and format descriptions prefer the inherited
 * alias name when one is set.
 */
package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.FormatException;
import com.ser.blueline.IFileFDE;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

public class FileFDE extends FDE implements IFileFDE
{
	private final static long serialVersionUID = 8246679498841286821L;
	private final static Log log = BluelineUtils.getLog(FileFDE.class);
	
	/**
	 * Parses and formats the DAT1 timestamp: year, month, day, hour, minute and second as digits
	 * without separators, 14 characters, the width of the DAT1 field.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
	private String programName;
	private String programType;
	private String programVersion;
	private String patternName;
	private String shortFileName;
	private long fileSize;
	private String shortFormatDesc;
	private String formatDesc;
	private Date fileDate;
	private String directory;
	private String longFileName;
	/**
	 * -1 in chunkSize means no fragment data, and getRawFDE then leaves out the FRAG block; a
	 * totalSize of -1 is accepted by setChunkSize and written as 0.
	 */
	private long totalSize = -1;
	private long chunkSize = -1;
	/**
	 * Set only by setReadOnly; once true, most setters throw, while setShortFileName and the two
	 * format description setters still accept a value equal to the current one.
	 */
	private boolean readOnly = false;
	/**
	 * Set each time setLongFileNameInternal runs and cleared by setReadOnly, so after setReadOnly
	 * it turns true only through the CSB mode 1 path of setLongFileName.
	 */
	private boolean fileNameChanged = false;
	/**
	 * Together with mode, decides in setLongFileName whether a read-only entry may still be
	 * renamed; both are changed only by setReadOnly.
	 */
	private String serverType = "ITA";
	private int mode = 0;
	/**
	 * Selects the filter configuration that getShortFormatDescription consults.
	 */
	private String serverKey;
	
	/**
	 * Reads a fixed-width text field: copies maxlength bytes from pos, lets dvt decode them and
	 * trims the result. If any of that throws, the bytes are decoded with the platform default
	 * charset instead; a field that runs past the array makes that fallback throw as well, which
	 * the constructor turns into a FormatException.
	 */
	private String convertBytesToString (byte []block, int pos, int maxlength, IDescriptorValueTransformator dvt)
	{
		try
		{
			byte []buffer = new byte [maxlength];
			System.arraycopy (block, pos, buffer, 0, maxlength);
			String rc = dvt.getSeratioStringRepresentation (buffer);
			if (rc != null)
			{
				rc = rc.trim ();
			}
			return rc;
		}
		catch (Exception t)
		{
			return new String (block, pos, maxlength).trim ();
		}
	}
	
	/**
	 * Parses a two-byte type that must be 3, a two-byte block count, then per block a two-byte
	 * length followed by that many bytes, starting with a four-character name and a two-byte
	 * subfield count. Since the length covers name, count and fields, pos += blockLength reaches
	 * the next block even when the name is unknown or a subfield count of 0 skips the fields. Any
	 * failure is logged and rethrown as FormatException.
	 */
	public FileFDE (byte []rawFde, IDescriptorValueTransformator dvt, String serverKey) throws FormatException
	{
		this.serverKey = serverKey;
		int pos = 0;
		try
		{
			if (bytesToIntIF (rawFde, pos) != 3)
			{
				throw new FormatException ("Unknown FDE");
			}
			pos += 2;
			int cntBlocks = bytesToIntIF (rawFde, pos);
			pos += 2;
			for (int i = 0; i < cntBlocks; i++)
			{
				int blockLength = bytesToIntIF (rawFde, pos);
				pos += 2;
				int posBlock = 0;
				String blockName = new String (rawFde, pos + posBlock, 4);
				posBlock += 4;
				int cntSubFields = bytesToIntIF (rawFde, pos + posBlock);
				posBlock += 2;
				// PRG1 holds 30 + 8 + 8 bytes of text, so with name and count its block length is
				// 52, the value getRawFDE writes.
				if ("PRG1".equals (blockName) && cntSubFields > 0)
				{
					setProgramName (convertBytesToString (rawFde, pos + posBlock, 30, dvt));
					posBlock += 30;
					setProgramType (convertBytesToString (rawFde, pos + posBlock, 8, dvt));
					posBlock += 8;
					setProgramVersion (convertBytesToString (rawFde, pos + posBlock, 8, dvt));
					posBlock += 8;
				}
				else if ("FMT1".equals (blockName) && cntSubFields > 0)
				{
					setPatternName (convertBytesToString (rawFde, pos + posBlock, 12, dvt));
					posBlock += 12;
					setShortFileName (convertBytesToString (rawFde, pos + posBlock, 12, dvt));
					posBlock += 12;
					// The file size is a four-byte little-endian unsigned value, read by
					// bytesToLongIF.
					setFileSize (bytesToLongIF (rawFde, pos + posBlock));
					posBlock += 4;
					setShortFormatDescription (convertBytesToString (rawFde, pos + posBlock, 8, dvt));
					posBlock += 8;
					setFormatDescription (convertBytesToString (rawFde, pos + posBlock, 80, dvt));
					posBlock += 80;
				}
				else if ("DAT1".equals (blockName) && cntSubFields > 0)
				{
					// A blank date field trims to empty and leaves fileDate null, so such a DAT1
					// block does not fail parsing.
					String str = convertBytesToString (rawFde, pos + posBlock, 14, dvt);
					if (str != null && str.length () > 0)
					{
						// A non-empty value that does not match the yyyyMMddHHmmss pattern makes
						// parse throw, which ends as FormatException.
						setFileDate (new Date (formatter.parse (str).getTime ()));
					}
					posBlock += 14;
				}
				else if ("VER1".equals (blockName) && cntSubFields > 0)
				{
					setDirectory (convertBytesToString (rawFde, pos + posBlock, 128, dvt));
					posBlock += 128;
				}
				else if ("LFNA".equals (blockName) && cntSubFields > 0)
				{
					// LFNA has no fixed width and carries its own two-byte byte count before the
					// name; a name decoding to more than getMaxLengthLongFileName characters makes
					// setLongFileNameInternal throw.
					int lengthName = bytesToIntIF (rawFde, pos + posBlock);
					posBlock += 2;
					setLongFileNameInternal (convertBytesToString (rawFde, pos + posBlock, lengthName, dvt));
					posBlock += lengthName;
				}
				else if ("FRAG".equals (blockName) && cntSubFields > 0)
				{
					// FRAG holds a four-byte chunk size and an eight-byte total size, both
					// little-endian, assigned directly without the checks of setChunkSize.
					chunkSize  = bytesToLongIF (rawFde, pos + posBlock);
					posBlock += 4;
					totalSize = bytesToVeryLongIF (rawFde, pos + posBlock);
					posBlock += 8;
				}
				pos += blockLength;
			}
		}
		catch (Exception e)
		{
			log.error("Exception occured", e);
			throw new FormatException (e);
		}
	}
	
	/**
	 * Creates an empty entry for init or the setters; getRawFDE throws until getShortFileName and
	 * getShortFormatDescription return non-null values.
	 */
	public FileFDE (String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public void init (File f)
	{
		init (f, null);
	}
	
	/**
	 * Takes date and size from the file, or only the current time as date when f is null. The name
	 * comes from a non-blank alternativeName first, else from the file; with neither, the name
	 * fields stay as they were. Throws on a read-only entry, so it has to run before setReadOnly.
	 */
	public void init (File f, String alternativeName)
	{
		if (readOnly)
		{
			throw new BlueLineException ("FDE is read only");
		}
		if (f != null)
		{
			if (!f.exists ())
			{
				throw new BlueLineException ("File does not exist: " + f.getAbsolutePath ());
			}
			else if (!f.canRead ())
			{
				throw new BlueLineException ("Can't read file " + f.getAbsolutePath ());
			}
		}
		
		if (f != null)
		{
			setFileDate (new Date (f.lastModified ()));
			setFileSize (f.length ());
		}
		else
		{
			setFileDate (new Date ());
		}
		if (alternativeName != null && alternativeName.trim ().length () > 0)
		{
			initFileName (alternativeName);
		}
		else if (f != null)
		{
			initFileName (f.getName ());
		}
	}
	
	public void initFileName (String name)
	{
		initFileNameInternal (name, true);
	}
	
	/**
	 * Derives all names from one full name, which must not be null: the long name is stored as
	 * given, the short name is cut to at most 12 characters, the format description gets the
	 * extension up to 80 characters and the short format description up to 8. Returns the
	 * extension cut to 8. Example: "quarterly_summary.docx" yields the short name "quarter.docx",
	 * because "quarterl.docx" would be 13 characters.
	 */
	private String initFileNameInternal (String name, boolean checkReadOnly)
	{
		if (checkReadOnly && readOnly)
		{
			throw new BlueLineException ("FDE is read only");
		}
		String shortFilename;
		setLongFileNameInternal (name);
		int lastPointPos = name.lastIndexOf ('.');
		String ext;
		// An extension counts only when the dot is neither first nor last, so ".profile" and
		// "file." are handled as names without extension.
		if (lastPointPos > 0 && (lastPointPos + 1) < name.length ())
		{
			ext = name.substring (lastPointPos + 1);
			// The part before the dot keeps at most 8 characters: "report.pdf" keeps "report",
			// while a 12-character base keeps its first 8.
			if (lastPointPos > 8)
			{
				shortFilename = name.substring (0, 8);
			}
			else
			{
				shortFilename = name.substring (0, name.lastIndexOf ('.'));
			}
		}
		else
		{
			// Without an extension the whole name is kept up to 12 characters, the width of the
			// short name field.
			if (name.length () >= 12)
			{
				shortFilename = name.substring (0, 12);
			}
			else
			{
				shortFilename = name;
			}
			ext = "";
		}
		// Keeps the uncut extension for the format descriptions before ext is cut to 8 for the
		// short name.
		String shortFormatDesc = ext;
		if (ext.length () > 8)
		{
			ext = ext.substring (0, 8);
		}
		if (ext.length () != 0)
		{
			// Extensions of up to 3 characters always fit (8 + 1 + 3 = 12); longer ones shorten
			// the base so the result stays at 12. With base "abcdefgh" and extension "verylong",
			// fn has 17 characters, so the base is cut to 8 - 17 + 12 = 3 characters, giving
			// "abc.verylong".
			if (ext.length () > 3)
			{
				String fn = shortFilename + "." + ext;
				if (fn.length () > 12)
				{
					fn = shortFilename.substring (0, shortFilename.length () - fn.length () + 12) + "." + ext;
				}
				setShortFileNameInternal (fn);
			}
			else 
			{
				setShortFileNameInternal (shortFilename + "." + ext);
			}
		}
		else
		{
			setShortFileNameInternal (shortFilename);
		}
		// Example: the extension "verylongextension" becomes the format description unchanged and
		// "verylong" the short format description.
		if (shortFormatDesc.length () > 80)
		{
			shortFormatDesc = shortFormatDesc.substring (0, 80);
		}
		setFormatDescriptionInternal (shortFormatDesc);
		if (shortFormatDesc.length () > 8)
		{
			shortFormatDesc = shortFormatDesc.substring (0, 8);
		}
		setShortFormatDescriptionInternal (shortFormatDesc);
		return ext;
	}
	
	/**
	 * Type code 3, the same value the byte constructor requires and getRawFDE writes first.
	 */
	public int getFDEType ()
	{
		return 3;
	}

	public String getProgramName ()
	{
		return programName;
	}

	public String getProgramType ()
	{
		return programType;
	}

	public String getProgramVersion ()
	{
		return programVersion;
	}

	public String getPatternName ()
	{
		return patternName;
	}

	/**
	 * aliasName is inherited; when set it replaces the stored name here and in getLongFileName,
	 * and getRawFDE writes it cut to 12 characters by fillRight.
	 */
	public String getShortFileName ()
	{
		if (aliasName != null)
		{
			return aliasName;
		}
		return shortFileName;
	}

	public long getFileSize ()
	{
		return fileSize;
	}
	
	/**
	 * Chooses in order: the alias extension cut to 8; when the PDF export filter of this server
	 * key has FDE format mode 1, the trimmed extension of the stored long name cut to 8, if
	 * non-empty; else the stored value. Example in mode 1 without alias: long name "scan.tiff"
	 * gives "tiff", while "archive." has an empty extension and falls through to the stored value.
	 */
	public String getShortFormatDescription()
	{
		String formatDescription = getFormatDescriptionFromAliasName();
		if (formatDescription != null)
		{
			if (formatDescription.length() > 8)
			{
				formatDescription = formatDescription.substring(0, 8);
			}
			return formatDescription;
		}
		
		if ((BLConfig.getFilter(serverKey).getExportFilter().getPdfFilter().getFDEFormatMode() == 1) && (this.longFileName != null))
		{
			int pos = this.longFileName.lastIndexOf('.');
			if (pos > -1)
			{
				String extension = this.longFileName.substring(pos + 1);
				if (extension != null)
				{
					extension = extension.trim();
					if (extension.length() > 8)
					{
						extension = extension.substring(0, 8);
					}
					if (extension.length() > 0)
					{
						return extension;						
					}
				}
			}
		} 
		return shortFormatDesc;
	}
	
	/**
	 * Bypasses alias and configuration and returns exactly what was set or parsed.
	 */
	public String getOrigShortFormatDescription()
	{
		return shortFormatDesc;		
	}

	/**
	 * Returns the text after the last dot, or null when the alias has none or ends with a dot.
	 * "report.pdf" gives "pdf", and "a.tar.gz" gives "gz".
	 */
	private String getFormatDescriptionFromAliasName() {
		
		if ((aliasName != null) && (aliasName.contains(".")) && !aliasName.endsWith("."))
		{
			return aliasName.substring(aliasName.lastIndexOf('.') + 1);
		} 
		else 
		{
			return null;
		}
	}

	/**
	 * Without a usable alias extension the stored value is returned, otherwise that extension cut
	 * to 80, the width of the FMT1 description field.
	 */
	public String getFormatDescription ()
	{
		String aliasNameFormatDescription = getFormatDescriptionFromAliasName();
		if (aliasNameFormatDescription == null)
		{
			return formatDesc;
		}
		else 
		{
			if (aliasNameFormatDescription.length() > 80)
			{
				aliasNameFormatDescription = aliasNameFormatDescription.substring(0, 80);
			}
			return aliasNameFormatDescription;
		}
	}

	public Date getFileDate ()
	{
		return fileDate;
	}

	public String getDirectory ()
	{
		return directory;
	}

	public String getLongFileName ()
	{
		if (aliasName != null)
		{
			return aliasName;
		}
		return longFileName;
	}

	/**
	 * 30 is the width of the PRG1 name field; name must not be null, and a read-only entry rejects
	 * any value.
	 */
	public void setProgramName (String name) throws FormatException
	{
		if (readOnly)
		{
			throw new FormatException ("FDE is read only");
		}
		if (name.length () > 30)
		{
			throw new FormatException ("ProgramName to long. Max is:30");
		}
		programName = name;
	}

	public void setProgramType (String type) throws FormatException
	{
		if (readOnly)
		{
			throw new FormatException ("FDE is read only");
		}
		if (type.length () > 8)
		{
			throw new FormatException ("ProgramType to long. Max is:8");
		}
		programType = type;
	}

	public void setProgramVersion (String version) throws FormatException
	{
		if (readOnly)
		{
			throw new FormatException ("FDE is read only");
		}
		if (version.length () > 8)
		{
			throw new FormatException ("ProgramVersion to long. Max is:8");
		}
		programVersion = version;
	}

	public void setPatternName (String pattern) throws FormatException
	{
		if (readOnly)
		{
			throw new FormatException ("FDE is read only");
		}
		if (pattern.length () > 12)
		{
			throw new FormatException ("PatternName to long. Max is:12");
		}
		patternName = pattern;
	}

	/**
	 * On a read-only CSB entry in mode 1 the name goes through initFileNameInternal without the
	 * read-only check, which also rewrites short name and descriptions and sets fileNameChanged.
	 * The format description then becomes the extension cut to 8, so "a.verylongextension" ends
	 * with "verylong". In other cases a read-only entry is rejected and a writable one stores only
	 * the long name, leaving fileNameChanged untouched.
	 */
	public void setLongFileName (String name) throws FormatException
	{
		if ("CSB".equals(serverType) && readOnly && mode == 1)
		{
			try
			{
				String ext = initFileNameInternal (name, false);
				setFormatDescriptionInternal (ext);
			}
			catch (BlueLineException e)
			{
				log.error("Error setting long file name", e);
				throw new FormatException (e);
			}
		}
		else 
		{
			if (readOnly)
			{
				throw new FormatException ("FDE is read only");
			}
			if (name != null && name.length () > 512)
			{
				throw new FormatException ("LongFileName to long. Max is:512");
			}
			longFileName = name;
		}
	}
	
	/**
	 * Limit used by setLongFileNameInternal, and so by parsing and initFileName; setLongFileName
	 * checks 512 itself.
	 */
	protected int getMaxLengthLongFileName ()
	{
		return 512;
	}
	
	/**
	 * Skips the read-only check, leaving that to callers, and records the change in
	 * fileNameChanged.
	 */
	private void setLongFileNameInternal (String name) throws FormatException
	{
		if (name != null && name.length () > getMaxLengthLongFileName ())
		{
			throw new FormatException ("LongFileName to long. Max is:" + getMaxLengthLongFileName ());
		}
		fileNameChanged = true;
		longFileName = name;
	}
	
	/**
	 * Null-aware inequality: two nulls or equal strings give false, while ("a", null) gives true.
	 */
	private boolean stringsDiffer (String s1, String s2)
	{
		return (s1 != null || s2 != null) && (s1 == null || s2 == null || !s1.equals (s2));
	}

	/**
	 * A read-only entry accepts only the value it already holds, so repeating the current name
	 * does not throw.
	 */
	public void setShortFileName (String name) throws FormatException
	{
		if (readOnly && stringsDiffer (name, shortFileName))
		{
			throw new FormatException ("FDE is read only");
		}
		setShortFileNameInternal (name);
	}
	
	/**
	 * 12 is the width of the FMT1 short name field; name must not be null.
	 */
	private void setShortFileNameInternal (String name) throws FormatException
	{
		if (name.length () > 12)
		{
			throw new FormatException ("ShortFileName to long. Max is:12");
		}
		shortFileName = name;
	}

	public void setShortFormatDescription (String desc) throws FormatException
	{
		if (readOnly && stringsDiffer (desc, shortFormatDesc))
		{
			throw new FormatException ("FDE is read only");
		}
		setShortFormatDescriptionInternal (desc);
	}
	
	/**
	 * 8 is the width of the FMT1 short format field; desc must not be null.
	 */
	private void setShortFormatDescriptionInternal (String desc) throws FormatException
	{
		if (desc.length () > 8)
		{
			throw new FormatException ("ShortFormatDescription to long. Max is:8");
		}
		shortFormatDesc = desc;
	}

	public void setFormatDescription (String desc) throws FormatException
	{
		if (readOnly && stringsDiffer (desc, formatDesc))
		{
			throw new FormatException ("FDE is read only");
		}
		setFormatDescriptionInternal (desc);
	}
	
	/**
	 * 80 is the width of the FMT1 description field; desc must not be null.
	 */
	private void setFormatDescriptionInternal (String desc) throws FormatException
	{
		if (desc.length () > 80)
		{
			throw new FormatException ("LongFormatDescription to long. Max is:80");
		}
		formatDesc = desc;
	}

	/**
	 * Throws BlueLineException on a read-only entry, like setFileSize and setChunkSize, where the
	 * text setters throw FormatException.
	 */
	public void setFileDate (Date fileDate)
	{
		if (readOnly)
		{
			throw new BlueLineException ("FDE is read only");
		}
		this.fileDate = fileDate;
	}

	/**
	 * null is allowed and drops the VER1 block from getRawFDE.
	 */
	public void setDirectory (String dir) throws FormatException
	{
		if (readOnly)
		{
			throw new FormatException ("FDE is read only");
		}
		if (dir != null && dir.length () > 128)
		{
			throw new FormatException ("DirectoryName to long. Max is:128");
		}
		directory = dir;
	}

	public void setFileSize (long fileSize)
	{
		if (readOnly)
		{
			throw new BlueLineException ("FDE is read only");
		}
		this.fileSize = fileSize;
	}
	
	/**
	 * Pads or cuts str to maxlength with spaces before encoding; if dvt throws a RuntimeException,
	 * the platform default charset is used.
	 */
	private byte []convertStringToBytes (String str, int maxlength, IDescriptorValueTransformator dvt)
	{
		try
		{
			return dvt.getSeratioByteRepresentation (fillRight (str, maxlength, ' '));
		}
		catch (RuntimeException t)
		{
			return fillRight (str, maxlength, ' ').getBytes ();
		}	
	}
	
	/**
	 * Writes the layout the byte constructor reads: type 3, block count, PRG1 and FMT1 always,
	 * then DAT1, VER1, LFNA and FRAG only when their values exist. Each block length counts name,
	 * subfield count and fields, e.g. FMT1 is 4 + 2 + 12 + 12 + 4 + 8 + 80 = 122. Missing program
	 * or pattern text is written as blanks, but a missing short file name or short format
	 * description throws FormatException.
	 */
	public byte []getRawFDE (IDescriptorValueTransformator dvt) throws FormatException
	{
		// The count has to match the blocks written below, so it uses the same conditions:
		// fileDate, directory, the alias-aware long name and chunkSize.
		int blockCounter = 2;
		if (fileDate != null)
		{
			blockCounter++;
		}
		if (directory != null)
		{
			blockCounter++;
		}
		if (getLongFileName () != null)
		{
			blockCounter++;
		}
		if (getChunkSize () > -1)
		{
			blockCounter++;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream ();
			out.write (Tools.getBytes4IntIF (3));
			out.write (Tools.getBytes4IntIF (blockCounter));
			// programm
			out.write (Tools.getBytes4IntIF (52));
			out.write ("PRG1".getBytes ());
			out.write (Tools.getBytes4IntIF (1));
			if (getProgramName () == null)
			{
				out.write (convertStringToBytes ("", 30, dvt));
			}
			else
			{
				out.write (convertStringToBytes (getProgramName (), 30, dvt));
			}
			if (getProgramType () == null)
			{
				out.write (convertStringToBytes ("", 8, dvt));
			}
			else
			{
				out.write (convertStringToBytes (getProgramType (), 8, dvt));
			}
			if (getProgramVersion () == null)
			{
				out.write (convertStringToBytes ("", 8, dvt));
			}
			else
			{
				out.write (convertStringToBytes (getProgramVersion (), 8, dvt));
			}
			// fmt
			out.write (Tools.getBytes4IntIF (122));
			out.write ("FMT1".getBytes ());
			out.write (Tools.getBytes4IntIF (1));
			if (getPatternName () == null)
			{
				out.write (convertStringToBytes ("", 12, dvt));
			}
			else
			{
				out.write (convertStringToBytes (getPatternName (), 12, dvt));
			}
			if (getShortFileName () != null)
			{
				out.write (convertStringToBytes (getShortFileName (), 12, dvt));
			}
			else
			{
				throw new FormatException ("No ShortFileName set");
			}
			out.write (Tools.getBytes4LongIF (getFileSize ()));
			if (getShortFormatDescription () != null)
			{
				out.write (convertStringToBytes (getShortFormatDescription (), 8, dvt));
			}
			else
			{
				throw new FormatException ("No ShortFormatDescription set");
			}
			if (getFormatDescription () == null)
			{
				out.write (convertStringToBytes ("", 80, dvt));
			}
			else
			{
				out.write (convertStringToBytes (getFormatDescription (), 80, dvt));
			}
			// dat
			if (fileDate != null)
			{
				out.write (Tools.getBytes4IntIF (20));
				out.write ("DAT1".getBytes ());
				out.write (Tools.getBytes4IntIF (1));
				// The date is written as formatter digits without dvt, so the parser reads it back
				// with the same pattern.
				out.write (formatter.format (fileDate).getBytes ());
			}
			// ver1
			if (getDirectory () != null)
			{
				out.write (Tools.getBytes4IntIF (134));
				out.write ("VER1".getBytes ());
				out.write (Tools.getBytes4IntIF (1));
				out.write (convertStringToBytes (getDirectory (), 128, dvt));
			}
			// long file name
			if (getLongFileName () != null)
			{
				// The block length is the name's character count plus 8 for block name, subfield
				// count and the name's own length prefix; the prefix written next holds the byte
				// count of the encoded name.
				out.write (Tools.getBytes4IntIF (getLongFileName ().length () + 8));
				out.write ("LFNA".getBytes ());
				out.write (Tools.getBytes4IntIF (1));
				byte []bytes;
				try
				{
					bytes = dvt.getSeratioByteRepresentation (getLongFileName ());
				}
				catch (Exception t)
				{
					bytes = getLongFileName ().getBytes ();
				}
				out.write (Tools.getBytes4IntIF (bytes.length));
				out.write (bytes);
			}
			// Fragment
			if (getChunkSize () > -1)
			{
				out.write (Tools.getBytes4IntIF (18));
				out.write ("FRAG".getBytes ());
				out.write (Tools.getBytes4IntIF (1));
				out.write (Tools.getBytes4LongIF (getChunkSize ()));
				// A total of -1 is written as 0, so parsing the result gives 0 rather than -1.
				long value = getTotalSize ();
				if (value < 0)
				{
					value = 0;
				}
				out.write (getBytes4VeryLongIF (value)); 
			}
			out.close ();
			return out.toByteArray ();
		}
		catch (IOException e)
		{
			throw new FormatException (e);
		}
	}
	
	/**
	 * Eight bytes, least significant first, the order bytesToVeryLongIF reads: 258 becomes 02 01
	 * followed by six zero bytes.
	 */
	public static byte [] getBytes4VeryLongIF (long i)
	{
		byte out[] = new byte[8];

		out[0] = Long.valueOf (i & 0x000000FF).byteValue ();
		out[1] = Long.valueOf ((i >> 8) & 0x000000FF).byteValue ();
		out[2] = Long.valueOf ((i >> 16) & 0x000000FF).byteValue ();
		out[3] = Long.valueOf ((i >> 24) & 0x000000FF).byteValue ();
		out[4] = Long.valueOf ((i >> 32) & 0x000000FF).byteValue ();
		out[5] = Long.valueOf ((i >> 40) & 0x000000FF).byteValue ();
		out[6] = Long.valueOf ((i >> 48) & 0x000000FF).byteValue ();
		out[7] = Long.valueOf ((i >> 56) & 0x000000FF).byteValue ();
		return out;		
	}

	public long getChunkSize ()
	{
		return chunkSize;
	}
	
	public long getTotalSize ()
	{
		return totalSize;
	}
	
	/**
	 * Two-byte little-endian unsigned value from 0 to 65535: bytes 34 12 give 0x1234 = 4660.
	 * Negative Java bytes are raised by 256 to their unsigned value.
	 */
	protected int bytesToIntIF (byte []bytes, int pos)
	{
		int i  = 0;
		int lowInt = bytes [pos];
		if (lowInt < 0)
		{
			lowInt = 256 + lowInt;			
		}
		int highInt  = bytes [pos + 1];
		if (highInt < 0)
		{
			highInt = 256 + highInt;			
		}
		i = i | highInt;
		i = i << 8;
		i = i | lowInt;		
		return i;
	}

	/**
	 * Four bytes, least significant first, ORing in each byte from the top and shifting before the
	 * next: bytes 01 02 00 00 give 0x0201 = 513. Results stay non-negative, up to 4294967295.
	 */
	protected long bytesToLongIF (byte []bytes, int pos)
	{
		long result = 0;
		long longs []= new long [4];
		for (int i = 0; i < 4; i++)
		{
			longs [i] = bytes [pos + i];
			if (longs [i] < 0)
			{
				longs [i] = 256 + longs [i];
			}
		}
		for (int i = 3; i >= 0; i--)
		{
			result = result | longs [i];
			if (i != 0)
			{
				result = result << 8;
			}
		}
		return result;
	}
	
	/**
	 * Same as bytesToLongIF over eight bytes; a top byte of 0x80 or more gives a negative long.
	 */
	private long bytesToVeryLongIF (byte []bytes, int pos)
	{
		long result = 0;
		long longs []= new long [8];
		for (int i = 0; i < 8; i++)
		{
			longs [i] = bytes [pos + i];
			if (longs [i] < 0)
			{
				longs [i] = 256 + longs [i];
			}
		}
		for (int i = 7; i >= 0; i--)
		{
			result = result | longs [i];
			if (i != 0)
			{
				result = result << 8;
			}
		}
		return result;
	}
	
	/**
	 * Pads with value up to len and cuts a longer string, such as an alias name given as the short
	 * file name, to len.
	 */
	private String fillRight (String str, int len, char value)
	{
		// Example: ("pdf", 8, ' ') gives "pdf" and five spaces; with a negative diff the loop adds
		// nothing and substring does the cut.
		StringBuilder buffer = new StringBuilder ();
		buffer.append (str);
		int diff = len - str.length ();
		for (int i = 0; i < diff; i++)
		{
			buffer.append (value);
		}
		return buffer.substring (0, len);
	}
	
	/**
	 * Checks only the stored field, not the alias or configuration that getShortFormatDescription
	 * consults.
	 */
	public boolean isShortFormatDescriptionEmpty ()
	{
		return shortFormatDesc == null || shortFormatDesc.trim ().length () == 0;
	}
	
	/**
	 * Takes the extension from the trimmed stored short name, or from the long name when the short
	 * one is blank, and stores it cut to 8 as short format description. Returns false when there
	 * is no name, no dot, a first or last dot, or when the setter throws, as on a read-only entry
	 * with a different value. Example: short name "REPORT.PDF" sets "PDF".
	 */
	public boolean fillShortFormatDescWithPossibleValue ()
	{
		String fileName = null;
		String fileExt = null;
		if (shortFileName != null && shortFileName.trim ().length () > 0)
		{
			fileName = shortFileName.trim ();			
		}
		else if (longFileName != null && longFileName.trim ().length () > 0)
		{
			fileName = longFileName.trim ();			
		}
		if (fileName != null)
		{
			int lastPointPos = fileName.lastIndexOf ('.');
			if (lastPointPos > 0 && (lastPointPos + 1) < fileName.length ())
			{
				fileExt = fileName.substring (lastPointPos + 1);
				if (fileExt.length () > 8)
				{
					fileExt = fileExt.substring (0, 8);					
				}
				try
				{
					setShortFormatDescription (fileExt);
					return true;
				}
				catch (Exception e)
				{
					log.error("Exception occured", e);
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses the getters, so alias name and configuration affect the output.
	 */
	public String toString ()
	{
		StringBuilder buffer = new StringBuilder (); 
		buffer.append ("Type is FileFDE\n");
		buffer.append ("Directory:>" + getDirectory () + "<\n");
		buffer.append ("FileDate:>" + getFileDate () + "<\n");
		buffer.append ("FileSize:>" + getFileSize () + "<\n");
		buffer.append ("FormatDescription:>" + getFormatDescription () + "<\n");
		buffer.append ("LongFileName:>" + getLongFileName () + "<\n");
		buffer.append ("PatternName:>" + getPatternName () + "<\n");
		buffer.append ("ProgramName:>" + getProgramName () + "<\n");
		buffer.append ("ProgramType:>" + getProgramType () + "<\n");
		buffer.append ("ProgramVersion:>" + getProgramVersion () + "<\n");
		buffer.append ("ShortFileName:>" + getShortFileName () + "<\n");
		buffer.append ("ShortFormatDescription:>" + getShortFormatDescription () + "<\n");
		return buffer.toString ();
	}
	
	/**
	 * Chunk size must be positive; total size may be -1, 0 or at least the chunk size, so chunk
	 * 1000 with total 500 is rejected while total 0 or -1 is accepted. Once set, getRawFDE adds a
	 * FRAG block.
	 */
	public void setChunkSize (long pchunkSize, long ptotalSize)
	{
		if (readOnly)
		{
			throw new BlueLineException ("FDE is read only");
		}
		if (pchunkSize <= 0)
		{
			throw new BlueLineException ("ChunkSize must be > 0");
		}
		if (ptotalSize < -1)
		{
			throw new BlueLineException ("TotalSize must be > -1");
		}
		if (ptotalSize > 0 && ptotalSize < pchunkSize)
		{
			throw new BlueLineException ("TotalSize must be >= ChunkSize");
		}
		chunkSize = pchunkSize;
		totalSize = ptotalSize;		
	}
	
	/**
	 * Uses server type CSB with mode 2, in which setLongFileName does not allow renaming.
	 */
	public void setReadOnly ()
	{
		setReadOnly("CSB", 2);
	}	

	/**
	 * Clears fileNameChanged so that only renames after this call are reported.
	 */
	public void setReadOnly (String serverType, int mode)
	{
		readOnly = true;
		this.serverType = serverType;
		this.mode = mode;
		fileNameChanged = false;
	}
	
	public boolean isReadOnly ()
	{
		return readOnly;
	}
	
	public boolean isFileNameChanged ()
	{
		return fileNameChanged; 
	}
}
