package de.ralvilor.bluelineimpl.interfaces;

/**
 * A hit list that can name the extract it was made from.
 */
public interface IInternalHitListInfo {

    String getExtractIdentifier();
}
