package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox;

import de.ralvalix.tools.BluelineUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;

public enum PDFBoxAnnotationType {
    /**
     * Overlay numbers must stay unique, since getByOverlayType returns the first constant whose
     * number matches.
     */
    STAMP_ANNOTATION(6, "SERstamp{%s}"),
    LINK_ANNOTATION(8, "SERhyperlink{%s}"),
    NOTE_ANNOTATION(3, "SERnote{%s}"),
    COMMENT_ANNOTATION(2, "SERcomment{%s}"),
    ARROW_ANNOTATION(4, "SERarrow{%s}"),
    MARKER_ANNOTATION(1, "SERmarker{%s}"),
    FREEHAND_ANNOTATION(5, "SERline{%s}"),
    SHAPE_ANNOTATION(9, "SERshape{%s}"),
    UNKNOWN_ANNOTATION(-1, "SERunknown{%s}");

    private static final Log logger = BluelineUtils.getLog(PDFBoxAnnotationType.class);

    /** OverlayType from Annotation-Types. */
    private final int overlayType;

    private final String namePattern;

    private PDFBoxAnnotationType(int overlayType, String annotationNamePattern) {
        this.overlayType = overlayType;
        this.namePattern = annotationNamePattern;
    }

    /**
     * Searches for {@link PDFBoxAnnotationType} for the given annotationName.
     * @param annoName The annotationName to search for.
     * @return The found {@link PDFBoxAnnotationType} or null.
     */
    public static PDFBoxAnnotationType getByAnnotationName(String annoName) {
        PDFBoxAnnotationType[] allTypes = PDFBoxAnnotationType.values();
        // Returns the first constant in declaration order whose prefix matches. A null name
        // matches nothing and yields null.
        return Arrays.stream(allTypes)
                .filter(e -> validateTypeAnnotationName(annoName, e))
                .findFirst().orElse(null);
    }

    /**
     * Validates the given annotationName against the nameDefinition of the given {@link PDFBoxAnnotationType}.
     * @param annotationName the annotationName.
     * @param type the {@link PDFBoxAnnotationType}.
     * @return true if the given annotationName corresponds to the expected {@link PDFBoxAnnotationType}.
     */
    public static boolean validateTypeAnnotationName(String annotationName, PDFBoxAnnotationType type) {
        boolean isOfType = false;
        if (annotationName != null && type != null) {
            final String namePattern = type.getNamePattern();
            // cut of the last part, which is variable (the data contained in the name [value]{})
            int splitIndex = namePattern.indexOf('{');
            isOfType = annotationName.startsWith(namePattern.substring(0, splitIndex));
        }
        // This is logged even for null input, in which case the result is false.
        logger.debug("The annotation name '" + annotationName + "' is" + (isOfType ? " " : " not ") + "of expected type '" + type + "'.");
        return isOfType;
    }





    /**
     * @return the overlayType
     */
    public int getValue() {
        return overlayType;
    }

    /**
     * @return the namePattern
     */
    public String getNamePattern() {
        return namePattern;
    }






    /**
     * Gets the {@link PDFBoxAnnotationType} by the given overlayTypeValue in the code table {@link PDFBoxAnnotationType}.
     * @param overlayTypeValue the overlayTypeValue to find the {@link PDFBoxAnnotationType} for in the code table {@link PDFBoxAnnotationType}.
     * @return the PDFBoxAnnotationType or null, if no PDFBoxAnnotationType is specified for the given overlayTypeValue.
     */
    public static PDFBoxAnnotationType getByOverlayType(int overlayTypeValue) {
        PDFBoxAnnotationType typeToFind = null;
        final Iterator<PDFBoxAnnotationType> typeIterator = Arrays.asList(PDFBoxAnnotationType.values()).iterator();
        // Stops at the first match. -1 returns UNKNOWN_ANNOTATION, and any number not listed
        // returns null.
        while (typeIterator.hasNext() && typeToFind == null) {
            final PDFBoxAnnotationType currTypeField = typeIterator.next();
            if (currTypeField.getValue() == overlayTypeValue) {
                typeToFind = currTypeField;
            }
        }
        return typeToFind;
    }

}
