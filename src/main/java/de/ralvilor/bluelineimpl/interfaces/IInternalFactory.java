package de.ralvilor.bluelineimpl.interfaces;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFileFDE;

import java.io.File;
import java.io.InputStream;

/**
 * The library's own part factory: parts made straight from a file or a stream.
 */
public interface IInternalFactory {

    IDocumentPart getDocumentPartInstance(IFileFDE fde, File file);

    IDocumentPart getDocumentPartInstance(InputStream in, IFileFDE fde, long length);

    /** The kind of server the factory makes parts for. */
    String getFactoryType();
}
