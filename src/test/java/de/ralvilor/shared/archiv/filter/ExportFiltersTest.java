/*
 * Drives the export filters the way a host does: parts are added with appendDocPart and the result
 * is read with getDocumentInputStream. The ASCII filter must expand blank markers, turn CRLF into
 * LF and put a form feed before each new page. Latin-1 umlauts must survive the ASCII import
 * followed by the export. The file filter joins raw bytes. TiffDocument must join the pages of a
 * fax part and a TIFF file part, leave no buffer files behind, and keep the pixels of G3 fax pages
 * unchanged.
 */
package de.ralvilor.shared.archiv.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ser.blueline.FormatException;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.IFileFDE;

import de.ralvilor.bluelineimpl.ClassFactory;
import de.ralvilor.bluelineimpl.DocumentPart;
import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.shared.util.Tools;
import de.ralvilor.testdata.TestFiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The export filters that need no PDF driver, as a host drives them: append parts, then read the
 * document.
 */
class ExportFiltersTest {

    private final ClassFactory factory = new ClassFactory();

    @TempDir
    Path dir;

    @Test
    void asciiExportGivesTheTextBackWithBlanksExpanded() throws Exception {
        AsciiExportFilter filter = new AsciiExportFilter();
        // $?003 becomes three blanks, giving "Name:" followed by three spaces and "Meier"; each
        // CRLF comes out as a single LF.
        filter.appendDocPart(factory.getDocumentPartInstance(factory.getFDEInstance(2), "Name:$?003Meier\r\nLine 2\r\n".getBytes()));
        // Each appended part starts a new page, so a form feed comes before "Page 2", and the
        // closing "Last" gains a line end.
        filter.appendDocPart(factory.getDocumentPartInstance(factory.getFDEInstance(2), "Page 2 $?1\r\nLast".getBytes()));
        String text = new String(Tools.getData4Stream(filter.getDocumentInputStream()));
        // a marker without its three digits is dropped, the text after it kept
        assertEquals("Name:   Meier\nLine 2\n\fPage 2 1\nLast\n", text);
        // A part of FDE type 5 is refused with FormatException.
        assertThrows(FormatException.class,
                () -> filter.appendDocPart(factory.getDocumentPartInstance(factory.getFDEInstance(5), new byte[0])));
    }

    @Test
    void latin1TextKeepsItsUmlautsAndPagesThroughImportAndExport() throws Exception {
        // The form feed that ends page 2 is the last byte of the input, and the expected output
        // has no empty page after "Seite 2".
        byte[] letter = "Herr M\u00fcller\r\nGr\u00fc\u00dfe\r\n\fSeite 2\r\n\f".getBytes(StandardCharsets.ISO_8859_1);
        AsciiImportFilter in = new AsciiImportFilter(factory);
        in.init(letter);
        AsciiExportFilter out = new AsciiExportFilter();
        out.appendDocPart(in.getNextDocumentPart());
        in.close();
        byte[] text = Tools.getData4Stream(out.getDocumentInputStream());
        assertEquals("Herr M\u00fcller\nGr\u00fc\u00dfe\n\fSeite 2\n", new String(text, StandardCharsets.ISO_8859_1));
    }

    @Test
    void fileExportConcatenatesTheRawData() throws Exception {
        FileExportFilter filter = new FileExportFilter();
        filter.appendDocPart(factory.getDocumentPartInstance(factory.getFDEInstance(3), "abc".getBytes()));
        assertArrayEquals("abc".getBytes(), Tools.getData4Stream(filter.getDocumentInputStream()));
        filter.appendDocPart(factory.getDocumentPartInstance(factory.getFDEInstance(3), "def".getBytes()));
        // The stream can be asked for again after another append, and it then holds all six bytes.
        assertArrayEquals("abcdef".getBytes(), Tools.getData4Stream(filter.getDocumentInputStream()));
        // 3 + 3 bytes from the two parts.
        assertEquals(6, filter.getDocumentSize());
    }

