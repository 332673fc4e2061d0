package de.ralvilor.bluelineimpl.interfaces;

import com.ser.blueline.openapi.OpenApiException;

/**
 * An OpenApi listener on the raw data of document parts.
 */
public interface IRawDataListener {

    void init(String param) throws OpenApiException;
}
