/*
 * Tests each import filter by driving it and checking the parts it hands out. Text is cut at form
 * feeds into parts of a set page count. A file, a byte array or a stream gives one part. A
 * multi-page TIFF gives one part per page. A black-and-white TIFF becomes fax parts and a colour
 * TIFF is refused. The empty filter gives empty parts until it is closed. File inputs are written
 * to a per-test temporary directory.
 */
package de.ralvilor.shared.archiv.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IAsciiFDE;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.IFileFDE;

import de.ralvilor.bluelineimpl.ClassFactory;
import de.ralvilor.bluelineimpl.interfaces.IInternalDocumentPart;
import de.ralvilor.testdata.TestFiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import filters as a host drives them: new filter(factory), init, getNextDocumentPart until
 * null, close.
 */
class ImportFiltersTest {

    /**
     * JUnit builds a new instance of the class for each test method by default, so every test gets
     * its own factory to create filters from.
     */
    private final ClassFactory factory = new ClassFactory();

    @TempDir
    Path dir;

    @Test
    void asciiImportSplitsPagesIntoParts() {
        AsciiImportFilter filter = new AsciiImportFilter(factory);
        filter.setParameter("FormID", "F001");
        // With PagesPerPart 2, the three pages of the input (split at its two form feeds) become
        // one part with pages one and two and one part with page three, so two parts are expected.
        filter.setParameter("PagesPerPart", "2");
        filter.init("A\n\fB\n\fC\n".getBytes());
        List<IDocumentPart> parts = new ArrayList<IDocumentPart>();
        IDocumentPart part;
        while ((part = filter.getNextDocumentPart()) != null) {
            parts.add(part);
        }
        filter.close();
        assertEquals(2, parts.size());
        assertEquals("F001", ((IAsciiFDE) parts.get(0).getFDE()).getFormularID());
        // The lone LF line ends come back as CRLF, and the form feed between the first two pages
        // stays inside the part.
        assertEquals("A\r\n\fB\r\n", new String(parts.get(0).getRawData()));
        assertEquals("C\r\n", new String(parts.get(1).getRawData()));
        // A seven-character form ID is refused, even after close, while the four-character F001
        // was accepted.
        assertThrows(BlueLineException.class, () -> filter.setParameter("FormID", "TOOLONG"));
    }

    @Test
    void fileImportOfAFileKeepsTheFile() throws Exception {
        File f = dir.resolve("report.pdf").toFile();
        // Thirteen bytes, the length asserted below.
        Files.write(f.toPath(), "%PDF-1.4 data".getBytes());
        FileImportFilter filter = new FileImportFilter(factory);
        filter.init(f);
        IDocumentPart part = filter.getNextDocumentPart();
        // A single file gives exactly one part, so the second call already returns null.
        assertNull(filter.getNextDocumentPart());
        IFileFDE fde = (IFileFDE) part.getFDE();
        assertEquals("report.pdf", fde.getLongFileName());
        // The format description is compared upper-cased, so only its letters matter, not their
        // case.
        assertEquals("PDF", fde.getShortFormatDescription().toUpperCase());
        assertEquals(f, ((IInternalDocumentPart) part).getInputFile());
        assertEquals(13, part.getLength());
        assertArrayEquals("%PDF-1.4 data".getBytes(), part.getRawData());
    }

    @Test
    void fileImportOfBytesAndOfAStream() {
        FileImportFilter filter = new FileImportFilter(factory);
        filter.init("hello".getBytes(), "note.txt");
        IDocumentPart part = filter.getNextDocumentPart();
        assertEquals("note.txt", part.getLongFilename());
        assertArrayEquals("hello".getBytes(), part.getRawData());

        FileImportFilter streamed = new FileImportFilter(factory);
        // The last argument caps how much is read: only the first 8 of the 13 stream bytes,
        // "streamed", reach the part.
        streamed.init(new ByteArrayInputStream("streamed data".getBytes()), "data.bin", 8);
        assertEquals("streamed", new String(streamed.getNextDocumentPart().getRawData()));
        // A file name made only of a space is refused at init.
        assertThrows(BlueLineException.class, () -> new FileImportFilter(factory).init("x".getBytes(), " "));
    }

    @Test
    void multiTiffIsSplitIntoOnePartAPage() throws Exception {
        File tiff = TestFiles.g4Tiff(dir.resolve("three.tif").toFile(), 400, 300, 3);
        MTiff2STiff filter = new MTiff2STiff(factory);
        filter.init(tiff);
        List<IDocumentPart> parts = new ArrayList<IDocumentPart>();
        IDocumentPart part;
        while ((part = filter.getNextDocumentPart()) != null) {
            parts.add(part);
        }
        filter.close();
        // Three pages in, three parts out. Each part is a standalone TIFF that ImageIO can decode
        // at the full 400-pixel width.
        assertEquals(3, parts.size());
        for (IDocumentPart p : parts) {
            assertEquals("tif", ((IFileFDE) p.getFDE()).getShortFormatDescription());
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.getRawData()));
            assertEquals(400, img.getWidth());
        }
    }

    @Test
    void bwTiffBecomesFaxParts() throws Exception {
        File tiff = TestFiles.g4Tiff(dir.resolve("fax.tif").toFile(), 800, 600, 2);
        TiffImportFilter filter = new TiffImportFilter(factory);
        filter.init(tiff);
        IDocumentPart first = filter.getNextDocumentPart();
        // Two pages give exactly two parts, then null.
        assertTrue(filter.getNextDocumentPart() != null);
        assertNull(filter.getNextDocumentPart());
        IFaksimFDE fde = (IFaksimFDE) first.getFDE();
        // The FDE type and compression numbers are pinned, and both resolutions are expected to
        // equal the 800 and 600 handed to the generator.
        assertEquals(1, fde.getFDEType());
        assertEquals(3, fde.getCompression());
        assertEquals(800, fde.getXResolution());
        assertEquals(600, fde.getYResolution());
        assertTrue(first.getLength() > 0);
    }

    @Test
    void colourTiffIsRefusedAsFax() throws Exception {
        File tiff = TestFiles.rgbTiff(dir.resolve("rgb.tif").toFile(), 50, 50, java.awt.Color.RED);
        TiffImportFilter filter = new TiffImportFilter(factory);
        filter.init(tiff);
        // init accepts the colour file; the refusal comes only with the first getNextDocumentPart.
        assertThrows(BlueLineException.class, filter::getNextDocumentPart);
    }

    @Test
    void emptyImportGivesEmptyPartsUntilClosed() {
        EmptyImportFilter filter = new EmptyImportFilter(factory);
        // No init is called, yet the first call already returns a part, and its length is zero.
        IDocumentPart part = filter.getNextDocumentPart();
        assertEquals(5, part.getFDE().getFDEType());
        assertEquals(0, part.getLength());
        filter.close();
        // After close the filter stops handing out parts.
        assertNull(filter.getNextDocumentPart());
    }
}
