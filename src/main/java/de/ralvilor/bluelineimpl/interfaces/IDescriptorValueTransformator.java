package de.ralvilor.bluelineimpl.interfaces;

import com.ser.blueline.FormatException;

/**
 * Converts descriptor values between the archive's bytes and Java strings.
 */
public interface IDescriptorValueTransformator {

    String getSeratioStringRepresentation(byte[] data) throws FormatException;

    byte[] getSeratioByteRepresentation(String data) throws FormatException;
}
