/*
 * Collects document parts and hit lists in a queue and renders them through an IDevice into one
 * output stream, usually a PDF. The append methods queue items, wrapped where needed with session,
 * annotation, watermark and restart-numbering settings, and reject some parts early in PDF/A mode.
 * getDocumentInputStream either hands back the raw bytes of a single plain PDF part, or opens the
 * device, builds one tokenizer per queued item and feeds each tokenizer's device commands to the
 * device. The device is registered with this object as its annotation source, so getOverlayLayer
 * reads the shared per-part state (currPart, pageInPartCounter, renderAnnotation, session) while
 * pages render. Settings such as PDF/A level, header, footer and document information must be made
 * before getDocumentInputStream, and close releases the device and every tokenizer afterwards.
 */
package de.ralvilor.shared.archiv.xfilter.export;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocument;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.IHitListInfo;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.ISession;
import com.ser.blueline.TextAlignment;
import com.ser.blueline.security.BLSecurityException;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.interfaces.IInternalDocumentPart;
import de.ralvilor.bluelineimpl.interfaces.IInternalHitListInfo;
import de.ralvilor.bluelineimpl.interfaces.IInternalRepresentation;
import de.ralvilor.shared.archiv.fde.FileFDE;
import de.ralvilor.shared.archiv.filter.FileType4PDF;
import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvilor.shared.archiv.filter.exception.UnknownDocumentPartFormat;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.CloseOpenPage;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.devices.IDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.IOverlayInfo;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.scanner.AbstractPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.ascii.AsciiTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.ascii.HitListTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.faksim.FaksimTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.file.FileTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.file.TextTokenizer;
import de.ralvilor.shared.container.queue.Queue;
import de.ralvalix.messages.BluelineMessage;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.pdf.PDFFactory;
import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Serves as the document filter handed to the device and as the annotation source the device asks
 * for overlay layers while it renders pages.
 */
public class ExportFilter implements IDocumentFilter, IAnnotationSource {
    private static final Log logger = BluelineUtils.getLog("blueline.xfilter");
    private static final String SERVER_TYPE_CSB = "CSB";
    private static final String FONT_NAME_PROP = "fontName";
    private static final String FONT_SIZE_PROP = "fontSize";
    private static final String ALIGNMENT_PROP = "alignment";
    private static final String TEXT_PROP = "text";
    private static final String OFFSET_X_PROP = "offsetX";
    private static final String OFFSET_Y_PROP = "offsetY";
    protected IDevice device;
    private Queue docParts;
    /**
     * Part whose pages are being tokenized or rendered; null for hit lists, which makes
     * getOverlayLayer return no layers.
     */
    protected IDocumentPart currPart;
    protected IPartTokenizer currTokenizer;
    /**
     * 1-based page index inside currPart, reset to 1 at each part and raised by every
     * getOverlayLayer call; compared with IOverlayLayer.getPageInPart.
     */
    protected int pageInPartCounter;
    /**
     * 1-based item counter set while tokenizing and read only by the debug log in getOverlayLayer;
     * since tokenizing ends before rendering, it then holds the item count plus one.
     */
    protected int partCounter;
    /**
     * Every tokenizer created, so close() can close each one even after a failure.
     */
    protected List<IPartTokenizer> oldTokenizer;
    private ConfigurationBundle config;
    /**
     * Whether overlay layers are handed out; reset to true per queued item and then taken from the
     * item's wrapper or tokenizer.
     */
    private boolean renderAnnotation;
    private ISession session;
    private IWatermarkContainer watermarks;
    /**
     * Set by the '#'-prefixed PDF/A levels in setParameter; when true, checkPartDocument lets
     * annotated parts and PDF files through in PDF/A mode.
     */
    private boolean allowAllDocumentsForPDFA;
    private boolean generatePDFA;
    /**
     * Running sum of getNewPageCommandsCount over every tokenizer this instance builds; it is
     * never reset and is passed to PDFDevice after tokenizing.
     */
    private int maxPageCount;
    /**
     * Byte length of a passed-through single PDF, -1 otherwise; every append resets it to -1 and
     * getDocumentSize falls back to it when the device reports -1.
     */
    private long singlePDFSize;
    /**
     * Number of file parts whose data file the PDF interface reports as having bookmarks; filled
     * only while tokenizing for a PDFDevice.
     */
    private int docPartsWithBookmarks;
    /**
     * One value per PDFDocInformation constant, seeded with defaults at construction and later
     * replaced by the setters or by the title that obtainDisplayName derives.
     */
    private EnumMap<PDFDocInformation, String> pdfDocumentInformation;

    public ExportFilter(ConfigurationBundle config, IDevice device) {
        this.docParts = new Queue();
        this.oldTokenizer = new ArrayList<>();
        this.renderAnnotation = true;
        this.session = null;
        this.watermarks = null;
        this.allowAllDocumentsForPDFA = false;
        this.generatePDFA = false;
        this.maxPageCount = 0;
        this.singlePDFSize = -1L;
        this.docPartsWithBookmarks = 0;
        this.config = config;
        this.device = device;
        // The device gets this object as annotation source and document filter, so during
        // rendering it can ask back for overlay layers of the current page.
        this.device.registerAnnotationSource(this);
        this.device.setDocumentFilter(this);
        // Must run after config and device are assigned, because the creator default inspects the
        // device type and reads the global configuration.
        this.initPdfDocInfo();
        this.initSinglePDFSize();
    }

