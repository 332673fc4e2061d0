/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.util.Enumeration;

public interface IProperties {
    String getProperty(String section, String key);

    Enumeration<String> getPropertyNames(String section);
}
