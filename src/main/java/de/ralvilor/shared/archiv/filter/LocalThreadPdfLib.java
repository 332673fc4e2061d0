/*
 * Gives each thread its own PDF library instance, created on that thread's first get from the
 * filter configuration and given the serial and compatibility parameters when they are not null.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;

import de.ralvilor.bluelineimpl.config.FilterConfig;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.pdf.PDFFactory;

public class LocalThreadPdfLib extends ThreadLocal<IPdf>{

	private String serial;
	private String pdfVersion;
	private FilterConfig filterConfig;

	public LocalThreadPdfLib(String serial, String pdfVersion, FilterConfig filterConfig){
		this.serial     = serial;
		this.pdfVersion = pdfVersion;
		this.filterConfig = filterConfig;
	}
	
	@Override
	protected IPdf initialValue() {
		IPdf pdf = null;
		
		try
		{
			// A PDFException from creation or parameter setting reaches the caller of get as an
			// unchecked BlueLineException.
			pdf = PDFFactory.getPDFByConfig(filterConfig);
			
			if (serial != null) {
				pdf.setParameter("serial", serial);
			}
			
			if (pdfVersion != null) {
				pdf.setParameter("compatibility", pdfVersion);
			}
			
			return pdf;
		} catch (PDFException e) {
			throw new BlueLineException(e.toString(), e);
		}
	}
	
	public IPdf getInstance() {
		return get();
	}

	@Override
	public void set(IPdf value) {
		// Rejecting set keeps each thread's instance the one built by initialValue.
		throw new UnsupportedOperationException();
	}
	
}
