/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.io.InputStream;

public interface IDocumentPart {
    IFDE getFDE();

    String getFilename();

    long getLength();

    String getLongFilename();

    IOverlayLayer getOverlayLayer(int index);

    int getOverlayLayerCount();

    byte[] getRawData();

    InputStream getRawDataAsStream();
}
