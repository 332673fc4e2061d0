/*
 * Maps the pdflib-style IPdf calls onto PDFBox by keeping one PDDocument, the page being drawn and
 * its open content stream. The text state (font, size, leading, character spacing, position) is
 * also kept in fields, because show and continueText compute widths and positions before they
 * write. Text operators go into a single text object that beginText opens on demand and endText
 * closes before any path, image, form or state operator. Loaded PDFs stay open until the document
 * is released, since pages drawn from them are imported as forms into the document being written.
 */
package de.ralvalix.pdf;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;
import com.ser.blueline.metaDataComponents.StampBorderStyle;
import com.sun.media.jai.codec.SeekableStream;

import de.ralvalix.messages.BluelineMessage;
import de.ralvalix.tools.BluelineUtils;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendFAKSIMPage;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFBookmark;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Bidi;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * PDF generation based on PDFBox 2.x, the default PDF provider. Images, fonts, imported
 * documents and bookmarks are addressed by 1-based integer handles, -1 means failure. The
 * instance can write one document after another: close() saves the current one and releases what
 * belongs to it; settings (compatibility, PDF/A, open action, font map) stay.
 */
public class PDFBoxInterface implements IPdf {

    private static final Log log = BluelineUtils.getLog(PDFBoxInterface.class);

    private static final String IMPLEMENTATION_NAME = "de.ralvalix.pdf.PDFBoxInterface";
    /**
     * findFont resolves this pseudo-name by trying DEFAULT_FONT_CHAIN in order and taking the
     * first font that loads.
     */
    private static final String DEFAULT_FONT = "#DEFAULT_FONT#";
    private static final String[] DEFAULT_FONT_CHAIN = { "ArialUnicodeMS", "CourierNewPSMT", "DejaVuSans", "Courier" };
    /**
     * Date format that setInfo expects for CreationDate and ModificationDate; a value that does
     * not match makes parseInfoDate throw.
     */
    private static final String INFO_DATE_PATTERN = "dd.MM.yyyy HH:mm:ss";
    /**
     * A4 in points; used for page size queries when no page or image is known, and for error
     * pages.
     */
    private static final float DEFAULT_PAGE_WIDTH = 595;
    private static final float DEFAULT_PAGE_HEIGHT = 842;

    /** The standard 14 fonts by name. */
    private static final Map<String, PDType1Font> STANDARD_FONTS = new HashMap<>();

    /** Common font names that stand for a standard font when the system has no such font. */
    private static final Map<String, String> FONT_ALIASES = new HashMap<>();

    /** The system's fonts, read once. */
    private static Font[] systemFonts;

    static {
        // Fills STANDARD_FONTS under each font's PostScript name, such as Helvetica-Bold, which is
        // the name findFont callers must pass for a standard font.
        PDType1Font[] standard = { PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE,
            PDType1Font.COURIER_BOLD_OBLIQUE, PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD,
            PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE, PDType1Font.TIMES_ROMAN,
            PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC, PDType1Font.TIMES_BOLD_ITALIC, PDType1Font.SYMBOL,
            PDType1Font.ZAPF_DINGBATS };
        for (PDType1Font font : standard) {
            STANDARD_FONTS.put(font.getName(), font);
        }
        // Alias keys are upper-case with spaces removed, the form loadFont builds before looking
        // them up; for example "Arial" becomes ARIAL and maps to Helvetica.
        String[][] aliases = { { "ARIAL", "Helvetica" }, { "ARIALMT", "Helvetica" }, { "ARIAL-BOLD", "Helvetica-Bold" },
            { "ARIAL-BOLDMT", "Helvetica-Bold" }, { "ARIAL-ITALIC", "Helvetica-Oblique" },
            { "ARIAL-ITALICMT", "Helvetica-Oblique" }, { "ARIAL-BOLDITALIC", "Helvetica-BoldOblique" },
            { "ARIAL-BOLDITALICMT", "Helvetica-BoldOblique" }, { "TIMESNEWROMAN", "Times-Roman" },
            { "TIMESNEWROMANPSMT", "Times-Roman" }, { "COURIERNEW", "Courier" }, { "COURIERNEWPSMT", "Courier" } };
        for (String[] alias : aliases) {
            FONT_ALIASES.put(alias[0], alias[1]);
        }
    }

    /**
     * Null after releaseDocument; doc() creates a new one on next use, so most methods reach it
     * only through doc().
     */
    private PDDocument document;
    /**
     * Null means close releases the document without saving it.
     */
    private String fileName;
    private PDPage currentPage;
    /**
     * Open while a page is being drawn; finishPage closes it and sets it to null, and stream()
     * throws when it is null.
     */
    private PDPageContentStream contentStream;
    /**
     * True while a BT text object is open in contentStream; graphics operators must first close it
     * through endText.
     */
    private boolean textStarted;

    /**
     * Font handles start at 1 and fontIndexes maps the cache key name|encoding|embed to its
     * handle, so repeated findFont calls return the same handle.
     */
    private final Map<Integer, PDFont> fonts = new HashMap<>();
    private final Map<String, Integer> fontIndexes = new HashMap<>();
    /**
     * Not reset by releaseDocument, so handles keep counting across documents while the maps are
     * cleared.
     */
    private int fontCount;

    /**
     * Image handles from addImage; imageResolutions holds the dpi pair only for images whose
     * resolution was known.
     */
    private final Map<Integer, PDImageXObject> images = new HashMap<>();
    private final Map<Integer, float[]> imageResolutions = new HashMap<>();
    private int imageCount;

    /**
     * pdis maps open document handles, pdiFiles maps absolute paths to those handles, and
     * pdiPageDocs maps a page handle (its page number) to the document handle it was opened from.
     */
    private final Map<Integer, PDDocument> pdis = new HashMap<>();
    private final Map<String, Integer> pdiFiles = new HashMap<>();
    private final Map<Integer, Integer> pdiPageDocs = new HashMap<>();
    /**
     * Documents given up with closePdi; they are closed only in releaseDocument, because pages
     * imported as forms may still refer to them.
     */
    private final List<PDDocument> closedPdis = new ArrayList<>();
    private int pdiCount;

    /**
     * Bookmark handles from addBookmark to their outline items, used to find the parent of a later
     * bookmark.
     */
    private final Map<Integer, PDOutlineItem> outlines = new HashMap<>();

    /** Text state: font, size, leading, character spacing, and the position of the text. */
    private PDFont currentFont;
    private float currentFontSize;
    private float leading;
    private float charSpacing;
    private float textX;
    private float textY;
    private float lineStartX;
    private boolean underline;
    private boolean strikeout;
    /**
     * Stack of {font, size, leading, charSpacing} pushed by save and popped by restore, in step
     * with the PDF graphics state stack.
     */
    private final Deque<Object[]> textStates = new ArrayDeque<>();

    /**
     * Settings made with setParameter, assureCompatibility, setFontMap and setRightToLeft;
     * releaseDocument leaves them set, so they apply to later documents too.
     */
    private String compatibility;
    private String pdfaConformance;
    private String openAction;
    private boolean rightToLeft;
    private HashMap<String, String> fontMap;

    public PDFBoxInterface() {
        document = new PDDocument();
    }

    /**
     * Lets the instance be used again after close or delete released the previous document.
     */
    private PDDocument doc() {
        if (document == null) {
            document = new PDDocument();
        }
        return document;
    }

    public PDDocument getPDDocument() {
        return doc();
    }

    public PDPage getCurrentPDPage() {
        return currentPage;
    }

    public PDFont getPDFont(int fontHandle) {
        return fonts.get(fontHandle);
    }

    public PDImageXObject getImage(int image) {
        return images.get(image);
    }

    @Override
    public String getImplementationName() {
        return IMPLEMENTATION_NAME;
    }

