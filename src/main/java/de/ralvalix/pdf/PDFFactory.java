package de.ralvalix.pdf;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.FilterConfig;
import de.ralvilor.bluelineimpl.config.PdfProvider;

/**
 * Factory to create a {@link IPdf} implementation.
 */
public class PDFFactory {

    /**
     * Only static methods, so no instances are created.
     */
    private PDFFactory() {
    }

    /**
     * Returns the pdf library selected by the filter configuration of the given server.
     *
     * @return the selected pdf lib according to the filter configuration
     */
    public static IPdf getPDF(String serverKey) {
        return getPDFByConfig(BLConfig.getFilter(serverKey));
    }

    /**
     * Makes the same choice as getPDFByConfig but returns only the simple class name, without
     * creating an instance. For example, pdflib version 7 gives "pdflib7".
     */
    public static String getPDFSimpleClassNameByConfig(FilterConfig filterConfig) {
        String name;
        if (filterConfig.getExportFilter().getPdfFilter().getCurrentPdfProvider() == PdfProvider.ITEXT) {
            name = ITextInterface.class.getSimpleName();
        } else if (filterConfig.getExportFilter().getPdfFilter().getCurrentPdfProvider() == PdfProvider.PDFBOX) {
            name = PDFBoxInterface.class.getSimpleName();
        } else {
            // for merz:
            PDFChecker pdfChecker = new PDFChecker();
            int version = pdfChecker.reflectPdflib();
            // If reflection fails, pdflib6 is used. Any version not matched below, 5 included,
            // maps to pdflib5.
            if (version == -1) {
                version = PDFChecker.CONFIGURED_MERZ6;
            }

            String clazzName;
            if (version == 7) {
                clazzName = "de.ralvalix.pdf.pdflib7";
            } else if (version == PDFChecker.CONFIGURED_MERZ6) {
                clazzName = "de.ralvalix.pdf.pdflib6";
            } else if (version == PDFChecker.CONFIGURED_MERZ3) {
                clazzName = "de.ralvalix.pdf.pdflib3";
            } else {
                clazzName = "de.ralvalix.pdf.pdflib5";
            }

            try {
                Class<?> clazz = Class.forName(clazzName);
                name = clazz.getSimpleName();
            } catch (ClassNotFoundException e) {
              throw new PDFException(e);
            }
        }
        return name;
    }

    /**
     * Returns the selected pdf library according to the filter configuration (itext, pdfbox...).
     * Otherwise fall back on one of the pdfLibs.
     *
     * @return the selected pdf lib version according to the constants of PDFChecker
     */
    public static IPdf getPDFByConfig(FilterConfig filterConfig) {
        // new itext version
        if (filterConfig.getExportFilter().getPdfFilter().getCurrentPdfProvider() == PdfProvider.ITEXT) {
            return new ITextInterface();
        }

        // new pdfbox version
        if (filterConfig.getExportFilter().getPdfFilter().getCurrentPdfProvider() == PdfProvider.PDFBOX) {
            return new PDFBoxInterface();
        }

        // for merz:
        PDFChecker pdfChecker = new PDFChecker();

        // The version comes only from the com.pdflib.pdflib signatures; the native-library checks
        // of PDFChecker are not run here.
        int version = pdfChecker.reflectPdflib();
        if (version == -1) {
            version = PDFChecker.CONFIGURED_MERZ6;
        }

        String clazzName = null;

        if (version == 7) {
            clazzName = "de.ralvalix.pdf.pdflib7";
        } else if (version == PDFChecker.CONFIGURED_MERZ6) {
            clazzName = "de.ralvalix.pdf.pdflib6";
        } else if (version == PDFChecker.CONFIGURED_MERZ3) {
            clazzName = "de.ralvalix.pdf.pdflib3";
        } else {
            clazzName = "de.ralvalix.pdf.pdflib5";
        }

        if (clazzName != null) {
            try {
                Class<?> clazz = Class.forName(clazzName);
                // The loaded class must implement IPdf, otherwise the cast throws
                // ClassCastException, which is not wrapped in PDFException.
                IPdf pdf = (IPdf) clazz.newInstance();
                return pdf;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new PDFException(e);
            }
        }

        return null;
    }

}
