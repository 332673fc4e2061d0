/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.ISession;
import com.ser.blueline.security.BLSecurityException;

import java.io.Serializable;

/**
 * The overlays (annotations) of one page of a part.
 */
public class OverlayLayer implements IOverlayLayer, Serializable {

    private static final long serialVersionUID = 1L;

    private final int pageInPart;
    private final boolean viewable;
    private final IOverlay[] overlays;

    /**
     * pageInPart counts from 1; a layer that is not viewable refuses every session.
     */
    public OverlayLayer(int pageInPart, boolean viewable, IOverlay... overlays) {
        this.pageInPart = pageInPart;
        this.viewable = viewable;
        this.overlays = overlays;
    }

    @Override
    public void canViewAnnotations(ISession session) throws BLSecurityException {
        if (!viewable) {
            throw new BLSecurityException("The annotations of this layer may not be viewed");
        }
    }

    @Override
    public IOverlay getOverlay(int index) {
        return overlays[index];
    }

    @Override
    public int getOverlayCount() {
        return overlays.length;
    }

    @Override
    public int getPageInPart() {
        return pageInPart;
    }
}
