/*
 * Runs ExportExample.main with the README's arguments and checks the PDF it writes. Then starts
 * PdfServer in its own thread, sends it two imported parts through PDFClient inside one section,
 * and checks the returned PDF and that closing the client empties its folder.
 */
package de.ralvilor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ser.blueline.IDocumentPart;

import de.ralvilor.bluelineimpl.ClassFactory;
import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.host.PdfServer;
import de.ralvilor.shared.archiv.filter.FileImportFilter;
import de.ralvilor.shared.archiv.filter.PDFClient;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvilor.shared.util.Tools;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example as the README starts it, and PDFClient with the PDF server stand-in.
 */
class ExportExampleTest {

    @TempDir
    Path dir;

    @Test
    void exampleWritesAPdfOfTheInputs() throws Exception {
        File out = dir.resolve("out.pdf").toFile();
        // The arguments are the ini, the export filter's name, the output file, the form option
        // with its ID, and four input files of different kinds.
        ExportExample.main(new String[] { "config/blueline.ini", "ExportFilter", out.getPath(), "-form", "F001",
            "samples/letter.txt", "samples/scan.tif", "samples/photo.jpg", "samples/doc.pdf" });
        try (PDDocument doc = PDDocument.load(out)) {
            // two pages of text, two TIFF pages, the photo and the PDF's page
            assertEquals(6, doc.getNumberOfPages());
            // the parts belong to one document, named after the output file
            assertEquals("out", doc.getDocumentInformation().getTitle());
        }
    }

    @Test
    void pdfClientGetsItsPdfFromTheServer() throws Exception {
        String key = BLConfig.init(new ItaProperties("config/blueline.ini"));
        // Port 0 lets the server take any free port; the client reads it back through getPort.
        PdfServer server = new PdfServer(0, key);
        Thread thread = new Thread(server);
        thread.start();
        try {
            PDFClient client = new PDFClient("localhost", server.getPort(), dir.toString());
            client.openSection("Scans");
            // Each file gets its own FileImportFilter, and only its first part is sent.
            for (String input : new String[] { "samples/scan.tif", "samples/photo.jpg" }) {
                FileImportFilter in = new FileImportFilter(new ClassFactory(key));
                in.init(new File(input));
                IDocumentPart part = in.getNextDocumentPart();
                client.appendDocPart(part);
            }
            client.closeSection();
            try (PDDocument doc = PDDocument.load(Tools.getData4Stream(client.getDocumentInputStream()))) {
                // scan.tif brings two pages and photo.jpg one, as the first test counts them, so 2
                // + 1 = 3.
                assertEquals(3, doc.getNumberOfPages());
                // The outline's first entry carries the name given to openSection.
                assertEquals("Scans", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
            }
            // closing the client removes its copy of the PDF
            client.close();
            assertEquals(0, dir.toFile().list().length);
        } finally {
            // Closing the server in finally ends its thread even when an assertion fails; join
            // waits at most five seconds.
            server.close();
            thread.join(5000);
        }
    }
}
