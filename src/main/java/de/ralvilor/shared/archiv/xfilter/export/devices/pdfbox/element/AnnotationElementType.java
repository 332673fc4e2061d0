/*
 * Kinds of annotation element: text or drawn shape.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element;

public enum AnnotationElementType {
    TEXT,
    SHAPE
}
