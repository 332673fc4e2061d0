/*
 * Base for one drawable piece of a PDF annotation, such as a text block or a shape, holding its
 * colours, opacity, line width, start position and bounding box. Subclasses compute the box in
 * calculateBoundingBox and report their kind through getAnnotationElementType; until the box is
 * set, size and corner queries fail. The drawn flag lets callers track whether the element has
 * already been written to the stream.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element;

import com.ser.blueline.IOverlay;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxAnnotation;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFAnnotationException;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.geom.Point2D;

import org.apache.commons.logging.Log;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public abstract class PDFBoxAnnotationElement implements IPDFBoxDrawable {
    protected static final float OPAQUE_VALUE = 100f;
    private static final Log logger = BluelineUtils.getLog("blueline.xfilter.pdf.pdfbox.annotation");
    protected final IPdf pdf;
    protected final PDFBoxAnnotation parentAnnotation;
    /**
     * Null until a subclass's calculateBoundingBox sets it; getWidth and getHeight dereference it
     * directly.
     */
    protected BoundingBox boundingBox;
    protected final float pathWidth;
    protected final PDColor strokeColor;
    protected final PDColor nonStrokingColor;
    protected float opacity;
    /**
     * Starts false, and only setElementDrawn changes it.
     */
    private boolean elementDrawn = false;
    protected Point2D.Float startPosition;

    /**
     * Shape variant: the colours are converted from AWT, the opacity and line width are given, and
     * the start position is taken from the parent annotation.
     */
    public PDFBoxAnnotationElement(final PDFBoxAnnotation parentAnno, final Color strokeColor,
                                   final Color nonStrokingColor, final float opacity, final float pathWidth) {
        this.parentAnnotation = parentAnno;
        PdfBoxUtils.getPDColor(strokeColor);
        this.strokeColor = PdfBoxUtils.getPDColor(strokeColor);
        this.nonStrokingColor = PdfBoxUtils.getPDColor(nonStrokingColor);
        this.opacity = opacity;
        this.pathWidth = pathWidth;
        this.pdf = parentAnnotation.getPdfDevice().getPDFInterface();
        this.startPosition = parentAnno.getStartPosition();
    }

    /**
     * Text variant: the stroke colour comes from the text colour's RGB, the non-stroking colour is
     * fixed to white, opacity is full, line width is zero and the start position is passed in.
     */
    public PDFBoxAnnotationElement(final PDFBoxAnnotation parentAnno, final Color textColor, final Point2D.Float elementStartPosition) {
        this.parentAnnotation = parentAnno;
        float[] colorComponents = new float[4];
        textColor.getRGBColorComponents(colorComponents);
        // Each RGB channel is converted separately by PDFDevice.getPDFColor.
        final float[] fgComponents = {PDFDevice.getPDFColor(textColor.getRed()),
                PDFDevice.getPDFColor(textColor.getGreen()),
                PDFDevice.getPDFColor(textColor.getBlue())};
        this.strokeColor = new PDColor(fgComponents, PDDeviceRGB.INSTANCE);
        final float[] bgComponents = {PDFDevice.getPDFColor(java.awt.Color.WHITE.getRed()),
                PDFDevice.getPDFColor(java.awt.Color.WHITE.getGreen()),
                PDFDevice.getPDFColor(java.awt.Color.WHITE.getBlue())};
        this.nonStrokingColor = new PDColor(bgComponents, PDDeviceRGB.INSTANCE);
        this.opacity = 1f;
        this.pathWidth = 0;
        this.pdf = parentAnnotation.getPdfDevice().getPDFInterface();
        this.startPosition = elementStartPosition;
    }

    abstract void calculateBoundingBox(IOverlay overlay);

    public double getWidth() {
        return boundingBox.getWidth();
    }

    public double getHeight() {
        return boundingBox.getHeight();
    }

    @Override
    public PDColor getNonStrokingColor() {
        return nonStrokingColor;
    }

    @Override
    public PDColor getStrokeColor() {
        return strokeColor;
    }

    @Override
    public float getOpacity() {
        return opacity;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Returns the top-left corner (lowerLeftX, upperRightY); for example, a box (5,10)-(50,40)
     * gives (5,40). It throws PDFAnnotationException before the box exists.
     */
    public Point2D.Float getBoundingBoxStartPosition() {
        if(boundingBox == null) {
            throw new PDFAnnotationException("Could not get start position because bounding box was not intialized for element yet.");
        }
        return new Point2D.Float(boundingBox.getLowerLeftX(), boundingBox.getUpperRightY());
    }

    public Point2D.Float getStartPosition() {
        return startPosition;
    }

    public boolean isElementDrawn() {
        return elementDrawn;
    }

    public void setElementDrawn(boolean elementDrawn) {
        this.elementDrawn = elementDrawn;
    }

    public abstract AnnotationElementType getAnnotationElementType();

}
