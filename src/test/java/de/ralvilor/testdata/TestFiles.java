/*
 * Writes small sample files for the tests with ImageIO and PDFBox: a one-colour JFIF JPEG with
 * chosen densities, multi-page TIFFs in RGB or in black and white with CCITT coding, and a PDF
 * with a page and a bookmark for each label. It also reads the text back out of a PDF. Every TIFF
 * variant goes through the private tiff method. That method writes each image as one page of a
 * write sequence and sets rows per strip, resolution and, if asked, T4Options on every page. Each
 * writer returns the File it was given, so a call can be passed on directly, as in new
 * JPEG(TestFiles.jpeg(...)).
 */
package de.ralvilor.testdata;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.w3c.dom.Element;

/**
 * Files the tests write: JPEG, RGB TIFF, b/w G4 TIFF and PDF.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /** A JFIF JPEG whose header gives the resolution in dots per inch. */
    public static File jpeg(File f, int width, int height, int xDpi, int yDpi) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        // The default metadata for this RGB image type carries the JFIF APP0 node that the next
        // lines edit; had it none, item(0) would give null and setAttribute would throw.
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
        Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
        Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
        // resUnits 1 makes Xdensity and Ydensity dots per inch (0 would mean a bare aspect ratio,
        // 2 dots per centimetre).
        jfif.setAttribute("resUnits", "1");
        jfif.setAttribute("Xdensity", String.valueOf(xDpi));
        jfif.setAttribute("Ydensity", String.valueOf(yDpi));
        // Copies the edited tree back into meta, the object the writer actually uses.
        meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(new IIOImage(img, null, meta));
        }
        writer.dispose();
        return f;
    }

    /** An uncompressed RGB TIFF with one page per colour, each page filled with it. */
    public static File rgbTiff(File f, int width, int height, Color... pages) throws Exception {
        BufferedImage[] images = new BufferedImage[pages.length];
        for (int i = 0; i < pages.length; i++) {
            // Each page is 20 pixels wider than the one before, so width 100 gives pages 100, 120
            // and 140 wide, each with a distinct width.
            images[i] = new BufferedImage(width + 20 * i, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = images[i].createGraphics();
            g.setColor(pages[i]);
            // Fills to the image's own width rather than the width argument, because pages after
            // the first are wider.
            g.fillRect(0, 0, images[i].getWidth(), height);
            g.dispose();
        }
        // A null compression leaves the param in its default mode, and -1 omits T4Options.
        return tiff(f, null, -1, 72, 72, images);
    }

    /** A b/w G4 TIFF at 200 dpi, one strip a page, with the page number written on each page. */
    public static File g4Tiff(File f, int width, int height, int pages) throws Exception {
        // "CCITT T.6" is Group 4 coding, which needs the one-bit images bwPages makes.
        return tiff(f, "CCITT T.6", -1, 200, 200, bwPages(width, height, pages));
    }

    /** A one-page b/w G4 TIFF like g4Tiff's at xDpi by yDpi, such as a fax of 204 x 98 dpi. */
    public static File g4Tiff(File f, int width, int height, int xDpi, int yDpi) throws Exception {
        return tiff(f, "CCITT T.6", -1, xDpi, yDpi, bwPages(width, height, 1));
    }

    /** A one-page b/w G3 TIFF like g4Tiff's, coded 1D (t4Options 0) or 2D (t4Options 1). */
    public static File g3Tiff(File f, int width, int height, int t4Options) throws Exception {
        // "CCITT T.4" is Group 3 coding; bit 0 of T4Options says whether rows are coded 2D.
        return tiff(f, "CCITT T.4", t4Options, 200, 200, bwPages(width, height, 1));
    }

    private static BufferedImage[] bwPages(int width, int height, int pages) {
        BufferedImage[] images = new BufferedImage[pages];
        for (int i = 0; i < pages; i++) {
            // TYPE_BYTE_BINARY holds one bit per pixel, the bilevel input that CCITT coding
            // requires.
            images[i] = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = images[i].createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
            // Writes "Page 1", "Page 2" and so on with its baseline at y 80, so each page carries
            // text of its own.
            g.drawString("Page " + (i + 1), 40, 80);
            g.dispose();
        }
        return images;
    }

    /** A PDF with one A4 page a label, each page with a bookmark named after its label. */
    public static File pdf(File f, String... labels) throws Exception {
        // Items are appended in label order as their pages are added, so bookmark i points to page
        // i.
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            for (String label : labels) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    // PDF coordinates start at the lower left, so 72, 700 is one inch from the
                    // left and near the top of the 842-point-high A4 page.
                    cs.newLineAtOffset(72, 700);
                    // The standard Helvetica font encodes only WinAnsi characters, so a label with
                    // other characters makes showText throw.
                    cs.showText(label);
                    cs.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(label);
                item.setDestination(page);
                outline.addLast(item);
            }
            doc.save(f);
        }
        return f;
    }

    /** The text of a PDF. */
    public static String pdfText(byte[] pdf) throws Exception {
        // The document is closed once its text has been extracted.
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** t4Options, if not negative, is written as the T4Options tag. */
    private static File tiff(File f, String compression, int t4Options, int xDpi, int yDpi, BufferedImage... images) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (compression != null) {
            // Explicit mode must be set before setCompressionType is accepted.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        }
        BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            // With null stream metadata, each writeToSequence call below appends one page as its
            // own image directory.
            writer.prepareWriteSequence(null);
            for (BufferedImage img : images) {
                // Metadata is built for each image, since pages can differ in size; passing param
                // makes it match the chosen compression.
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
                // RowsPerStrip equal to the image height puts a whole page in one strip, so a page
                // 300 rows high is one strip of 300 rows.
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), TIFFTag.TIFF_LONG, 1,
                        new long[] { img.getHeight() }));
                if (t4Options >= 0) {
                    dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS), TIFFTag.TIFF_LONG, 1,
                            new long[] { t4Options }));
                }
                // Resolution is a TIFF rational of numerator and denominator, so xDpi 204 is
                // stored as 204/1.
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { xDpi, 1 } }));
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { yDpi, 1 } }));
                // ResolutionUnit 2 means inches, so the rationals above read as dots per inch.
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), 2));
                // The directory turned back into metadata carries the added fields into this
                // page's directory.
                writer.writeToSequence(new IIOImage(img, null, dir.getAsMetadata()), param);
            }
            // Ends the sequence before the try block closes the stream.
            writer.endWriteSequence();
        }
        writer.dispose();
        return f;
    }
}
