/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline.signature.exceptions;

public class SignatureManagerInitException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignatureManagerInitException(String message) {
        super(message);
    }
}
