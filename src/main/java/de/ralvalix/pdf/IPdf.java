/*
 * Declares the operations an export filter uses to build one PDF through integer handles for
 * fonts, images, imported PDFs, their pages and bookmarks, so a filter can switch drivers without
 * changing its calls. In PDFBoxInterface, the PDFBox driver, a caller opens a file, then for each
 * page calls beginPage, draws text, paths and images with those handles, and calls endPage; close
 * saves the file and frees every handle, and delete frees them without saving.
 */
package de.ralvalix.pdf;

import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;

import java.awt.Color;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;

/**
 * A PDF driver: the operations the export filters use to write a PDF, in the manner of pdflib.
 * ITextInterface (iText), PDFBoxInterface (PDFBox) and the pdflib drivers implement it. Failures
 * are a -1 handle (findFont, openImage, openImageFile, openPdiPage) or an unchecked PDFException;
 * openFile returns 0 or throws.
 */
public interface IPdf {

    /**
     * Returns the new bookmark's handle, which can be the parent of later bookmarks; in
     * PDFBoxInterface parent 0 means the top level and open != 0 shows the children expanded.
     */
    int addBookmark(String text, int parent, int open);

    int addBookmark(String text, int parent, int open, int page);

    void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon, int open);

    void addFreehandAnnotation(List<Point[]> transformedSegments, String[] memo, Color color, String title);

    void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int pdFont, int imageNumber);

    void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity, String title);

    void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title);

    void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title);

    void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String url, String title);

    void beginPage(float width, float height, String optlist);

    void closeImage(int image);

    void closePdiPage(int page);

    void closePdi(int doc);

    void close();

    void continueText(String text);

    void delete();

    void endPage(String optlist);

    int findFont(String fontname, String encoding, int embed);

    float getPdiValue(String key, int doc, int page, int reserved);

    float getValue(String key, float modifier);

    void lineTo(float x, float y);

    void moveTo(float x, float y);

    /**
     * In PDFBoxInterface the file is created at once, so a path that cannot be written fails here
     * rather than at close.
     */
    int openFile(String filename);

    int openImage(String imagetype, String source, byte[] data, long length, int width, int height, int components, int bpc, String params);

    int openImageFile(String imagetype, String filename, String stringparam, int intparam);

    /**
     * The returned handle is what placePdiPage takes; in PDFBoxInterface it is the page number
     * itself.
     */
    int openPdiPage(int doc, int pagenumber, String optlist);

    /**
     * In PDFBoxInterface the same file gives back the same handle while it is open, and a load
     * failure throws instead of returning -1.
     */
    int openPdi(ISession session, String fileName, String optlist, int reserved);

    void placeImage(int image, float x, float y, float scaleX, float scaleY);

    void placePdiPage(int page, float x, float y, float sx, float sy);

    void restore();

    void rotate(float phi);

    void save();

    void setInfo(String key, String value);

    void setParameter(String key, String value);

    void setTextPos(float x, float y);

    void setValue(String key, float value);

    void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4);

    void setFont(int font, float fontsize);

    void setLineCap(int linecap);

    void setLineJoin(int linejoin);

    void setLineWidth(float width);

    void setRGBColor(float r, float g, float b);

    void setRGBColorStroke(float r, float g, float b);

    void show(String text);

    float stringWidth(String text, int font, float fontsize);

    void stroke();

    void fillStroke();

    void fill();

    void assureCompatibility(String compatibility);

    void setFontMap(HashMap<String, String> fontMap);

    /**
     * Opacity in percent; in PDFBoxInterface values outside 0 to 100 mean fully opaque.
     */
    void startTransparency(int opacity);

    void startTransparency();

    boolean isSupported(PdfDriverFeature feature);

    void setRightToLeft();

    String getImplementationName();

    List<IPdfBookmark> importBookmarks(int pdi, IPdfBookmark parentBookmark, int startPageInTarget);

    /**
     * In PDFBoxInterface only a path ending in .pdf can answer true, and a file that cannot be
     * read answers false.
     */
    boolean hasBookmarks(String filePath);
}
