/*
 * Exercises PDF export end to end. Parts made by the import filters are appended to an
 * ExportFilter over a PDFDevice, or to the older PDFDocument and PDFDocumentExportFilter. The
 * resulting bytes are reopened with PDFBox to check pages, metadata, annotations, outline, fonts
 * and text. Most tests write their own ini into the temp directory and register it with BLConfig,
 * then pass the returned key to the factory, the device and the filter so they all read the same
 * settings. The call order is: append parts, read getDocumentInputStream, then close. The
 * parameterized tests run once with provider 2 and once with provider 4, and several assertions
 * branch on which one is active.
 */
package de.ralvilor.shared.archiv.xfilter.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ser.blueline.BlueLineException;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.TextAlignment;

import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PDFChecker;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.pdf.PDFFactory;
import de.ralvilor.bluelineimpl.ClassFactory;
import de.ralvilor.bluelineimpl.DocumentPart;
import de.ralvilor.bluelineimpl.Representation;
import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.host.ArrowOverlay;
import de.ralvilor.host.CommentOverlay;
import de.ralvilor.host.Document;
import de.ralvilor.host.FreehandOverlay;
import de.ralvilor.host.LinkOverlay;
import de.ralvilor.host.MarkerOverlay;
import de.ralvilor.host.NoteOverlay;
import de.ralvilor.host.OverlayLayer;
import de.ralvilor.host.Session;
import de.ralvilor.host.ShapeOverlay;
import de.ralvilor.host.StampOverlay;
import de.ralvilor.host.TextWatermark;
import de.ralvilor.host.WatermarkContainer;
import de.ralvilor.shared.archiv.filter.FileImportFilter;
import de.ralvilor.shared.archiv.filter.PDFDocument;
import de.ralvilor.shared.archiv.filter.PDFDocumentExportFilter;
import de.ralvilor.shared.archiv.filter.TiffImportFilter;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvilor.shared.util.Tools;
import de.ralvilor.testdata.TestFiles;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PdfExportTest {

    @TempDir
    Path dir;

    /**
     * Writes an ini named after the provider and registers it. The server name joins the provider
     * number with the temp directory's name, so each test and provider writes a different one. The
     * key returned by BLConfig.init is what the factory, device and filters are given.
     */
    private String config(int provider) throws Exception {
        Path ini = dir.resolve("blueline" + provider + ".ini");
        Files.writeString(ini, "[Global]\nArchivServerName=pdf" + provider + dir.getFileName() + "\nArchivPort=1\nTmpDir=" + dir
                + "\nPdfProvider=" + provider + "\n");
        return BLConfig.init(new ItaProperties(ini.toString()));
    }

    /**
     * Takes only the first part the file import filter hands out. For a file that is the whole
     * file, so a multi-page TIFF stays one part and is still expected to give several PDF pages.
     */
    private IDocumentPart filePart(ClassFactory factory, File f) {
        FileImportFilter in = new FileImportFilter(factory);
        in.init(f);
        return in.getNextDocumentPart();
    }

    @ParameterizedTest
    @ValueSource(ints = { 2, 4 })
    void partsOfEachKindBecomeOnePdf(int provider) throws Exception {
        String key = config(provider);
        ClassFactory factory = new ClassFactory(key);
        TiffImportFilter fax = new TiffImportFilter(factory);
        // One fax part from a single-page TIFF, appended in fourth place below.
        fax.init(TestFiles.g4Tiff(dir.resolve("fax.tif").toFile(), 1728, 2200, 1));
        File bmp = dir.resolve("photo.bmp").toFile();
        ImageIO.write(new BufferedImage(144, 72, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
        // Seven pages are expected: 2 from the scanned TIFF, 1 from the JPEG, 2 from the PDF, 1
        // fax page and 1 BMP page. That puts the BMP at page index 6.
        List<IDocumentPart> parts = Arrays.asList(
                filePart(factory, TestFiles.g4Tiff(dir.resolve("scan.tif").toFile(), 800, 1000, 2)),
                filePart(factory, TestFiles.jpeg(dir.resolve("photo.jpg").toFile(), 300, 200, 72, 72)),
                filePart(factory, TestFiles.pdf(dir.resolve("doc.pdf").toFile(), "First", "Second")),
                fax.getNextDocumentPart(),
                filePart(factory, bmp));

        // A one-element array, because the anonymous subclass can only capture effectively final
        // locals but still has to hand a value back to the test.
        int[] countedPdfStillOpen = { 0 };
        PDFDevice device = new PDFDevice(key, factory) {
            @Override
            public void setMaxPageCount(int maxPageCount) {
                // all parts are counted now; iText lets the PDF go once its pages are counted
                countedPdfStillOpen[0] = getPDFInterface().openPdiPage(1, 1, null);
                // The probe runs before the base call, so it sees the PDF at the moment the page
                // count arrives. Only provider 4 has its result checked.
                super.setMaxPageCount(maxPageCount);
            }
        };
        ExportFilter filter = new ExportFilter(key, device);
        filter.setTitle("Quarterly report");
        filter.setAuthor("Meier");
        Session session = new Session(Locale.GERMAN);
        for (IDocumentPart part : parts) {
            // Annotations are requested for every part; none of these parts carries overlays.
            filter.appendDocPart(part, session, true);
        }
        // The document is read out completely before the filter is closed.
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(7, doc.getNumberOfPages());
            // the BMP page has the image's size
            assertEquals(144f, doc.getPage(6).getMediaBox().getWidth(), 0.5f);
            assertEquals(72f, doc.getPage(6).getMediaBox().getHeight(), 0.5f);
            // Title and author come from the two setters, not from any part.
            assertEquals("Quarterly report", doc.getDocumentInformation().getTitle());
            assertEquals("Meier", doc.getDocumentInformation().getAuthor());
            if (provider == 4) {
                assertEquals(-1, countedPdfStillOpen[0]);
            }
        }
        String text = TestFiles.pdfText(pdf);
        // Text on the embedded PDF's pages is still extractable after the merge.
        assertTrue(text.contains("First") && text.contains("Second"), text);
    }

    @ParameterizedTest
    @ValueSource(ints = { 2, 4 })
    void overlaysWatermarkHeaderAndBookmarksAppear(int provider) throws Exception {
        String key = config(provider);
        ClassFactory factory = new ClassFactory(key);
        DocumentPart part = (DocumentPart) filePart(factory, TestFiles.g4Tiff(dir.resolve("scan.tif").toFile(), 1600, 2000, 2));
        StampOverlay stamp = new StampOverlay(new Point(1200, 4000), "APPROVED");
        // The stamp gets a small JPEG as image data in addition to its text.
        stamp.setImageData(Files.readAllBytes(TestFiles.jpeg(dir.resolve("logo.jpg").toFile(), 40, 20, 72, 72).toPath()));
        part.addOverlayLayer(new OverlayLayer(1, true,
                new CommentOverlay(new Point(600, 600), "A comment"),
                stamp,
                new NoteOverlay(new Point(3000, 600), "A note"),
                new MarkerOverlay(new Point(600, 2400), new Point(3000, 3000)),
                new ArrowOverlay(new Point(600, 6000), new Point(3000, 7000)),
                new FreehandOverlay(Arrays.asList(new Point[][] { { new Point(600, 8000), new Point(1200, 8500), new Point(1800, 8000) } })),
                new LinkOverlay(new Point(3000, 4000), "http://localhost/doc", "Link to the document"),
                new ShapeOverlay(new Point(4000, 6000), new Point(6000, 8000))));
        part.addOverlayLayer(new OverlayLayer(2, false, new NoteOverlay(new Point(600, 600), "hidden")));
        DocumentPart pdfPart = (DocumentPart) filePart(factory, TestFiles.pdf(dir.resolve("doc.pdf").toFile(), "Appendix", "Index"));
        // Both parts share one representation. Its document name, Contract, becomes the title
        // because no title is set, and it fills %DOCUMENTNAME% in the footer.
        Representation contract = new Representation(new Document("4711", "Contract"));
        part.setRepresentation(contract);
        pdfPart.setRepresentation(contract);

        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        // %PAGE% and %PAGES% are filled per page, so with 4 pages the first header reads Page 1 of
        // 4.
        filter.setHeader("Helvetica", 10, "Page %PAGE% of %PAGES%", TextAlignment.CENTER);
        filter.setFooter("Courier", 8, "Footer of %DOCUMENTNAME%", TextAlignment.LEFT);
        // Both bookmarks are level 1. The empty path puts Chapter first in the outline, while
        // /Part makes Section a child of the second top-level entry, as the outline assertions
        // below expect.
        filter.addBookmark("Chapter", 1, "");
        filter.addBookmark("Section", 1, "/Part");
        // Only the TIFF part is appended with the watermark.
        filter.appendDocPart(part, new Session(Locale.GERMAN), true, new WatermarkContainer(new TextWatermark("CONFIDENTIAL")), false);
        filter.appendDocPart(pdfPart, new Session(Locale.GERMAN), true);
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            // 2 TIFF pages plus 2 PDF pages.
            assertEquals(4, doc.getNumberOfPages());
            assertEquals("Contract", doc.getDocumentInformation().getTitle());
            Set<String> kinds = new HashSet<>();
            for (PDAnnotation annotation : doc.getPage(0).getAnnotations()) {
                // For provider 2 the annotation name is cut at its first brace, so a name X{7}
                // counts as X. For provider 4 the annotation subtype is compared instead.
                kinds.add(provider == 2 ? annotation.getAnnotationName().replaceAll("\\{.*", "") : annotation.getSubtype());
            }
            // PDFBox names each annotation after its overlay; iText draws comments into the page
            assertEquals(provider == 2
                    ? Set.of("SERcomment", "SERstamp", "SERnote", "SERmarker", "SERarrow", "SERline", "SERhyperlink", "SERshape")
                    : Set.of("Square", "Text", "Line", "Ink", "Link"), kinds);
            // The TIFF's second page carries no annotations at all.
            assertEquals(0, doc.getPage(1).getAnnotations().size());
            assertEquals("Chapter", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
            assertEquals("Section", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getNextSibling().getFirstChild().getTitle());
        }
        String text = TestFiles.pdfText(pdf);
        assertTrue(text.contains("Page 1 of 4") && text.contains("Page 4 of 4"), text);
        assertTrue(text.contains("Footer of Contract"), text);
        // Whitespace is removed first, because text extraction may return the watermark's letters
        // separated.
        assertTrue(text.replaceAll("\\s", "").contains("CONFIDENTIAL"), text);
    }

    @Test
    void annotationsFollowThePartTheyWereAppendedWith() throws Exception {
        String key = config(2);
        ClassFactory factory = new ClassFactory(key);
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        // One filter gets two JPEG parts: the first appended with annotations on, the second with
        // them off. Each part has its own file, and the page order follows the append order.
        for (boolean renderAnnotation : new boolean[] { true, false }) {
            DocumentPart part = (DocumentPart) filePart(factory, TestFiles.jpeg(dir.resolve(renderAnnotation + ".jpg").toFile(), 300, 200, 72, 72));
            part.addOverlayLayer(new OverlayLayer(1, true, new NoteOverlay(new Point(600, 600), "A note")));
            filter.appendDocPart(part, new Session(Locale.GERMAN), renderAnnotation);
        }
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            // The choice stays with the part it came with: page 0 keeps its note and page 1 has
            // none.
            assertEquals(1, doc.getPage(0).getAnnotations().size());
            assertEquals(0, doc.getPage(1).getAnnotations().size());
        }
    }

    @Test
    void aSinglePdfPartIsConvertedToShowItsAnnotations() throws Exception {
        String key = config(2);
        ClassFactory factory = new ClassFactory(key);
        DocumentPart part = (DocumentPart) filePart(factory, TestFiles.pdf(dir.resolve("doc.pdf").toFile(), "Only"));
        part.addOverlayLayer(new OverlayLayer(1, true, new NoteOverlay(new Point(600, 600), "A note")));
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        // The one-argument append still puts the overlay's note on the PDF's only page.
        filter.appendDocPart(part);
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getPage(0).getAnnotations().size());
        }
    }

    @Test
    void mappedFontNamesAndTextFileLinesPrintWithPdfBox() throws Exception {
        Path ini = dir.resolve("fontmap.ini");
        // The FontMap section maps Arial to the Times-Roman standard font. The header asks for
        // Arial, so a page font named Times-Roman is expected.
        Files.writeString(ini, "[Global]\nArchivServerName=fontmap\nArchivPort=1\nTmpDir=" + dir + "\n[FontMap]\nArial=Times-Roman\n");
        String key = BLConfig.init(new ItaProperties(ini.toString()));
        ClassFactory factory = new ClassFactory(key);
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        filter.setHeader("Arial", 10, "Header", TextAlignment.LEFT);
        // CRLF, a bare LF and a form feed in one file. The input has no question mark, so any
        // control character printed as one would fail the check below.
        Path txt = Files.writeString(dir.resolve("note.txt"), "First line\r\nSecond line\n\fNext page\r\n");
        filter.appendDocPart(filePart(factory, txt.toFile()));
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            Set<String> fonts = new HashSet<>();
            for (COSName name : doc.getPage(0).getResources().getFontNames()) {
                fonts.add(doc.getPage(0).getResources().getFont(name).getName());
            }
            assertTrue(fonts.contains("Times-Roman"), fonts.toString());
        }
        String text = TestFiles.pdfText(pdf);
        assertTrue(text.contains("Second line") && !text.contains("?"), text);
    }

    @Test
    void pdfA1bDeclaresItselfInTheXmpMetadata() throws Exception {
        String key = config(2);
        ClassFactory factory = new ClassFactory(key);
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        // This PDF/A value begins with #. The strict test below uses the same value without it,
        // and there an annotated part is refused.
        filter.setParameter("pdfa", "#PDF/A-1b:2005");
        filter.appendDocPart(filePart(factory, TestFiles.jpeg(dir.resolve("photo.jpg").toFile(), 300, 200, 72, 72)));
        // The header is set after the part is appended, and its font is still the one checked
        // below.
        filter.setHeader("Helvetica", 10, "Header", TextAlignment.RIGHT);
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            assertTrue(xmp.contains("<pdfaid:part>1</pdfaid:part>"), xmp);
            assertTrue(xmp.contains("<pdfaid:conformance>B</pdfaid:conformance>"), xmp);
            // Exactly one output intent is expected.
            assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
            // PDF/A needs embedded fonts, so the standard font is replaced by an embedded one
            PDFont font = doc.getPage(0).getResources().getFont(doc.getPage(0).getResources().getFontNames().iterator().next());
            assertTrue(font.isEmbedded());
        }
    }

    @Test
    void strictPdfARefusesAnnotatedParts() throws Exception {
        String key = config(2);
        ClassFactory factory = new ClassFactory(key);
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        filter.setParameter("pdfa", "PDF/A-1b:2005");
        DocumentPart part = (DocumentPart) filePart(factory, TestFiles.jpeg(dir.resolve("photo.jpg").toFile(), 30, 20, 72, 72));
        part.addOverlayLayer(new OverlayLayer(1, true, new NoteOverlay(new Point(10, 10), "x")));
        // The refusal comes as soon as the annotated part is appended, here with a null session.
        assertThrows(BlueLineException.class, () -> filter.appendDocPart(part, null, true));
        // A PDF/A-2b value is refused outright.
        assertThrows(BlueLineException.class, () -> filter.setParameter("pdfa", "PDF/A-2b"));
    }

    @Test
    void providerChoiceFallsBackToPdfBoxAndPdflibNeedsPdflib() throws Exception {
        // An unknown provider number, 9, falls back to the PDFBox interface. Provider 1 throws
        // here, and the checker names the unavailable library in its version report.
        assertTrue(PDFFactory.getPDF(config(9)) instanceof PDFBoxInterface);
        assertThrows(PDFException.class, () -> PDFFactory.getPDF(config(1)));
        assertTrue(new PDFChecker().checkVersions(config(1)).contains("DLL pdf_java is not available"));
    }

    @Test
    void olderPipelinesTurnTiffAndJpegPartsIntoAPdf() throws Exception {
        String key = config(2);
        ClassFactory factory = new ClassFactory(key);
        IDocumentPart tiff = filePart(factory, TestFiles.g4Tiff(dir.resolve("scan.tif").toFile(), 800, 1000, 2));
        IDocumentPart jpeg = filePart(factory, TestFiles.jpeg(dir.resolve("photo.jpg").toFile(), 300, 200, 72, 72));

        // The older document class. The section opened before the parts and closed after them
        // becomes the first outline entry. 2 TIFF pages plus 1 JPEG page give 3 pages.
        PDFDocument document = new PDFDocument(key, "ANSI1252", null);
        document.openSection("Section");
        document.appendDocPart(tiff);
        document.appendDocPart(jpeg);
        document.closeSection();
        byte[] pdf = Tools.getData4Stream(document.getDocumentInputStream());
        document.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(3, doc.getNumberOfPages());
            assertEquals("Section", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
        }

        // The same two imported parts go through the export filter variant and must also give 3
        // pages.
        PDFDocumentExportFilter exportFilter = new PDFDocumentExportFilter(key);
        exportFilter.appendDocPart(tiff);
        exportFilter.appendDocPart(jpeg);
        try (PDDocument doc = PDDocument.load(Tools.getData4Stream(exportFilter.getDocumentInputStream()))) {
            assertEquals(3, doc.getNumberOfPages());
        }
    }
    @Test
    void pdfDocumentExportFilterKeepsPageTurnsAndFaxProportions() throws Exception {
        String key = config(2);
        ClassFactory factory = new ClassFactory(key);
        File turned = dir.resolve("turned.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            // Three A4 pages, each turned by a different multiple of 90 degrees. Each has a filled
            // 300 by 150 rectangle at the origin, so the turn shows in the rendering.
            for (int rotation : new int[] { 90, 180, 270 }) {
                PDPage page = new PDPage(PDRectangle.A4);
                page.setRotation(rotation);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.addRect(0, 0, 300, 150);
                    cs.fill();
                }
            }
            doc.save(turned);
        }
        PDFDocumentExportFilter filter = new PDFDocumentExportFilter(key);
        filter.appendDocPart(filePart(factory, turned));
        filter.appendDocPart(filePart(factory, TestFiles.g4Tiff(dir.resolve("fax.tif").toFile(), 1728, 1100, 204, 98)));
        try (PDDocument out = PDDocument.load(Tools.getData4Stream(filter.getDocumentInputStream()));
                PDDocument in = PDDocument.load(turned)) {
            for (int i = 0; i < 3; i++) {
                // each page looks as a viewer shows the turned page
                BufferedImage expected = new PDFRenderer(in).renderImage(i, 0.1f);
                BufferedImage actual = new PDFRenderer(out).renderImage(i, 0.1f);
                int differing = 0;
                for (int y = 0; y < expected.getHeight(); y++) {
                    for (int x = 0; x < expected.getWidth(); x++) {
                        // Only bit 0x80 of the blue channel is compared, so a pixel differs only
                        // when its blue value is at least 128 in one image and below 128 in the
                        // other. At scale 0.1 an A4 page renders to roughly 60 by 84 pixels, so
                        // fewer than 20 mismatches means the pages look alike.
                        differing += (expected.getRGB(x, y) & 0x80) != (actual.getRGB(x, y) & 0x80) ? 1 : 0;
                    }
                }
                assertTrue(differing < 20, "page " + (i + 1) + ": " + differing);
            }
            // 1728 x 1100 pixels at 204 x 98 dpi are 610 x 808 points
            assertEquals(610f, out.getPage(3).getMediaBox().getWidth(), 1f);
            assertEquals(808f, out.getPage(3).getMediaBox().getHeight(), 1f);
        }
    }
}
