/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.ILinkOverlay;

import java.awt.Point;

/**
 * A hyperlink shown as its description.
 */
public class LinkOverlay extends Overlay implements ILinkOverlay {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String description;

    public LinkOverlay(Point start, String url, String description) {
        super(8, start, null);
        this.url = url;
        this.description = description;
    }

    @Override
    public String getAdditionalText() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getURL() {
        return url;
    }
}
