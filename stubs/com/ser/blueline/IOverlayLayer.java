/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import com.ser.blueline.security.BLSecurityException;

public interface IOverlayLayer {
    /** Throws when the session may not view the layer's annotations. */
    void canViewAnnotations(ISession session) throws BLSecurityException;

    IOverlay getOverlay(int index);

    int getOverlayCount();

    int getPageInPart();
}
