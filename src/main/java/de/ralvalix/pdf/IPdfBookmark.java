package de.ralvalix.pdf;

/**
 * A bookmark of the PDF outline.
 */
public interface IPdfBookmark {

    /** The 1-based page the bookmark points to. */
    int getPage();

    String getLabel();

    /** The path of labels from the root down to this bookmark. */
    String getPath();

    String getPathSeparator();

    /** The parent bookmark, null at the root level. */
    IPdfBookmark getParent();

    /** Whether the bookmark came from an appended PDF. */
    boolean wasImported();
}