    private void initPdfDocInfo() {
        // Filled with an entry for each constant, so later get calls on this map find a value for
        // every key.
        this.pdfDocumentInformation = new EnumMap(PDFDocInformation.class);
        PDFDocInformation[] infos = PDFDocInformation.values();
        int infoCount = infos.length;

        for(int i = 0; i < infoCount; ++i) {
            PDFDocInformation info = infos[i];
            this.pdfDocumentInformation.put(info, this.getDefaultValueForPdfDocInfo(info));
        }

    }

    /**
     * A non-null value from the global configuration wins over the enum default for author, title
     * and producer; the creator comes from its own helper and both dates keep the enum default.
     * The producer case has no break and reaches the date cases' break, with the same result. Any
     * other constant throws a BlueLineException.
     */
    private String getDefaultValueForPdfDocInfo(PDFDocInformation info) {
        String defaultValue = info.getDefaultValue();
        switch(info) {
            case AUTHOR:
                defaultValue = this.config.getGlobal().getPdfDefaultAuthor() == null ? info.getDefaultValue() : this.config.getGlobal().getPdfDefaultAuthor();
                break;
            case TITLE:
                defaultValue = this.config.getGlobal().getPdfDefaultTitle() == null ? info.getDefaultValue() : this.config.getGlobal().getPdfDefaultTitle();
                break;
            case CREATOR:
                defaultValue = this.getDefaultForPdfCreator();
                break;
            case PRODUCER:
                defaultValue = this.config.getGlobal().getPdfDefaultProducer() == null ? info.getDefaultValue() : this.config.getGlobal().getPdfDefaultProducer();
            case CREATION_DATE:
            case MODIFICATION_DATE:
                break;
            default:
                throw new BlueLineException("PDFDocumentInformation '" + info.getKey() + "' is invalid. Cannot initialize PDF document information.");
        }

        return defaultValue;
    }

    /**
     * When the device is a PDFDevice and no creator is configured, the enum default is used as a
     * format string with three arguments: the factory version, the device's simple class name and
     * the PDF implementation name from the filter configuration, or "N/A" if there is none. A
     * configured creator is used as is; otherwise the enum default stays unformatted.
     */
    private String getDefaultForPdfCreator() {
        String defaultValue = PDFDocInformation.CREATOR.getDefaultValue();
        if (this.device instanceof PDFDevice && this.config.getGlobal().getPdfDefaultCreator() == null) {
            String pdfImpl = PDFFactory.getPDFSimpleClassNameByConfig(this.config.getFilter());
            if (pdfImpl == null) {
                pdfImpl = "N/A";
            }

            PDFDevice pdfDevice = (PDFDevice)this.device;
            defaultValue = String.format(defaultValue, pdfDevice.getFactory().getVersion(), pdfDevice.getClass().getSimpleName(), pdfImpl);
        } else if (this.config.getGlobal().getPdfDefaultCreator() != null) {
            defaultValue = this.config.getGlobal().getPdfDefaultCreator();
        }

        return defaultValue;
    }

    public ExportFilter(String serverKey, IDevice device) {
        this(BLConfig.getConfigurationBundle(serverKey), device);
    }

    public IDocumentPart getCurrentPart() {
        return this.currPart;
    }

    /**
     * Looks for a message to show on an error page by walking at most three steps down the chain,
     * using the inner exception of a FilterDocumentException or else the cause. A PDFException
     * that hides its stack trace stops the walk at its own message. Example: a
     * FilterDocumentException whose inner IOException("disk full") has no cause yields "disk
     * full"; the top exception's own message is taken only when it has neither cause nor inner
     * exception. Returns null if no message was found.
     */
    private String getErrorMessageWithoutStackTrace(Exception exception) {
        Throwable runs = exception;
        String lastMessage = null;

        for(int i = 0; runs != null && i < 3; ++i) {
            if (runs instanceof PDFException && !((PDFException)runs).isShowStackTrace()) {
                lastMessage = runs.getMessage();
            } else {
                if (runs instanceof FilterDocumentException) {
                    runs = ((FilterDocumentException)runs).getInnerException();
                } else if (runs.getCause() != null) {
                    runs = runs.getCause();
                }

                if (runs != null && runs.getMessage() != null) {
                    lastMessage = runs.getMessage();
                }
            }
        }

        return lastMessage;
    }

    @Override
	public InputStream getDocumentInputStream() {
        // Marks a failure so the finally block closes the PDF interface only then; on success it
        // must stay open for processDocumentParts.
        boolean anyExceptionWasThrown = false;
        ArrayList partTokenizerList = null;

        try {
            // This array serves the single-PDF check and the display name; tokenizeDocParts later
            // takes the items from docParts itself.
            Object[] objects = this.docParts.toArray();
            // Shortcut: exactly one queued item that is an unannotated, unwatermarked PDF file,
            // going to a PDFDevice without header or footer, is returned as its raw bytes without
            // opening the device.
            if (this.isSinglePDF(objects) && this.device instanceof PDFDevice && !((PDFDevice)this.device).hasFooterProperties() && !((PDFDevice)this.device).hasHeaderProperties()) {
                IDocumentPart part = null;
                if (objects[0] instanceof IDocumentPart) {
                    part = (IDocumentPart)objects[0];
                } else if (objects[0] instanceof DocumentPartWrapper) {
                    part = ((DocumentPartWrapper)objects[0]).getDocumentPart();
                }

                if (part != null) {
                    // Records the raw length so getDocumentSize can report a size although the
                    // device produced nothing.
                    this.initSinglePDFSize(part);
                    InputStream rawStream = part.getRawDataAsStream();
                    return rawStream;
                }
            }

            String displayName = this.obtainDisplayName(objects);
            // The device is opened before tokenizing because tokenizeDocParts asks the PDF
            // device's interface about bookmarks and FileTokenizer receives the device.
            this.device.open(displayName);
            partTokenizerList = this.tokenizeDocParts();
            // The page total is known only after every tokenizer has counted its new-page
            // commands.
            if (this.device instanceof PDFDevice) {
                ((PDFDevice)this.device).setMaxPageCount(this.maxPageCount);
            }
        } catch (IOException e) {
            // IOExceptions are wrapped in BlueLineException; other exceptions propagate unchanged
            // after the flag is set.
            anyExceptionWasThrown = true;
            throw new BlueLineException(e);
        } catch (Exception e) {
            anyExceptionWasThrown = true;
            throw e;
        } finally {
            // Only a failed first phase on a PDFDevice with an open PDF interface closes it; a
            // close failure is logged so the original exception still propagates.
            if (anyExceptionWasThrown && this.device instanceof PDFDevice && ((PDFDevice)this.device).getPDFInterface() != null) {
                try {
                    ((PDFDevice)this.device).getPDFInterface().close();
                } catch (PDFException e) {
                    logger.info("Ignored PDFException when closing PDFDevice after another exception occured when getting document input stream", e);
                }
            }

        }

        // Second phase: render every tokenizer into the device, then return the device's finished
        // stream.
        try {
            this.processDocumentParts(partTokenizerList);
            return this.device.getDocumentInputStream();
        } catch (IOException e) {
            throw new BlueLineException(e);
        }
    }

