/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IDocument;

import java.io.Serializable;

/**
 * An archived document: its ID and display name.
 */
public class Document implements IDocument, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String displayName;

    public Document(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
