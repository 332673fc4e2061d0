/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

public interface IFaksimFDE extends IFDE {
    int getCompression();

    int getDotMarker();

    int getResolutionPage();

    int getRotationFrame();

    int getRotationPage();

    int getXEndPage();

    int getXStartPage();

    int getXResolution();

    int getYResolution();
}
