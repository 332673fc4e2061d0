/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.io.File;
import java.util.Date;

public interface IFileFDE extends IFDE {
    String getLongFileName();

    String getShortFileName();

    String getShortFormatDescription();

    void init(File file, String alternativeName);

    void setFileDate(Date fileDate);

    void setFileSize(long fileSize);

    void setLongFileName(String name);

    void setShortFileName(String name);

    void setShortFormatDescription(String description);
}
