/*
 * Checks how text is laid out: ASCII and formatted-text parts on their forms, plain text files,
 * and hit lists. These go through ExportFilter to PDF and through PDFDocument or TiffDocument. The
 * configuration comes from config/ under the working directory and is loaded once for the class,
 * so all tests share one key and factory and depend on the forms defined there. PDF results are
 * read back with PDFBox: page counts and sizes, extracted text, and, through the words helper,
 * each word's x position, font and fill colour. The TIFF result is read back with ImageIO and its
 * black pixels are counted.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ser.blueline.BlueLineException;

import com.ser.blueline.IDocumentPart;

import de.ralvilor.bluelineimpl.ClassFactory;
import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.host.Highlight;
import de.ralvilor.host.HitListInfo;
import de.ralvilor.host.Session;
import de.ralvilor.shared.archiv.fde.AsciiFDE;
import de.ralvilor.shared.archiv.fde.FmtTxtFDE;
import de.ralvilor.shared.archiv.filter.FileImportFilter;
import de.ralvilor.shared.archiv.filter.PDFDocument;
import de.ralvilor.shared.archiv.filter.TiffDocument;
import de.ralvilor.shared.archiv.xfilter.export.ExportFilter;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvilor.shared.util.Tools;
import de.ralvilor.testdata.TestFiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ASCII and FMTTXT parts and hit lists, with the shipped configuration (config/).
 */
class AsciiExportTest {

    /**
     * Shared by every test and set once before any of them run.
     */
    private static String key;
    private static ClassFactory factory;

    @BeforeAll
    static void registerShippedConfiguration() throws Exception {
        // A relative path, so the tests have to run with the project root as working directory.
        key = BLConfig.init(new ItaProperties("config/blueline.ini"));
        factory = new ClassFactory(key);
    }

    /**
     * A new filter per call with annotations requested; the bytes are read before the filter is
     * closed.
     */
    private static byte[] exportPdf(IDocumentPart part) throws Exception {
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        filter.appendDocPart(part, new Session(Locale.GERMAN), true);
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        return pdf;
    }

    /**
     * ISO-8859-1 encodes each character as one byte, so letters such as ü stay single bytes in the
     * part.
     */
    private static IDocumentPart asciiPart(String formID, String text) {
        return factory.getDocumentPartInstance(new AsciiFDE(formID), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void asciiPartOnItsFormGivesOnePageAFormFeed() throws Exception {
        // One form feed gives two pages.
        byte[] pdf = exportPdf(asciiPart("F001", "Invoice 4711\r\nTotal:$?005100 EUR\r\n\fPage two\r\n"));
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            // the form's background image lies under the text of each page
            assertTrue(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext());
        }
        String text = TestFiles.pdfText(pdf);
        assertTrue(text.contains("Invoice 4711"), text);
        // The control sequence after Total: is expected to print as spaces before 100, not as its
        // own characters.
        assertTrue(text.contains("Total:     100 EUR"), text);
        assertTrue(text.contains("Page two"), text);
    }

    /** Words of a PDF with their x position and fill colour. */
    private static Map<String, Object[]> words(byte[] pdf) throws Exception {
        Map<String, Object[]> words = new HashMap<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            {
                // Text stripping does not follow colour operators by default. Registering these
                // two makes the graphics state track fill colour changes, so processTextPosition
                // can read the current colour.
                addOperator(new SetNonStrokingColorSpace());
                addOperator(new SetNonStrokingColor());
            }

            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                // Only a word's first occurrence is kept. indexOf finds it in the chunk, and that
                // index is used in positions on the basis of one TextPosition per character. The
                // bounds check skips words that would fall outside.
                for (String word : text.trim().split("\\s+")) {
                    int at = text.indexOf(word);
                    if (!word.isEmpty() && !words.containsKey(word) && at >= 0 && at < positions.size()) {
                        TextPosition first = positions.get(at);
                        // The array slots are: 0 the x position, 1 the font name, 2 the fill
                        // colour as packed RGB.
                        words.put(word, new Object[] { first.getXDirAdj(), first.getFont().getName(), colors.get(first) });
                    }
                }
            }

            // This field is initialised after the initialiser block, in textual order. That is
            // still before getText runs, which is when processTextPosition first uses it.
            private final Map<TextPosition, Integer> colors = new HashMap<>();

            @Override
            protected void processTextPosition(TextPosition text) {
                try {
                    // processTextPosition cannot throw IOException, so the checked exception is
                    // wrapped.
                    colors.put(text, getGraphicsState().getNonStrokingColor().toRGB());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                // The colour is stored before the base call passes the position on toward
                // writeString, so it is already in the map there.
                super.processTextPosition(text);
            }
        };
        try (PDDocument doc = PDDocument.load(pdf)) {
            stripper.getText(doc);
        }
        return words;
    }