    /**
     * If getLength fails the failure is only logged and singlePDFSize keeps its value, normally -1
     * from the last append.
     */
    private void initSinglePDFSize(IDocumentPart part) {
        try {
            this.singlePDFSize = part.getLength();
        } catch (BlueLineException e) {
            logger.debug("Ignored exception in getLength", e);
        }

    }

    /**
     * Renders tokenizers in queue order. Tokenizing overwrote the shared fields, so for each
     * tokenizer the watermarks, annotation flag and numbering restart are restored from the
     * tokenizer before its commands run. An OutOfMemoryError closes the device and aborts; any
     * other exception either aborts or, with error pages enabled, renders an error text page in
     * place of that part and continues with the next tokenizer.
     */
    private void processDocumentParts(ArrayList<IPartTokenizer> partTokenizerList) throws IOException {
        Iterator<IPartTokenizer> tokenizers = partTokenizerList.iterator();

        while(tokenizers.hasNext()) {
            IPartTokenizer partTokenizer = tokenizers.next();

            try {
                // Restarts page matching so getOverlayLayer compares layer pages from 1 for this
                // part.
                this.pageInPartCounter = 1;
                this.watermarks = ((AbstractPartTokenizer)partTokenizer).getWatermarkContainer();
                this.renderAnnotation = ((AbstractPartTokenizer)partTokenizer).isRenderAnnotation();
                // Tokenizers built by getTokenizer4Part carry the restartNumbering flag of the
                // wrapper they came from.
                if (((AbstractPartTokenizer)partTokenizer).isRestartNumbering()) {
                    this.device.startNewDocumentPart();
                }

                this.currPart = partTokenizer.getDocumentPart();
                // The PDF device is told which IDocument owns the part, or null when the part has
                // no representation; tokenizers without a part leave it unchanged.
                if (this.device instanceof PDFDevice && this.currPart != null) {
                    if (((IInternalDocumentPart)this.currPart).getRepresentation() != null) {
                        ((PDFDevice)this.device).setCurrentDocument(((IInternalRepresentation)((IInternalDocumentPart)this.currPart).getRepresentation()).getDocument());
                    } else {
                        ((PDFDevice)this.device).setCurrentDocument((IDocument)null);
                    }
                }

                IDeviceCmd cmd;
                while((cmd = partTokenizer.getNextDeviceCmd()) != null) {
                    this.device.processCommand(cmd, this.watermarks);
                }

                // Each part ends with a CloseOpenPage command, both here and in processCommands
                // for error pages.
                this.device.processCommand(new CloseOpenPage(), this.watermarks);
            } catch (OutOfMemoryError ex) {
                this.closeDevice();
                throw new BlueLineException("Could not generate pdf because it is too large.", ex);
            } catch (Exception e) {
                // Without error pages the device is closed first, so no half-written output stays
                // open, then the failure is rethrown wrapped.
                if (!this.config.getFilter().getExportFilter().getPdfFilter().isCreateErrorPages()) {
                    this.closeDevice();
                    throw new BlueLineException(e);
                }

                // render an error page in place of the failed part
                String msg = this.getErrorMessageWithoutStackTrace(e);
                // With no readable message, the localized error text is followed by the full stack
                // trace; the current tokenizer, if any, is registered so close() releases it.
                if (msg == null) {
                    this.oldTokenizer.add(this.currTokenizer);
                    StringWriter swriter = new StringWriter();
                    PrintWriter pwriter = new PrintWriter(swriter);
                    e.printStackTrace(pwriter);
                    pwriter.close();
                    msg = BluelineMessage.getInstance().getMessage(this.session, "ERR_CANNOT_CREATE_DOCUMENTPART", new String[0]) + swriter.toString();
                }

                // The error text replaces the failed part's output and is rendered with the
                // watermarks already restored for that part.
                this.currTokenizer = new TextTokenizer(this.config, msg);
                this.processCommands();
            }
        }

    }

