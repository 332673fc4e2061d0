/*
 * Exposes one file-backed document part, such as an image or a PDF, as a single device command for
 * the export devices. Both constructors make sure the data sits in a file, either the part's own
 * input file or a new temp file. They then use the configured type map on the format's short
 * description to build an AppendImagePages or AppendPdfPages command. getNextDeviceCmd hands that
 * command out once, and getNewPageCommandsCount reads the same command to count pages, so it has
 * to run before getNextDeviceCmd clears it. close removes the file only when this class created
 * it.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.file;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFileFDE;

import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.interfaces.IInternalDocumentPart;
import de.ralvilor.shared.archiv.filter.FileType4PDF;
import de.ralvilor.shared.archiv.filter.FilterExeption;
import de.ralvilor.shared.archiv.filter.TiffDocument;
import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvilor.shared.archiv.filter.exception.UnknownDocumentPartFormat;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendImagePages;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendPdfPages;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.DeviceCmdType;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.devices.IDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.scanner.AbstractPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

public class FileTokenizer extends AbstractPartTokenizer implements
        IPartTokenizer {

    /**
     * The single command; it is null after getNextDeviceCmd.
     */
    protected IDeviceCmd cmd;

    protected File dataFile = null;

    /**
     * True only when dataFile is a temp file created here, so close never deletes a part's own
     * input file.
     */
    protected boolean deleteDataFileOnClose = false;

    /**
     * Used only by getNewPageCommandsCount to count PDF pages.
     */
    protected IDevice device = null;

    private static Log logger = BluelineUtils.getLog(FileTokenizer.class);

    private ConfigurationBundle config = null;

    public FileTokenizer(ConfigurationBundle config,
                         IDocumentPart part, IFDE ffde, IDevice device) {
        super(part);
        this.config = config;
        this.device = device;
        // 3 = file FDE
        if (ffde.getFDEType() != 3) {
            throw new FilterExeption("Unknown documentPartFormat:"
                    + ffde.getFDEType());
        }
        IFileFDE fde = (IFileFDE) ffde;
        // A part that already has an input file is used in place, without copying.
        if (part instanceof IInternalDocumentPart) {
            IInternalDocumentPart rpart = (IInternalDocumentPart) part;
            if (rpart.getInputFile() != null) {
                dataFile = rpart.getInputFile();
                deleteDataFileOnClose = false;
            }
        }
        if (dataFile == null) {
            try {
                // Otherwise the raw bytes go to a temp file in the configured temp directory, with
                // a dot plus the short format description as its suffix; an I/O failure becomes a
                // FilterDocumentException.
                dataFile = Tools.createTempFile(new File(config.getGlobal().
                                getTmpDir()), "." + fde.getShortFormatDescription(),
                        part.getRawData(), "09");
                deleteDataFileOnClose = true;
            } catch (IOException e) {
                throw new FilterDocumentException(e);
            }
        }
        FileType4PDF ft = config.getFilter().getExportFilter().
                getXFormularDefinitions().getTypeMap();
        // The type map picks the command: 1 to 4 and 9 give images, 6 gives PDF. Any other type
        // deletes the temp file and throws.
        switch (ft.getType(fde.getShortFormatDescription())) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
                cmd = new AppendImagePages(dataFile,
                        fde.getShortFormatDescription());
                break;

            case 6:
                cmd = new AppendPdfPages(dataFile);
                break;

            default:
                // Only a temp file created here is removed before the exception, so an unknown
                // format leaves no new file behind and the part's own input file is kept.
                if ((dataFile != null) && deleteDataFileOnClose) {
                    String name = null;
                    try {
                        name = dataFile.getAbsolutePath();
                        if (!dataFile.delete()) {
                            logger.error("Could not delete temp file \""
                                    + name + "\"");
                        }
                    } catch (Exception e) {
                        logger.error("Exception while deleting temp file \"" +
                                name + "\"", e);
                    }
                }
                throw new UnknownDocumentPartFormat(
                        "Unknown format for File:"
                                + fde.getShortFormatDescription(), fde.
                        getShortFormatDescription());
        }
    }

    /**
     * Stream variant: the stream is always copied to a temp file, which is deleted on close.
     * device is used only for PDF page counting, as in the file-part variant.
     */
    public FileTokenizer(ConfigurationBundle config,
                         InputStream stream, IFDE ffde, IDevice device,
                         IDocumentPart documentPart) {
        super(documentPart);
        this.config = config;
        this.device = device;
        // 3 = file FDE
        if (ffde.getFDEType() != 3) {
            throw new FilterExeption("Unknown documentPartFormat:"
                    + ffde.getFDEType());
        }
        IFileFDE fde = (IFileFDE) ffde;
        // dataFile is still null at this point, so the stream is always copied.
        if (dataFile == null) {
            try {
                dataFile = Tools.createTempFile(new File(config.getGlobal().
                        getTmpDir()), "." + fde.getShortFormatDescription(),
                                                "09");
                // try-with-resources closes the output file even when copying fails; the input
                // stream is left open.
                try (FileOutputStream fileOutputStream = new FileOutputStream(dataFile)) {
                    BluelineUtils.copyStream(stream, fileOutputStream);
                }
                deleteDataFileOnClose = true;
            } catch (IOException e) {
                // On failure the partly written temp file is removed before rethrowing.
                if (dataFile != null) {
                    dataFile.delete();
                }
                throw new FilterDocumentException(e);
            }
        }
        FileType4PDF ft = config.getFilter().getExportFilter()
                                           .getXFormularDefinitions().getTypeMap();
    	// Same mapping as the file-part constructor, with the same cleanup and exception for
    	// unmapped types.
    	switch (ft.getType(fde.getShortFormatDescription())) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
                cmd = new AppendImagePages(dataFile,
                        fde.getShortFormatDescription());
                break;

            case 6:
                cmd = new AppendPdfPages(dataFile);
                break;

            default:
                if ((dataFile != null) && deleteDataFileOnClose) {
                    String name = null;
                    try {
                        name = dataFile.getAbsolutePath();
                        if (!dataFile.delete()) {
                            logger.error("Could not delete temp file \""
                                    + name + "\"");
                        }
                    } catch (Exception e) {
                        logger.error("Exception while deleting temp file \"" +
                                name + "\"", e);
                    }
                }
                throw new UnknownDocumentPartFormat(
                        "Unknown format for File:"
                                + fde.getShortFormatDescription(), fde.
                        getShortFormatDescription());
        }
    }

    /**
     * One-shot: the first call returns the command and later calls return null.
     */
    public IDeviceCmd getNextDeviceCmd() throws IOException {
        IDeviceCmd result = cmd;
        cmd = null;
        return result;
    }

    public File getDataFile() {
        return dataFile;
    }

    public void close() throws IOException {
        // Removes the temp file created here; the delete result is not checked.
        if (deleteDataFileOnClose) {
            dataFile.delete();
        }
    }

    /**
     * False when no configuration is present, so empty files are then counted as usual.
     */
    private boolean isIgnoreEmptyFilesInPDF() {
        return config != null && config.getFilter().getExportFilter().
                getPdfFilter().isIgnoreEmptyFilesInPDF();
    }

    /**
     * Returns 0 when the file is skipped as empty, and the real page count for PDFs on a PDFDevice
     * and for type-1 images; other cases give 1.
     */
    public int getNewPageCommandsCount() {
        int pages = 0;
        if (DeviceCmdType.APPEND_ASCII_PAGE.equals(cmd.getDeviceCommandType()) ||
                DeviceCmdType.APPEND_FAKSIM_PAGE.equals(cmd.getDeviceCommandType()) ||
                DeviceCmdType.APPEND_PDF.equals(cmd.getDeviceCommandType()) ||
                DeviceCmdType.APPEND_IMAGE.equals(cmd.getDeviceCommandType())) {
            // PDF pages can only be counted through a PDFDevice, which ExportFilter hands to both
            // constructors. With another device, a PDF counts as one page.
            if (DeviceCmdType.APPEND_PDF.equals(cmd.getDeviceCommandType()) &&
                    device instanceof PDFDevice) {
                IPdf pdf = ((PDFDevice)device).getPDFInterface();
                // With the ignore option on, an empty PDF file is never opened and adds 0 pages.
                try {
                    //If the PDF is empty and we should ignore empty PDFs
                    if (!isIgnoreEmptyFilesInPDF() || ((AppendPdfPages) cmd).
                            getPdfFile().length() > 0) {
                        int pdi = pdf.openPdi(null, ((AppendPdfPages) cmd).
                                getPdfFile().getAbsolutePath(), null, 0);
                        int page;
                        // Pages are numbered from 1 and probed until openPdiPage returns -1, and
                        // each page is closed after it is counted; a three-page PDF gives 3.
                        for (int i = 1;
                                -1 != (page = pdf.openPdiPage(pdi, i, null)); i++) {
                            pages++;
                            pdf.closePdiPage(page);
                        }
                        // PDFBoxInterface keeps the document for modifyPDF and appendPdf, which find it by its file.
                        if (!(pdf instanceof PDFBoxInterface)) {
                            pdf.closePdi(pdi);
                        }
                    }
                } catch (PDFException e) {
                    // A PDF that cannot be read adds one page to whatever was counted before the
                    // failure, so an unreadable file still counts as 1.
                    pages++;
                }
            } else if (DeviceCmdType.APPEND_IMAGE.equals(cmd.getDeviceCommandType())) {
                AppendImagePages pcmd = (AppendImagePages) cmd;
                //If the image is empty and we should ignore empty images
                if (!isIgnoreEmptyFilesInPDF() || pcmd.getImageFile().length() > 0) {
                    FileType4PDF ft = config.getFilter().getExportFilter().
                            getXFormularDefinitions().getTypeMap();
                    // Only map type 1 is opened as a TIFF to read its page count, and an
                    // unreadable one counts as 1; every other image type counts as 1 page.
                    if (ft.getType(pcmd.getExtension()) == 1) {
                        try {
                            TiffDocument tiffDoc = new TiffDocument(pcmd.
                                    getImageFile(), false, true);
                            pages = tiffDoc.getPageCount();
                        } catch (RuntimeException e) {
                            pages = 1;
                        }
                    } else {
                        pages = 1;
                    }
                }
            } else {
                pages = 1;
            }
        }
        return pages;
    }



}
