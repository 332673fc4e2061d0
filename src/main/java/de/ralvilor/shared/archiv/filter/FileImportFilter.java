package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocumentImportFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.ISerClassFactory;

import de.ralvilor.bluelineimpl.interfaces.IInternalFactory;
import de.ralvilor.shared.archiv.fde.FileFDE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * FileImportFilter reads a given file and creates a ser object.
 * <p><font color="red"><b>NOTE</b></font>: DocumentImportFilters and DocumentExportFilters are not
 * unified within the API.
 *
 *
 */
public class FileImportFilter implements IDocumentImportFilter {


	/**
	 * This variable contains the input file
	 */
	protected File		inFile;
	/**
	 * Thisvariable contains the input if set by init(byte[])
	 */
	protected byte[]	data = null;
	/**
	 * If this variable is set to true no more DocumentParts will be created. (Only one complete file)
	 */
	protected boolean   allRead = false;
	
	private    ISerClassFactory factory;

	private boolean FDEdisabled = false;

	private String alternativeName = null;

	private InputStream in;

	protected FilterRandomAccess ra;

	private long length;

	/**
	 * Creates a new FileImportFilter with the corresponding ClassFactory.
	 */
	public FileImportFilter(ISerClassFactory factory) {
		this.factory=factory;
	}

	/**
	 * Disables the FileFDE: created FileFDEs are set to read only.
	 */
	public void disableFDE() {
		FDEdisabled=true;
	}

	/**
	 * Prepares the filter to read the given File.
	 */
	public void init(File in) {
		init(in, null);
	}

	/**
	 * Prepares the filter to read the given File.
	 */
	public void init(File in, String name) {
		this.inFile = in;
		this.alternativeName = name;
	}

	/**
	 * Prepares the filter to read the given InputStream.
	 */
	public void init(InputStream in, String name, long length) {
		// A stream has no file to take a name from, so a non-blank name is required for the FDE.
		if ((name == null) || (name.trim().length() == 0)) {
			throw new BlueLineException("name must not be empty");
		}
		this.in = in;
		this.alternativeName = name;
		this.length = length;
	}

	/**
	 * Prepares the filter to read the given InputStream.
	 */
	public void init(InputStream in, String name) {
		init(in, name, 0);
	}

	/**
	 * Prepares the filter to read the given Stream.
	 */
	public void init(RandomAccessFile in) {
		try {
			// The IOException is rethrown unchecked as BlueLineException.
			this.init(new FilterRandomAccessFile(in));
		} catch (IOException e) {
			throw new BlueLineException(e);
		}
	}

	/**
	 * Prepares the filter to read the given data.
	 */
	public void init(byte[] data) {
		this.data = data;
	}

	/**
	 * Prepares the filter to read the given Stream.
	 */
	public void init(FilterRandomAccess ra) throws IOException {
		this.ra = ra;
	}

	public void init(byte[] data, String name) {
		if ((name == null) || (name.trim().length() == 0)) {
			throw new BlueLineException("name must not be empty");
		}
		this.data = data;
		this.alternativeName = name;
	}

	/**
	 * Creates a new DocumentPart containing a FileFDE and the data within suitable FDEs.
	 */
	public IDocumentPart getNextDocumentPart() {
		byte[] result;

		// Single use: allRead is set on every path that returns a part and is never reset, so a
		// second call returns null. Sources are tried in this order: byte data, file, stream,
		// random access. An init call does not clear an earlier source, so byte data given earlier
		// wins over a file given later.
		if (allRead) return null;
		IFileFDE fde = (IFileFDE)factory.getFDEInstance(3);
		if(data!=null) {
			result=data;
			if(inFile!=null) {
				fde.init(inFile, alternativeName);
			} else {
				if (alternativeName != null) {
					fde.init(null, alternativeName);
				} else {
					// With neither a file nor a name, the metadata is filled in here: size from
					// the array, the current date, and a placeholder name and format. data is
					// cleared only on this path.
					fde.setFileSize(result.length);
					fde.setFileDate(new Date());
					fde.setShortFileName("unknown");
					fde.setShortFormatDescription("bin");
					data=null;
				}
			}
			allRead=true;
			// setReadOnly exists only on FileFDE, so disableFDE needs the factory to return that
			// class, or this cast fails.
			if (FDEdisabled) ((FileFDE)fde).setReadOnly("CSB", 1);
			return factory.getDocumentPartInstance(fde, result);
		} else if(inFile!=null) { 
			fde.init(inFile, alternativeName);
			allRead=true;
			if (FDEdisabled) ((FileFDE)fde).setReadOnly("CSB", 1);
			// File and stream sources are passed to the factory without being read here, which
			// needs a factory that implements IInternalFactory.
			return ((IInternalFactory)factory).getDocumentPartInstance(fde, inFile);
		} else if (in != null) {
			fde.init(null, alternativeName);
			allRead=true;
			if (FDEdisabled) ((FileFDE)fde).setReadOnly("CSB", 1);
			return ((IInternalFactory)factory).getDocumentPartInstance(in, fde, length);
		} else
		{
			if(ra!=null) {
				try {
					int len=0;
					byte[] buffer=new byte[2048];
					ByteArrayOutputStream out=new ByteArrayOutputStream();
					// Reads the whole source into memory in 2048-byte chunks. For example, a
					// 5000-byte source takes reads of 2048, 2048 and 904 bytes before -1.
					while((len=ra.read(buffer))!=-1) {
						out.write(buffer,0,len);
					}
					result=out.toByteArray();
					out.close();
					fde.setFileSize(result.length);
					fde.setFileDate(new Date());
					fde.setShortFileName("unknown");
					fde.setShortFormatDescription("bin");
					inFile=null;
					// The source is closed here, and with a FilterRandomAccessFile so is the
					// wrapped RandomAccessFile. The caller must not reuse it.
					ra.close();
					ra=null;
					allRead=true;
					if (FDEdisabled) ((FileFDE)fde).setReadOnly("CSB", 1);
					return factory.getDocumentPartInstance(fde, result);
				} catch (Exception e) {
					if (ra != null) {
						try { ra.close(); } catch (Exception ignored) { }
					}
					throw new BlueLineException(e);
				}
			}
			fde.init(null, alternativeName);
			allRead=true;
			if (FDEdisabled) ((FileFDE)fde).setReadOnly("CSB", 1);
			return ((IInternalFactory)factory).getDocumentPartInstance(in, fde, length);
		}
	}

	/**
	 * Is always successful.
	 * @return true
	 */
	public boolean close() {
		// Releases nothing; a stream passed to init is not closed here.
		return true;
	}

	/**
	 * Returns the Filter type. It always returns 2.
	 * @return 2
	 */
	public int getType() {
		return 2;
	}
	
	/**
	 * This method does not do anything.
	 */
	public void setParameter(String paramName, String paramValue) {
	}

	/**
	 * Returns true if the FileFDE is disabled (set to read only).
	 * @return true, if disabled
	 */
	public boolean isFDEdisabled() {
		return FDEdisabled;
	}
}