    @Test
    void tiffDocumentJoinsAFaxPartAndATiffPart() throws Exception {
        TiffImportFilter faxImport = new TiffImportFilter(factory);
        // One page, 800 by 600, read in as a fax part.
        faxImport.init(TestFiles.g4Tiff(dir.resolve("fax.tif").toFile(), 800, 600, 1));
        IDocumentPart fax = faxImport.getNextDocumentPart();

        // Two pages, 500 by 400, read in as a plain file part.
        File twoPages = TestFiles.g4Tiff(dir.resolve("two.tif").toFile(), 500, 400, 2);
        FileImportFilter fileImport = new FileImportFilter(factory);
        fileImport.init(twoPages);
        IDocumentPart tiff = fileImport.getNextDocumentPart();
        ((IFileFDE) tiff.getFDE()).setShortFormatDescription("tif");

        TiffDocument doc = new TiffDocument();
        doc.appendDocPart(fax);
        doc.appendDocPart(tiff);
        byte[] result = Tools.getData4Stream(doc.getDocumentInputStream());
        doc.close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("tif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(result))) {
            reader.setInput(in);
            // One fax page plus two TIFF pages gives 3 images; image 0 keeps the fax's width of
            // 800, and images 1 and 2 come from two.tif.
            assertEquals(3, reader.getNumImages(true));
            assertEquals(800, reader.getWidth(0));
            assertEquals(500, reader.getWidth(1));
            assertEquals(400, reader.read(2).getHeight());
        }
        // A part of FDE type 5 is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> doc.appendDocPart(new DocumentPart(factory.getFDEInstance(5), new byte[0])));
    }

    @Test
    void tiffDocumentLeavesNoBufferFileOfItsTiffParts() throws Exception {
        // parts of more than 100 pages (the default MaxTiffPages4MemoryBuffer) are buffered in the
        // default configuration's TmpDir, which may be the folder of another test that is gone
        Path tmpDir = Files.createDirectories(Path.of(BLConfig.getGlobal(null).getTmpDir()));
        // Only files matching the buffer-name pattern are compared before and after, so other
        // files in the shared TmpDir do not disturb the test.
        List<Path> before = tiffBuffers(tmpDir);
        TiffDocument doc = new TiffDocument();
        for (String name : new String[] { "a.tif", "b.tif" }) {
            FileImportFilter fileImport = new FileImportFilter(factory);
            // 101 pages per part goes just past the 100-page limit, so both parts take the
            // buffered path.
            fileImport.init(TestFiles.g4Tiff(dir.resolve(name).toFile(), 16, 16, 101));
            IDocumentPart tiff = fileImport.getNextDocumentPart();
            ((IFileFDE) tiff.getFDE()).setShortFormatDescription("tif");
            doc.appendDocPart(tiff);
        }
        // The document has to be read out before close, so that the buffers were really used.
        Tools.getData4Stream(doc.getDocumentInputStream());
        doc.close();
        assertEquals(before, tiffBuffers(tmpDir));
    }

    private static List<Path> tiffBuffers(Path tmpDir) throws Exception {
        try (Stream<Path> files = Files.list(tmpDir)) {
            // The pattern matches names that start with Tiff and end in .tmp.
            return files.filter(f -> f.getFileName().toString().matches("Tiff.*\\.tmp")).sorted().collect(Collectors.toList());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = { 0, 1 })
    void g3FaxPagesKeepTheirPixelsThroughTiffDocument(int t4Options) throws Exception {
        // t4Options 0 and 1 produce the two G3 variants that the compression check below tells
        // apart.
        File g3 = TestFiles.g3Tiff(dir.resolve("g3.tif").toFile(), 640, 480, t4Options);
        TiffImportFilter faxImport = new TiffImportFilter(factory);
        faxImport.init(g3);
        IDocumentPart fax = faxImport.getNextDocumentPart();
        // FDE compression 1 is G3 1D, 2 is G3 2D
        assertEquals(1 + t4Options, ((IFaksimFDE) fax.getFDE()).getCompression());
        TiffDocument doc = new TiffDocument();
        doc.appendDocPart(fax);
        // ImageIO.read decodes only the first image, which is the single fax page here.
        BufferedImage result = ImageIO.read(new ByteArrayInputStream(Tools.getData4Stream(doc.getDocumentInputStream())));
        doc.close();
        BufferedImage input = ImageIO.read(g3);
        for (int y = 0; y < input.getHeight(); y++) {
            for (int x = 0; x < input.getWidth(); x++) {
                // The message gives the position of the first pixel that differs.
                assertEquals(input.getRGB(x, y), result.getRGB(x, y), x + "," + y);
            }
        }
    }
}
