/*
 * Contract for annotation parts that paint themselves through a PDF stream writer. It offers
 * forced or conditional drawing and fill, stroke or both, and it exposes the colours, opacity and
 * owning annotation used while painting.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element;

import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxAnnotation;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

public interface IPDFBoxDrawable {
    void drawToStream(PDFBoxStreamWriter streamWriter, boolean force) throws IOException;
    void assureIsDrawn(PDFBoxStreamWriter streamWriter) throws IOException;
    void fill(PDFBoxStreamWriter writer) throws IOException;
    void stroke(PDFBoxStreamWriter writer) throws IOException;
    void fillStroke(PDFBoxStreamWriter writer) throws IOException;
    PDColor getNonStrokingColor();
    PDColor getStrokeColor();
    float getOpacity();
    PDFBoxAnnotation getParentAnnotation();
}