    /**
     * Takes every queued item in order and builds one tokenizer per item, dispatching on its type
     * and resetting the annotation flag and watermarks first. The outer loop returns as soon as
     * the inner loop finds the queue empty, so it is a single pass. Hit lists are deduplicated by
     * an identifier built from the extract identifier, watermark presence and restart flag: a
     * wrapper with watermarks and restart gives "<id>#notnull#true", while a plain hit list always
     * gives "<id>#null#false" and so matches a wrapper without watermarks or restart.
     */
    private ArrayList<IPartTokenizer> tokenizeDocParts() throws IOException {
        ArrayList partTokenizerList = new ArrayList();
        this.partCounter = 1;
        // Scoped to one call, so deduplication applies only among items tokenized together.
        HashSet exportIdentifiers = new HashSet();

        while(true) {
            while(this.docParts.size() > 0) {
                this.renderAnnotation = true;
                this.watermarks = null;
                Object p = this.docParts.get();
                String exportIdentifier;
                HitListInfoWrapper hitListWrapper;
                DocumentPartWrapper partWrapper;
                if (p instanceof IDocumentPart) {
                    this.currPart = (IDocumentPart)p;
                    this.pageInPartCounter = 1;

                    try {
                        // Plain parts get no watermarks and no numbering restart.
                        this.currTokenizer = this.getTokenizer4Part(this.currPart, (IWatermarkContainer)null, false);
                    } catch (UnknownDocumentPartFormat e) {
                        // With error pages disabled the format error propagates; otherwise a
                        // localized text page naming the FDE format stands in for the part,
                        // reusing exportIdentifier to hold the message.
                        if (!this.config.getFilter().getExportFilter().getPdfFilter().isCreateErrorPages()) {
                            throw e;
                        }

                        exportIdentifier = BluelineMessage.getInstance().getMessage(this.session, "ERR_FORMAT_NOT_SUPPORTED", new String[]{e.getFormat()});
                        this.currTokenizer = new TextTokenizer(this.config, exportIdentifier);
                    }
                } else if (p instanceof IHitListInfo) {
                    // identical hit lists are exported only once
                    if (p instanceof IInternalHitListInfo) {
                        exportIdentifier = ((IInternalHitListInfo)p).getExtractIdentifier() + "#null#" + false;
                        if (exportIdentifiers.contains(exportIdentifier)) {
                            // A duplicate adds no tokenizer and also skips the partCounter
                            // increment at the end of the loop.
                            continue;
                        }

                        exportIdentifiers.add(exportIdentifier);
                    }

                    this.currPart = null;
                    this.currTokenizer = new HitListTokenizer(this.config, (IHitListInfo)p);
                } else if (p instanceof HitListInfoWrapper) {
                    hitListWrapper = (HitListInfoWrapper)p;
                    if (hitListWrapper.getHitListInfo() instanceof IInternalHitListInfo) {
                        exportIdentifier = ((IInternalHitListInfo)hitListWrapper.getHitListInfo()).getExtractIdentifier();
                        exportIdentifier = exportIdentifier + (hitListWrapper.getWatermarks() == null ? "#null#" : "#notnull#") + hitListWrapper.isRestartNumbering();
                        if (exportIdentifiers.contains(exportIdentifier)) {
                            continue;
                        }

                        exportIdentifiers.add(exportIdentifier);
                    }

                    this.currPart = null;
                    this.currTokenizer = new HitListTokenizer(this.config, hitListWrapper.getHitListInfo());
                    this.watermarks = hitListWrapper.getWatermarks();
                    ((HitListTokenizer)this.currTokenizer).setWatermarkContainer(this.watermarks);
                    if (hitListWrapper.isRestartNumbering()) {
                        // For hit list wrappers the numbering restart is requested on the device
                        // already while tokenizing.
                        this.device.startNewDocumentPart();
                    }
                } else if (p instanceof DocumentPartWrapper) {
                    partWrapper = (DocumentPartWrapper)p;
                    this.currPart = partWrapper.getDocumentPart();
                    this.renderAnnotation = partWrapper.isRenderAnnotation();
                    // A non-null wrapper session replaces the filter's session here, unlike
                    // setSession, which keeps the first one.
                    if (partWrapper.getSession() != null) {
                        this.session = partWrapper.getSession();
                    }

                    this.watermarks = partWrapper.getWatermark();
                    if (partWrapper.isRestartNumbering()) {
                        this.device.startNewDocumentPart();
                    }

                    this.pageInPartCounter = 1;

                    try {
                        this.currTokenizer = this.getTokenizer4Part(this.currPart, this.watermarks, partWrapper.isRestartNumbering());
                        // Bookmarks are counted only for file parts rendered to a PDF device,
                        // which needs the PDF interface opened in getDocumentInputStream.
                        if (this.currTokenizer instanceof FileTokenizer && this.device instanceof PDFDevice) {
                            IPdf pdf = ((PDFDevice)this.device).getPDFInterface();
                            this.docPartsWithBookmarks += pdf.hasBookmarks(((FileTokenizer)this.currTokenizer).getDataFile().getAbsolutePath()) ? 1 : 0;
                        }
                    } catch (UnknownDocumentPartFormat e) {
                        if (!this.config.getFilter().getExportFilter().getPdfFilter().isCreateErrorPages()) {
                            throw e;
                        }

                        exportIdentifier = BluelineMessage.getInstance().getMessage(this.session, "ERR_FORMAT_NOT_SUPPORTED", new String[]{e.getFormat()});
                        this.currTokenizer = new TextTokenizer(this.config, exportIdentifier);
                    }
                }

                // An item of none of the four types leaves currTokenizer null, since it was
                // cleared after the previous item, so nothing is added but partCounter still
                // advances.
                if (this.currTokenizer != null) {
                    this.maxPageCount += this.currTokenizer.getNewPageCommandsCount();
                    ((AbstractPartTokenizer)this.currTokenizer).setRenderAnnotation(this.renderAnnotation);
                    partTokenizerList.add(this.currTokenizer);
                    this.oldTokenizer.add(this.currTokenizer);
                    // Cleared so close() does not close this tokenizer a second time through
                    // currTokenizer.
                    this.currTokenizer = null;
                }

                ++this.partCounter;
            }

            return partTokenizerList;
        }
    }

