/*
 * Produces document parts with no data whose FDE comes from factory.getFDEInstance(5), ignoring
 * any input passed to init. getNextDocumentPart returns a new empty part on every call until
 * close() sets closed, and only then returns null, so a caller reading until null must close
 * first; any supported init call reopens it.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocumentImportFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IEmptyFDE;
import com.ser.blueline.ISerClassFactory;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class EmptyImportFilter implements IDocumentImportFilter {

	private boolean closed = false;
	private ISerClassFactory factory;
	public EmptyImportFilter(ISerClassFactory factory) {
		super();
		this.factory = factory;
	}

	/**
	 * The argument is not read or stored; the call only clears the closed flag.
	 */
	public void init( RandomAccessFile in) {
		closed = false;
	}

	public void init( byte[] in) {
		closed = false;
	}

	public void init( File in) {
		closed = false;
	}

	/**
	 * Named and stream variants throw instead of being ignored like the other inputs.
	 */
	public void init( File in, String name) {    
		throw new BlueLineException( "init (File,String) is not supported for this filter. Use init(File)");
	}

	public void init( InputStream in, String name) {
		throw new BlueLineException( "init (InputStream,String) is not supported for this filter. Use init(File)");
	}

	public void init( InputStream in, String name, long length) {
		throw new BlueLineException( "init (InputStream,String,long) is not supported for this filter. Use init(File)");
	}

	public void init( byte[] data, String name) {
		throw new BlueLineException( "init (byte[],String) is not supported for this filter. Use init(byte[])");
	}

	public IDocumentPart getNextDocumentPart() {
		if( closed)
		{
			return null;
		}
		IEmptyFDE fde = (IEmptyFDE)factory.getFDEInstance(5);
		return factory.getDocumentPartInstance(fde, new byte[0]);     
	}

    public void setParameter(String paramName, String paramValue) {
        // do not analyze parameter here. If an invalid param was set, it sould be ignored.
    }

	public boolean close() {
		closed = true;
		return true;
	}

	public int getType() {   
		return 3;
	}

}
