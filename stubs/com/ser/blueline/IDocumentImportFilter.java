/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.io.File;
import java.io.InputStream;

public interface IDocumentImportFilter {
    void init(File in);

    void init(File in, String name);

    void init(InputStream in, String name);

    void init(InputStream in, String name, long length);

    void init(byte[] data, String name);

    IDocumentPart getNextDocumentPart();

    void setParameter(String paramName, String paramValue);

    boolean close();

    int getType();
}
