/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IOverlay;

import de.ralvilor.bluelineimpl.interfaces.IInternalOverlay;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;
import java.util.Date;

/**
 * What all overlay kinds share: type, author, dates, position, colour and memo. Positions are in
 * 1/1200 inch from the top left of the page, as PDFDevice reads them.
 */
public abstract class Overlay implements IOverlay, IInternalOverlay, Serializable {

    private static final long serialVersionUID = 1L;

    private static int counter;

    private final int objectType;
    private final String temporaryID;
    private final Date creationDate = new Date();
    protected Point startPosition;
    protected Point endPosition;
    protected Color color = Color.RED;
    protected String[] memo = new String[0];

    protected Overlay(int objectType, Point startPosition, Point endPosition) {
        this.objectType = objectType;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        synchronized (Overlay.class) {
            this.temporaryID = String.valueOf(++counter);
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setMemo(String... memo) {
        this.memo = memo;
    }

    @Override
    public int getObjectType() {
        return objectType;
    }

    @Override
    public String getTemporaryID() {
        return temporaryID;
    }

    @Override
    public String getCreatingUser() {
        return "host";
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Date getModificationDate() {
        return null;
    }

    @Override
    public String getModifyingUser() {
        return null;
    }

    public Point getStartPosition() {
        return startPosition;
    }

    public Point getEndPosition() {
        return endPosition;
    }

    public Color getColor() {
        return color;
    }

    public String[] getMemo() {
        return memo;
    }
}