    @Test
    void fmtTxtPartFollowsItsControlSequencesAndFilter() throws Exception {
        // The instance for FDE type 6 is cast to FmtTxtFDE, and the form FM01 is set so the
        // control sequences have a form to act on.
        FmtTxtFDE fde = (FmtTxtFDE) factory.getFDEInstance(6);
        fde.setFormularID("FM01");
        String data = "\u001BPGLO fm01;\u001BSBLOHEAD;Heading\r\n\u001BSBLOBODY;Dear #NAME#,\r\n"
                + "\u001BPFNT2;Bold\u001BMOVX1;Moved\r\n";
        Map<String, Object[]> words = words(exportPdf(factory.getDocumentPartInstance(fde, data.getBytes(StandardCharsets.ISO_8859_1))));
        assertTrue(words.containsKey("Heading") && words.containsKey("Moved"), words.keySet().toString());
        // the form's filter pair replaced the placeholder
        assertTrue(words.containsKey("Meier,"), words.keySet().toString());
        // SBLO HEAD uses font 2, the body font 1; PFNT switches to font 2
        assertTrue(((String) words.get("Heading")[1]).contains("Helvetica-Bold"));
        assertTrue(((String) words.get("Dear")[1]).contains("Courier"));
        assertTrue(((String) words.get("Bold")[1]).contains("Helvetica-Bold"));
        // MOVX-1 moves 2400/1200 inch = 144 points to the right of where "Bold" ends
        float boldEnd = (Float) words.get("Bold")[0] + PDType1Font.HELVETICA_BOLD.getStringWidth("Bold") / 1000f * 14;
        assertEquals(boldEnd + 144, (Float) words.get("Moved")[0], 1f);
    }

    @Test
    void undefinedKeysAndAMissingFormLoseNoText() throws Exception {
        FmtTxtFDE fde = (FmtTxtFDE) factory.getFDEInstance(6);
        fde.setFormularID("FM01");
        // MOVX9 uses a key the form does not define, and the text after it must still print.
        String data = "Before\r\n\u001BMOVX9;After\r\n";
        String text = TestFiles.pdfText(exportPdf(factory.getDocumentPartInstance(fde, data.getBytes(StandardCharsets.ISO_8859_1))));
        assertTrue(text.contains("Before") && text.contains("After"), text);
        // without a form, font and move sequences are dropped and the text stays
        text = TestFiles.pdfText(exportPdf(asciiPart("NONE", "\u001BPFNT2;No\u001BMOVX1; form\r\n")));
        assertTrue(text.contains("No form"), text);
    }

    @Test
    void aTextLineAsLongAsTheLineIsNotWrapped() throws Exception {
        // 79 dashes, exactly the usable width named in the comment below. A backslash in the
        // output is taken as a wrap mark.
        String line = "-".repeat(79);
        FileImportFilter in = new FileImportFilter(factory);
        in.init((line + "\r\nNext\r\n").getBytes(StandardCharsets.ISO_8859_1), "note.txt");
        IDocumentPart part = in.getNextDocumentPart();
        // [TXT] of config/forms.ini: 80 columns, one of them kept for the wrap mark
        String text = TestFiles.pdfText(exportPdf(part));
        assertTrue(text.contains(line) && !text.contains("\\"), text);
        PDFDocument document = new PDFDocument(key, "ANSI1252", null);
        // The same line goes through PDFDocument, with LineBreak=1 appended to its shipped forms
        // ini.
        document.setParameter("FORMINI", Files.readString(Path.of("config/pdfdocument-forms.ini")) + "LineBreak=1\n");
        document.appendDocPart(part);
        text = TestFiles.pdfText(Tools.getData4Stream(document.getDocumentInputStream()));
        document.close();
        assertTrue(text.contains(line) && !text.contains("\\"), text);
    }

