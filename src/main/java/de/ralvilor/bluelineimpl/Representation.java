package de.ralvilor.bluelineimpl;

import com.ser.blueline.IDocument;

import de.ralvilor.bluelineimpl.interfaces.IInternalRepresentation;

import java.io.Serializable;

/**
 * The representation of an archived document that the host hands in: the parts that belong to
 * it belong to its document.
 */
public class Representation implements IInternalRepresentation, Serializable {

    private static final long serialVersionUID = 1L;

    private final IDocument document;

    public Representation(IDocument document) {
        this.document = document;
    }

    @Override
    public IDocument getDocument() {
        return document;
    }
}
