/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.INoteOverlay;

import java.awt.Point;
import java.util.Date;

/**
 * A sticky note.
 */
public class NoteOverlay extends Overlay implements INoteOverlay {

    private static final long serialVersionUID = 1L;

    private final String[] text;

    public NoteOverlay(Point start, String... text) {
        super(3, start, null);
        this.text = text;
    }

    @Override
    public Date getDate() {
        return getCreationDate();
    }

    @Override
    public String[] getText() {
        return text;
    }
}
