/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.awt.Point;

public interface ILinkOverlay extends IOverlay {
    String getAdditionalText();

    String getDescription();

    Point getStartPosition();

    String getURL();
}
