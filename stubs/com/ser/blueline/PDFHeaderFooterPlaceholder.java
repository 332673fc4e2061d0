/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

/**
 * Replaces the placeholders of a header or footer text: %PAGE% (page number), %PAGES% (page count)
 * and %DOCUMENTNAME% (the document's display name, empty without a document).
 */
public final class PDFHeaderFooterPlaceholder {
    public static final String PAGE_NUMBER = "%PAGE%";
    public static final String PAGE_COUNT = "%PAGES%";
    public static final String DOCUMENT_NAME = "%DOCUMENTNAME%";

    private PDFHeaderFooterPlaceholder() {
    }

    public static String replaceAllPlaceholders(ISession session, String text, IDocument document, int pageNumber, int pageCount) {
        if (text == null) {
            return null;
        }
        String name = (document == null || document.getDisplayName() == null) ? "" : document.getDisplayName();
        return text.replace(PAGE_NUMBER, String.valueOf(pageNumber)).replace(PAGE_COUNT, String.valueOf(pageCount))
                .replace(DOCUMENT_NAME, name);
    }
}