    /**
     * A title set to anything other than the default is used as the display name. Otherwise a
     * document's display name is used only if every item is an internal part with a document and
     * all documents share that name; any hit list, non-internal part or part without document
     * gives null. Example: two parts of documents named "Invoice " return "Invoice " and store the
     * trimmed "Invoice" as title; a blank name is returned but not stored.
     */
    private String obtainDisplayName(Object... objects) {
        String displayName = null;
        if (!this.pdfDocumentInformation.get(PDFDocInformation.TITLE).equals(PDFDocInformation.TITLE.getDefaultValue())) {
            displayName = this.pdfDocumentInformation.get(PDFDocInformation.TITLE);
        } else {
            // use the document's display name only if all parts belong to documents with the same name
            IDocument document = null;
            boolean useDisplayName = true;

            for(int i = 0; objects != null && i < objects.length && useDisplayName; ++i) {
                Object p = objects[i];
                IDocumentPart docPart = null;
                if (p instanceof IDocumentPart) {
                    docPart = (IDocumentPart)p;
                } else if (p instanceof DocumentPartWrapper) {
                    DocumentPartWrapper partWrapper = (DocumentPartWrapper)p;
                    docPart = partWrapper.getDocumentPart();
                }

                if (docPart instanceof IInternalDocumentPart) {
                    IDocument doc = ((IInternalDocumentPart)docPart).getDocument();
                    if (doc != null) {
                        if (document == null) {
                            document = doc;
                        } else if (doc.getDisplayName() == null || !doc.getDisplayName().equals(document.getDisplayName())) {
                            useDisplayName = false;
                        }
                    } else {
                        useDisplayName = false;
                    }
                } else {
                    useDisplayName = false;
                }
            }

            if (useDisplayName && document != null) {
                displayName = document.getDisplayName();
            }

            if (displayName != null && displayName.trim().length() > 0) {
                this.pdfDocumentInformation.put(PDFDocInformation.TITLE, displayName.trim());
            }
        }

        return displayName;
    }

    /**
     * Failures while closing are logged, not rethrown, so the exception that caused the close
     * stays the one reported.
     */
    private void closeDevice() {
        if (this.device instanceof PDFDevice) {
            try {
                ((PDFDevice)this.device).closePDF();
            } catch (RuntimeException e) {
                logger.warn("PDFDevice was not closed, maybe file will not be deleted", e);
            }
        }

    }

    /**
     * True only for exactly one item: a plain part without overlay layers, or a wrapper with no or
     * an empty watermark whose annotations are either not rendered or absent, whose long file name
     * ends in ".pdf" in any letter case. A configured PDF output version or open action forces
     * conversion and gives false. Example: a wrapper with renderAnnotation false, three layers and
     * "Scan.PDF" gives true when neither is configured.
     */
    private boolean isSinglePDF(Object[] objects) {
        if (objects != null && objects.length == 1) {
            IDocumentPart part = null;
            if (objects[0] instanceof IDocumentPart) {
                logger.debug("isSinglePDF has detected single part document");
                if (((IDocumentPart)objects[0]).getOverlayLayerCount() == 0) {
                    part = (IDocumentPart)objects[0];
                }
            } else if (objects[0] instanceof DocumentPartWrapper) {
                DocumentPartWrapper partWrapper = (DocumentPartWrapper)objects[0];
                if (logger.isDebugEnabled()) {
                    logger.debug("isSinglePDF has detected single part document wrapper [" + partWrapper.isRenderAnnotation() + ", " + partWrapper.getDocumentPart().getOverlayLayerCount() + "," + " " + partWrapper.getWatermark() + "]");
                }

                if ((partWrapper.getWatermark() == null || partWrapper.getWatermark().isEmpty()) && (!partWrapper.isRenderAnnotation() || partWrapper.getDocumentPart().getOverlayLayerCount() == 0)) {
                    part = partWrapper.getDocumentPart();
                }
            }

            if (part != null && part.getLongFilename() != null && part.getLongFilename().toLowerCase().endsWith(".pdf")) {
                if (this.config != null && this.config.getFilter().getExportFilter().getXFormularDefinitions().getPdfOutputVersion() != null) {
                    logger.debug("Detected single PDF, but PDF conversion due to output version: " + this.config.getFilter().getExportFilter().getXFormularDefinitions().getPdfOutputVersion());
                    return false;
                }

                if (this.config != null && this.config.getFilter().getExportFilter().getXFormularDefinitions().isPdfOpenActionConfigured()) {
                    logger.debug("Detected single PDF, but PDF conversion due to open action");
                    return false;
                }

                logger.debug("Detected single PDF, no PDF conversion: " + part.getLongFilename());
                return true;
            }

            if (part != null) {
                logger.debug("Detected single file: " + part.getLongFilename());
            }
        }

        return false;
    }

