/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

public interface ISerClassFactory {
    IDocumentPart getDocumentPartInstance(IFDE fde, byte[] rawData);

    IFDE getFDEInstance(int type);

    String getVersion();
}