    /**
     * Features not listed here report false.
     */
    @Override
    public boolean isSupported(PdfDriverFeature feature) {
        switch (feature) {
            case TRANSPARENCY:
            case OLD_STYLE_JPEG_COMPRESSION:
            case PDF_ANNOTATIONS:
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ file and pages

    @Override
    public int openFile(String filename) {
        // The file is created at once, so a path that cannot be written fails here and not at
        // close.
        try {
            // Creating and closing the stream truncates any existing file, which document.save
            // later overwrites.
            new FileOutputStream(filename).close();
        } catch (IOException e) {
            log.error("Error in openFile", e);
            throw new PDFException(e);
        }
        // doc() makes sure a document exists when this follows an earlier close.
        this.fileName = filename;
        doc();
        return 0;
    }

    @Override
    public void beginPage(float width, float height, String optlist) {
        // Any page still open is closed first, so a missing endPage does not leave two streams
        // open; optlist is not read.
        finishPage();
        PDPage page = new PDPage(new PDRectangle(width, height));
        doc().addPage(page);
        try {
            openContentStream(page, new PDPageContentStream(doc(), page));
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Makes an imported page the current one: what is drawn until the next endPage is appended to
     * its content.
     */
    public void setImportedPage(PDPage page) {
        finishPage();
        try {
            // Append mode with the last flag true wraps the page's existing content in a saved
            // graphics state, so its transformations do not carry over to what is drawn now.
            openContentStream(page, new PDPageContentStream(doc(), page, AppendMode.APPEND, true, true));
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    /**
     * A new content stream starts with a default text state, so the mirrored fields are reset to
     * match; underline and strikeout are parameters and stay as they are.
     */
    private void openContentStream(PDPage page, PDPageContentStream stream) {
        currentPage = page;
        contentStream = stream;
        textStarted = false;
        currentFont = null;
        currentFontSize = 0;
        leading = 0;
        charSpacing = 0;
        textX = 0;
        textY = 0;
        lineStartX = 0;
        textStates.clear();
    }

    @Override
    public void endPage(String optlist) {
        finishPage();
    }

    /**
     * The text object is ended before the stream closes so BT and ET stay balanced; the finally
     * block drops the stream even when close fails, so the next page is not written into a broken
     * stream.
     */
    private void finishPage() {
        if (contentStream != null) {
            try {
                endText();
                contentStream.close();
            } catch (IOException e) {
                throw new PDFException(e);
            } finally {
                contentStream = null;
            }
        }
    }

    /**
     * Every drawing call goes through here, so drawing without an open page fails with a
     * PDFException instead of a NullPointerException.
     */
    private PDPageContentStream stream() {
        if (contentStream == null) {
            throw new PDFException("No page is open");
        }
        return contentStream;
    }

    /**
     * Saves the document to the file given to openFile and releases everything that belongs to
     * it. The instance can then write the next document.
     */
    @Override
    public void close() {
        if (document == null) {
            return;
        }
        try {
            // The page has to be finished first, or its content would not be written into the
            // saved file.
            finishPage();
            applyOpenAction();
            mergeDocumentOutline();
            // A compatibility value that is not a number, such as "1.7x", is logged and ignored; a
            // valid one like "1.6" sets the header version.
            if (compatibility != null) {
                try {
                    document.setVersion(Float.parseFloat(compatibility));
                } catch (NumberFormatException e) {
                    log.warn("Ignored compatibility " + compatibility);
                }
            }
            // This runs after the compatibility step, so with PDF/A the version ends up as the 1.4
            // that addPdfAMetadata sets.
            if (pdfaConformance != null) {
                addPdfAMetadata();
            }
            if (fileName != null) {
                document.save(fileName);
            }
        } catch (IOException e) {
            throw new PDFException(e);
        } finally {
            // Runs on success and failure alike, so a failed save still frees the loaded documents
            // and all handles.
            releaseDocument();
        }
    }

    @Override
    public void delete() {
        // Discards the document without saving; the open content stream is dropped without being
        // closed.
        contentStream = null;
        releaseDocument();
    }

    private void releaseDocument() {
        // Open, closed-by-handle and current documents are all closed here; each failure is only
        // logged, so the rest still get closed.
        List<PDDocument> toClose = new ArrayList<>(pdis.values());
        toClose.addAll(closedPdis);
        if (document != null) {
            toClose.add(document);
        }
        for (PDDocument d : toClose) {
            try {
                d.close();
            } catch (IOException e) {
                log.warn("Error closing PDF document", e);
            }
        }
        document = null;
        fileName = null;
        currentPage = null;
        contentStream = null;
        fonts.clear();
        fontIndexes.clear();
        images.clear();
        imageResolutions.clear();
        pdis.clear();
        pdiFiles.clear();
        pdiPageDocs.clear();
        closedPdis.clear();
        outlines.clear();
    }

    private void applyOpenAction() {
        // An open action needs a page to point to, so an empty document gets none.
        if (openAction == null || document.getNumberOfPages() == 0) {
            return;
        }
        PDPage first = document.getPage(0);
        PDPageDestination dest;
        // "fitbbox" fits the page's bounding box, "fitpage" the whole page, "fitheight" the page
        // height, and "fitretain" a rectangle.
        if ("fitbbox".equals(openAction)) {
            dest = new PDPageFitDestination();
            ((PDPageFitDestination) dest).setFitBoundingBox(true);
        } else if ("fitheight".equals(openAction)) {
            dest = new PDPageFitHeightDestination();
        } else if ("fitpage".equals(openAction)) {
            dest = new PDPageFitDestination();
        } else if ("fitwidth".equals(openAction)) {
            // The top of the visible area is the page height, so the viewer starts at the top
            // edge.
            dest = new PDPageFitWidthDestination();
            ((PDPageFitWidthDestination) dest).setTop((int) first.getMediaBox().getHeight());
        } else if ("fitretain".equals(openAction)) {
            dest = new PDPageFitRectangleDestination();
        } else {
            // "retain" and unknown values leave the viewer's default
            return;
        }
        dest.setPage(first);
        PDActionGoTo action = new PDActionGoTo();
        action.setDestination(dest);
        document.getDocumentCatalog().setOpenAction(action);
    }

    // ------------------------------------------------------------------ parameters and info

    @Override
    public void setParameter(String key, String value) {
        if ("compatibility".equals(key)) {
            compatibility = value;
        } else if ("openaction".equals(key)) {
            openAction = value;
        } else if ("underline".equals(key)) {
            underline = "true".equals(value);
        } else if ("strikeout".equals(key)) {
            strikeout = "true".equals(value);
        } else if (!"serial".equals(key) && !"serialNumber".equals(key) && !"openmode".equals(key)) {
            log.error("setParameter(" + key + ", " + value + ") not implemented");
        }
    }

    /**
     * Keys Title, Subject, Keywords, Creator, Author, Producer, CreationDate and ModificationDate
     * (dates as dd.MM.yyyy HH:mm:ss); other keys become custom entries.
     */
    @Override
    public void setInfo(String key, String value) {
        // Keys are matched exactly and by case, so "title" becomes a custom entry rather than the
        // Title.
        PDDocumentInformation info = doc().getDocumentInformation();
        switch (key) {
            case "Title":
                info.setTitle(value);
                break;
            case "Subject":
                info.setSubject(value);
                break;
            case "Keywords":
                info.setKeywords(value);
                break;
            case "Creator":
                info.setCreator(value);
                break;
            case "Author":
                info.setAuthor(value);
                break;
            case "Producer":
                info.setProducer(value);
                break;
            case "CreationDate":
                info.setCreationDate(parseInfoDate(value));
                break;
            case "ModificationDate":
                info.setModificationDate(parseInfoDate(value));
                break;
            default:
                info.setCustomMetadataValue(key, value);
                break;
        }
    }

    /**
     * Parses in the JVM's default time zone; the result becomes the info dictionary's date.
     */
    private static Calendar parseInfoDate(String value) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(INFO_DATE_PATTERN).parse(value));
            return cal;
        } catch (ParseException e) {
            throw new PDFException("Wrong date " + value + ", expected " + INFO_DATE_PATTERN, e);
        }
    }

    /**
     * Makes the document PDF/A-1a or PDF/A-1b ("PDF/A-1b:2005"): XMP metadata and an sRGB output
     * intent are added when it is closed, and the standard fonts are replaced by embedded ones.
     */
    @Override
    public void assureCompatibility(String compatibility) {
        // Only the prefix counts, so "PDF/A-1b:2005" gives conformance B; null or any other level
        // throws. Fonts found before this call keep their standard, non-embedded form because
        // findFont caches handles, so call it before findFont.
        if (compatibility != null && compatibility.startsWith("PDF/A-1a")) {
            pdfaConformance = "A";
        } else if (compatibility != null && compatibility.startsWith("PDF/A-1b")) {
            pdfaConformance = "B";
        } else {
            throw new PDFException("Compatibility to " + compatibility + " cannot be assured");
        }
    }

    private void addPdfAMetadata() throws IOException {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        PDDocumentInformation info = document.getDocumentInformation();
        try {
            // Copies the info dictionary into XMP: Title to dc:title, Author to dc:creator,
            // Producer to pdf:Producer, Creator to xmp:CreatorTool, and the two dates; any failure
            // becomes a PDFException.
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            PDFAIdentificationSchema id = xmp.createAndAddPFAIdentificationSchema();
            id.setPart(1);
            id.setConformance(pdfaConformance);
            DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
            if (info.getTitle() != null) {
                dc.setTitle(info.getTitle());
            }
            if (info.getAuthor() != null) {
                dc.addCreator(info.getAuthor());
            }
            AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
            if (info.getProducer() != null) {
                pdf.setProducer(info.getProducer());
            }
            XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
            if (info.getCreator() != null) {
                basic.setCreatorTool(info.getCreator());
            }
            if (info.getCreationDate() != null) {
                basic.setCreateDate(info.getCreationDate());
            }
            if (info.getModificationDate() != null) {
                basic.setModifyDate(info.getModificationDate());
            }
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            new XmpSerializer().serialize(xmp, xml, true);
            PDMetadata metadata = new PDMetadata(document);
            metadata.importXMPMetadata(xml.toByteArray());
            catalog.setMetadata(metadata);
        } catch (Exception e) {
            throw new PDFException("Cannot write PDF/A metadata", e);
        }
        // An sRGB ICC profile from the JDK serves as the output intent.
        PDOutputIntent intent = new PDOutputIntent(document,
            new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
        intent.setInfo("sRGB IEC61966-2.1");
        intent.setOutputCondition("sRGB IEC61966-2.1");
        intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
        intent.setRegistryName("http://www.color.org");
        catalog.addOutputIntent(intent);
        // PDF/A-1 is based on PDF 1.4.
        document.setVersion(1.4f);
    }

    @Override
    public void setFontMap(HashMap<String, String> fontMap) {
        this.fontMap = fontMap;
    }

    @Override
    public void setRightToLeft() {
        this.rightToLeft = true;
    }

    // ------------------------------------------------------------------ fonts

    /**
     * A handle for the font: one of the standard 14 fonts, or a TrueType font of the system
     * (embedded as a subset). -1 when there is no such font.
     */
    @Override
    public int findFont(String fontname, String encoding, int embed) {
        // Each chain name goes through the full lookup, font map and cache included; -1 only when
        // none of them loads.
        if (DEFAULT_FONT.equals(fontname)) {
            for (String name : DEFAULT_FONT_CHAIN) {
                int handle = findFont(name, encoding, embed);
                if (handle != -1) {
                    return handle;
                }
            }
            return -1;
        }
        String name = fontname;
        // [FontMap] keys are stored upper-cased
        if (fontMap != null && fontMap.get(BluelineUtils.toUpper(name)) != null) {
            name = fontMap.get(BluelineUtils.toUpper(name));
        }
        // The key uses the mapped name, so two names mapped to one font share a handle; encoding
        // and embed only split cache entries, since loadFont ignores them.
        String key = name + '|' + encoding + '|' + embed;
        Integer index = fontIndexes.get(key);
        if (index != null) {
            return index;
        }
        PDFont font;
        try {
            // Errors while loading become -1 like a missing font, so callers can try another name.
            font = loadFont(name);
        } catch (IOException | RuntimeException e) {
            log.error("Error in findFont(" + fontname + ", " + encoding + ", " + embed + ")", e);
            return -1;
        }
        if (font == null) {
            log.debug("Font " + fontname + " not found");
            return -1;
        }
        // Handles are handed out in order 1, 2, 3, and only for fonts that loaded.
        fontCount++;
        fonts.put(fontCount, font);
        fontIndexes.put(key, fontCount);
        return fontCount;
    }

    private PDFont loadFont(String name) throws IOException {
        // Order of search: an exact standard font name, then a real system TrueType font, then an
        // alias of a standard font.
        PDType1Font standard = STANDARD_FONTS.get(name);
        if (standard == null) {
            PDFont system = loadSystemFont(name, false);
            if (system != null) {
                return system;
            }
            // For example "Times New Roman" becomes TIMESNEWROMAN and maps to Times-Roman when no
            // such system font was found.
            standard = STANDARD_FONTS.get(FONT_ALIASES.get(BluelineUtils.toUpper(name.replace(" ", ""))));
            if (standard == null) {
                return null;
            }
        }
        // PDF/A requires embedded fonts, so the standard font is replaced by its system substitute.
        return pdfaConformance == null ? standard : loadSystemFont(standard.getName(), true);
    }

    private PDFont loadSystemFont(String name, boolean allowSubstitute) throws IOException {
        // A fallback mapping is a font PDFBox picked in place of the requested one; it counts only
        // when allowSubstitute is true, which loadFont uses for PDF/A where any embedded font is
        // better than none.
        FontMapping<TrueTypeFont> mapping = FontMappers.instance().getTrueTypeFont(name.replace(" ", ""), null);
        // Loaded as a Type 0 font with subset embedding, so only the glyphs used end up in the
        // file.
        if (mapping == null || mapping.getFont() == null || (mapping.isFallback() && !allowSubstitute)) {
            return null;
        }
        return PDType0Font.load(doc(), mapping.getFont(), true);
    }

    /**
     * The system font of the family with the style, or the plain font of the family when the
     * style is missing; null when the system has no such family.
     */
    public static Font getFontFromSystem(String name, boolean italic, boolean bold) {
        if (name == null) {
            return null;
        }
        // The first plain face of the family is kept in case no face has the exact style.
        Font plain = null;
        for (Font font : getSystemFonts()) {
            if (!font.getFamily(Locale.ENGLISH).equalsIgnoreCase(name) && !font.getFontName(Locale.ENGLISH).equalsIgnoreCase(name)) {
                continue;
            }
            String face = BluelineUtils.toUpper(font.getFontName(Locale.ENGLISH));
            boolean isBold = face.contains("BOLD");
            boolean isItalic = face.contains("ITALIC") || face.contains("OBLIQUE");
            // For "Arial" with bold true and italic false, a face named "Arial Bold" matches; a
            // family with only "Arial" returns that plain face.
            if (isBold == bold && isItalic == italic) {
                return font;
            }
            if (!isBold && !isItalic && plain == null) {
                plain = font;
            }
        }
        return plain;
    }

    /**
     * Synchronized lazy load: asking the graphics environment for all fonts is slow, so the array
     * is read once and shared by all instances.
     */
    private static synchronized Font[] getSystemFonts() {
        if (systemFonts == null) {
            systemFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        }
        return systemFonts;
    }

    @Override
    public void setFont(int font, float fontsize) {
        // An unknown handle throws before anything is written, so the fields and the stream stay
        // in step.
        PDFont pdFont = fonts.get(font);
        if (pdFont == null) {
            throw new PDFException("Font " + font + " does not exist");
        }
        // The fields are set only after the stream accepted the font, so show uses the same font
        // the stream has.
        draw(cs -> cs.setFont(pdFont, fontsize));
        currentFont = pdFont;
        currentFontSize = fontsize;
    }

    @Override
    public float stringWidth(String text, int font, float fontsize) {
        PDFont pdFont = fonts.get(font);
        if (pdFont == null) {
            log.error("stringWidth: font " + font + " does not exist");
            // A missing font is only logged here, and the width 1 lets the caller go on.
            return 1;
        }
        return stringWidth(text, pdFont, fontsize);
    }

    /**
     * The width of the text in points; characters the font cannot show are left out.
     */
    public static float stringWidth(String text, PDFont font, float fontsize) {
        if (text == null) {
            return 0;
        }
        try {
            // The width is that of the text as show would draw it, since the same replacements are
            // made first; glyph widths are in thousandths of the font size, so a width of 500 at
            // 12 pt gives 6 points.
            return font.getStringWidth(modifyTextWithIllegalArguments(new String[] { text }, font)[0]) / 1000f * fontsize;
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    /**
     * The lines without control characters, and with every character the font cannot encode
     * replaced by '?', or dropped when the font cannot encode '?' either.
     */
    public static String[] modifyTextWithIllegalArguments(String[] text, PDFont font) {
        if (text == null) {
            return new String[0];
        }
        // Asked once per call, so a font without '?' drops characters rather than failing on each
        // one.
        boolean questionMark = canEncode(font, "?");
        String[] result = new String[text.length];
        for (int i = 0; i < text.length; i++) {
            String line = text[i] == null ? "" : text[i];
            StringBuilder sb = new StringBuilder(line.length());
            int offset = 0;
            while (offset < line.length()) {
                int cp = line.codePointAt(offset);
                String ch = new String(Character.toChars(cp));
                // For "A\nB" the line end is dropped and the result is "AB".
                if (Character.isISOControl(cp)) {
                    // control characters (line ends, form feeds) are not shown
                } else if (canEncode(font, ch)) {
                    sb.append(ch);
                } else if (questionMark) {
                    sb.append('?');
                }
                // Code points are walked instead of chars, so a surrogate pair is tested and
                // replaced as one character.
                offset += Character.charCount(cp);
            }
            result[i] = sb.toString();
        }
        return result;
    }

    /**
     * PDFBox throws IllegalArgumentException for a glyph the font lacks, so both exceptions mean
     * "cannot encode".
     */
    private static boolean canEncode(PDFont font, String ch) {
        try {
            font.encode(ch);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ text

    private void beginText() throws IOException {
        // A new text object starts with the identity text matrix, so the mirrored position is set
        // again right after BT.
        if (!textStarted) {
            stream().beginText();
            textStarted = true;
            stream().setTextMatrix(Matrix.getTranslateInstance(textX, textY));
        }
    }

    /**
     * Uses contentStream directly because finishPage calls this while the stream may already be
     * failing; it does nothing outside a text object.
     */
    private void endText() throws IOException {
        if (textStarted) {
            contentStream.endText();
            textStarted = false;
        }
    }

    @Override
    public void setTextPos(float x, float y) {
        textX = x;
        textY = y;
        lineStartX = x;
        // Also opens a text object when none is open, so the next show draws at the new position.
        draw(cs -> {
            if (textStarted) {
                cs.setTextMatrix(Matrix.getTranslateInstance(x, y));
            } else {
                beginText();
            }
        });
    }

    /**
     * Shows the text at the text position, which then moves behind it. Right-to-left text ends
     * at the right page border.
     */
    @Override
    public void show(String text) {
        if (currentFont == null) {
            throw new PDFException("No font set before show");
        }
        // The text is cleaned first so the measured width matches what is drawn.
        String shown = modifyTextWithIllegalArguments(new String[] { text }, currentFont)[0];
        // Character spacing adds once per character: three characters with charspacing 1 add 3
        // points.
        float width = stringWidth(shown, currentFont, currentFontSize) + charSpacing * shown.length();
        try {
            if (rightToLeft) {
                // Right-to-left text is pushed against the right edge: on a 595 pt page, a width
                // of 100 starts it at x 495.
                float pageWidth = currentPage == null ? DEFAULT_PAGE_WIDTH : currentPage.getMediaBox().getWidth();
                textX = pageWidth - width;
                shown = toVisualOrder(shown);
                if (textStarted) {
                    stream().setTextMatrix(Matrix.getTranslateInstance(textX, textY));
                }
            }
            // The start is kept because textX is moved past the text before the underline or
            // strikeout is drawn.
            float startX = textX;
            beginText();
            stream().showText(shown);
            textX += width;
            if (underline || strikeout) {
                // The line sits 0.15 of the font size below the baseline for underline, or 0.3
                // above it for strikeout; at 10 pt that is 1.5 below or 3 above.
                drawTextLine(startX, textX, textY + (underline ? -0.15f : 0.3f) * currentFontSize);
            }
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    /**
     * The text object is closed because path operators may not stand inside it; the next show then
     * reopens it at the updated textX through beginText.
     */
    private void drawTextLine(float x1, float x2, float y) throws IOException {
        endText();
        stream().saveGraphicsState();
        stream().setLineWidth(currentFontSize * 0.05f);
        stream().moveTo(x1, y);
        stream().lineTo(x2, y);
        stream().stroke();
        stream().restoreGraphicsState();
    }

    private static String toVisualOrder(String text) {
        // Runs at odd levels are right-to-left, so their characters are reversed before
        // reorderVisually puts the runs in display order; for two runs at levels 1 and 2 the
        // result is run 2 followed by the reversed run 1.
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        String[] parts = new String[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            parts[i] = (levels[i] % 2 == 1) ? new StringBuilder(run).reverse().toString() : run;
        }
        Bidi.reorderVisually(levels, 0, parts, 0, runs);
        return String.join("", parts);
    }

    /**
     * Shows the text on the next line: one leading down, back at the start of the line.
     */
    @Override
    public void continueText(String text) {
        // The field state moves one leading down, for example from y 700 to 688 with leading 12;
        // outside a text object, show's beginText uses this position.
        textX = lineStartX;
        textY -= leading;
        if (textStarted) {
            draw(cs -> cs.setTextMatrix(Matrix.getTranslateInstance(textX, textY)));
        }
        show(text);
    }

    @Override
    public void setValue(String key, float value) {
        // Leading and character spacing are also kept in fields, since continueText and show
        // compute with them.
        if ("leading".equals(key)) {
            leading = value;
            draw(cs -> cs.setLeading(value));
        } else if ("charspacing".equals(key)) {
            charSpacing = value;
            draw(cs -> cs.setCharacterSpacing(value));
        } else if ("wordspacing".equals(key)) {
            draw(cs -> cs.setWordSpacing(value));
        } else if ("textrise".equals(key)) {
            draw(cs -> cs.setTextRise(value));
        } else if ("textrendering".equals(key)) {
            draw(cs -> cs.setRenderingMode(RenderingMode.fromInt((int) value)));
        } else {
            log.error("setValue(" + key + ", " + value + ") not implemented");
        }
    }

    /**
     * Keys: imagewidth, imageheight (pixels), resx, resy (dpi, 0 when unknown) of the image
     * handle; textx, texty; descender (of the font handle, a fraction of the font size);
     * fontsize, leading, pagewidth, pageheight.
     */
    @Override
    public float getValue(String key, float modifier) {
        switch (key) {
            case "imagewidth":
            case "imageheight": {
                // The modifier carries the image handle; a missing image answers with the A4 size
                // after logging.
                PDImageXObject image = images.get((int) modifier);
                if (image == null) {
                    log.error("getValue(" + key + "): image " + modifier + " does not exist");
                    return "imagewidth".equals(key) ? DEFAULT_PAGE_WIDTH : DEFAULT_PAGE_HEIGHT;
                }
                return "imagewidth".equals(key) ? image.getWidth() : image.getHeight();
            }
            case "resx":
            case "resy": {
                float[] res = imageResolutions.get((int) modifier);
                // 0 means the resolution was unknown when the image was opened.
                return res == null ? 0 : res["resx".equals(key) ? 0 : 1];
            }
            case "textx":
                return textX;
            case "texty":
                return textY;
            case "descender": {
                PDFont font = fonts.get((int) modifier);
                if (font == null) {
                    font = currentFont;
                }
                // Descent in glyph space is divided by 1000, giving a fraction of the font size,
                // usually negative; an unknown handle falls back to the current font.
                return (font == null || font.getFontDescriptor() == null) ? 0 : font.getFontDescriptor().getDescent() / 1000f;
            }
            case "fontsize":
                return currentFontSize;
            case "leading":
                return leading;
            case "pagewidth":
                return currentPage == null ? DEFAULT_PAGE_WIDTH : currentPage.getMediaBox().getWidth();
            case "pageheight":
                return currentPage == null ? DEFAULT_PAGE_HEIGHT : currentPage.getMediaBox().getHeight();
            default:
                log.error("getValue(" + key + ", " + modifier + ") not implemented");
                return 0;
        }
    }

    // ------------------------------------------------------------------ graphics

    /** One operation on the content stream of the current page. */
    private interface ContentOperation {
        void apply(PDPageContentStream stream) throws IOException;
    }

    /**
     * Turns the stream's IOException into the unchecked PDFException that IPdf callers expect.
     */
    private void draw(ContentOperation operation) {
        try {
            operation.apply(stream());
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Path, image and transformation operators may not stand in a text object, so it is ended
     * first.
     */
    private void drawGraphics(ContentOperation operation) {
        try {
            endText();
        } catch (IOException e) {
            throw new PDFException(e);
        }
        draw(operation);
    }

    @Override
    public void save() {
        drawGraphics(cs -> cs.saveGraphicsState());
        // The text fields are pushed together with q so restore can bring back what the PDF state
        // returns to.
        textStates.push(new Object[] { currentFont, currentFontSize, leading, charSpacing });
    }

    @Override
    public void restore() {
        drawGraphics(cs -> cs.restoreGraphicsState());
        // A restore without a matching save leaves the fields as they are.
        Object[] state = textStates.poll();
        if (state != null) {
            currentFont = (PDFont) state[0];
            currentFontSize = (Float) state[1];
            leading = (Float) state[2];
            charSpacing = (Float) state[3];
        }
    }

    @Override
    public void rotate(float phi) {
        rotateAroundAnchor(phi, 0, 0);
    }

    /**
     * The rotation turns counter-clockwise by deg degrees around (ax, ay), and it stays in force
     * until the next restore.
     */
    public void rotateAroundAnchor(float deg, float ax, float ay) {
        drawGraphics(cs -> cs.transform(new Matrix(AffineTransform.getRotateInstance(Math.toRadians(deg), ax, ay))));
    }

    @Override
    public void moveTo(float x, float y) {
        drawGraphics(cs -> cs.moveTo(x, y));
    }

    @Override
    public void lineTo(float x, float y) {
        drawGraphics(cs -> cs.lineTo(x, y));
    }

    /**
     * Path painting follows moveTo and lineTo, which already closed the text object, so a plain
     * draw is enough.
     */
    @Override
    public void stroke() {
        draw(cs -> cs.stroke());
    }

    @Override
    public void fill() {
        draw(cs -> cs.fill());
    }

    @Override
    public void fillStroke() {
        draw(cs -> cs.fillAndStroke());
    }

    @Override
    public void setLineCap(int linecap) {
        draw(cs -> cs.setLineCapStyle(linecap));
    }

    @Override
    public void setLineJoin(int linejoin) {
        draw(cs -> cs.setLineJoinStyle(linejoin));
    }

    @Override
    public void setLineWidth(float width) {
        draw(cs -> cs.setLineWidth(width));
    }

    /**
     * fstype "fill", "stroke" or "both"; only the colour space "rgb" is known, others paint black.
     */
    @Override
    public void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4) {
        // c4 is not read, and only the rgb space is known; values must lie between 0 and 1 or
        // java.awt.Color throws.
        if (!"rgb".equals(colorspace)) {
            log.error("setColor: colour space " + colorspace + " not implemented");
        }
        Color color = "rgb".equals(colorspace) ? new Color(c1, c2, c3) : Color.BLACK;
        if ("stroke".equals(fstype) || "both".equals(fstype)) {
            draw(cs -> cs.setStrokingColor(color));
        }
        if ("fill".equals(fstype) || "both".equals(fstype)) {
            draw(cs -> cs.setNonStrokingColor(color));
        }
    }

    @Override
    public void setRGBColor(float r, float g, float b) {
        setColor("both", "rgb", r, g, b, 0);
    }

    @Override
    public void setRGBColorStroke(float r, float g, float b) {
        setColor("stroke", "rgb", r, g, b, 0);
    }

    @Override
    public void startTransparency(int opacity) {
        startTransparency(opacity, true, true);
    }

    /**
     * Opacity in percent (0 to 100; other values mean opaque) for filling and/or stroking; below
     * 100 the colours darken what lies beneath.
     */
    public void startTransparency(int opacity, boolean fill, boolean stroke) {
        // Opacity 40 gives alpha 0.4 with darken; 150 gives alpha 1 with normal blending; -5 gives
        // alpha 1 but still darken, since it is below 100.
        float alpha = (opacity >= 0 && opacity <= 100) ? opacity / 100f : 1f;
        setTransparency(fill ? alpha : 1f, stroke ? alpha : 1f, opacity < 100 ? BlendMode.DARKEN : BlendMode.NORMAL);
    }

    /**
     * Full opacity with the darken blend mode.
     */
    @Override
    public void startTransparency() {
        setTransparency(1f, 1f, BlendMode.DARKEN);
    }

    private void setTransparency(float fillAlpha, float strokeAlpha, BlendMode blendMode) {
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant(fillAlpha);
        state.setStrokingAlphaConstant(strokeAlpha);
        state.setBlendMode(blendMode);
        // Each call writes a new extended graphics state; it lasts until restore or the next
        // transparency call.
        state.setStrokingOverprintControl(true);
        draw(cs -> cs.setGraphicsStateParameters(state));
    }

    // ------------------------------------------------------------------ images

    /**
     * imagetype "tiff" (stringparam "page": page intparam, counted from 1), "jpeg", "png", "gif",
     * "bmp"; -1 when the file cannot be read.
     */
    @Override
    public int openImageFile(String imagetype, String filename, String stringparam, int intparam) {
        File file = new File(filename);
        try {
            // The page given is counted from 1: page 3 reads index 2, and 0 or less reads the
            // first page; other types always read index 0.
            int page = ("tiff".equals(imagetype) && "page".equals(stringparam)) ? Math.max(intparam - 1, 0) : 0;
            PDImageXObject image;
            if ("tiff".equals(imagetype)) {
                image = createTiffImage(file, page);
            } else if ("jpeg".equals(imagetype)) {
                // JPEGFactory keeps the JPEG data as it is, so the photo is not re-encoded.
                try (InputStream in = new FileInputStream(file)) {
                    image = JPEGFactory.createFromStream(doc(), in);
                }
            } else {
                BufferedImage bi = ImageIO.read(file);
                // Formats ImageIO cannot read fall back to PDFBox's own detection by content.
                image = bi != null ? LosslessFactory.createFromImage(doc(), bi) : PDImageXObject.createFromFileByContent(file, doc());
            }
            float[] res;
            // The resolution is read in a second pass over the file, for the same page index.
            try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
                res = readResolution(iis, page);
            }
            return addImage(image, res);
        } catch (IOException | RuntimeException e) {
            log.error("Error in openImageFile " + filename, e);
            return -1;
        }
    }

    private PDImageXObject createTiffImage(File file, int page) throws IOException {
        // CCITTFactory works only on bilevel single-strip CCITT pages; any other page throws and
        // is decoded to pixels and stored lossless.
        try {
            // b/w fax pages keep their CCITT data
            return CCITTFactory.createFromFile(doc(), file, page);
        } catch (IOException | RuntimeException e) {
            log.debug("TIFF page " + page + " of " + file + " is no single-strip CCITT page: " + e.getMessage());
        }
        // readImage closes the ImageInputStream; the try closes the file stream under it.
        try (FileInputStream in = new FileInputStream(file)) {
            RenderedImage ri = readImage(ImageIO.createImageInputStream(in), page);
            return LosslessFactory.createFromImage(doc(), toBufferedImage(ri));
        }
    }

    /**
     * imagetype "ccitt" (params "/K -1", "/K 0" or "/K 1" and "/BlackIs1 true"), "raw"
     * (uncompressed samples), or "auto" and others (the format is read from the data); -1 on
     * failure.
     */
    @Override
    public int openImage(String imagetype, String source, byte[] data, long length, int width, int height, int components,
        int bpc, String params) {
        try {
            PDImageXObject image;
            float[] res = null;
            // ccitt and raw data are wrapped as they are, without decoding; the resolution stays
            // unknown for them.
            if ("ccitt".equals(imagetype) || "raw".equals(imagetype)) {
                image = createRawImage("ccitt".equals(imagetype), data, width, height, components, bpc, params);
            } else {
                // The format is detected from the bytes, so imagetype "auto" and any other value
                // go here.
                image = PDImageXObject.createFromByteArray(doc(), data, "image");
                try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                    res = readResolution(iis, 0);
                }
            }
            return addImage(image, res);
        } catch (IOException | RuntimeException e) {
            log.error("Error in openImage " + imagetype, e);
            return -1;
        }
    }

    private PDImageXObject createRawImage(boolean ccitt, byte[] data, int width, int height, int components, int bpc,
        String params) throws IOException {
        String p = params == null ? "" : params;
        // Checked as a substring of params, so "/BlackIs1 true" may stand anywhere in the option
        // string.
        boolean blackIs1 = p.contains("/BlackIs1 true");
        // A bits-per-component of 0 or less becomes 1; three components mean RGB, any other count
        // gray.
        PDImageXObject image = new PDImageXObject(doc(), new ByteArrayInputStream(data), ccitt ? COSName.CCITTFAX_DECODE : null,
            width, height, Math.max(bpc, 1), components == 3 ? PDDeviceRGB.INSTANCE : PDDeviceGray.INSTANCE);
        if (ccitt) {
            // "/K -1" is group 4, "/K 1" mixed group 3, and everything else group 3
            // one-dimensional (0).
            int k = p.contains("/K -1") ? -1 : (p.contains("/K 1") ? 1 : 0);
            COSDictionary parms = new COSDictionary();
            parms.setInt(COSName.K, k);
            parms.setInt(COSName.COLUMNS, width);
            parms.setInt(COSName.ROWS, height);
            parms.setBoolean(COSName.BLACK_IS_1, blackIs1);
            image.getCOSObject().setItem(COSName.DECODE_PARMS, parms);
        } else if (blackIs1) {
            COSArray decode = new COSArray();
            decode.add(COSInteger.ONE);
            decode.add(COSInteger.ZERO);
            image.getCOSObject().setItem(COSName.DECODE, decode);
        }
        return image;
    }

    /**
     * An image of the fax page's data (bit order already reversed), sized by its FDE; params as
     * for openImage("ccitt", ...).
     */
    public int openFaksimPageForPDFBoxInterface(AppendFAKSIMPage fcmd, byte[] mirroredData, ISession session,
        IDocumentPart part, String params) {
        // Width and height come from the FDE's X and Y resolution fields; a compression of 0 means
        // uncompressed samples.
        int width = fcmd.getFaksimFDE().getXResolution();
        int height = fcmd.getFaksimFDE().getYResolution();
        boolean ccitt = fcmd.getFaksimFDE().getCompression() != 0;
        try {
            PDImageXObject image = createRawImage(ccitt, mirroredData, width, height, 1, 1, params);
            float dpi = fcmd.getFaksimFDE().getResolutionPage();
            return addImage(image, new float[] { dpi, dpi });
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    private int addImage(PDImageXObject image, float[] resolution) {
        // Handles start at 1 and are never reused: closeImage frees the entry, but the counter
        // goes on.
        imageCount++;
        images.put(imageCount, image);
        if (resolution != null) {
            imageResolutions.put(imageCount, resolution);
        }
        return imageCount;
    }

    /**
     * The page's resolution in dots per inch (x, y), null when the image does not tell.
     */
    private static float[] readResolution(ImageInputStream iis, int page) {
        if (iis == null) {
            return null;
        }
        // Only the first reader for the stream is tried.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        try {
            reader.setInput(iis, false, false);
            IIOMetadata meta = reader.getImageMetadata(page);
            if (meta == null || !meta.isStandardMetadataFormatSupported()) {
                return null;
            }
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
            float x = pixelSizeToDpi(root, "HorizontalPixelSize");
            float y = pixelSizeToDpi(root, "VerticalPixelSize");
            // Both axes must be known; a file with only one gives null rather than a half-filled
            // pair.
            return (x > 0 && y > 0) ? new float[] { x, y } : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    private static float pixelSizeToDpi(IIOMetadataNode root, String name) {
        if (root.getElementsByTagName(name).getLength() == 0) {
            return 0;
        }
        // Pixel size in the standard metadata is millimetres per pixel, so 0.254 mm per pixel
        // gives 25.4 / 0.254 = 100 dpi, rounded to whole dots.
        float mmPerPixel = Float.parseFloat(((IIOMetadataNode) root.getElementsByTagName(name).item(0)).getAttribute("value"));
        return mmPerPixel > 0 ? Math.round(25.4f / mmPerPixel) : 0;
    }

    /**
     * Page pageIndex (counted from 0) of the JPEG or TIFF in the stream.
     */
    public static RenderedImage readJpegOrTiffPage(SeekableStream stream, String fileName, int pageIndex) throws IOException {
        // The stream is rewound because a caller may have read from it before.
        stream.seek(0);
        RenderedImage image = readImage(ImageIO.createImageInputStream(stream), pageIndex);
        if (image == null) {
            throw new IOException("Cannot read page " + pageIndex + " of " + fileName);
        }
        return image;
    }

    private static RenderedImage readImage(ImageInputStream iis, int page) throws IOException {
        // The try closes the stream passed in, even when reading fails.
        try (ImageInputStream in = iis) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("No reader for the image");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, false, false);
                return reader.read(page);
            } finally {
                reader.dispose();
            }
        }
    }

    private static BufferedImage toBufferedImage(RenderedImage ri) {
        if (ri instanceof BufferedImage) {
            return (BufferedImage) ri;
        }
        // A non-buffered image is copied pixel by pixel into an RGB image, as LosslessFactory
        // needs a BufferedImage.
        BufferedImage bi = new BufferedImage(ri.getWidth(), ri.getHeight(), BufferedImage.TYPE_INT_RGB);
        bi.setData(ri.getData());
        return bi;
    }

    @Override
    public void placeImage(int image, float x, float y, float scaleX, float scaleY) {
        placeImage(image, x, y, scaleX, scaleY, 1);
    }

    /**
     * Places the image at (x, y), its pixels scaled, turned or mirrored as EXIF orientation 1 to 8
     * says.
     */
    public void placeImage(int image, float x, float y, float sx, float sy, int exifOrientation) {
        PDImageXObject img = images.get(image);
        if (img == null) {
            throw new PDFException("Image handle " + image + " not valid");
        }
        // The drawn size is the pixel size times the scale: 1000 pixels with sx 0.24 cover 240
        // points.
        AffineTransform at = PDFDevice.getAffineTransformForEXIFOrientation(exifOrientation, x, y, img.getWidth() * sx,
            img.getHeight() * sy);
        drawGraphics(cs -> cs.drawImage(img, new Matrix(at)));
    }

    @Override
    public void closeImage(int image) {
        // The handle number is not handed out again, since addImage keeps counting.
        images.remove(image);
        imageResolutions.remove(image);
    }

    // ------------------------------------------------------------------ other PDF documents

    /**
     * Loads a PDF; a document that may not be changed (encrypted without owner permission) ends
     * in a PDFException with the ERR_PDF_PROTECTED message.
     */
    public static PDDocument loadPdfDocumentFromFile(ISession session, String fileName) throws IOException {
        PDDocument loaded;
        try {
            // Up to 32 MB are held in memory, the rest in temporary files, so large PDFs do not
            // exhaust the heap.
            loaded = PDDocument.load(new File(fileName), MemoryUsageSetting.setupMixed(32L * 1024 * 1024));
        } catch (InvalidPasswordException e) {
            throw new PDFException(BluelineMessage.getInstance().getMessage(session, "ERR_PDF_PROTECTED", new String[0]), false);
        }
        // An encrypted file that opened with only the user password has no owner permission and is
        // refused.
        if (loaded.isEncrypted() && !loaded.getCurrentAccessPermission().isOwnerPermission()) {
            loaded.close();
            throw new PDFException(BluelineMessage.getInstance().getMessage(session, "ERR_PDF_PROTECTED", new String[0]), false);
        }
        // Encryption is dropped so pages copied from the file do not bring its security settings
        // along.
        loaded.setAllSecurityToBeRemoved(true);
        return loaded;
    }

    /**
     * A handle for the PDF file; the same file gives the same handle while it is open.
     */
    @Override
    public int openPdi(ISession session, String fileName, String optlist, int reserved) {
        // The absolute path is the key, so "a.pdf" and its full path give one handle.
        String path = new File(fileName).getAbsolutePath();
        Integer handle = pdiFiles.get(path);
        if (handle != null) {
            return handle;
        }
        try {
            PDDocument pdi = loadPdfDocumentFromFile(session, path);
            pdiCount++;
            pdis.put(pdiCount, pdi);
            pdiFiles.put(path, pdiCount);
            return pdiCount;
        } catch (IOException e) {
            log.error("Error in openPdi " + fileName, e);
            throw new PDFException(e);
        }
    }

    public PDDocument findLoadedExtDocByFileName(String fileName) {
        Integer handle = pdiFiles.get(new File(fileName).getAbsolutePath());
        return handle == null ? null : pdis.get(handle);
    }

    /**
     * The page (counted from 1) of the document, null when there is none.
     */
    public PDPage findLoadedExtPage(int pdi, int pageNr) {
        PDDocument d = pdis.get(pdi);
        return (d == null || pageNr < 1 || pageNr > d.getNumberOfPages()) ? null : d.getPage(pageNr - 1);
    }

    /**
     * The page number itself as the page's handle, -1 when the document has no such page.
     */
    @Override
    public int openPdiPage(int doc, int pagenumber, String optlist) {
        if (findLoadedExtPage(doc, pagenumber) == null) {
            return -1;
        }
        // The page number is stored as the key, so placePdiPage can find which document the handle
        // belongs to.
        pdiPageDocs.put(pagenumber, doc);
        return pagenumber;
    }

    @Override
    public void closePdiPage(int page) {
        pdiPageDocs.remove(page);
    }

    /**
     * Pages taken from the document still need it, so it is closed with this document.
     */
    @Override
    public void closePdi(int doc) {
        // The path entry goes too, so a later openPdi of the same file loads it again under a new
        // handle.
        PDDocument d = pdis.remove(doc);
        if (d != null) {
            closedPdis.add(d);
            pdiFiles.values().remove(doc);
        }
    }

    @Override
    public float getPdiValue(String key, int doc, int page, int reserved) {
        PDPage p = findLoadedExtPage(doc, page);
        boolean width = "width".equals(key);
        if (!width && !"height".equals(key)) {
            log.error("getPdiValue(" + key + ") not implemented");
            return 0;
        }
        if (p == null) {
            return width ? DEFAULT_PAGE_WIDTH : DEFAULT_PAGE_HEIGHT;
        }
        PDRectangle box = p.getCropBox();
        // A page turned by 90 or 270 degrees swaps its sides: a 595 by 842 crop box turned 90
        // degrees has width 842.
        boolean turned = p.getRotation() % 180 != 0;
        return (width != turned) ? box.getWidth() : box.getHeight();
    }

    @Override
    public void placePdiPage(int page, float x, float y, float sx, float sy) {
        Integer doc = pdiPageDocs.get(page);
        if (doc == null || findLoadedExtPage(doc, page) == null) {
            throw new PDFException("PdfPage " + page + " does not exist.");
        }
        try {
            endText();
            // Each call imports the page again as a new form; the matrix scales by sx and sy and
            // moves to (x, y), so sx 0.5 draws it at half size.
            PDFormXObject form = new LayerUtility(doc()).importPageAsForm(pdis.get(doc), page - 1);
            stream().saveGraphicsState();
            stream().transform(new Matrix(sx, 0, 0, sy, x, y));
            stream().drawForm(form);
            stream().restoreGraphicsState();
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    @Override
    public boolean hasBookmarks(String filePath) {
        // Only a name ending in .pdf is looked at, in any case.
        if (filePath == null || !filePath.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            return false;
        }
        // A document already opened with openPdi is asked directly; any other is loaded only for
        // this check and closed again.
        PDDocument loaded = findLoadedExtDocByFileName(filePath);
        try {
            if (loaded != null) {
                return hasOutline(loaded);
            }
            try (PDDocument d = PDDocument.load(new File(filePath))) {
                return hasOutline(d);
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean hasOutline(PDDocument d) {
        PDDocumentOutline outline = d.getDocumentCatalog().getDocumentOutline();
        return outline != null && outline.getFirstChild() != null;
    }

    /**
     * The outline of the document as bookmarks below parentBookmark, their pages counted in the
     * target from startPageInTarget on.
     */
    @Override
    public List<IPdfBookmark> importBookmarks(int pdi, IPdfBookmark parentBookmark, int startPageInTarget) {
        List<IPdfBookmark> result = new ArrayList<>();
        PDDocument d = pdis.get(pdi);
        if (d != null && d.getDocumentCatalog().getDocumentOutline() != null) {
            try {
                importOutline(d, d.getDocumentCatalog().getDocumentOutline(), parentBookmark, startPageInTarget, result);
            } catch (IOException e) {
                log.warn("Cannot read the bookmarks of document " + pdi, e);
            }
        }
        return result;
    }

    private static void importOutline(PDDocument d, PDOutlineNode node, IPdfBookmark parent, int startPage,
        List<IPdfBookmark> result) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDPage target = item.findDestinationPage(d);
            // A destination that cannot be found gives index -1.
            int index = target == null ? -1 : d.getPages().indexOf(target);
            // Pages are moved by the start page: startPage 5 and page index 2 give page 7; a
            // bookmark without a page takes its parent's page, or startPage at the top.
            int page = index >= 0 ? startPage + index : (parent != null ? parent.getPage() : startPage);
            PDFBookmark bookmark = new PDFBookmark(item.getTitle(), page, true, parent);
            result.add(bookmark);
            // Depth first, so the list holds each bookmark before its children, each linked to its
            // parent.
            importOutline(d, item, bookmark, startPage, result);
        }
    }

    // ------------------------------------------------------------------ bookmarks

    @Override
    public int addBookmark(String text, int parent, int open) {
        return addBookmark(text, parent, open, 0);
    }

    /**
     * A bookmark to the current page (page only tells where it belongs), below the bookmark
     * handle parent, or at the top level for 0.
     */
    @Override
    public int addBookmark(String text, int parent, int open, int page) {
        // An unknown parent handle throws instead of filing the bookmark somewhere else.
        PDOutlineNode parentNode = parent == 0 ? documentOutline() : outlines.get(parent);
        if (parentNode == null) {
            throw new PDFException("Bookmark " + parent + " does not exist");
        }
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(text);
        PDPage target = currentPage;
        // The current page wins; page is read only when no page was opened, and then must lie
        // within the document.
        if (target == null && page > 0 && page <= doc().getNumberOfPages()) {
            target = doc().getPage(page - 1);
        }
        if (target != null) {
            PDPageXYZDestination dest = new PDPageXYZDestination();
            dest.setPage(target);
            // The view starts at the top edge of the target page.
            dest.setTop((int) target.getMediaBox().getUpperRightY());
            item.setDestination(dest);
        }
        parentNode.addLast(item);
        if (open != 0) {
            item.openNode();
        }
        // Handles are 1, 2, 3 in the order made; releaseDocument clears the map, so each document
        // starts again at 1.
        int number = outlines.size() + 1;
        outlines.put(number, item);
        return number;
    }

    /**
     * The outline is created on the first top-level bookmark, so a document without bookmarks gets
     * none.
     */
    private PDDocumentOutline documentOutline() {
        PDDocumentCatalog catalog = doc().getDocumentCatalog();
        if (catalog.getDocumentOutline() == null) {
            catalog.setDocumentOutline(new PDDocumentOutline());
        }
        return catalog.getDocumentOutline();
    }

    /**
     * Brings the bookmarks made so far into the document's outline, open at the top level.
     */
    public void mergeDocumentOutline() {
        // Only the top level is opened; nested items keep the state addBookmark gave them.
        PDDocumentOutline outline = doc().getDocumentCatalog().getDocumentOutline();
        if (outline != null && outline.getFirstChild() != null) {
            outline.openNode();
        }
    }

    // ------------------------------------------------------------------ annotations

    private void addAnnotation(PDAnnotation annotation, float llx, float lly, float urx, float ury, String contents,
        Color color) {
        if (currentPage == null) {
            throw new PDFAnnotationException("No page for the annotation");
        }
        // The rectangle is normalized, so corners may come in any order: llx 100 and urx 50 give x
        // 50 and width 50.
        annotation.setRectangle(new PDRectangle(Math.min(llx, urx), Math.min(lly, ury), Math.abs(urx - llx), Math.abs(ury - lly)));
        annotation.setContents(contents);
        annotation.setPrinted(true);
        if (color != null) {
            annotation.setColor(new PDColor(color.getRGBColorComponents(null), PDDeviceRGB.INSTANCE));
        }
        try {
            // Appearances are built before the annotation is added; currentPage stays set after
            // endPage, so annotations then land on the last page drawn.
            annotation.constructAppearances(doc());
            currentPage.getAnnotations().add(annotation);
        } catch (IOException e) {
            throw new PDFAnnotationException(e);
        }
    }

    private static String joinMemo(String[] memo) {
        return memo == null ? null : String.join("\n", memo);
    }

    @Override
    public void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon, int open) {
        PDAnnotationText note = new PDAnnotationText();
        note.setTitlePopup(title != null ? title : "Text");
        note.setName(icon == null ? PDAnnotationText.NAME_NOTE : icon);
        // "Open" is written straight into the annotation dictionary: open != 0 shows the note's
        // popup opened.
        note.getCOSObject().setItem(COSName.getPDFName("Open"), COSBoolean.getBoolean(open != 0));
        addAnnotation(note, llx, lly, urx, ury, contents, Color.YELLOW);
    }

    @Override
    public void addFreehandAnnotation(List<Point[]> transformedSegments, String[] memo, Color color, String title) {
        // The bounding box of all ink points, widened by 2 on each side below, becomes the
        // annotation rectangle.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float[][] inkList = new float[transformedSegments.size()][];
        for (int i = 0; i < inkList.length; i++) {
            Point[] segment = transformedSegments.get(i);
            inkList[i] = new float[segment.length * 2];
            for (int j = 0; j < segment.length; j++) {
                inkList[i][2 * j] = segment[j].x;
                inkList[i][2 * j + 1] = segment[j].y;
                minX = Math.min(minX, segment[j].x);
                minY = Math.min(minY, segment[j].y);
                maxX = Math.max(maxX, segment[j].x);
                maxY = Math.max(maxY, segment[j].y);
            }
        }
        PDAnnotationMarkup ink = new PDAnnotationMarkup();
        // A plain markup annotation is turned into an ink annotation by setting its subtype.
        ink.getCOSObject().setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_INK);
        ink.setInkList(inkList);
        ink.setTitlePopup(title);
        addAnnotation(ink, minX - 2, minY - 2, maxX + 2, maxY + 2, joinMemo(memo), color);
    }

    /**
     * A rubber stamp whose appearance is the stamp's frame, its text in the font handle pdFont and
     * the image handle imageNumber (-1: none).
     */
    @Override
    public void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int pdFont, int imageNumber) {
        PDAnnotationRubberStamp rubberStamp = new PDAnnotationRubberStamp();
        // The popup title names the user who last changed the stamp, or its creator when nobody
        // changed it.
        rubberStamp.setTitlePopup(stamp.getModifyingUser() != null ? stamp.getModifyingUser() : stamp.getCreatingUser());
        String text = stamp.getText() == null ? null : String.join("\n", stamp.getText());
        addAnnotation(rubberStamp, llx, lly, urx, ury, text, stamp.getColor());
        // The appearance is built after addAnnotation so it can use the normalized rectangle; it
        // replaces the one addAnnotation constructed.
        PDRectangle rect = rubberStamp.getRectangle();
        PDAppearanceStream appearance = new PDAppearanceStream(doc());
        appearance.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
        appearance.setResources(new PDResources());
        try (PDPageContentStream cs = new PDPageContentStream(doc(), appearance)) {
            Color color = stamp.getColor() == null ? Color.RED : stamp.getColor();
            cs.setStrokingColor(color);
            cs.setNonStrokingColor(color);
            if (stamp.getBorderStyle() != StampBorderStyle.NO_BORDER) {
                cs.setLineWidth(PDFDevice.getStampOutlineBorderWidth());
                // The frame is inset by one point so the full line width stays inside the box.
                cs.addRect(1, 1, rect.getWidth() - 2, rect.getHeight() - 2);
                cs.stroke();
            }
            float y = rect.getHeight();
            PDImageXObject image = images.get(imageNumber);
            if (image != null) {
                // Images are shrunk to the box width less 4 but never enlarged: a 200 pixel image
                // in a box 104 wide gets scale 0.5.
                float scale = Math.min(1f, (rect.getWidth() - 4) / image.getWidth());
                y -= image.getHeight() * scale + 2;
                cs.drawImage(image, 2, y, image.getWidth() * scale, image.getHeight() * scale);
            }
            PDFont font = fonts.get(pdFont);
            if (font != null && stamp.getText() != null) {
                float size = stamp.getFontSize() > 0 ? stamp.getFontSize() : 12f;
                for (String line : modifyTextWithIllegalArguments(stamp.getText(), font)) {
                    // Lines run downward from the top of the box, or from below the image, one
                    // font size apart, 3 points from the left.
                    y -= size;
                    cs.beginText();
                    cs.setFont(font, size);
                    cs.newLineAtOffset(3, y);
                    cs.showText(line);
                    cs.endText();
                }
            }
        } catch (IOException e) {
            throw new PDFAnnotationException(e);
        }
        PDAppearanceDictionary dict = new PDAppearanceDictionary();
        dict.setNormalAppearance(appearance);
        rubberStamp.setAppearance(dict);
    }

    @Override
    public void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity,
        String title) {
        PDAnnotationTextMarkup marker = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
        float x1 = Math.min(llx, urx);
        float x2 = Math.max(llx, urx);
        float y1 = Math.min(lly, ury);
        float y2 = Math.max(lly, ury);
        // Quad points go top-left, top-right, bottom-left, bottom-right, the order viewers use for
        // highlights.
        marker.setQuadPoints(new float[] { x1, y2, x2, y2, x1, y1, x2, y1 });
        marker.setConstantOpacity(opacity);
        marker.setTitlePopup(title);
        addAnnotation(marker, llx, lly, urx, ury, joinMemo(memo), color);
    }

    @Override
    public void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title) {
        PDAnnotationLine arrow = new PDAnnotationLine();
        arrow.setLine(new float[] { llx, lly, urx, ury });
        arrow.setEndPointEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
        arrow.setTitlePopup(title);
        // The first call's rectangle depends on the direction of the line, so it is set again with
        // 10 points on every side: a line from x 200 to x 100 first gets 110 to 190, then 90 to
        // 210.
        addAnnotation(arrow, llx - 10, lly - 10, urx + 10, ury + 10, joinMemo(memo), color);
        arrow.setRectangle(new PDRectangle(Math.min(llx, urx) - 10, Math.min(lly, ury) - 10, Math.abs(urx - llx) + 20,
            Math.abs(ury - lly) + 20));
    }

    @Override
    public void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title) {
        PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        square.setTitlePopup(title);
        addAnnotation(square, llx, lly, urx, ury, joinMemo(memo), color);
    }

    @Override
    public void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String url, String title) {
        PDAnnotationLink link = new PDAnnotationLink();
        PDActionURI action = new PDActionURI();
        action.setURI(url);
        link.setAction(action);
        // Links are always blue, and memo becomes the annotation's contents.
        addAnnotation(link, llx, lly, urx, ury, memo, Color.BLUE);
    }

    // ------------------------------------------------------------------ error pages

    /**
     * An A4 page telling that page pageIndex (counted from 0) could not be made, with the cause;
     * with renderOnPage the text goes onto the current page instead.
     */
    public void createErrorPage(PDFException cause, int pageIndex, String localizedMsg, boolean renderOnPage) throws IOException {
        // With renderOnPage the current page is reopened in append mode, so the text is drawn over
        // what it already holds.
        if (renderOnPage && currentPage != null) {
            setImportedPage(currentPage);
        } else {
            beginPage(DEFAULT_PAGE_WIDTH, DEFAULT_PAGE_HEIGHT, "");
        }
        PDFont font = PDType1Font.HELVETICA;
        // Three red lines in 12 pt Helvetica start 50 points below the top and run 16 points
        // apart; the page shown is pageIndex + 1.
        float y = currentPage.getMediaBox().getHeight() - 50;
        String[] lines = { localizedMsg, "Page " + (pageIndex + 1), cause == null ? "" : String.valueOf(cause.getMessage()) };
        contentStream.setNonStrokingColor(Color.RED);
        for (String line : modifyTextWithIllegalArguments(lines, font)) {
            contentStream.beginText();
            contentStream.setFont(font, 12);
            contentStream.newLineAtOffset(40, y);
            contentStream.showText(line);
            contentStream.endText();
            y -= 16;
        }
        // The page is closed here, so the caller does not call endPage for it.
        finishPage();
    }
}
