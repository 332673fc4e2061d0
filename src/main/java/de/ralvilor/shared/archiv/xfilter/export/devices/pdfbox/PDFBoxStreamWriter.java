/*
 * Routes drawing calls to one of two targets: an IPdf content stream reached through
 * PDFBoxInterface, or a PDPageContentStream that writes either into a new PDAppearanceStream or
 * into a page stream the caller already opened. The mode is fixed at construction by which fields
 * are non-null, and every drawing method asks isOfTypeContentStream to pick its branch. In
 * appearance mode the usual order is to create the writer, draw, then call
 * setAppearanceToAnnotation, which closes the stream before attaching it as the annotation's
 * normal appearance. The streamOpened flag, shared by close and setAppearanceToAnnotation, stops
 * the page stream from being closed twice.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox;

import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationImage;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;

public class PDFBoxStreamWriter implements AutoCloseable {
    private static final Log logger = BluelineUtils.getLog(PDFBoxStreamWriter.class);


    /**
     * Non-null only in content-stream mode; its presence alone selects that mode for every drawing
     * method.
     */
    private IPdf contentStream;
    private PDAppearanceStream appearanceStream;
    /**
     * Target of all appearance-mode drawing, either opened on appearanceStream or supplied already
     * open by the caller.
     */
    private PDPageContentStream pageAppearanceContentStream;
    /**
     * Cleared only by close in appearance mode; content-stream writers keep it true.
     */
    private boolean streamOpened = false;

    /** Pdfbox interface which is used to init the pdAppStream or to draw directly on page. */
    private PDFBoxInterface pdfBoxInterface;

    /**
     * Creates a new PDFWriter with the provided content stream.
     *
     * @param contentStream The stream to write PDF operators to.
     */
    private PDFBoxStreamWriter(PDFBoxInterface contentStream) {
        if (contentStream == null) {
            throw new PDFException("Cannot initialize PDFBoxStreamWrite because content stream is null.");
        }
        this.contentStream = contentStream;
        this.appearanceStream = null;
        // The same object serves as both the IPdf target and the PDFBoxInterface, so either field
        // reaches it.
        this.pdfBoxInterface = contentStream;
        streamOpened = true;
    }

    /**
     * Init a {@link PDPageContentStream} with only the given all-ready open {@link PDPageContentStream}
     * which differs from the other constructor where we pass in the {@link PDAppearanceStream}.
     * @param pageAppearanceContentStream the all-ready opened (!) {@link PDPageContentStream} to use for streamWriting
     * @param pdfBoxInterface the {@link PDFBoxInterface} to access working classes like pdDocument
     */
    private PDFBoxStreamWriter(PDPageContentStream pageAppearanceContentStream, PDFBoxInterface pdfBoxInterface) {
        if (pageAppearanceContentStream == null || pdfBoxInterface == null) {
            throw new PDFException("Cannot initialize PDFBoxStreamWrite because one or more parameters are null.");
        }
        // appearanceStream stays null here, so setAppearanceToAnnotation throws for writers made
        // this way.
        this.pageAppearanceContentStream = pageAppearanceContentStream;
        this.appearanceStream = null;
        this.contentStream = null;
        this.pdfBoxInterface = pdfBoxInterface;
        streamOpened = true;
    }

    /**
     * Creates a new PDFWriter with the given {@link BoundingBox} and for given PDDocument.
     * Creates and sets applicable resources, and functionalities of an AppearanceStream.
     *
     * @param boundingBox bounding-box of the appearance stream
     * @param pdfBoxInterface the {@link PDFBoxInterface} to access working classes like pdDocument
     */
    private PDFBoxStreamWriter(BoundingBox boundingBox, PDFBoxInterface pdfBoxInterface) throws IOException {
        if (boundingBox == null || pdfBoxInterface == null) {
            throw new PDFException("Cannot initialize PDFBoxStreamWrite because one or more parameters are null.");
        }
        // Must be assigned before createAppearanceStream, which reads this field and throws while
        // it is null.
        this.pdfBoxInterface = pdfBoxInterface;
        this.appearanceStream = createAppearanceStream(boundingBox);
        // Opens the drawing stream on the new appearance stream, so drawing goes into the form
        // rather than onto the page.
        this.pageAppearanceContentStream = new PDPageContentStream(pdfBoxInterface.getPDDocument(),
                appearanceStream);
        streamOpened = true;
        this.contentStream = null;
    }

    /**
     * Creates a {@link PDFBoxStreamWriter} with given attributes.
     * @param contentStream the given {@link IPdf} to use.
     * @return created {@link PDFBoxStreamWriter} instance.
     */
    public static PDFBoxStreamWriter createContentStreamWriter(PDFBoxInterface contentStream) {
        return new PDFBoxStreamWriter(contentStream);
    }


    public static PDFBoxStreamWriter createAppearanceStreamWriter(BoundingBox boundingBox,
            PDFBoxInterface pdfBoxInterface) throws IOException {
        return new PDFBoxStreamWriter(boundingBox, pdfBoxInterface);
    }


    /**
     * Create {@link PDFBoxStreamWriter} but operate in the given already opened {@link PDPageContentStream}.
     * The PdPageContentStream is closed via method {@link PDFBoxStreamWriter#close()}.
     *
     * @param pageAppearanceContentStream the {@link PDPageContentStream} to use for streaming
     * @param pdfBoxInterface the {@link PDFBoxInterface} used for initialisation
     * @return the PdfBoxStreamWriter pointing to the given open {@link PDPageContentStream}
     */
    public static PDFBoxStreamWriter createAppearanceStreamWriterForOpenStream(PDPageContentStream pageAppearanceContentStream, PDFBoxInterface pdfBoxInterface) {
        return new PDFBoxStreamWriter(pageAppearanceContentStream, pdfBoxInterface);
    }

    /**
     * Creates an writer for the given attributes.
     * @param boundingBox Bounding box for creating the appearance stream.
     * @param pdfBoxInterface the pdfInterface.
     * @param drawToAppearanceStream True, if an appearance stream should be used for drawing, else the content stream.
     * @return the created PDFWriter.
     * @throws IOException An error occurred.
     */
    public static PDFBoxStreamWriter createStreamWriter(BoundingBox boundingBox,
             PDFBoxInterface pdfBoxInterface, boolean drawToAppearanceStream) throws IOException {
        PDFBoxStreamWriter result;
        // True gives an appearance-stream writer over the bounding box; false ignores boundingBox
        // and writes to the content stream.
        if (drawToAppearanceStream) {
            result = new PDFBoxStreamWriter(boundingBox, pdfBoxInterface);
        } else {
            result = new PDFBoxStreamWriter(pdfBoxInterface);
        }
        return result;
    }



    @Override
    public void close() throws IOException {
        // Content-stream writers are left open, and a second call after a close does nothing
        // because streamOpened is false.
        if (isOfTypeAppearanceStream() && isStreamOpened()) {
            pageAppearanceContentStream.close();
            streamOpened = false;
        }
    }

    public void setAppearanceToAnnotation(PDAnnotation pdAnnotation) throws IOException {
        // Content-stream writers return without touching the annotation.
        if (isOfTypeAppearanceStream()) {
            if (appearanceStream == null) {
                throw new PDFException("Could not set PDAnnotation (" + pdAnnotation
                        + ") to appearanceStream (" + appearanceStream
                        + ") because one of the elements is null.");
            }
            // The page stream is closed before the appearance stream is attached, so the drawing
            // written so far is finished first.
            close();
            final PDAppearanceDictionary appDic = new PDAppearanceDictionary();
            appDic.setNormalAppearance(appearanceStream);
            // Rotation is enabled so the appearance turns with the page.
            pdAnnotation.setNoRotate(false);
            pdAnnotation.setAppearance(appDic);
        }
    }


    private PDAppearanceStream createAppearanceStream(BoundingBox boundingBox) {
        if (boundingBox != null && pdfBoxInterface != null) {
            final PDAppearanceStream appStream = new PDAppearanceStream(pdfBoxInterface.getPDDocument());
            // The fontbox bounding box becomes the form's BBox, which limits where its drawing
            // shows.
            appStream.setBBox(PdfBoxUtils.convertBoundingBoxToRectangle(boundingBox));
            // Uses the current page's resources, so fonts and images registered on that page can
            // be named inside the appearance.
            appStream.setResources(pdfBoxInterface.getCurrentPDPage().getResources());
            return appStream;
        } else {
            throw new PDFException("Cannot initialize AppearanceStream because bounding box is null.");
        }
    }

    public boolean isOfTypeContentStream() {
        return contentStream != null;
    }

    public boolean isOfTypeAppearanceStream() {
        // Content-stream writers return false because contentStream is set; writers from the other
        // two factories return true.
        return (appearanceStream != null || pageAppearanceContentStream != null) && contentStream == null;
    }


    public boolean isStreamOpened() {
        return streamOpened;
    }


    /**
     * Only called in appearance mode, since it writes to pageAppearanceContentStream; each call
     * adds a new extended graphics state.
     */
    private void defineGraphicState(float opacityNonStroke, float opacityStroke, BlendMode blendMode)
            throws IOException {
        final PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
        graphicsState.setNonStrokingAlphaConstant(opacityNonStroke);
        graphicsState.setStrokingAlphaConstant(opacityStroke);
        // Stroking overprint is always switched on, whatever the opacity values.
        graphicsState.setStrokingOverprintControl(true);
        graphicsState.setBlendMode(blendMode);
        pageAppearanceContentStream.setGraphicsStateParameters(graphicsState);
    }


    public void save() throws IOException {
        if (isOfTypeContentStream()) {
            // Pairs with restore, which undoes it on the same object through the contentStream
            // field.
            pdfBoxInterface.save();
        } else {
            pageAppearanceContentStream.saveGraphicsState();
        }
    }



    public void rotateAroundAnchor(float angle, float rotAnchorX, float rotAnchorY) throws IOException {
        if (isOfTypeContentStream()) {
            pdfBoxInterface.rotateAroundAnchor(angle, rotAnchorX, rotAnchorY);
        } else {
            // The angle is in degrees and becomes radians; for example 90 gives pi/2, turning
            // points around (rotAnchorX, rotAnchorY) rather than the origin.
            final Matrix rotMatrix = new Matrix(AffineTransform.getRotateInstance(Math.toRadians(angle),
                    rotAnchorX,
                    rotAnchorY));
            // The matrix is concatenated onto the current transform, so callers wrap it in save
            // and restore to undo it.
            pageAppearanceContentStream.transform(rotMatrix);
        }
    }



    public void restore() throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.restore();
        } else {
            pageAppearanceContentStream.restoreGraphicsState();
        }
    }

    public void setLineWidth(float lineWidth) throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.setLineWidth(lineWidth);
        } else {
            pageAppearanceContentStream.setLineWidth(lineWidth);
        }
    }

    public void startTransparency(float opacity, boolean fill, boolean stroke) throws IOException {
        if (isOfTypeContentStream()) {
            // The content-stream API takes a whole percentage, and the cast truncates: 0.5 gives
            // 50 and 0.337 gives 33.
            int opacity100 = (int) (opacity * 100);
            pdfBoxInterface.startTransparency(opacity100, fill, stroke);
        } else {
            // A channel not named stays fully opaque; opacity 0.4 with fill only gives fill alpha
            // 0.4 and stroke alpha 1.
            float opacityFill = fill ? opacity : 1f;
            float opacityStroke = stroke ? opacity : 1f;
            defineGraphicState(opacityFill, opacityStroke, BlendMode.NORMAL);
        }
    }




    public void setStrokeColor(Color strokeColor) throws IOException {
        if (isOfTypeContentStream()) {
            // The red, green and blue values are passed as an rgb stroke color, with the trailing
            // value fixed at 0.
            contentStream.setColor("stroke",
                    "rgb",
                    PdfBoxUtils.getRedValue(strokeColor),
                    PdfBoxUtils.getGreenValue(strokeColor),
                    PdfBoxUtils.getBlueValue(strokeColor),
                    0.0F);
        } else {
            pageAppearanceContentStream.setStrokingColor(strokeColor);
        }
    }

    public void setNonStrokingColor(Color fillColor) throws IOException {
        // A null color is logged and skipped, so the previous fill color stays in effect.
        if (fillColor == null) {
            logger.warn("NonStroking color to set is null. Do nothing.");
        } else if (isOfTypeContentStream()) {
            contentStream.setColor("fill",
                    "rgb",
                    PdfBoxUtils.getRedValue(fillColor),
                    PdfBoxUtils.getGreenValue(fillColor),
                    PdfBoxUtils.getBlueValue(fillColor),
                    0.0F);
        } else {
            pageAppearanceContentStream.setNonStrokingColor(fillColor);
        }
    }

    public void setStrokeColor(PDColor strokeColor) throws IOException {
        if (strokeColor == null) {
            logger.warn("Stroke color to set is null. Do nothing.");
        } else if (isOfTypeContentStream()) {
            // The first three components are read as red, green and blue, so the color needs at
            // least three components in an RGB-like space.
            float r = strokeColor.getComponents()[0];
            float g = strokeColor.getComponents()[1];
            float b = strokeColor.getComponents()[2];
            contentStream.setColor("stroke",
                    "rgb",
                    r, g, b,
                    0.0F);
        } else {
            pageAppearanceContentStream.setStrokingColor(strokeColor);
        }
    }

    public void setNonStrokingColor(PDColor fillColor) throws IOException {
        if (fillColor == null) {
            logger.warn("Could not set non-stroking color because it is null.");
        } else if (isOfTypeContentStream()) {
            // As for the stroke color, only the first three components are used.
            float r = fillColor.getComponents()[0];
            float g = fillColor.getComponents()[1];
            float b = fillColor.getComponents()[2];
            contentStream.setColor("fill",
                    "rgb",
                    r, g, b,
                    0.0F);
        } else {
            pageAppearanceContentStream.setNonStrokingColor(fillColor);
        }
    }



    public void setLineCap(LineCapStyle lineCapStyle) throws IOException {
        if (isOfTypeContentStream()) {
            // Both targets receive the enum's numeric code: 0 butt, 1 round, 2 projecting.
            contentStream.setLineCap(lineCapStyle.getValue());
        } else {
            pageAppearanceContentStream.setLineCapStyle(lineCapStyle.getValue());
        }
    }

    public void setLineJoin(LineJoinStyle lineJoinStyle) throws IOException {
        if (isOfTypeContentStream()) {
            // Numeric codes as defined by the enum: 0 miter, 1 round, 2 bevel.
            contentStream.setLineJoin(lineJoinStyle.getValue());
        } else {
            pageAppearanceContentStream.setLineJoinStyle(lineJoinStyle.getValue());
        }
    }


    public void moveTo(float x, float y) throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.moveTo(x, y);
        } else {
            pageAppearanceContentStream.moveTo(x, y);
        }
    }

    public void lineTo(float x, float y) throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.lineTo(x, y);
        } else {
            pageAppearanceContentStream.lineTo(x, y);
        }
    }

    public void stroke() throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.stroke();
        } else {
            pageAppearanceContentStream.stroke();
        }
    }


    public void fill() throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.fill();
        } else {
            pageAppearanceContentStream.fill();
        }
    }
    public void fillStroke() throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.fillStroke();
        } else {
            pageAppearanceContentStream.fillAndStroke();
        }
    }

    public void setLeading(float leading) throws IOException {
        if (isOfTypeContentStream()) {
            // The content stream has no leading setter, so the value goes through the generic
            // setValue key.
            contentStream.setValue("leading", leading);
        } else {
            pageAppearanceContentStream.setLeading(leading);
        }
    }

    /**
     * Content-stream mode uses fontNumber and ignores font; appearance mode uses font and ignores
     * fontNumber, so the caller supplies whichever the mode needs.
     */
    public void setFont(int fontNumber, PDFont font, float fontSize) throws IOException {
        if (isOfTypeContentStream()) {
            contentStream.setFont(fontNumber , fontSize);
        } else {
            pageAppearanceContentStream.setFont(font, fontSize);
        }
    }

    public void beginText() throws IOException {
        // Only the appearance stream needs an explicit text block; content-stream mode does
        // nothing here.
        if (!isOfTypeContentStream()) {
            pageAppearanceContentStream.beginText();
        }
    }

    public void setTextPos(float x, float y) throws IOException {
        if (isOfTypeContentStream()) {
            pdfBoxInterface.setTextPos(x, y);
        } else {
            // An identity matrix moved to (x, y), so text starts at that point unscaled and
            // unrotated; for example (10, 20) places the text at x 10, y 20.
            final Matrix matrix = new Matrix(1, 0, 0, 1, x, y);
            // This sets the whole text matrix rather than moving from the previous position, and
            // must come between beginText and endText.
            pageAppearanceContentStream.setTextMatrix(matrix);
        }
    }

    public void showText(String text) throws IOException {
        if (isOfTypeContentStream()) {
            pdfBoxInterface.show(text);
        } else {
            pageAppearanceContentStream.showText(text);
        }
    }

    public void endText() throws IOException {
        // Closes the text block opened by beginText; content-stream mode does nothing here.
        if (!isOfTypeContentStream()) {
            pageAppearanceContentStream.endText();
        }
    }

    public void drawImage(PDFBoxAnnotationImage image) throws IOException {
        // Both targets need the start position, so a missing one fails before either branch runs.
        if (image.getStartPosition() == null) {
            throw new PDFException("Could not show image in annotation text "
                    + "because it's start position is null.");
        } else if (isOfTypeContentStream()) {
            // Content-stream mode places the image by its number, using the same scale factor for
            // both axes.
            contentStream.placeImage(image.getImageNumber(), image.getStartPosition().x,
                    image.getStartPosition().y, image.getScale(), image.getScale());
        } else {
            // Appearance mode draws the image XObject at its width and height instead of a scale
            // factor.
            pageAppearanceContentStream.drawImage(image.getImageXObject(), image.getStartPosition().x,
                    image.getStartPosition().y, image.getWidth(), image.getHeight());
        }
    }


}