    /**
     * Chooses a tokenizer by FDE type: 1 facsimile, 2 and 6 ASCII, 3 file, where a file whose
     * type-map value is 5 goes to the text tokenizer; any other type throws
     * UnknownDocumentPartFormat carrying the type as its format. "CSB" parts are read through
     * their raw stream, all others are handed to the tokenizers as parts.
     */
    protected IPartTokenizer getTokenizer4Part(IDocumentPart part, IWatermarkContainer container, boolean isRestart) throws IOException {
        AbstractPartTokenizer tokenizer = null;
        if ("CSB".equals(((IInternalDocumentPart)part).getServerType())) {
            boolean doNotCloseStream = false;
            InputStream stream = null;

            // The stream is closed in the finally block for every case but ASCII, so the
            // facsimile, text and file tokenizers must read what they need while being
            // constructed.
            try {
                stream = part.getRawDataAsStream();
                IFDE fde = part.getFDE();
                switch(fde.getFDEType()) {
                    case 1:
                        tokenizer = new FaksimTokenizer(stream, fde, part);
                        break;
                    case 2:
                    case 6:
                        // the ascii tokenizer keeps reading from the stream
                        tokenizer = new AsciiTokenizer(this.config, stream, fde, part);
                        // Keeps the stream open because the ASCII tokenizer is given it for later
                        // reading.
                        doNotCloseStream = true;
                        break;
                    case 3:
                        IFileFDE fileFDE = (IFileFDE)fde;
                        logger.debug("Convert \"" + fileFDE.getLongFileName() + "\" / \"" + fileFDE.getShortFormatDescription() + "\" / \"" + ((FileFDE)fileFDE).getOrigShortFormatDescription() + "\" / \"" + fileFDE.getShortFileName() + "\"");
                        if (this.config.getFilter().getExportFilter().getXFormularDefinitions().getTypeMap().getType(fileFDE.getShortFormatDescription()) == 5) {
                            // The text case reads the whole stream into memory in 2048-byte chunks
                            // before building the tokenizer.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] rawData = new byte[2048];

                            int length;
                            while((length = stream.read(rawData)) > -1) {
                                bos.write(rawData, 0, length);
                            }

                            rawData = bos.toByteArray();
                            tokenizer = new TextTokenizer(this.config, rawData, part);
                        } else {
                            tokenizer = new FileTokenizer(this.config, stream, fde, this.device, part);
                        }
                        break;
                    default:
                        throw new UnknownDocumentPartFormat("No tokenizer for part. FDE-Type is:" + fde.getFDEType(), Integer.toString(fde.getFDEType()));
                }
            } finally {
                if (stream != null && !doNotCloseStream) {
                    stream.close();
                }

            }
        } else {
            IFDE fde2 = part.getFDE();
            AbstractPartTokenizer tokenizer2 = null;
            switch(fde2.getFDEType()) {
                case 1:
                    tokenizer2 = new FaksimTokenizer(part);
                    break;
                case 2:
                case 6:
                    tokenizer2 = new AsciiTokenizer(this.config, part);
                    break;
                case 3:
                    IFileFDE fileFDE2 = (IFileFDE)fde2;
                    logger.debug("Convert \"" + fileFDE2.getLongFileName() + "\" / \"" + fileFDE2.getShortFormatDescription() + "\" / \"" + ((FileFDE)fileFDE2).getOrigShortFormatDescription() + "\" / \"" + fileFDE2.getShortFileName() + "\"");
                    if (this.config.getFilter().getExportFilter().getXFormularDefinitions().getTypeMap().getType(fileFDE2.getShortFormatDescription()) == 5) {
                        tokenizer2 = new TextTokenizer(this.config, part.getRawData(), part);
                    } else {
                        tokenizer2 = new FileTokenizer(this.config, part, fde2, this.device);
                    }
                    break;
                default:
                    throw new UnknownDocumentPartFormat("No tokenizer for part. FDE-Type is:" + fde2.getFDEType(), Integer.toString(fde2.getFDEType()));
            }

            tokenizer = tokenizer2;
        }

        // Every tokenizer built here gets the caller's restart flag and watermark container; plain
        // parts pass false and null.
        if (tokenizer != null) {
            tokenizer.setRestartNumbering(isRestart);
            tokenizer.setWatermarkContainer(container);
        }

        return (IPartTokenizer)tokenizer;
    }

    /**
     * Renders the current tokenizer, used for error text pages: all commands are collected first,
     * then sent with the current watermarks, followed by one CloseOpenPage.
     */
    private void processCommands() throws IOException {
        ArrayList deviceCommandList = new ArrayList();

        IDeviceCmd cmd;
        while((cmd = this.currTokenizer.getNextDeviceCmd()) != null) {
            deviceCommandList.add(cmd);
        }

        Iterator commands = deviceCommandList.iterator();

        while(commands.hasNext()) {
            IDeviceCmd deviceCommand = (IDeviceCmd)commands.next();
            this.device.processCommand(deviceCommand, this.watermarks);
        }

        this.device.processCommand(new CloseOpenPage(), this.watermarks);
    }

    /**
     * Prefers the device's size; when the device is missing or reports -1, as after a single-PDF
     * passthrough, the recorded raw length is returned, which may itself be -1.
     */
    public long getDocumentSize() {
        long size = -1L;
        if (this.device != null) {
            size = this.device.getDocumentSize();
        }

        return size == -1L ? this.singlePDFSize : size;
    }

    /**
     * Checks only in PDF/A mode without the '#' relaxation: annotations count only when they would
     * be rendered, and a file whose type-map value is 6 is rejected. The failure surfaces at
     * append time, before anything is queued.
     */
    private void checkPartDocument(IDocumentPart part, boolean renderAnnotation) {
        if (this.generatePDFA && !this.allowAllDocumentsForPDFA) {
            if (part.getOverlayLayerCount() > 0 && renderAnnotation) {
                throw new BlueLineException("Documents with annotations are not allowed in PDF/A mode.");
            }

            IFDE fde = part.getFDE();
            if (fde.getFDEType() == 3) {
                IFileFDE fileFDE = (IFileFDE)fde;
                FileType4PDF typeMap = this.config.getFilter().getExportFilter().getXFormularDefinitions().getTypeMap();
                if (typeMap.getType(fileFDE.getShortFormatDescription()) == 6) {
                    throw new BlueLineException("PDF-Documents are not allowed in PDF/A mode.");
                }
            }
        }

    }

