/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.util.Date;

public interface IOverlay {
    String getCreatingUser();

    Date getCreationDate();

    Date getModificationDate();

    String getModifyingUser();

    /** 1 marker, 2 comment, 3 note, 4 arrow, 5 freehand, 6 stamp, 8 link, 9 shape */
    int getObjectType();
}
