/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import com.ser.blueline.metaDataComponents.StampBorderStyle;

public interface IStampOverlay extends ICommentOverlay {
    StampBorderStyle getBorderStyle();

    byte[] getImageData();

    int getImageFallbackDPI();

    int getImagePos();

    String[] getMemo();

    int getVersion();
}