    public void appendDocPart(IDocumentPart part) {
        // This variant always treats annotations as rendered for the PDF/A check.
        this.checkPartDocument(part, true);
        this.initSinglePDFSize();
        this.docParts.put(part);
    }

    private void initSinglePDFSize() {
        this.singlePDFSize = -1L;
    }

    /**
     * Null hit list or session is rejected; the session is kept only if none was set before.
     */
    public void appendHitListInfo(IHitListInfo hli, ISession session) {
        if (hli == null) {
            throw new BlueLineException("Invalid parameter null for IHitListInfo");
        } else if (session == null) {
            throw new BlueLineException("Invalid parameter null for ISession");
        } else {
            this.initSinglePDFSize();
            this.setSession(session);
            this.docParts.put(hli);
        }
    }

    /**
     * Wrapping keeps the watermarks and restart flag, which also decide deduplication in
     * tokenizeDocParts.
     */
    public void appendHitListInfo(IHitListInfo hli, ISession session, IWatermarkContainer watermarks, boolean restartNumbering) {
        if (hli == null) {
            throw new BlueLineException("Invalid parameter null for IHitListInfo");
        } else if (session == null) {
            throw new BlueLineException("Invalid parameter null for ISession");
        } else {
            this.setSession(session);
            this.initSinglePDFSize();
            this.docParts.put(new HitListInfoWrapper(hli, session, watermarks, restartNumbering));
        }
    }

