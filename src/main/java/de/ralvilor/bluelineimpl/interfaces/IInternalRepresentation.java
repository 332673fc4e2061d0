package de.ralvilor.bluelineimpl.interfaces;

import com.ser.blueline.IDocument;

/**
 * A representation of an archived document.
 */
public interface IInternalRepresentation {

    IDocument getDocument();
}
