package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocumentImportFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.ISerClassFactory;

import de.ralvilor.bluelineimpl.interfaces.IInternalFactory;
import de.ralvilor.shared.archiv.fde.FileFDE;
import de.ralvilor.shared.util.Tools;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

public class MTiff2STiff implements IDocumentImportFilter {

	private TiffDocument inDoc;		// the source multi page Tiff Document
	private int currPage = 0;			// the next page to extract from the source document
	/**
	 * -1 marks that no document is loaded, and getNextDocumentPart then returns null.
	 */
	private int cntPages = -1;		// the amount of pages to seperate three

	private ISerClassFactory factory;

	/**
	 * Creates a new TIFF Seperator Filter with given Classfactory.
	 */
	public MTiff2STiff (ISerClassFactory factory) {
		this.factory = factory;
	}

	/**
	 * Prepares the filter to read the given Multitiff.
	 */
	public void init(RandomAccessFile in) {
		try {
			// The RandomAccessFile is wrapped, not copied. The page count is read now, so an
			// unreadable document fails in init.
			this.inDoc = new TiffDocument(new FilterRandomAccessFile(in));
			this.cntPages = inDoc.getPageCount();
		} catch (Exception e) {
			throw new BlueLineException(e);
		}
	}

	/**
	 * Prepares the filter to read the given Multitiff data.
	 */
	public void init(byte[] in) {
		try {
			this.inDoc = new TiffDocument(new FilterRandomAccessArray(in));
			this.cntPages = inDoc.getPageCount();
		} catch (Exception e) {
			throw new BlueLineException(e);
		}
	}

	/**
	 * Prepares the filter to read the given Multitiff file.
	 */
	public void init(File in) {
		try {
			this.inDoc = new TiffDocument(in);
			this.cntPages = inDoc.getPageCount();
		} catch (Exception e) {
			throw new BlueLineException(e);
		}
	}

	/**
	 * not implemented
	 */
	public void init(File in, String name) {
		// Only unnamed sources are accepted, because page names come from the page index.
		throw new BlueLineException("init (File,String) is not supported for this filter. Use init(File)");
	}

	/**
	 * not implemented
	 */
	public void init(InputStream in, String name) {
		throw new BlueLineException("init (InputStream,String) is not supported for this filter. Use init(File)");
	}

	/**
	 * not implemented
	 */
	public void init(InputStream in, String name, long length) {
		throw new BlueLineException("init (InputStream,String,long) is not supported for this filter. Use init(File)");
	}

	/**
	 * not implemented
	 */
	public void init(byte[] data, String name) {
		throw new BlueLineException("init (byte[],String) is not supported for this filter. Use init(byte[])");
	}

	@Override
	public IDocumentPart getNextDocumentPart() {
		try {
			// no open tiff document => return null
			if (cntPages < 0)
				return null;
			// end to reached => return null
			if (currPage >= cntPages)
				return null;

			// create document part
			String name = "p_"+currPage+".tif";

			// Each call yields one page as a TIFF of its own, named from the zero-based index:
			// p_0.tif, p_1.tif and so on.
			TiffDocument outDoc = new TiffDocument();
			// get page for destination document and set the pointer to zero => single page multipage.mtiff
			TiffPage page = inDoc.getPage(currPage++);
			// The page is placed at the output document's offset and its next-page link is
			// cleared, so the result holds only this page.
			page.setOffset(outDoc.getOffset());
			page.getIFD().setNextPage(0L);

			// append page to destination multipage.mtiff
			outDoc.appendTiffPage(page);

			// get destination InputStream (already read as from OutPutStream to files)
			InputStream outStream = outDoc.getDocumentInputStream();
			// get destination document data (byte Array)
			byte[] data = Tools.getData4Stream(outStream);

			// create FDE file and set the value to it
			IFileFDE fde = (IFileFDE)factory.getFDEInstance(3);
			// With a factory of type "CSB", the FDE is named through init and made read-only.
			// Otherwise name, size, date and format are set one by one.
			if (factory instanceof IInternalFactory && "CSB".equals(((IInternalFactory)factory).getFactoryType()) ) {
				fde.init(null, name);
				fde.setFileDate(new Date());
				fde.setFileSize(data.length);
				((FileFDE) fde).setReadOnly("CSB", 1);
			} else {
				fde.setFileDate(new Date());
				fde.setFileSize(data.length);
				fde.setLongFileName(name);
				fde.setShortFileName(name);
				fde.setShortFormatDescription("tif");
			}
			// create docment part
			IDocumentPart part = factory.getDocumentPartInstance(fde, data);
			// return the document part
			return part;
		} catch (Exception e) {
			// Any failure is rethrown unchecked as BlueLineException.
			throw new BlueLineException(e);
		}
	}

	/**
	 * This method does not do anything.
	 */
	public void setParameter(String paramName, String paramValue) {
	}

	/**
	 * set input document to file and close it
	 * after closing the multi tiff document is not working any more
	 * - excepiton thrown on call of public function
	 * @return true, if closing was successful
	 */
	public boolean close() {
		// inDoc exists only after a successful init, and the source document cannot be used after
		// closing.
		return inDoc.close();
	}

	/**
	 * Returns the Filter type. It always returns 4.
	 */
	public int getType() {
		return 4;
	}
}
