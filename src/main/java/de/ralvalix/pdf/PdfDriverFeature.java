package de.ralvalix.pdf;

/**
 * Features a PDF driver may support (IPdf.isSupported).
 */
public enum PdfDriverFeature {
    TRANSPARENCY,
    OLD_STYLE_JPEG_COMPRESSION,
    PDF_ANNOTATIONS
}
