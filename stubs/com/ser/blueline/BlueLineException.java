/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

public class BlueLineException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BlueLineException() {
        super();
    }

    public BlueLineException(String message) {
        super(message);
    }

    public BlueLineException(String message, Throwable cause) {
        super(message, cause);
    }

    public BlueLineException(Exception cause) {
        super(cause);
    }
}