    @Test
    void hitListHighlightsAreColoured() throws Exception {
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        // quick occurs twice, and the words helper keeps the first. That one must be filled red,
        // while the unhighlighted brown stays black.
        HitListInfo hitList = new HitListInfo("The quick brown fox, quick again.", new Highlight("quick", 0));
        filter.appendHitListInfo(hitList, new Session(Locale.GERMAN));
        // the same hit list is exported once
        filter.appendHitListInfo(hitList, new Session(Locale.GERMAN));
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
        }
        Map<String, Object[]> words = words(pdf);
        // Masked to the low 24 bits so that only red, green and blue are compared.
        assertEquals(0xFF0000, ((Integer) words.get("quick")[2]) & 0xFFFFFF);
        assertEquals(0, ((Integer) words.get("brown")[2]) & 0xFFFFFF);
        assertTrue(words.containsKey("fox,"), words.keySet().toString());
    }

    @Test
    void hitListPagesHoldPageLengthLines() throws Exception {
        StringBuilder text = new StringBuilder();
        // 70 numbered lines with LF endings. Line1 to Line60 fill page one and Line61 starts page
        // two.
        for (int i = 1; i <= 70; i++) {
            text.append("Line").append(i).append('\n');
        }
        ExportFilter filter = new ExportFilter(key, new PDFDevice(key, factory));
        filter.appendHitListInfo(new HitListInfo(text.toString()), new Session(Locale.GERMAN));
        byte[] pdf = Tools.getData4Stream(filter.getDocumentInputStream());
        filter.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Only the first page's text is extracted.
            stripper.setEndPage(1);
            // [TXT] of config/forms.ini: pageLength=60
            String first = stripper.getText(doc);
            assertTrue(first.contains("Line60") && !first.contains("Line61"), first);
        }
    }

    @Test
    void pdfDocumentPrintsAsciiPartsAndTextFilesWithItsShippedForms() throws Exception {
        // Two parts, each on its own A4 page of 595 by 842 points.
        PDFDocument document = new PDFDocument(key, "ANSI1252", null);
        document.setParameter("FORMINI", Files.readString(Path.of("config/pdfdocument-forms.ini")));
        document.appendDocPart(asciiPart("F001", "Sehr geehrter Herr M\u00fcller,\r\n"));
        FileImportFilter in = new FileImportFilter(factory);
        in.init("Viele Gr\u00fc\u00dfe\r\n".getBytes(StandardCharsets.ISO_8859_1), "note.txt");
        document.appendDocPart(in.getNextDocumentPart());
        byte[] pdf = Tools.getData4Stream(document.getDocumentInputStream());
        document.close();
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            for (PDPage page : doc.getPages()) {
                assertEquals(595f, page.getMediaBox().getWidth(), 1f);
                assertEquals(842f, page.getMediaBox().getHeight(), 1f);
            }
        }
        String text = TestFiles.pdfText(pdf);
        assertTrue(text.contains("Sehr geehrter Herr M\u00fcller,") && text.contains("Viele Gr\u00fc\u00dfe"), text);
    }

    /**
     * Counts pure black pixels; the alpha byte is masked off before the comparison.
     */
    private static int blackPixels(BufferedImage page) {
        int count = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                count += (page.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void twoPageAsciiPartBecomesTwoTiffPagesEachOnAFreshForm() throws Exception {
        TiffDocument tiff = new TiffDocument(key);
        // Two dense rows of W go on page one and a single dot goes on page two, after the form
        // feed. If page one's drawing stayed on the form, page two would count close to page one.
        // With page one at, say, 2000, page two must stay below 100.
        tiff.appendDocPart(asciiPart("F001", "WWWWWWWWWWWWWWWWWWWW\r\nWWWWWWWWWWWWWWWWWWWW\r\n\f.\r\n"));
        byte[] data = Tools.getData4Stream(tiff.getDocumentInputStream());
        tiff.close();
        // The TIFF reader comes from ImageIO, and getNumImages(true) scans the whole stream to
        // count the pages.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            int first = blackPixels(reader.read(0));
            int second = blackPixels(reader.read(1));
            assertTrue(first > 1000, "first page " + first);
            // the second page holds only its dot, not the first page's text
            assertTrue(second < first / 20, first + " / " + second);
        }
    }

    @Test
    void partWithoutAFormGoesOnABlankPageInPdfAndFailsInTiff() throws Exception {
        // With form NONE, PDF export still gives one A4-wide page holding the text, while
        // TiffDocument refuses the same part on append.
        byte[] pdf = exportPdf(asciiPart("NONE", "No form\r\n"));
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals(595f, doc.getPage(0).getMediaBox().getWidth(), 0.5f);
        }
        assertTrue(TestFiles.pdfText(pdf).contains("No form"));
        TiffDocument tiff = new TiffDocument(key);
        assertThrows(BlueLineException.class, () -> tiff.appendDocPart(asciiPart("NONE", "No form\r\n")));
    }
}
