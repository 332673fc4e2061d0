package de.ralvilor.bluelineimpl.interfaces;

/**
 * An overlay with the ID that tells it apart while it is exported.
 */
public interface IInternalOverlay {

    String getTemporaryID();
}
