/*
 * Runs as a command line in a fixed order: it registers the configuration to get a key, builds the
 * chosen filter and a factory with that key, and then imports the inputs one after another. Each
 * part is tied to the shared representation before the filter gets it. Only after every input is
 * appended is the filter's finished document streamed out, and the filter is closed last.
 */
package de.ralvilor.example;

import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentImportFilter;
import com.ser.blueline.IDocumentPart;

import de.ralvilor.bluelineimpl.ClassFactory;
import de.ralvilor.bluelineimpl.DocumentPart;
import de.ralvilor.bluelineimpl.Representation;
import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.PDFExportFilterConfig;
import de.ralvilor.host.Document;
import de.ralvilor.host.Session;
import de.ralvilor.shared.archiv.filter.AsciiExportFilter;
import de.ralvilor.shared.archiv.filter.AsciiImportFilter;
import de.ralvilor.shared.archiv.filter.FileExportFilter;
import de.ralvilor.shared.archiv.filter.FileImportFilter;
import de.ralvilor.shared.archiv.filter.PDFClient;
import de.ralvilor.shared.archiv.filter.PDFDocument;
import de.ralvilor.shared.archiv.filter.PDFDocumentExportFilter;
import de.ralvilor.shared.archiv.filter.TiffDocument;
import de.ralvilor.shared.archiv.xfilter.export.ExportFilter;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Does what a host application does: registers the configuration, imports each input file as
 * document parts, hands them to an export filter and writes the filter's document to a file.
 * Text files (.txt) are imported as ASCII parts of the form given with -form, all other files as
 * file parts. All parts belong to one document, named after the output file without its extension.
 */
public class ExportExample {

    /**
     * Printed, with exit code 1, when there are fewer than four arguments or the filter name is
     * unknown.
     */
    private static final String USAGE = "usage: ExportExample <config.ini> <ExportFilter|PDFDocument|PDFDocumentExportFilter|"
            + "TiffDocument|AsciiExportFilter|FileExportFilter|PDFClient> <output> [-form <formID>] <input>...";

    public static void main(String[] args) throws Exception {
        // Four is the minimum: the config file, the filter name, the output and at least one input
        // token.
        if (args.length < 4) {
            System.err.println(USAGE);
            System.exit(1);
        }
        // Must run before anything else, because the key it returns selects the configuration used
        // by the filter, the factory and PDFClient.
        String key = BLConfig.init(new ItaProperties(args[0]));
        // getAbsoluteFile first, so that a bare name such as "config.ini" still has a parent
        // folder instead of null.
        IDocumentFilter filter = createFilter(args[1], key, new File(args[0]).getAbsoluteFile().getParentFile());
        if (filter == null) {
            System.err.println(USAGE);
            System.exit(1);
        }
        ClassFactory factory = new ClassFactory(key);
        Session session = new Session(Locale.getDefault());
        // Strips only the last extension, so "out/report.v2.pdf" gives "report.v2"; a name without
        // a dot stays as it is.
        String name = new File(args[2]).getName().replaceFirst("\\.[^.]*$", "");
        Representation representation = new Representation(new Document(name, name));
        String formID = null;
        for (int i = 3; i < args.length; i++) {
            // A -form applies to the .txt inputs after it, and a later -form replaces it; a
            // trailing "-form" with no value is taken as an input file name.
            if ("-form".equals(args[i]) && i + 1 < args.length) {
                formID = args[++i];
                continue;
            }
            File input = new File(args[i]);
            IDocumentImportFilter importFilter;
            // The name is lower-cased with the root locale, so ".TXT" is also imported as ASCII.
            if (input.getName().toLowerCase(Locale.ROOT).endsWith(".txt")) {
                AsciiImportFilter ascii = new AsciiImportFilter(factory);
                if (formID != null) {
                    ascii.setParameter("FORMID", formID);
                }
                importFilter = ascii;
            } else {
                importFilter = new FileImportFilter(factory);
            }
            importFilter.init(input);
            IDocumentPart part;
            // Each part is given the representation before it is appended, so its getDocument
            // returns the one shared document.
            while ((part = importFilter.getNextDocumentPart()) != null) {
                ((DocumentPart) part).setRepresentation(representation);
                filter.appendDocPart(part, session, true);
            }
            importFilter.close();
        }
        // try-with-resources closes both streams, which copyStream leaves open, before the finally
        // block closes the filter.
        try (InputStream in = filter.getDocumentInputStream(); OutputStream out = new FileOutputStream(args[2])) {
            BluelineUtils.copyStream(in, out);
        } finally {
            // Runs even when the copy fails, so the filter is always closed.
            filter.close();
        }
        System.out.println("Wrote " + args[2]);
    }

    /**
     * The export filter of the name, null for an unknown name. PDFDocument gets the form file
     * pdfdocument-forms.ini of the configuration's folder.
     */
    static IDocumentFilter createFilter(String name, String key, File configDir) throws IOException {
        switch (name) {
            case "ExportFilter":
                // The device gets its own factory for the same key.
                return new ExportFilter(key, new PDFDevice(key, new ClassFactory(key)));
            case "PDFDocument":
                PDFDocument document = new PDFDocument(key, "ANSI1252", null);
                // The form file is decoded with the platform's default charset.
                document.setParameter("FORMINI", new String(Tools.readFile(new File(configDir, "pdfdocument-forms.ini"))));
                return document;
            case "PDFDocumentExportFilter":
                return new PDFDocumentExportFilter(key);
            case "TiffDocument":
                return new TiffDocument(key);
            case "AsciiExportFilter":
                return new AsciiExportFilter();
            case "FileExportFilter":
                return new FileExportFilter();
            case "PDFClient":
                // Host and port come from the PDF section of the configuration's export filter;
                // the temporary folder comes from the global settings of the same key.
                PDFExportFilterConfig pdf = BLConfig.getFilter(key).getExportFilter().getPdfFilter();
                return new PDFClient(pdf.getPdfHostName(), pdf.getPdfHostPort(), BLConfig.getGlobal(key).getTmpDir());
            default:
                return null;
        }
    }
}