    @Override
	public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation) {
        this.checkPartDocument(part, renderAnnotation);
        this.initSinglePDFSize();
        this.setSession(session);
        this.docParts.put(new DocumentPartWrapper(part, session, renderAnnotation));
    }

    /**
     * The first non-null session wins; later sessions passed to append methods are ignored here.
     */
    private void setSession(ISession newSession) {
        if (this.session == null && newSession != null) {
            this.session = newSession;
        }

    }

    public ISession getSession() {
        return this.session;
    }

    public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation, IWatermarkContainer watermarks, boolean restartNumbering) {
        this.checkPartDocument(part, renderAnnotation);
        this.initSinglePDFSize();
        this.setSession(session);
        this.docParts.put(new DocumentPartWrapper(part, session, renderAnnotation, watermarks, restartNumbering));
    }

    /**
     * Closes the device first, logging any failure, then every tokenizer ever created and finally
     * currTokenizer; a failing tokenizer is logged and the rest are still closed. Always returns
     * true.
     */
    public boolean close() {
        try {
            this.device.close();
        } catch (Exception e) {
            logger.error("Close device:", e);
        }

        for(int i = 0; i < this.oldTokenizer.size(); ++i) {
            IPartTokenizer partTokenizer = (IPartTokenizer)this.oldTokenizer.get(i);

            try {
                if (partTokenizer != null) {
                    partTokenizer.close();
                }
            } catch (IOException e) {
                logger.error("Close tokenizer:" + e);
            }
        }

        if (this.currTokenizer != null) {
            try {
                this.currTokenizer.close();
            } catch (Exception e) {
                logger.error("Close tokenizer:", e);
            }
        }

        return true;
    }

    public void openSection(String name) {
    }

    public void closeSection() {
    }

    /**
     * Only "pdfa" in any letter case is handled; other names are ignored. It must come before any
     * append, because the PDF/A checks run at append time. Example: "#PDF/A-1b:2005" sends
     * "PDF/A-1b:2005" to the device and sets allowAllDocumentsForPDFA, while "PDF/A-1b:2005"
     * without '#' keeps the checks strict; any other value throws.
     */
    public void setParameter(String paramName, String paramValue) {
        if ("pdfa".equalsIgnoreCase(paramName)) {
            if (this.docParts.size() > 0) {
                throw new BlueLineException("PDF/A level must be defined before adding part documents.");
            }

            if (!"PDF/A-1a:2005".equals(paramValue) && !"PDF/A-1b:2005".equals(paramValue)) {
                if (!"#PDF/A-1a:2005".equals(paramValue) && !"#PDF/A-1b:2005".equals(paramValue)) {
                    throw new BlueLineException(paramValue + " is not an allowed PDF/A level");
                }

                this.device.setParameter(paramName, paramValue.substring(1));
                this.allowAllDocumentsForPDFA = true;
                this.generatePDFA = true;
            } else {
                this.device.setParameter(paramName, paramValue);
                this.allowAllDocumentsForPDFA = false;
                this.generatePDFA = true;
            }
        }

    }

    public int getType() {
        return this.device.getType();
    }

    /**
     * Returns the current part's layers for the current page that the session may view; a layer
     * whose canViewAnnotations throws BLSecurityException is left out. Every call with a part
     * advances pageInPartCounter, even when annotations are not rendered, so it must be called
     * once per page. Example: counter 2 and layers on pages 1, 2 and 2 return two layers and leave
     * the counter at 3. With no part an empty array is returned and the counter stays.
     */
    @Override
	public IOverlayLayer[] getOverlayLayer() {
        ArrayList layers = new ArrayList();
        if (this.currPart == null) {
            return new IOverlayLayer[0];
        } else {
            if (this.renderAnnotation) {
                int layerCount = this.currPart.getOverlayLayerCount();

                for(int i = 0; i < layerCount; ++i) {
                    IOverlayLayer overlayLayer = this.currPart.getOverlayLayer(i);

                    try {
                        overlayLayer.canViewAnnotations(this.session);
                        if (overlayLayer.getPageInPart() == this.pageInPartCounter) {
                            layers.add(overlayLayer);
                        }
                    } catch (BLSecurityException e) {
                        // layers the session may not view are skipped
                    }
                }
            }

            IOverlayLayer[] result = new IOverlayLayer[layers.size()];
            layers.toArray(result);
            logger.debug("Send ovlls for part/page " + this.partCounter + "/" + this.pageInPartCounter + ":" + result.length);
            ++this.pageInPartCounter;
            return result;
        }
    }

    /**
     * Takes effect only when the XFilter is enabled and the device is a PDFDevice, otherwise it is
     * silently ignored; a header also disables the single-PDF passthrough.
     */
    public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment) {
        if (this.config.getFilter().getExportFilter().isUseXFilter() && this.device instanceof PDFDevice) {
            Map headerProperties = new HashMap();
            headerProperties.put("fontName", fontName);
            headerProperties.put("fontSize", fontSize);
            headerProperties.put("text", text);
            headerProperties.put("alignment", alignment);
            ((PDFDevice)this.device).setHeaderProperties(headerProperties);
        }

    }

    /**
     * Same conditions as setHeader; a footer likewise forces rendering instead of passing a single
     * PDF through.
     */
    public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment) {
        if (this.config.getFilter().getExportFilter().isUseXFilter() && this.device instanceof PDFDevice) {
            Map footerProperties = new HashMap();
            footerProperties.put("fontName", fontName);
            footerProperties.put("fontSize", fontSize);
            footerProperties.put("text", text);
            footerProperties.put("alignment", alignment);
            ((PDFDevice)this.device).setFooterProperties(footerProperties);
        }

    }

    /**
     * Adds offsetX and offsetY to the same property map as the shorter setHeader.
     */
    public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
        if (this.config.getFilter().getExportFilter().isUseXFilter() && this.device instanceof PDFDevice) {
            Map headerProperties = new HashMap();
            headerProperties.put("fontName", fontName);
            headerProperties.put("fontSize", fontSize);
            headerProperties.put("text", text);
            headerProperties.put("alignment", alignment);
            headerProperties.put("offsetX", offsetX);
            headerProperties.put("offsetY", offsetY);
            ((PDFDevice)this.device).setHeaderProperties(headerProperties);
        }

    }

    /**
     * Adds offsetX and offsetY to the same property map as the shorter setFooter.
     */
    public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
        if (this.config.getFilter().getExportFilter().isUseXFilter() && this.device instanceof PDFDevice) {
            Map footerProperties = new HashMap();
            footerProperties.put("fontName", fontName);
            footerProperties.put("fontSize", fontSize);
            footerProperties.put("text", text);
            footerProperties.put("alignment", alignment);
            footerProperties.put("offsetX", offsetX);
            footerProperties.put("offsetY", offsetY);
            ((PDFDevice)this.device).setFooterProperties(footerProperties);
        }

    }

    /**
     * Ignored unless the XFilter is enabled and the device is a PDFDevice.
     */
    public void setPageOffset(int offset) {
        if (this.config.getFilter().getExportFilter().isUseXFilter() && this.device instanceof PDFDevice) {
            ((PDFDevice)this.device).setCurrentPageOffset(offset);
        }

    }

    /**
     * Ignored unless the XFilter is enabled and the device is a PDFDevice; the device also creates
     * the parent entries named by the path.
     */
    public void addBookmark(String label, int page, String path) {
        if (this.config.getFilter().getExportFilter().isUseXFilter() && this.device instanceof PDFDevice) {
            ((PDFDevice)this.device).addBookmarkAndParents(label, page, path);
        }

    }

    /**
     * A title different from the default later becomes the device's display name in
     * obtainDisplayName.
     */
    public void setTitle(String title) {
        this.pdfDocumentInformation.put(PDFDocInformation.TITLE, title);
    }

    public void setCreator(String creator) {
        this.pdfDocumentInformation.put(PDFDocInformation.CREATOR, creator);
    }

    public void setProducer(String producer) {
        this.pdfDocumentInformation.put(PDFDocInformation.PRODUCER, producer);
    }

    public void setAuthor(String author) {
        this.pdfDocumentInformation.put(PDFDocInformation.AUTHOR, author);
    }

    /**
     * Stored as the string from PDFDocInformation.formatDate, like the modification date.
     */
    public void setCreationDate(Calendar creationDate) {
        this.pdfDocumentInformation.put(PDFDocInformation.CREATION_DATE, PDFDocInformation.formatDate(creationDate));
    }

    public void setModificationDate(Calendar modDate) {
        this.pdfDocumentInformation.put(PDFDocInformation.MODIFICATION_DATE, PDFDocInformation.formatDate(modDate));
    }

    /**
     * Null unless the device is a PDFDevice.
     */
    public List<IOverlayInfo> getOverlayInfos() {
        return this.device instanceof PDFDevice ? ((PDFDevice)this.device).getOverlayInfos() : null;
    }

    /**
     * Filled during tokenizing, so it counts only after getDocumentInputStream has run.
     */
    public int getDocPartsContainingBookmarksCount() {
        return this.docPartsWithBookmarks;
    }

    /**
     * Returns the map itself, so changes by the caller change the values this filter holds.
     */
    public Map<PDFDocInformation, String> getPdfDocumentInformation() {
        return this.pdfDocumentInformation;
    }
}
