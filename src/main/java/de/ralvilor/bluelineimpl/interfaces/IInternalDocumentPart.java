package de.ralvilor.bluelineimpl.interfaces;

import com.ser.blueline.IDocument;

import java.io.File;

/**
 * What the library's filters ask of its own document parts beyond IDocumentPart.
 */
public interface IInternalDocumentPart {

    /** The file the part was made from, or null when its data is held otherwise. */
    File getInputFile();

    /** The archive representation the part belongs to, or null when it is not stored yet. */
    Object getRepresentation();

    /** The document the part belongs to, or null when it is not stored yet. */
    IDocument getDocument();

    /** The kind of server the part comes from. */
    String getServerType();
}
