/*
 * Renders archived document parts into one PDF file in a temp directory and serves that file as a
 * stream. Parts are collected into a tree of DocumentSection objects through appendDocPart,
 * openSection and closeSection. createPDF walks the tree, picks a page builder for each part's FDE
 * type, and draws pages, bookmarks, annotations and text watermarks. Several fields are shared by
 * those builders while one PDF is written: m_Scale, m_PageCnt, pageNumber, m_FormatDesc and
 * watermarks. getDocumentInputStream generates the file on first use. close then deletes the PDF
 * and every temporary file collected in files2delete.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.FormatException;
import com.ser.blueline.IArrowOverlay;
import com.ser.blueline.IAsciiFDE;
import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.IFreehandOverlay;
import com.ser.blueline.IHitListInfo;
import com.ser.blueline.IMarkerOverlay;
import com.ser.blueline.INoteOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.ISession;
import com.ser.blueline.IShapeOverlay;
import com.ser.blueline.NotImplementedException;
import com.ser.blueline.ShapeType;
import com.ser.blueline.TextAlignment;
import com.ser.blueline.security.BLSecurityException;
import com.ser.blueline.watermark.ITextWatermark;
import com.ser.blueline.watermark.IWatermark;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.FilterConfig;
import de.ralvilor.bluelineimpl.config.GlobalConfig;
import de.ralvilor.bluelineimpl.config.PdfProvider;
import de.ralvilor.bluelineimpl.interfaces.IInternalDocumentPart;
import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvilor.shared.archiv.xfilter.export.DocumentPartWrapper;
import de.ralvilor.shared.archiv.xfilter.export.PDFDocInformation;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.ITextInterface;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.pdf.PDFFactory;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * The Class PDFDocument.
 */
public class PDFDocument implements IDocumentFilter {

	private static final String LEADING = "leading";

	private static final String CCITT = "ccitt";

	private static final String MEMORY = "memory";

	private static final String STROKE = "stroke";

	private static final String FALSE = "false";

	private static final String TRUE = "true";

	private static final String STRIKEOUT = "strikeout";

	private static final String UNDERLINE = "underline";

	/** The Constant GLOBAL_SECTION. */
	private static final String GLOBAL_SECTION = "Global";

	/** The Constant PDF_RESOLUTION. */
	private static final float PDF_RESOLUTION = 72.0f;

	/** The Constant ANNO_RESOLUTION. */
	private static final float ANNO_RESOLUTION = 1200.0f;

	/** The Constant ANNO_SCALE. */
	private static final float ANNO_SCALE = (PDF_RESOLUTION / ANNO_RESOLUTION);

	/** The Constant DEFAULT_SCALE. */
	private static final float DEFAULT_SCALE = 1.0f;

	// Not greater than 45 inch.
	/** The Constant MAX_PDF_PAGE_SIZE. */
	private static final float MAX_PDF_PAGE_SIZE = (45 * PDF_RESOLUTION);

	// Not smaller than 1 inch.
	/** The Constant MIN_PDF_PAGE_SIZE. */
	private static final float MIN_PDF_PAGE_SIZE = (1 * PDF_RESOLUTION);

	/**
	 * Spacing, in PDF units, between the diagonal hatch lines that fill a marker rectangle; each
	 * step moves both line ends by this amount.
	 */
	private static final float MARKER_RASTER = 40f;
	/**
	 * Stroke width used for marker, arrow, freehand and shape outlines.
	 */
	private static final float LINE_WIDTH = 2f;

	/** The Constant OPENACTION_RETAIN. */
	private static final int OPENACTION_RETAIN = 0;

	/** The Constant OPENACTION_FITPAGE. */
	private static final int OPENACTION_FITPAGE = 1;

	/** The Constant OPENACTION_FITWIDTH. */
	private static final int OPENACTION_FITWIDTH = 2;

	/** The Constant OPENACTION_FITHEIGHT. */
	private static final int OPENACTION_FITHEIGHT = 3;

	/** The Constant OPENACTION_FITBBOX. */
	private static final int OPENACTION_FITBBOX = 4;

	/**
	 * Width in PDF units of the rectangle given to a note annotation; its height is a fixed 100
	 * units.
	 */
	private static final float WIDTH_NOTE_ANNO_APPEARANCE = 300;

	/** The thread-local PDFLib instances. */
	private static LocalThreadPdfLib ltPdfLib = null;

	/** The tmp dir. */
	private File m_TmpDir;

	/** The m_ top section. */
	private DocumentSection m_TopSection;

	/** The m_ curr section. */
	private DocumentSection m_CurrSection;

	/** The props. */
	private ItaProperties props;

	/** The type map. */
	private FileType4PDF typeMap;

	/** The format desc. */
	private ASCIIFormatDesc m_FormatDesc;

	/** The font. */
	private int m_Font;

	/** The m_ scale. */
	private float m_Scale = DEFAULT_SCALE;

	/** The m_ pdf file name. */
	private String m_PDFFileName;

	/** The m_ page cnt. */
	private int m_PageCnt;

	/** The page numbering of the current section */
	private int pageNumber;

	/** The serial number. */
	private String serialNumber;

	/** The openaction. */
	private int m_Openaction = OPENACTION_FITPAGE;

	/** The m_ last input stream. */
	private InputStream m_LastInputStream = null;

	/** The files2delete. */
	private ArrayList<File> files2delete = new ArrayList<File>();

	/** The comment page. */
	private PDFCommentPage commentPage;

	/** The pdf output version. */
	private String pdfOutputVersion = null;

	/** The logger. */
	private static final Log logger =
			BluelineUtils.getLog("blueline.filter.exportfilter.pdf");

	/** The watermarks to be rendered. */
	private IWatermarkContainer watermarks;

	/**
	 * Default charset for decoding ASCII page bytes; init overwrites it from the global config.
	 */
	private String charset = "windows-1252";

	/**
	 * Product version put into the generated Creator entry; the first constructor sets it only
	 * after init has run.
	 */
	private String version;

	/**
	 * Filter configuration consulted at render time for the thread-local switch, the PDF provider
	 * and the PDFlib 3 colour calls.
	 */
	private FilterConfig filterConfig;
	
	/**
	 * Document information values keyed by enum constant; initPdfDocInfo fills every constant with
	 * its default, and the setters overwrite single entries.
	 */
	private EnumMap<PDFDocInformation, String> pdfDocumentInformation;

	private static final String PAGE = "Page ";
	private static final String COULDNT_CREATE_PAGE = "couldn't create page (";

	private static final String EXCEPTION_OCCURED = "Exception occured";


	private static final String NOT_AVAILABLE_FOR_PDF_DOCUMENT = "Not available for PDFDocument";

	private static final String DEFAULT_FONT = "Arial";

	/**
	 * Constructor for PDFDocument for the given server.
	 *
	 * @param serverKey the server key
	 * @param blCharset the bl charset
	 * @param version the version
	 */
	public PDFDocument(String serverKey, String blCharset, String version) {

		// Filter and global config are looked up by server key, and the form ini path comes from
		// the PDF filter section.
		filterConfig = BLConfig.getFilter(serverKey);
		GlobalConfig globalConfig = BLConfig.getGlobal(serverKey);
		ItaProperties itaProperties;
		try {
			itaProperties = new ItaProperties(filterConfig.getExportFilter()
					.getPdfFilter().getFormIniFile());
			init(null, globalConfig.getTmpDir(), itaProperties,
					blCharset, globalConfig, filterConfig);
		} catch (IOException e) {
			// If the form ini cannot be read, init still runs with empty properties, so the filter
			// stays usable with default settings.
			logger.error("Can't load FormIni-File:"
					+ filterConfig.getExportFilter().getPdfFilter()
							.getFormIniFile(), e);
			init(null, globalConfig.getTmpDir(), new ItaProperties(),
					blCharset, globalConfig, filterConfig);
		}

		this.version = version;
	}

	/**
	 * Instantiates a new pDF document.
	 *
	 * @param documentParts
	 * @param tempDir         the temp dir
	 * @param props the form ini properties
	 * @param serverBlCharset the server languagecode
	 */
	public PDFDocument(IDocumentPart[] documentParts, String tempDir,
			ItaProperties props, String serverBlCharset) {
		// Passing null selects the config that BLConfig returns for a null key.
		filterConfig = BLConfig.getFilter(null);
		GlobalConfig globalConfig = BLConfig.getGlobal(null);
		init(documentParts, tempDir, props, serverBlCharset, globalConfig,
				filterConfig);
	}

	public void init(IDocumentPart[] documentParts, String tempDir,
			ItaProperties props, String serverBlCharset,
			GlobalConfig globalConfig, FilterConfig filterConfig) {

		// OEM852 and ANSI1250 select the configured Latin-2 charset; any other value, including
		// null, selects the Latin-1 one.
		if ("OEM852".equalsIgnoreCase(serverBlCharset)
				|| "ANSI1250".equalsIgnoreCase(serverBlCharset)) {
			// latin2
			charset = globalConfig.getCharsetANSI1250();
		} else {
			// latin1
			charset = globalConfig.getCharsetANSI1252();
		}
		// Any earlier section tree is replaced, so parts appended before a re-init are dropped.
		m_CurrSection = m_TopSection = new DocumentSection(null, null);
		if (null != documentParts) {
			for (int i = 0; i < documentParts.length; i++) {
				// Each initial part is added with no session and with annotation rendering on.
				m_CurrSection.addDocumentPart(documentParts[i], null, true);
			}
		}
		String valueStr = null;
		String openActionStr = null;
		if (props != null) {
			// m_TmpDir is assigned only inside this props block: a TmpDir ini value wins over the
			// tempDir argument, and "./" is used when both are null.
			valueStr = props.getProperty(GLOBAL_SECTION, "TmpDir");
			if (valueStr != null)
				tempDir = valueStr;
			if (null != tempDir)
				m_TmpDir = new File(tempDir); //$NON-NLS-1$
			else
				m_TmpDir = new File("./"); //$NON-NLS-1$

			valueStr = props.getProperty(GLOBAL_SECTION, "SerialNumber");
			if (valueStr != null)
				serialNumber = props.getProperty(GLOBAL_SECTION, "SerialNumber");

			// A comment page is created only when GenerateCommentPage is exactly "1"; without it,
			// notes are not collected for a trailing comment page.
			valueStr = props.getProperty(GLOBAL_SECTION, "GenerateCommentPage");
			if (valueStr != null) {
				valueStr = props.getProperty(GLOBAL_SECTION,
						"GenerateCommentPage");
				if ("1".equals(valueStr))
					commentPage = new PDFCommentPage();
			}

			pdfOutputVersion = props.getProperty(GLOBAL_SECTION,
					"PdfOutputVersion");
			openActionStr = props.getProperty(GLOBAL_SECTION, "OpenAction");
		}

		// The OpenAction value is trimmed and matched case-insensitively; unknown values and a
		// missing value both fall back to fit-page.
		if (openActionStr != null) {
			if ("retain".equalsIgnoreCase(openActionStr.trim())) {
				m_Openaction = OPENACTION_RETAIN;
			} else if ("fitwidth".equalsIgnoreCase(openActionStr.trim())) {
				m_Openaction = OPENACTION_FITWIDTH;
			} else if ("fitheight".equalsIgnoreCase(openActionStr.trim())) {
				m_Openaction = OPENACTION_FITHEIGHT;
			} else if ("fitbbox".equalsIgnoreCase(openActionStr.trim())) {
				m_Openaction = OPENACTION_FITBBOX;
			} else {
				m_Openaction = OPENACTION_FITPAGE;
			}
		} else {
			m_Openaction = OPENACTION_FITPAGE;
		}

		// A fresh output file name is generated on every init, so a FORMINI re-init through
		// setParameter also targets a new file.
		m_PDFFileName = genPdfFileName(m_TmpDir);
		this.props = props;
		typeMap = new FileType4PDF("global", props);
		m_FormatDesc = null;
		m_Font = -1;
		initPdfDocInfo();
	}

	private void initPdfDocInfo(){
		// Every enum constant gets its default value here, so setDocInfos always finds a CREATOR
		// entry to compare against.
		pdfDocumentInformation = new EnumMap<PDFDocInformation,String>(PDFDocInformation.class);
		PDFDocInformation[] defaultPdfInformation = PDFDocInformation.values();
		for(PDFDocInformation info: defaultPdfInformation){
			String defaultValue = info.getDefaultValue();
			pdfDocumentInformation.put(info, defaultValue);
		}
	}
	/**
	 * Append doc part.
	 *
	 * @param docPart
	 *            the document part
	 */
	public void appendDocPart(IDocumentPart docPart) {
		// Convenience overload: no session, annotations rendered.
		appendDocPart(docPart, null, true);
	}

	/**
	 * Append doc part.
	 *
	 * @param docPart
	 *            the document part
	 * @param session
	 *            equals null if not used
	 * @param renderAnnotations
	 *            equals false if annotations or watermarks should not be rendered
	 */
	@Override
	public void appendDocPart(IDocumentPart docPart, ISession session,
			boolean renderAnnotations) {
		logger.debug("AppendDocPart");
		// Parts always go into the current section, which openSection and closeSection move
		// through the tree.
		m_CurrSection.addDocumentPart(docPart, session, renderAnnotations);
	}

	/**
	 * Append doc part.
	 *
	 * @param docPart            the document part
	 * @param session            equals null if not used
	 * @param renderAnnotations            equals false if annotations or watermarks should not be rendered
	 */
	public void appendDocPart(IDocumentPart docPart, ISession session,
			boolean renderAnnotations, IWatermarkContainer watermarks,
			boolean restartNumbering) {
		// The watermark container and the restart flag are stored with the part; createPDF reads
		// them back when it renders that part.
		m_CurrSection.addDocumentPart(docPart, session, renderAnnotations,
				watermarks, restartNumbering);
	}

	public void appendHitListInfo(IHitListInfo hli, ISession session) {
		throw new NotImplementedException("appendHitListInfo for this filter");
	}

	public void appendHitListInfo(IHitListInfo hli, ISession session,
			IWatermarkContainer watermarks,
			boolean restartNumbering) {
		throw new NotImplementedException("appendHitListInfo for this filter");
	}

	/**
	 * Begin page.
	 *
	 * @param p
	 *            the p
	 * @param w
	 *            float w
	 * @param h
	 *            float h
	 */
	public void beginPage(IPdf p, float w, float h) {
		// Every page builder starts its pages through here, so pageNumber counts all pages;
		// createWaterMark uses that count to choose the watermark.
		p.beginPage(w, h, "");
		pageNumber++;
		p.setTextPos(0.0f, 0.0f);
	}

	/**
	 * Find font.
	 *
	 * @param pdf
	 *            IPDFInterface
	 * @param fontname
	 *            String
	 * @return the int
	 */
	private int findFont(IPdf pdf, String fontname) {
		int rc;

		// A unicode lookup is tried first; if the library throws, the same font is looked up again
		// with host encoding, and that second call's exceptions are not caught.
		try {
			// Try to find a font object that fits.
			rc = pdf.findFont(fontname, "unicode", 0);
		} catch (Exception exc) {
			// If the found PDFFont is not a unicode font, PDFLib throws an
			// exception, so try it with the host encoding.
			rc = pdf.findFont(fontname, "host", 0);
		}
		return rc;
	}

	private boolean shouldUseLocalThread() {
		// A shared per-thread PDF instance is used only when the config asks for it and the
		// current provider is not iText.
		return this.filterConfig.getExportFilter().getPdfFilter()
				.isUseThreadLocalPDFLib()
				&& this.filterConfig.getExportFilter().getPdfFilter()
						.getCurrentPdfProvider() != PdfProvider.ITEXT;
	}

	/**
	 *
	 * Start generation of PDF file.
	 * 
	 * @throws FilterDocumentException
	 */
	public String createPDF() {
		logger.debug("Create new PDF >" + m_PDFFileName + "<");

		IPdf pdf = null;
		try {
			// The count spans the whole section tree (argument true); with one part or none, the
			// viewer open mode is set to none.
			int countPages = m_TopSection.getDocumentPartCount(true); 

			// Page labels restart at 1 for each section, so bookmarks read "Page 1" and up inside
			// every section.
			m_PageCnt = 1;

			pdf = initPDF();

			if (countPages <= 1)
				pdf.setParameter("openmode", "none");
			
			Enumeration<DocumentSection> e = m_TopSection.sections(true);
			while (e.hasMoreElements()) {
				DocumentSection sect = e.nextElement();
				m_PageCnt = 1;
				logger.debug("Create PDF with "
						+ sect.getDocumentPartCount(false) + " PartDocs");
				// Dispatch on the FDE type: 1 goes to makeFAKSIMPage, 2 to makeASCIIPage, 3 to
				// makeFILEPage; any other type gets a single page with an error text in a default
				// format.
				for (int i = 0; i < sect.getDocumentPartCount(false); i++) {
					DocumentPartWrapper dpw = sect.getDocumentPartWrapperAt(i);
					IDocumentPart docPart = dpw.getDocumentPart();
					boolean renderAnnotations = dpw.isRenderAnnotation();

					// pageNumber is reset only when a part asks for it, so watermark page numbers
					// can run across parts and sections.
					if (dpw.isRestartNumbering()) {
						pageNumber = 0;
					}

					ISession session = dpw.getSession();
					// The current part's watermark container is kept in a field because
					// createWaterMark reads it during page building.
					watermarks = dpw.getWatermark();

					switch (docPart.getFDE().getFDEType()) {
					case 1:
						makeFAKSIMPage(pdf, docPart, sect, session,
								renderAnnotations);
						break;
					case 2:
						makeASCIIPage(pdf, docPart, sect, session,
								renderAnnotations);
						break;
					case 3:
						logger.debug("Create new DocParts from file");
						makeFILEPage(pdf, docPart, sect, session,
								renderAnnotations);
						break;
					default:
						// Generate Error in PDF
						m_FormatDesc = new ASCIIFormatDesc();
						// The error page uses a new default ASCIIFormatDesc with a fixed 16-point
						// font and starts its text 10 units below the format's y start.
						m_Font = findFont(pdf, m_FormatDesc.getFontName());
						if (m_Font == -1) {
							throw new FilterDocumentException(
									"Couldn't parse set font for page"
											+ m_PageCnt);
						} else {
							beginPage(pdf, m_FormatDesc.getPageWidth(),
									m_FormatDesc.getPageHeight());

							addBookmark(pdf, sect,
									PAGE.concat(String.valueOf(String
											.valueOf(m_PageCnt))));
							m_PageCnt++;

							pdf.setFont(m_Font, 16.0f);

							pdf.setValue(LEADING, m_FormatDesc.getLeading());
							pdf.setValue("textrise", m_FormatDesc.getTextRise());
							pdf.setValue("charspacing",
									m_FormatDesc.getCharSpacing());
							pdf.setValue("wordspacing",
									m_FormatDesc.getWordSpacing());
							pdf.setTextPos(m_FormatDesc.getXStart(),
									(m_FormatDesc.getPageHeight())
											- (m_FormatDesc.getYStart() + 10.0f));

							pdf.show("PDF generation failed. Unsupported document type: Unknown.");
							pdf.endPage("");
						}
						break;
					}
				}

				// page comment
				if (commentPage != null && !commentPage.isEmpty()) {
					// Notes gathered while rendering this section are printed after its last page
					// and then cleared, so each section gets only its own notes.
					addCommentPage(pdf, sect);
					commentPage.clear();
				}

			}  
			// A background image kept open across ASCII parts is closed only once, after the last
			// section, because makeASCIIPage reuses it for parts with the same form.
			if (m_FormatDesc != null && m_FormatDesc.getImage() > 0)
				pdf.closeImage(m_FormatDesc.getImage());

			m_FormatDesc = null;

			logger.debug("Close PDF:>" + m_PDFFileName + "<");
			
			pdf.close();

		} catch (IOException | PDFException ex) {
			logger.error(EXCEPTION_OCCURED, ex);
			throw new FilterDocumentException(ex);
		} finally {
			// A thread-local instance is reused by later documents on the same thread, so only an
			// instance owned by this call is deleted.
			if (pdf != null && !shouldUseLocalThread()) {
				logger.debug("Cleanup PDFLib Ressources:>" + m_PDFFileName + "<");
				pdf.delete();
				pdf = null;
			}
		}
		return m_PDFFileName;

	}

	private IPdf initPDF() throws FilterDocumentException {
		// The temp directory must exist and be writable before the library opens the output file
		// in it.
		if (!m_TmpDir.exists())
			throw new FilterDocumentException("Temp-Dir '"
					+ m_TmpDir.getAbsolutePath() + "' does not exists");
		else {
			if (!m_TmpDir.canWrite())
				throw new FilterDocumentException("Can't write in Temp-Dir "
						+ m_TmpDir.getAbsolutePath());
		}
		IPdf pdf = null;
		String openAction;
		switch (m_Openaction) {
		case OPENACTION_RETAIN:
			openAction = "retain";
			break;
		case OPENACTION_FITWIDTH:
			openAction = "fitwidth";
			break;
		case OPENACTION_FITHEIGHT:
			openAction = "fitheight";
			break;
		case OPENACTION_FITBBOX:
			openAction = "fitbbox";
			break;
		default:
			openAction = "fitpage";
			break;
		}

		try {
			if (shouldUseLocalThread()) {
				// The shared holder is created lazily; the lock covers only the creation, and each
				// thread then takes its own instance from it.
				if (ltPdfLib == null) {
					// only during creation the other instances should be
					// blocked, so only enclose this part of code, which takes
					// more little resources
					synchronized (PDFDocument.class) {
						ltPdfLib = new LocalThreadPdfLib(serialNumber, pdfOutputVersion, filterConfig);
					}
				}
				pdf = ltPdfLib.getInstance();
			} else {
				pdf = PDFFactory.getPDFByConfig(filterConfig);
				// If the library rejects the serial number with IllegalArgumentException, the
				// field is cleared and rendering goes on.
				if (serialNumber != null && serialNumber.trim().length() != 0) {
					try {
						logger.debug("Set serialNumber");
						pdf.setParameter("serial", serialNumber);
					} catch (IllegalArgumentException ex) {
						// serial number was rejected
						serialNumber = null;
					}
				}
				// A failure to set the output compatibility version is logged only, and the
				// library default is kept.
				if (pdfOutputVersion != null) {
					try {
						logger.debug("SetPDFOutputVersion:>"
								+ pdfOutputVersion + "<");
						pdf.setParameter("compatibility", pdfOutputVersion);
					} catch (Exception ex) {
						logger.error(ex);
					}
				}
			}

			// openFile returns -1 on failure; this is turned into a FilterDocumentException naming
			// the file.
			if (pdf.openFile(m_PDFFileName) == -1)
				throw new FilterDocumentException(
						"Couldn't open PDF file:>" + m_PDFFileName + "<");

			// Document info has to be set after the file is open and before any page is written.
			setDocInfos(pdf);

			logger.debug("SetOpenaction:>" + openAction + "<");
			pdf.setParameter("openaction", openAction);
		} catch (PDFException ex) {
			logger.error("Problem in PDF creation", ex);
			throw new FilterDocumentException(ex);
		}
		return pdf;
	}

	/**
	 * Sets the infos like creator or author for the pdf file.
	 * 
	 * @param pdf
	 */
	private void setDocInfos(IPdf pdf) {
		if(pdf != null){
			// If the creator is still the default, that default is used as a format pattern filled
			// with the product version, this class's simple name and the PDF implementation's
			// simple name.
			String creatorValue = pdfDocumentInformation.get(PDFDocInformation.CREATOR);
			//only when creator is not set from the user
			if(creatorValue.equals(PDFDocInformation.CREATOR.getDefaultValue())){
				String blVersion = version != null ? version:"";
				String pdfImpl = pdf.getClass().getSimpleName();
				creatorValue = String.format(PDFDocInformation.CREATOR.getDefaultValue(), blVersion, getClass().getSimpleName(), pdfImpl);
			}
			// Only Creator, Author and Title are passed to the library here.
			pdf.setInfo("Creator", creatorValue);
			pdf.setInfo("Author", pdfDocumentInformation.get(PDFDocInformation.AUTHOR));
			pdf.setInfo("Title", pdfDocumentInformation.get(PDFDocInformation.TITLE));
		}
	}

	private String convertBytesToString(byte[] bytes) {
		String str = null;
		// If the charset name is not supported, the bytes are decoded with the platform default
		// instead.
		try {
			str = new String(bytes, charset);
		} catch (Exception ex) {
			str = new String(bytes);
		}
		return str;
	}

	/**
	 * Make ascii page.
	 * 
	 * @param pdf    IPDFInterface
	 * @param docPart     IDocumentPart
	 * @param session the session
	 * 
	 * @throws FilterDocumentException the filter document exception
	 * @throws FormatException the format exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws PDFException 
	 */
	private void makeASCIIPage(IPdf pdf, IDocumentPart docPart,
			DocumentSection sect, ISession session, boolean renderAnnotations)
					throws IOException, FormatException,
					FilterDocumentException, PDFException {
		IAsciiFDE fde;
		try {
			// getFDE may throw FormatException, which is wrapped in FilterDocumentException.
			fde = (IAsciiFDE) docPart.getFDE();
		} catch (FormatException ex) {
			throw new FilterDocumentException(ex);
		}
		ASCIIDokument docAscii = new ASCIIDokument(docPart.getRawData(),
				charset);

		// The format description is reused while consecutive ASCII parts share the same form id;
		// when the id changes, the old background image is closed and a fresh description is
		// built.
		if (m_FormatDesc == null
				|| m_FormatDesc.getFormularID() == null
				|| (!m_FormatDesc.getFormularID().equals(fde.getFormularID()))) {
			if (m_FormatDesc != null && m_FormatDesc.getImage() > 0)
				pdf.closeImage(m_FormatDesc.getImage());
			m_FormatDesc = new ASCIIFormatDesc();
		}
		// A fresh description is loaded from the form ini for this form id, and its background
		// image is opened with the type taken from the file extension: jpg or JPG as jpeg, gif or
		// GIF as gif, anything else as tiff.
		if (m_FormatDesc.getFormularID() == null && this.props != null) {
			m_FormatDesc.setProps(this.props, fde.getFormularID());
			if (m_FormatDesc.getBackGroundImage().endsWith("jpg")
					|| m_FormatDesc.getBackGroundImage().endsWith("JPG"))
				m_FormatDesc.setImage(pdf.openImageFile("jpeg",
						m_FormatDesc.getBackGroundImage(), "", 0));
			else if (m_FormatDesc.getBackGroundImage().endsWith("gif")
					|| m_FormatDesc.getBackGroundImage().endsWith("GIF"))
				m_FormatDesc.setImage(pdf.openImageFile("gif",
						m_FormatDesc.getBackGroundImage(), "", 0));
			else
				m_FormatDesc.setImage(pdf.openImageFile("tiff",
						m_FormatDesc.getBackGroundImage(), "", 0));
			// -1 from openImageFile means the background could not be opened, and the part fails.
			if (m_FormatDesc.getImage() == -1)
				throw new FilterDocumentException(
						"Couldn't set BackGroundImage for page" + m_PageCnt);
		}
		// If the configured font name makes the library throw or return -1, it is replaced by a
		// Courier or Times fallback from translateFont; if that also fails, the part fails.
		try {
			m_Font = findFont(pdf, m_FormatDesc.getFontName());
		} catch (PDFException ex) { //the fontname must be wrong
			m_Font = -1;
		}
		if (m_Font == -1) { 
			m_Font = findFont(pdf, translateFont(m_FormatDesc.getFontName(), false, false));
			if (m_Font == -1) {
				throw new FilterDocumentException(
						"Couldn't parse set font for page" + m_PageCnt);
			}
		} 
		if (m_FormatDesc.getImage() != -1) {
			// The scale maps the background resolution to 72 units per inch. For example, 300 dpi
			// gives 72/300 = 0.24, so an A4 scan 2480 pixels wide becomes a page about 595 units
			// wide.
			if (m_FormatDesc.getBackGndResolution() > 0) {
				m_Scale = PDF_RESOLUTION
						/ m_FormatDesc.getBackGndResolution();
			} else {
				m_Scale = 1.0f;
			}
			// If the raw image exceeds 45 inches (3240 units) in either direction, the scale is
			// replaced by the smaller fit ratio. For example, 4000×3000 gives min(0.81, 1.08) =
			// 0.81.
			if ((pdf.getValue("imagewidth", m_FormatDesc.getImage()) > MAX_PDF_PAGE_SIZE)
					|| (pdf.getValue("imageheight", m_FormatDesc.getImage()) > MAX_PDF_PAGE_SIZE)) {
				m_Scale = Math.min((MAX_PDF_PAGE_SIZE / pdf.getValue(
						"imagewidth", m_FormatDesc.getImage())),
						(MAX_PDF_PAGE_SIZE / pdf.getValue("imageheight",
								m_FormatDesc.getImage())));
			}
			// Page size is taken from the background image in pixels; the scale is applied when
			// each page begins.
			m_FormatDesc.setPageHeight(pdf.getValue("imageheight",
					m_FormatDesc.getImage()));
			m_FormatDesc.setPageWidth(pdf.getValue("imagewidth",
					m_FormatDesc.getImage()));
		}
		// Each text page of the ASCII document becomes one PDF page drawn over the same background
		// image.
		for (int j = 0; j < docAscii.getCountPages(); j++) {
			List<byte[]> page = docAscii.getPage(j);
			beginPage(pdf, Math.round(m_FormatDesc.getPageWidth() * m_Scale),
					Math.round(m_FormatDesc.getPageHeight() * m_Scale));

			if (m_FormatDesc.getImage() != -1) {
				pdf.placeImage(m_FormatDesc.getImage(), 0.0f, 0.0f, m_Scale,
						m_Scale);
			}
			addBookmark(pdf, sect,
					PAGE.concat(String.valueOf(String.valueOf(m_PageCnt))));
			m_PageCnt++;

			// Font size, leading, rise and spacings are multiplied by the same scale as the
			// background, so text stays aligned with the form.
			pdf.setFont(m_Font, m_FormatDesc.getFontSize() * m_Scale);

			pdf.setValue(LEADING, m_FormatDesc.getLeading() * m_Scale);
			pdf.setValue("textrise", m_FormatDesc.getTextRise() * m_Scale);
			pdf.setValue("charspacing",
					m_FormatDesc.getCharSpacing() * m_Scale);
			pdf.setValue("wordspacing",
					m_FormatDesc.getWordSpacing() * m_Scale);
			// PDF y grows upward from the bottom edge, so the start offset measured from the top
			// is subtracted from the page height.
			pdf.setTextPos(m_FormatDesc.getXStart() * m_Scale,
					(m_FormatDesc.getPageHeight() - m_FormatDesc
							.getYStart()) * m_Scale);
			// The first line is placed with show at the text position, and each following line
			// goes through continueText; an empty line is written as a single space.
			for (int k = 0; k < page.size(); k++) {
				String tmpStr;
				if (k == 0) {
					tmpStr = convertBytesToString(page.get(k));
					if (tmpStr.length() == 0)
						pdf.show(" ");
					else
						pdf.show(tmpStr);
				} else {
					tmpStr = convertBytesToString(page.get(k));
					if (tmpStr.length() == 0)
						pdf.continueText(" ");
					else
						pdf.continueText(tmpStr);
				}
			}
			float imgH = pdf.getValue("imageheight", m_FormatDesc.getImage())
					* m_Scale;
			float imgW = pdf.getValue("imagewidth", m_FormatDesc.getImage())
					* m_Scale;
			// Overlay layers are matched on 1-based page numbers inside the part, hence j + 1.
			createOverlays(pdf, docPart, imgH, imgW, 0, j + 1, renderAnnotations,
					session);

			pdf.endPage("");

		}
	}

	/**
	 * Make file page.
	 * 
	 * @param pdf    IPDFInterface
	 * @param docPart     IDocumentPart
	 * @param session the session
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws PDFException 
	 */
	private void makeFILEPage(IPdf pdf, IDocumentPart docPart,
			DocumentSection sect, ISession session, boolean renderAnnotations)
					throws IOException, PDFException {
		IFileFDE fde;
		try {
			fde = (IFileFDE) docPart.getFDE();
		} catch (FormatException ex) {
			throw new FilterDocumentException(ex);
		}
		// File parts start from scale 1; addImage uses this value as its initial scale.
		m_Scale = 1.0f;

		// The type map turns the file's short format description into a code: 1 TIFF, 2 GIF, 3
		// JPEG, 4 PNG, 6 PDF; every other code, including 0, is handled as text.
		int type = typeMap.getType(fde.getShortFormatDescription());

		switch (type) {
		case 1:
			logger.debug("Append TIFF-DocPart");
			addTif(pdf, docPart, sect, session, renderAnnotations);
			break;
		case 2:
			logger.debug("Append GIF-DocPart(s)");
			addImage(pdf, docPart, sect, "gif", session, renderAnnotations);
			break;
		case 3:
			logger.debug("Append JPEG-DocPart");
			addImage(pdf, docPart, sect, "jpeg", session, renderAnnotations);
			break;
		case 4:
			logger.debug("Append PNG-DocPart");
			addImage(pdf, docPart, sect, "png", session, renderAnnotations);
			break;
		case 6:
			logger.debug("Append PDF-DocPart");
			addPdf(pdf, docPart, sect, session);
			break;
		default:
			addText(pdf, docPart, sect, type);
			break;
		}
	}

	/**
	 * Adds the pdf.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @param session the session
	 */
	private void addPdf(IPdf pdf, IDocumentPart docPart, DocumentSection sect,
			ISession session) throws IOException, PDFException {
		File f = null;
		try {
			f = writeToFile(docPart);
			logger.debug("Open PDF with PDI");
			// The embedded PDF is opened from a file on disk; -1 means it could not be opened, and
			// an error page is produced in its place.
			int pdi = pdf.openPdi(null, f.getAbsolutePath(), null, 0);
			if (-1 == pdi) {
				logger.error("Couldn't open PDF document: "
						+ f.getAbsolutePath());
				addError(pdf, sect, "Couldn't open PDF document: "
						+ f.getAbsolutePath());
			} else {
				// scaleX and scaleY are set before the page loop and carry over from one source
				// page to the next; each page's size uses the smaller of the two.
				int page = -1;
				float scaleX = 1.0f;
				float scaleY = 1.0f;
				float width;
				float height;

				// Pages are opened one by one from 1 until openPdiPage returns -1.
				for (int i = 1; -1 != (page = pdf.openPdiPage(pdi, i, null)); i++) {
					int pagenr;
					// The page index passed to getPdiValue depends on the implementation: 0-based
					// for the pdflib7 implementation, 1-based for iText, and the page handle for
					// any other.
					if (pdf != null
							&& "de.ralvalix.pdf.pdflib7".equals(pdf.getImplementationName())) {
						pagenr = i - 1;
					} else if (pdf instanceof ITextInterface) {
						pagenr = i;
					} else {
						pagenr = page;
					}
					width = pdf.getPdiValue("width", pdi, pagenr, 0);
					height = pdf.getPdiValue("height", pdi, pagenr, 0);
					// Each axis is clamped to between 1 and 45 inches. For example, a width of 50
					// units gives scaleX = 72/50 = 1.44, and a width of 4000 gives 3240/4000 =
					// 0.81.
					if ((width * scaleX) > MAX_PDF_PAGE_SIZE)
						scaleX = MAX_PDF_PAGE_SIZE / width;
					else if ((width * scaleX) < MIN_PDF_PAGE_SIZE)
						scaleX = MIN_PDF_PAGE_SIZE / width;
					if ((height * scaleY) > MAX_PDF_PAGE_SIZE)
						scaleY = MAX_PDF_PAGE_SIZE / height;
					else if ((height * scaleY) < MIN_PDF_PAGE_SIZE)
						scaleY = MIN_PDF_PAGE_SIZE / height;
					m_Scale = Math.min(scaleX, scaleY);
					beginPage(pdf, Math.round(width * m_Scale),
							Math.round(height * m_Scale));
					addBookmark(pdf, sect, PAGE.concat(String
							.valueOf(String.valueOf(m_PageCnt))));
					logger.debug("Append PDF-page:" + (i - 1) + " as page "
							+ m_PageCnt);
					m_PageCnt++;
					// The page is placed with both axis scales, while the page box was sized with
					// their minimum.
					pdf.placePdiPage(page, 0, 0, scaleX, scaleY);
					createWaterMark(pdf);
					// Annotations on embedded PDF pages are not drawn; layers with visible
					// overlays only cause a warning.
					ignoreOverlays(docPart, i, session);
					pdf.endPage("");
					pdf.closePdiPage(page);
				}
				logger.debug("Close PDI");
				pdf.closePdi(pdi);
			}
		} catch (IOException ex) {
			logger.error(COULDNT_CREATE_PAGE + m_PageCnt + ") : ", ex);
			throw new FilterDocumentException(
					COULDNT_CREATE_PAGE + m_PageCnt + ") : "
							+ ex.getMessage());
		} catch (NoSuchMethodError ex) {
			// A missing PDI method produces an error page in the PDF instead of failing the whole
			// document.
			logger.error("Conversion of PDF documents requires the PDI\n"
					+ "library.", ex);
			addError(pdf, sect, "Conversion of PDF documents requires the PDI\n"
					+ "library.");
		} finally {
			// The temp copy is queued for deletion in close, since the library may still refer to
			// the file until the PDF is finished.
			if (null != f)
				files2delete.add(f);
		}
	}

	/**
	 * Adds the tif.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @param session the session
	 * @param renderAnnotations ist false, wenn die Filter Annotationen ignorieren soll
	 */
	private void addTif(IPdf pdf, IDocumentPart docPart, DocumentSection sect,
			ISession session, boolean renderAnnotations) {
		File f = null;
		try {
			f = writeToFile(docPart);
			// The TIFF is parsed from the temp file so each page's resolution and compression can
			// be read.
			TiffDocument tiffDoc = new TiffDocument(f, false, true);
			int pcnt = tiffDoc.getPageCount();
			int res;
			int image;
			for (int i = 0; i < pcnt; i++) {
				TiffPage page = tiffDoc.getPage(i);
				// Each page gets its own scale from its resolution, for example 200 dpi gives
				// 0.36; without a resolution the scale is 1.
				res = tiffDoc.getPage(i).getResolution();
				if (res > 0) {
					m_Scale = PDF_RESOLUTION
							/ tiffDoc.getPage(i).getResolution();
				} else {
					m_Scale = 1.0f;
				}

				// Compression 7 is JPEG in the TIFF standard; such a page's image data is written
				// to its own temp file and opened as a JPEG.
				if (page.getIFD().getCompression() == 7) {
					logger.debug("Append JPEG from TIFF to DocPart:" + i);
					File jpg = writeToFile(page.getImageData());
					image = pdf.openImageFile("jpeg", jpg.getAbsolutePath(),
							"", 0);
					files2delete.add(jpg);
				} else {
					logger.debug("Append other Compression from TIFF to DocPart:"
							+ i);
					// Other compressions are read by the library straight from the TIFF file,
					// using a 1-based page number.
					image = pdf.openImageFile("tiff", f.getAbsolutePath(),
							"page", i + 1);
				}
				// When a page image cannot be opened, the loop stops and the remaining TIFF pages
				// are skipped without an error.
				if (image == -1)
					break;
				beginPage(
						pdf,
						Math.round(pdf.getValue("imagewidth", image)
								* m_Scale),
						Math.round(pdf.getValue("imageheight", image)
								* m_Scale));
				addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
						.valueOf(m_PageCnt))));
				m_PageCnt++;
				// The image is drawn at the origin with the page's scale, so it fills the page
				// that was just begun.
				pdf.placeImage(image, 0, 0, m_Scale, m_Scale);
				float imgH = pdf.getValue("imageheight", image) * m_Scale;
				float imgW = pdf.getValue("imagewidth", image) * m_Scale;
				createOverlays(pdf, docPart, imgH, imgW, 0, i + 1,
						renderAnnotations, session);
				pdf.endPage("");
				pdf.closeImage(image);
			}
			// Any exception while reading pages is turned into FilterDocumentException carrying
			// the current page label number.
			tiffDoc.close();
		} catch (Exception ex) {
			logger.error(EXCEPTION_OCCURED, ex);
			throw new FilterDocumentException(
					COULDNT_CREATE_PAGE + m_PageCnt + ") : "
							+ ex.getMessage());
		} finally {
			if (null != f)
				files2delete.add(f);
		}
	}

	/**
	 * Adds the image.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @param type type of image (gif, png, jpeg)
	 * @param session the session
	 * @param renderAnnotations ist false, wenn die Filter Annotationen ignorieren soll
	 */
	private void addImage(IPdf pdf, IDocumentPart docPart,
			DocumentSection sect, String type, ISession session,
			boolean renderAnnotations) {
		File f = null;
		try {
			f = writeToFile(docPart);
			// The current m_Scale, set to 1 by makeFILEPage, is passed as the starting scale.
			addImage(pdf, docPart, f, sect, type, m_Scale, session, renderAnnotations);
		} catch (IOException ex) {
			logger.error(EXCEPTION_OCCURED, ex);
			throw new FilterDocumentException(
					COULDNT_CREATE_PAGE + m_PageCnt + ") : "
							+ ex.getMessage());
		}
	}

	/**
	 * Adds the image.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @param f the f
	 * @param session the session
	 * @param renderAnnotations ist false, wenn die Filter Annotationen ignorieren soll
	 */
	private void addImage(IPdf pdf, IDocumentPart docPart, File f,
			DocumentSection sect, String type, float scale, ISession session, boolean renderAnnotations) {
		try {
			// Errors from opening the image are kept as message text, and an error page is shown
			// in place of the image.
			int image = -1;
			String error = "imagetype " + type + ", no further informations";
			try {
				image = pdf.openImageFile(type, f.getAbsolutePath(), "", 0);
			} catch (Exception ex) {
				error = ex.getMessage();
			}
			if (image == -1) {
				addError(pdf, sect, "Couldn't open image.\n" + error);
			} else {
				// The scale is clamped so both sides stay within 1 to 45 inches. For example, a
				// 40×100 image at scale 1 is below 72 units, so scale = max(72/40, 72/100) = 1.8,
				// giving a 72×180 page.
				if ((pdf.getValue("imagewidth", image) * scale > MAX_PDF_PAGE_SIZE)
						|| (pdf.getValue("imageheight", image) * scale > MAX_PDF_PAGE_SIZE)) {
					scale = Math.min(MAX_PDF_PAGE_SIZE / pdf.getValue("imagewidth", image),
							MAX_PDF_PAGE_SIZE / pdf.getValue("imageheight", image));
				} else if ((pdf.getValue("imagewidth", image) * scale < MIN_PDF_PAGE_SIZE)
						|| (pdf.getValue("imageheight", image) * scale < MIN_PDF_PAGE_SIZE)) {
					scale = Math.max(MIN_PDF_PAGE_SIZE / pdf.getValue("imagewidth", image),
							MIN_PDF_PAGE_SIZE / pdf.getValue("imageheight", image));
				}
				beginPage(pdf, Math.round(pdf.getValue("imagewidth", image) * scale),
						Math.round(pdf.getValue("imageheight", image) * scale));
				addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
						.valueOf(m_PageCnt))));
				m_PageCnt++;
				// save and restore bracket the image and overlays, so graphics state set by
				// overlays does not reach endPage.
				pdf.save();
				pdf.placeImage(image, 0, 0, scale, scale);
				float imgH = pdf.getValue("imageheight", image) * scale;
				float imgW = pdf.getValue("imagewidth", image) * scale;
				createOverlays(pdf, docPart, imgH, imgW, 0, 1, renderAnnotations, session);

				pdf.closeImage(image);
				pdf.restore();
				pdf.endPage("");
			}
		} catch (IOException ex) {
			logger.error(EXCEPTION_OCCURED, ex);
			throw new FilterDocumentException(
					COULDNT_CREATE_PAGE + m_PageCnt + ") : "
							+ ex.getMessage());
		} finally {
			// f is queued for deletion even when rendering failed.
			files2delete.add(f);
		}
	}

	/**
	 * Adds the text.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @throws PDFException 
	 */
	private void addText(IPdf pdf, IDocumentPart docPart,
			DocumentSection sect, final int type) throws IOException, PDFException {
		// Text format settings come from the form ini, and the formatter splits the raw bytes into
		// pages.
		TextFormatDesc formatDescription = new TextFormatDesc(props);
		TextFormatter formatter = new TextFormatter(formatDescription,
				docPart.getRawData());

		// unknown file type
		if (type == 0) {
			// Type 0 marks an unknown format: it is rendered as text only if verifyUnknown is set
			// and the content looks like text; otherwise a single error page names the format.
			if (!formatDescription.verifyUnknown) {
				addError(
						pdf,
						sect,
						"Unsupported document type: File ("
								+ ((IFileFDE) docPart.getFDE())
								.getShortFormatDescription() + ")");
				return;
			} else if (!formatter.isText()) {
				addError(
						pdf,
						sect,
						"Unsupported document type: Binary file ("
								+ ((IFileFDE) docPart.getFDE())
								.getShortFormatDescription() + ")");
				return;
			}
		}

		// One PDF page is produced for each page the formatter yields, and each gets a watermark
		// if one applies.
		while (!formatter.eof()) {
			beginPage(pdf, formatDescription.getPageWidth(),
					formatDescription.getPageHeight());

			addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
					.valueOf(m_PageCnt))));
			m_PageCnt++;
			formatter.addPage(pdf);
			createWaterMark(pdf);
			pdf.endPage("");
		}
	}

	/**
	 * The collected note texts are laid out with the same text format as file text pages.
	 */
	private void addCommentPage(IPdf pdf, DocumentSection section) throws IOException, PDFException {
		TextFormatDesc formatDescription = new TextFormatDesc(props);
		TextFormatter formatter = new TextFormatter(formatDescription,
				commentPage.getRawData());

		while (!formatter.eof()) {
			beginPage(pdf, formatDescription.getPageWidth(),
					formatDescription.getPageHeight());

			// Every comment page gets a bookmark labelled "Comments" in place of a page number.
			addBookmark(pdf, section, "Comments");
			m_PageCnt++;
			formatter.addPage(pdf);

			pdf.endPage("");
		}
	}

	/**
	 * Adds the error.
	 *
	 * @param pdf    IPDFInterface
	 * @param msg the error message
	 * @throws PDFException 
	 */
	private void addError(IPdf pdf, DocumentSection sect, String msg)
			throws IOException, FilterDocumentException, PDFException {
		// The message is laid out by an error formatter, and may span several pages if it is long.
		ErrorFormatter formatter = new ErrorFormatter(
				"Page generation failed!\n" + msg);
		while (!formatter.eof()) {
			beginPage(pdf, formatter.desc.getPageWidth(),
					formatter.desc.getPageHeight());

			addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
					.valueOf(m_PageCnt))));
			m_PageCnt++;
			formatter.addPage(pdf);
			pdf.endPage("");
		}
	}

	/**
	 * Make faksim page.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @param session the session
	 * @param renderAnnotations ist false, wenn die Filter Annotationen ignorieren soll
	 * 
	 * @throws PDFException 
	 */
	private void makeFAKSIMPage(IPdf pdf, IDocumentPart docPart,
			DocumentSection sect, ISession session, boolean renderAnnotations)
					throws IOException, PDFException {
		// The image is opened from memory with its FDE resolutions; 72 units per inch only comes
		// in through m_Scale.
		int image = -1;
		int rotation;
		IFaksimFDE fde = (IFaksimFDE) docPart.getFDE();
		byte[] imageData;
		imageData = docPart.getRawData();
		// Each byte's bit order is reversed before the data reaches the decoder.
		imageData = mirrorImage(imageData);
		String blackIs;
		// Unless the dot marker is 1, the decoder is told that 1 bits are black.
		if (fde.getDotMarker() == 1)
			blackIs = "";
		else
			blackIs = " /BlackIs1 true";

		// FDE compression 3 maps to CCITT K -1 (Group 4), 1 to K 0 (Group 3 one-dimensional), 2 to
		// K 1 (Group 3 two-dimensional), and 0 to raw data; any other value returns without adding
		// a page.
		if (fde.getCompression() == 3) {
			image = pdf.openImage(CCITT, MEMORY, imageData, imageData.length,
					fde.getXResolution(), fde.getYResolution(), 1, 1,
					"/K -1" + blackIs);
		} else if (fde.getCompression() == 1) {
			image = pdf.openImage(CCITT, MEMORY, imageData, imageData.length,
					fde.getXResolution(), fde.getYResolution(), 1, 1,
					"/K 0" + blackIs);
		} else if (fde.getCompression() == 2) {
			image = pdf.openImage(CCITT, MEMORY, imageData, imageData.length,
					fde.getXResolution(), fde.getYResolution(), 1, 1,
					"/K 1" + blackIs);
		} else if (fde.getCompression() == 0) {
			image = pdf.openImage("raw", MEMORY, imageData, imageData.length,
					fde.getXResolution(), fde.getYResolution(), 1, 1, ""
							+ blackIs);
		} else
			return;

		// Without a page resolution, m_Scale keeps whatever value the previous part left.
		if (fde.getResolutionPage() > 0) {
			m_Scale = PDF_RESOLUTION / fde.getResolutionPage();
		}

		// Same 45-inch clamp as for ASCII backgrounds, applied to the raw image size.
		if ((pdf.getValue("imagewidth", image) * m_Scale > MAX_PDF_PAGE_SIZE)
				|| (pdf.getValue("imageheight", image) * m_Scale > MAX_PDF_PAGE_SIZE)) {
			m_Scale = Math.min((MAX_PDF_PAGE_SIZE / pdf.getValue(
					"imagewidth", image)), (MAX_PDF_PAGE_SIZE / pdf.getValue(
							"imageheight", image)));
		}

		// For a 90 frame rotation, width and height are swapped for the page and the coordinate
		// system is turned by 270; placing the image at x = -width puts it back inside the rotated
		// page.
		if ((fde.getRotationFrame() == 90)) {
			beginPage(pdf, Math.round(pdf.getValue("imageheight", image)
					* m_Scale), Math.round(pdf.getValue("imagewidth", image)
							* m_Scale));

			addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
					.valueOf(m_PageCnt))));
			m_PageCnt++;
			pdf.save();
			rotation = 270;
			pdf.rotate(rotation);
			pdf.placeImage(image,
					(-1 * Math.round(pdf.getValue("imagewidth", image)
							* m_Scale)), 0, m_Scale, m_Scale);
			float imgH = pdf.getValue("imageheight", image) * m_Scale;
			float imgW = pdf.getValue("imagewidth", image) * m_Scale;
			pdf.closeImage(image);

			pdf.restore();
			// Overlays are drawn after restore, in unrotated page space; the rotation value makes
			// transAnno2PDFX/Y map annotation coordinates onto the turned image.
			createOverlays(pdf, docPart, imgH, imgW, rotation, 1, renderAnnotations, session);
		} else if ((fde.getRotationFrame() == 180)) {
			beginPage(pdf, Math.round(pdf.getValue("imagewidth", image)
					* m_Scale), Math.round(pdf.getValue("imageheight", image)
							* m_Scale));

			addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
					.valueOf(m_PageCnt))));
			m_PageCnt++;
			pdf.save();
			// 180 keeps the page size; with the system turned half a circle, placing at (-width,
			// -height) brings the image back onto the page.
			rotation = 180;
			pdf.rotate(rotation);
			pdf.placeImage(image,
					(-1 * Math.round(pdf.getValue("imagewidth", image)
							* m_Scale)),
					(-1 * Math.round(pdf.getValue("imageheight", image)
							* m_Scale)), m_Scale, m_Scale);
			float imgH = pdf.getValue("imageheight", image) * m_Scale;
			float imgW = pdf.getValue("imagewidth", image) * m_Scale;
			pdf.closeImage(image);

			pdf.restore();
			createOverlays(pdf, docPart, imgH, imgW, rotation, 1, renderAnnotations, session);
		} else if ((fde.getRotationFrame() == 270)) {
			beginPage(pdf, Math.round(pdf.getValue("imageheight", image)
					* m_Scale), Math.round(pdf.getValue("imagewidth", image)
							* m_Scale));

			addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
					.valueOf(m_PageCnt))));
			m_PageCnt++;
			pdf.save();
			// A 270 frame is drawn with a 90 turn and swapped page size; placing at y = -height
			// brings the image back onto the page.
			rotation = 90;
			pdf.rotate(rotation);
			pdf.placeImage(image, 0,
					(-1 * Math.round(pdf.getValue("imageheight", image)
							* m_Scale)), m_Scale, m_Scale);
			float imgH = pdf.getValue("imageheight", image) * m_Scale;
			float imgW = pdf.getValue("imagewidth", image) * m_Scale;
			pdf.closeImage(image);

			pdf.restore();
			createOverlays(pdf, docPart, imgH, imgW, rotation, 1, renderAnnotations, session);
		} else {
			beginPage(pdf, Math.round(pdf.getValue("imagewidth", image)
					* m_Scale), Math.round(pdf.getValue("imageheight", image)
							* m_Scale));

			addBookmark(pdf, sect, PAGE.concat(String.valueOf(String
					.valueOf(m_PageCnt))));
			m_PageCnt++;
			pdf.save();
			rotation = 0;
			pdf.placeImage(image, 0, 0, m_Scale, m_Scale);
			float imgH = pdf.getValue("imageheight", image) * m_Scale;
			float imgW = pdf.getValue("imagewidth", image) * m_Scale;
			pdf.closeImage(image);

			pdf.restore();
			createOverlays(pdf, docPart, imgH, imgW, rotation, 1, renderAnnotations, session);
		}
		// All four branches leave the page open, so it is ended once here.
		pdf.endPage("");
	}

	/**
	 * Mirror image.
	 * 
	 * @param buffer the buffer
	 * 
	 * @return the byte[]
	 */
	private byte[] mirrorImage(byte[] buffer) {
		byte[] result = new byte[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			// Reverses the bit order inside each byte. For example, 0x01 becomes 0x80 and 0xC0
			// becomes 0x03; the masks strip the sign extension that the shifts bring in for
			// negative bytes.
			result[i] = (byte) (((buffer[i] << 7) & 0x80)
					| ((buffer[i] << 5) & 0x40) | ((buffer[i] << 3) & 0x20)
					| ((buffer[i] << 1) & 0x10) | ((buffer[i] >> 1) & 0x08)
					| ((buffer[i] >> 3) & 0x04) | ((buffer[i] >> 5) & 0x02) | ((buffer[i] >> 7) & 0x01));
		}
		return result;
	}


	/**
	 * Close the PDF stream (and delete PDF file).
	 *
	 * @return true, if successful
	 */
	public boolean close() {
		// Returns the result of deleting the PDF file, or false when there is no file.
		logger.debug("close start");
		File pdfFile = new File(m_PDFFileName);

		if (null != m_LastInputStream) {
			try {
				m_LastInputStream.close();
			} catch (Exception e) {
				logger.error("Can't close laststream:", e);
			}
			m_LastInputStream = null;
		}

		for (int i = 0; i < files2delete.size(); i++) {
			File file = files2delete.get(i);
			// Plain files are deleted; a File4Delete is deleted only if its delete flag is set, so
			// input files reused by writeToFile are kept.
			if (!(file instanceof File4Delete)
					|| ((File4Delete) file).isDelete()) {
				logger.debug("Delete File:>" + file.getAbsolutePath() + "<");
				file.delete();
			}
		}

		// The list is replaced so a later run starts with no pending deletions.
		files2delete = new ArrayList<File>();
		if (pdfFile.exists()) {
			logger.debug("close finished (rm pdffile)");
			return pdfFile.delete();
		}
		logger.debug("close finished");
		return false;

	}

	/**
	 * Get the PDF as stream.
	 *
	 * @return InputStream
	 */
	@Override
	public synchronized InputStream getDocumentInputStream() {
		logger.debug("GetDocumentInputStream start");
		File f = new File(m_PDFFileName);
		// The PDF is generated only when the file is missing or empty; after that, the section
		// tree is cleared so later appends start a new tree.
		if (!f.exists() || (f.length() == 0)) {
			createPDF();
			m_CurrSection = m_TopSection = new DocumentSection(null, null);
		}
		try {
			// The stream is kept in a field so close can close it before deleting the file.
			m_LastInputStream = new FileInputStream(m_PDFFileName);
		} catch (IOException e) {
			throw new FormatException(e);
		}
		logger.debug("GetDocumentInputStream finished");
		return m_LastInputStream;
	}

	/**
	 * Get length of PDF file.
	 * 
	 * @return the document size
	 */
	public long getDocumentSize() {
		logger.debug("GetDocumentSize start");
		File f = new File(m_PDFFileName);
		if (f.exists()) {
			logger.debug("GetDocumentSize finished (file exists):"
					+ f.length());
			return f.length();
		}
		// If the file does not exist yet, it is generated through getDocumentInputStream, which
		// also opens and keeps a stream; -1 is returned when no file results.
		getDocumentInputStream();
		logger.debug("GetDocumentSize finished");
		return f.exists() ? f.length() : -1;
	}

	/**
	 * Generates the name of a new PDF file in the given directory.
	 *
	 * @param dir             the dir
	 * 
	 * @return the absolute file name
	 */
	private static synchronized String genPdfFileName(File dir) {
		File tmpFile;
		try {
			// Static synchronized so concurrent instances ask Tools for names one at a time.
			tmpFile = Tools.createTempFile(dir, ".pdf", "06"); //$NON-NLS-1$
		} catch (IOException e) {
			// fall back to a time based file name
			boolean found = false;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmssSS");

			// Fallback name: a millisecond-level timestamp with .tmp, retried until no file of
			// that name exists; the file itself is not created here.
			do {
				Date now = new Date();
				String fileName = formatter.format(now) + ".tmp";
				tmpFile = new File(dir, fileName);
				found = !tmpFile.exists();
			} while (!found); // make sure the filename doesn't already exists.
		}
		return tmpFile.getAbsolutePath();
	}

	/**
	 * Gen tmp file.
	 * 
	 * @param dir the dir
	 * 
	 * @return the file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static synchronized File genTmpFile(File dir) throws IOException {
		// Same lock as genPdfFileName; creates the temp files that page data is buffered to.
		return Tools.createTempFile(dir, ".tmp", "07"); //$NON-NLS-1$
	}

	/**
	 * Logs a warning if the visible layers of the given page contain
	 * annotations, since they are not rendered.
	 * 
	 * @param docPart 
	 * @param pageInPart
	 * @param session 
	 * @throws IOException 
	 */
	private void ignoreOverlays(IDocumentPart docPart, int pageInPart, ISession session)
			throws IOException {
		int layerCount = docPart.getOverlayLayerCount();
		IOverlayLayer layer;
		int ovlCount;
		for (int i = 0; i < layerCount; i++) {
			layer = docPart.getOverlayLayer(i);

			// A layer the session may not view throws BLSecurityException and is skipped.
			try {
				layer.canViewAnnotations(session);
			} catch (BLSecurityException e) {
				continue;
			}

			// Only a warning is logged; nothing is drawn for these overlays.
			if (layer.getPageInPart() == pageInPart) {
				// Ignore all annotations 
				ovlCount = layer.getOverlayCount();
				if (ovlCount > 0) {
					logger.warn("Annotations not rendered to PDF file. Use UseXFilter=1");
				}
			}
		}
	}

	/**
	 * The method <code>createOverlays</code> renders the annotations and the watermark of a page.
	 *
	 * @param pdf    IPDFInterface
	 * @param docPart the doc part
	 * @param pgH float
	 * @param pgW float
	 * @param rotation the rotation
	 * @param pageInPart the page in part
	 * @param renderAnnotations ist false, wenn die Filter Annotationen ignorieren soll
	 * @param session the session
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void createOverlays(IPdf pdf, IDocumentPart docPart, float pgH,
			float pgW, int rotation, int pageInPart, boolean renderAnnotations,
			ISession session) throws IOException {
		// With annotations off, only the watermark is drawn.
		if (!renderAnnotations) {
			createWaterMark(pdf);
			return;
		}

		int layerCount = docPart.getOverlayLayerCount();
		IOverlayLayer layer;
		int ovlCount;
		IOverlay ovl;
		IMarkerOverlay marker;
		ICommentOverlay comment;
		INoteOverlay note;
		IArrowOverlay arrow;
		IFreehandOverlay freeHand;

		IShapeOverlay shape;
		Color color;
		float linew;
		
		for (int i = 0; i < layerCount; i++) {
			layer = docPart.getOverlayLayer(i);

			// Layers the session may not view are skipped, as in ignoreOverlays; only layers for
			// this 1-based page are drawn.
			try {
				layer.canViewAnnotations(session);
			} catch (BLSecurityException e) {
				continue;
			}

			if (layer.getPageInPart() == pageInPart) {
				// Now create all annotations
				ovlCount = layer.getOverlayCount();
				for (int j = 0; j < ovlCount; j++) {
					ovl = layer.getOverlay(j);
					// Object types as drawn here: 1 marker, 2 comment, 3 note, 4 arrow, 5
					// freehand, 6 stamp, 9 shape; other types are ignored.
					switch (ovl.getObjectType()) {
					case 1:
						// marker
						marker = (IMarkerOverlay) ovl;
						float sx;
						float sy;
						float ex;
						float ey;
						linew = LINE_WIDTH;
						color = marker.getColor();

						// Colour channels are scaled from 0–255 to 0–1; the PDFlib 3 setting
						// selects the older RGB stroke call.
						if (!this.filterConfig.getExportFilter().getPdfFilter()
								.isUsePdflib3())
							pdf.setColor(
									STROKE,
									"rgb",
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()),
									0f);
						else
							pdf.setRGBColorStroke(
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()));

						pdf.setLineWidth(linew);
						pdf.setLineCap(1);
						pdf.setLineJoin(1);
						sx = transAnno2PDFX(marker.getStartPosition().x,
								marker.getStartPosition().y, pgH, pgW, rotation);
						sy = transAnno2PDFY(marker.getStartPosition().x,
								marker.getStartPosition().y, pgH, pgW, rotation);
						ex = transAnno2PDFX(marker.getEndPosition().x,
								marker.getEndPosition().y, pgH, pgW, rotation);
						ey = transAnno2PDFY(marker.getEndPosition().x,
								marker.getEndPosition().y, pgH, pgW, rotation);
						// The marker outline is a closed rectangle through both corners, traced in
						// annotation order before the corners are sorted.
						pdf.moveTo(sx, sy);
						pdf.lineTo(ex, sy);
						pdf.lineTo(ex, ey);
						pdf.lineTo(sx, ey);
						pdf.lineTo(sx, sy);
						pdf.stroke();
						
						boolean exit = false;
						float tmp;
						// Corners are sorted so (sx, sy) is top-left and (ex, ey) is bottom-right
						// in PDF space, where y grows upward.
						if (sx > ex) {
							tmp = sx;
							sx = ex;
							ex = tmp;
						}
						if (sy < ey) {
							tmp = sy;
							sy = ey;
							ey = tmp;
						}
						float p1x = sx;
						float p1y = sy;
						float p2x = sx;
						float p2y = sy;
						linew = LINE_WIDTH/4;
						// Draws 45° hatching. p1 walks right along the top edge and then down the
						// right edge; p2 walks down the left edge and then right along the bottom
						// edge. Overshoot at a corner carries onto the next edge.
						while (!exit) {
							// For a 100×100 box from (0,100) to (100,0), the lines are
							// (40,100)-(0,60), (80,100)-(0,20), (100,80)-(20,0), (100,40)-(60,0),
							// then a zero-length line at (100,0), and the loop stops once p1y
							// drops below 0.
							if (p1x < ex) {
								p1x += MARKER_RASTER;
								if (p1x > ex) {
									p1y -= (p1x - ex);
									p1x = ex;
								}
							} else {
								p1y -= MARKER_RASTER;
							}
							if (p2y > ey) {
								p2y -= MARKER_RASTER;
								if (p2y < ey) {
									p2x += (ey - p2y);
									p2y = ey;
								}
							} else {
								p2x += MARKER_RASTER;
							}
							// The loop ends when either end has passed the bottom-right corner.
							if (p1y < ey || p2x > ex) {
								break;
							}
							
							pdf.moveTo(p1x, p1y);
							pdf.lineTo(p2x, p2y);
							pdf.stroke();
						}
						break;
					case 2:
						// comment
						comment = (ICommentOverlay) ovl;
						// The rotation for the comment's alignment is applied inside save/restore,
						// so it does not affect later overlays.
						pdf.save();
						int i1, i2;
						int val = comment.getAlignment();
						float rotAngel = getAngleDegValOfComment(val);
						pdf.rotate(rotAngel);

						String[] text;
						sx = transAnno2PDFX(comment.getStartPosition().x,
								comment.getStartPosition().y, pgH, pgW, rotation);
						sy = transAnno2PDFY(comment.getStartPosition().x,
								comment.getStartPosition().y, pgH, pgW, rotation);
						// A font size of about zero means none was set, and 10 is used.
						float fontSize = comment.getFontSize();
						if (fontSize < 0.1 && fontSize > -0.1)
							fontSize = 10f;

						// After pdf.rotate, page positions must be given in rotated coordinates,
						// so the start point is rotated back by the same angle.
						if (rotAngel != 0f) {
							final Point org1 = new Point((int) sx, (int) sy);
							final Point pos = transformStartPoint(org1, (int) rotAngel);
							sx = (float) pos.getX();
							sy = (float) pos.getY();
							logger.debug("CreateRotatedComment:" + sx + "/" + sy
									+ "/" + rotation);
						}

						text = comment.getText(); 
						String fn = comment.getFontName();
						if(fn == null || "".equals(fn.trim()))
							fn = DEFAULT_FONT;
						
						// Font weights above 400 count as bold; a missing font name falls back to
						// Arial before translation.
						String fontName = translateFont(fn, comment.getFontWeight() > 400, comment.isItalic());
						int thisFont = findFont(pdf, fontName);
						pdf.setFont(thisFont, fontSize);
						
						pdf.setValue(LEADING, fontSize);

						color = comment.getColor();
						if (comment.getUnderline())
							pdf.setParameter(UNDERLINE, TRUE);
						else
							pdf.setParameter(UNDERLINE, FALSE);

						if (comment.getStrikeOut())
							pdf.setParameter(STRIKEOUT, TRUE);
						else
							pdf.setParameter(STRIKEOUT, FALSE);

						if (!this.filterConfig.getExportFilter().getPdfFilter()
								.isUsePdflib3())
							pdf.setColor(
									"both",
									"rgb",
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()),
									0f);
						else
							pdf.setRGBColor(
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()));

						// The first baseline is set one font size below the anchor, so the text
						// hangs down from the start point.
						pdf.setTextPos(sx, sy - fontSize);
						for (i2 = 0; i2 < text.length; i2++) {
							if (i2 == 0)
								pdf.show(text[i2]);
							else
								pdf.continueText(text[i2]);
						}

						pdf.restore();

						break;
					case 3:
						// note as annotation
						note = (INoteOverlay) ovl;
						
						// When a comment page is enabled, each note is also collected for it, with
						// its date and text.
						if (commentPage != null)
							commentPage.appendCommentEntry(new PDFCommentEntry(
									note.getDate(), note.getText()));

						Point start;
						start = note.getStartPosition();

						// Lines are joined with carriage returns for the note text.
						String texta[] = note.getText();
						StringBuilder buffer = new StringBuilder();
						for (i1 = 0; i1 < texta.length; i1++) {
							buffer.append(texta[i1]);
							buffer.append("\r");
						}
						String text1 = buffer.toString();
						// The note rectangle is 300 units wide and 100 high, with its top edge at
						// the annotation's start point.
						sx = transAnno2PDFX(start.x, start.y, pgH, pgW, rotation);
						sy = transAnno2PDFY(start.x, start.y, pgH, pgW, rotation) - 100;
						ex = sx + WIDTH_NOTE_ANNO_APPEARANCE;
						ey = transAnno2PDFY(start.x, start.y, pgH, pgW, rotation);
						
						
						pdf.addNote(sx, sy, ex, ey, text1, "Note", "note", 0);
						
						break;
					case 4:
						// arrow
						arrow = (IArrowOverlay) ovl;
						sx = transAnno2PDFX(arrow.getStartPosition().x,
								arrow.getStartPosition().y, pgH, pgW, rotation);
						sy = transAnno2PDFY(arrow.getStartPosition().x,
								arrow.getStartPosition().y, pgH, pgW, rotation);
						ex = transAnno2PDFX(arrow.getEndPosition().x,
								arrow.getEndPosition().y, pgH, pgW, rotation);
						ey = transAnno2PDFY(arrow.getEndPosition().x,
								arrow.getEndPosition().y, pgH, pgW, rotation);
						linew = LINE_WIDTH;

						color = arrow.getColor();

						pdf.setLineWidth(linew);
						pdf.setLineCap(1);

						if (!this.filterConfig.getExportFilter().getPdfFilter()
								.isUsePdflib3())
							pdf.setColor(
									STROKE,
									"rgb",
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()),
									0f);
						else
							pdf.setRGBColorStroke(
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()));

						pdf.moveTo(sx, sy);
						pdf.lineTo(ex, ey);
						pdf.stroke();
						// getAngle gives the direction from the tip back toward the start, so two
						// 15-unit strokes at ±20° off that direction form the arrowhead behind the
						// tip.
						double betaAngle = getAngle(sx, sy, ex, ey);

						pdf.moveTo(ex, ey);
						pdf.lineTo((float) (ex + 15 * Math.cos(betaAngle + toRadians(20))),
								(float) (ey + 15 * Math.sin(betaAngle + toRadians(20))));
						pdf.stroke();

						pdf.moveTo(ex, ey);
						pdf.lineTo((float) (ex + 15 * Math.cos(betaAngle + toRadians(-20))),
								(float) (ey + 15 * Math.sin(betaAngle + toRadians(-20))));
						pdf.stroke();
						break;
					case 5:
						// freehand
						freeHand = (IFreehandOverlay) ovl;
						linew = LINE_WIDTH;
						color = freeHand.getColor();

						// Points are converted one by one and joined into one stroked polyline.
						Point[] pnts = freeHand.getPointArray();

						if (!this.filterConfig.getExportFilter().getPdfFilter()
								.isUsePdflib3())
							pdf.setColor(
									STROKE,
									"rgb",
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()),
									0f);
						else
							pdf.setRGBColorStroke(
									getPDFColor(color.getRed()),
									getPDFColor(color.getGreen()),
									getPDFColor(color.getBlue()));

						pdf.setLineWidth(linew);
						pdf.setLineCap(1);

						for (i1 = 0; i1 < pnts.length; i1++) {
							if (i1 == 0)
								pdf.moveTo(transAnno2PDFX(pnts[i1].x,
										pnts[i1].y, pgH, pgW, rotation),
										transAnno2PDFY(pnts[i1].x, pnts[i1].y,
												pgH, pgW, rotation));
							else
								pdf.lineTo(transAnno2PDFX(pnts[i1].x,
										pnts[i1].y, pgH, pgW, rotation),
										transAnno2PDFY(pnts[i1].x, pnts[i1].y,
												pgH, pgW, rotation));
						}
						pdf.stroke();
						break;
					case 6:
						// stamp
						createStampAnnotation(pdf, ovl, pgH, pgW, rotation);
						break;
					case 9:
						// shape
						shape = (IShapeOverlay) ovl;
						// Only rectangle shapes are drawn; other shape types are logged and
						// skipped.
						if (!ShapeType.RECTANGLE.equals(shape.getShapeType())) {
							logger.warn("ShapeOverlays of type "
									+ shape.getShapeType()
									+ " are not supported.");
							break;
						}
						
						linew = LINE_WIDTH;
						Color shapeColor = shape.getLineColor();
						
						if (!this.filterConfig.getExportFilter().getPdfFilter()
								.isUsePdflib3()) {
							pdf.setColor(STROKE, "rgb",
									getPDFColor(shapeColor.getRed()),
									getPDFColor(shapeColor.getGreen()),
									getPDFColor(shapeColor.getBlue()),
									0f);
						} else {
							pdf.setRGBColorStroke(
									getPDFColor(shapeColor.getRed()),
									getPDFColor(shapeColor.getGreen()),
									getPDFColor(shapeColor.getBlue()));
						}
						
						pdf.setLineWidth(linew);
						pdf.setLineCap(1);
						pdf.setLineJoin(1);
						sx = transAnno2PDFX(shape.getStartPosition().x,
								shape.getStartPosition().y, pgH, pgW, rotation);
						sy = transAnno2PDFY(shape.getStartPosition().x,
								shape.getStartPosition().y, pgH, pgW, rotation);
						ex = transAnno2PDFX(shape.getEndPosition().x,
								shape.getEndPosition().y, pgH, pgW, rotation);
						ey = transAnno2PDFY(shape.getEndPosition().x,
								shape.getEndPosition().y, pgH, pgW, rotation);
						pdf.moveTo(sx, sy);
						pdf.lineTo(ex, sy);
						pdf.lineTo(ex, ey);
						pdf.lineTo(sx, ey);
						pdf.lineTo(sx, sy);
						pdf.stroke();
						break;
					default:
						break;
					}
				}
			}
		}
		//create watermark
		createWaterMark(pdf);
	}

	/**
	 * Creates the text stamp annotation
	 * 
	 * @param pdf
	 * @param overlay
	 * @param pgH
	 * @param pgW
	 * @param rotation
	 * @throws IOException 
	 */

	public void createStampAnnotation(IPdf pdf, IOverlay overlay,
			float pgH, float pgW, int rotation) throws IOException {
		// Draws the comment text like case 2, then frames it with a box sized from the widest line
		// and the number of lines. The overlay is expected to be an ICommentOverlay.
		float maxWeight = 0f;
		float height = 0f;
		ICommentOverlay comment = (ICommentOverlay) overlay;
		pdf.save();
		int alignValue = comment.getAlignment();
		float rotAngel = getAngleDegValOfComment(alignValue);
		pdf.rotate(rotAngel);

		float fontSize = comment.getFontSize();
		if (fontSize < 0.1f && fontSize > -0.1f) {
			fontSize = 10f;
		}
		String[] text = comment.getText();
		Color color = comment.getColor();

		float sx = transAnno2PDFX(comment.getStartPosition().x,
				comment.getStartPosition().y, pgH, pgW, rotation);
		float sy = transAnno2PDFY(comment.getStartPosition().x,
				comment.getStartPosition().y, pgH, pgW, rotation);

		if (rotAngel != 0f) {
			final Point org1 = new Point((int) sx, (int) sy);
			final Point pos = transformStartPoint(org1, (int) rotAngel);
			sx = (float) pos.getX();
			sy = (float) pos.getY();
			logger.debug("CreateRotatedComment:" + sx + "/" + sy + "/" + rotation);
		}

		// prepareFont sets font, leading, underline, strikeout and colour, and returns the font
		// handle needed to measure line widths.
		int commentsFont = prepareFont(pdf, comment, fontSize, color);

		pdf.setTextPos(sx, sy - fontSize);
		for (int k = 0; k < text.length; k++) {
			if (k == 0) {
				pdf.show(text[k]); 
			} else {
				pdf.continueText(text[k]); 
			}
			
			// maxWeight holds the widest line width in PDF units, and height grows by one font
			// size per line.
			maxWeight=Math.max(maxWeight, pdf.stringWidth(text[k], commentsFont, fontSize));			
			height+=fontSize;
		}
		// The box is drawn while the comment rotation is still active, so it turns with the text.
		drawOutline(pdf, maxWeight, height, color, sx, sy);

		pdf.restore();
	}

	private void drawOutline(IPdf pdf, float maxWeight, float height, Color color, float sx,
			float sy) {

		// The outline is drawn with a 1-unit line in the text colour.
		if (!this.filterConfig.getExportFilter().getPdfFilter()
				.isUsePdflib3()) {
			pdf.setColor(
					STROKE,
					"rgb",
					getPDFColor(color.getRed()),
					getPDFColor(color.getGreen()),
					getPDFColor(color.getBlue()),
					0f);
		} else {
			pdf.setRGBColorStroke(
					getPDFColor(color.getRed()),
					getPDFColor(color.getGreen()),
					getPDFColor(color.getBlue()));
		}
		float linew =1;
		pdf.setLineWidth(linew);
		pdf.setLineCap(1);
		pdf.setLineJoin(1);
		
		// The box extends 3 units left, right and below the text, with its top edge at the anchor.
		// For example, sx 100, sy 500, width 80 and two 12-point lines give corners (97,500) and
		// (183,473).
		float iteratingValue = 3f; 
		float ex = sx + maxWeight; 
		float ey = sy - height - iteratingValue ;
		logger.info("draw outline from " + (sx - iteratingValue) + "," + sy);
		pdf.moveTo(sx -iteratingValue , sy ); // top left corner
		
		
		
		pdf.lineTo(ex + iteratingValue, sy); // top right corner
		pdf.lineTo(ex+ iteratingValue, ey);
		logger.info("right down corner" + (ex+ iteratingValue) + "," + ey);
		
		pdf.lineTo(sx - iteratingValue, ey);
		pdf.lineTo(sx - iteratingValue, sy);
		pdf.stroke();
	}

	/**
	 * @param pdf    IPDFInterface
	 * @param comment
	 * @param fontSize
	 * @param color
	 * @return
	 */
	private int prepareFont(IPdf pdf, ICommentOverlay comment,
			float fontSize, Color color) {
		// A missing or blank font name becomes Arial; weights above 400 count as bold.
		String fName = comment.getFontName();
		boolean commentIsUnderlined= comment.getUnderline();
		boolean commentIsStrikedOut = comment.getStrikeOut();
		
		if(fName == null || fName.trim().isEmpty()){
			fName = DEFAULT_FONT;
		}
		boolean isBold = comment.getFontWeight() > 400;
		boolean isItalic = comment.isItalic();
		String fontName = translateFont(fName, isBold, isItalic);
		
		
		int thisFont = findFont(pdf, fontName);
		pdf.setFont(thisFont, fontSize);
	

		pdf.setValue(LEADING, fontSize);

		if (commentIsUnderlined)
			pdf.setParameter(UNDERLINE, TRUE);
		else
			pdf.setParameter(UNDERLINE, FALSE);

		if (commentIsStrikedOut)
			pdf.setParameter(STRIKEOUT, TRUE);
		else
			pdf.setParameter(STRIKEOUT, FALSE);
		
		// Non-PDFlib-3 output sets fill and stroke together; the PDFlib 3 branch sets the stroke
		// colour.
		if (!this.filterConfig.getExportFilter().getPdfFilter()
				.isUsePdflib3())
			pdf.setColor(
					"both",
					"rgb",
					getPDFColor(color.getRed()),
					getPDFColor(color.getGreen()),
					getPDFColor(color.getBlue()),
					0f);
		else
			pdf.setRGBColorStroke(
					getPDFColor(color.getRed()),
					getPDFColor(color.getGreen()),
					getPDFColor(color.getBlue()));
		return thisFont;
	}

	/**
	 * Maps the alignment of a comment to its rotation angle in degrees.
	 *
	 * @param val
	 * @return
	 */
	private static float getAngleDegValOfComment(int val) {
		// Alignment 1 maps to 270°, 2 to 180°, 4 to 90°; any other value gives 0, meaning no
		// rotation.
		float rotAngel = 0f;
		switch (val) {
		case 1:
			rotAngel = 270f;
			break;
		case 2:
			rotAngel = 180f;
			break;
		case 4:
			rotAngel = 90f;
			break;
		default:
			break;
		}
		return rotAngel;
	}

	/**
	 * The method <code>transAnno2PDFX</code>
	 *
	 * @param valx float
	 * @param valy float
	 * @param pgH the pg h
	 * @param pgW the pg w
	 * @param rotation the rotation
	 * 
	 * @return float
	 */
	public float transAnno2PDFX(double valx, double valy, float pgH, float pgW,
			int rotation) {
		// Annotation units are 1200 per inch and PDF units 72, so each unit becomes 0.06. For
		// rotation 0, x = 0.06·valx, so 12000 becomes 720 (10 inches). Rotations other than 0, 90,
		// 180 and 270 are handled like 0.
		float x;
		if (rotation == 0)
			x = (float) (ANNO_SCALE * valx);
		else if (rotation == 90)
			x = (float) (ANNO_SCALE * valy);
		else if (rotation == 180)
			x = pgW - (float) (ANNO_SCALE * valx);
		else if (rotation == 270)
			x = pgH - (float) (ANNO_SCALE * valy);
		else
			x = (float) (ANNO_SCALE * valx);
		return x;
	}

	/**
	 * The method <code>transAnno2PDFY</code>
	 *
	 * @param valx float
	 * @param valy float
	 * @param pgH the pg h
	 * @param pgW the pg w
	 * @param rotation the rotation
	 * 
	 * @return float
	 */
	public float transAnno2PDFY(double valx, double valy, float pgH, float pgW,
			int rotation) {
		// Annotation y runs downward while PDF y runs upward, so for rotation 0, y = pgH −
		// 0.06·valy; on a 792-high page, 2400 becomes 648. For 270, the unrotated image width is
		// the page height.
		float y;
		if (rotation == 0)
			y = pgH - (float) valy * ANNO_SCALE;
		else if (rotation == 90)
			y = (float) (ANNO_SCALE * valx);
		else if (rotation == 180)
			y = (float) valy * ANNO_SCALE;
		else if (rotation == 270)
			y = pgW - (float) valx * ANNO_SCALE;
		else
			y = pgH - (float) valy * ANNO_SCALE;
		return y;
	}

	/**
	 * The method <code>getPDFColor</code>
	 *
	 * @param color the color
	 * 
	 * @return the PDF color
	 */
	public float getPDFColor(int color) {
		// Maps 0–255 to 0–1; for example, 128 becomes about 0.502.
		return ((float) color / 255);
	}

	/**
	 * @param sx
	 * @param sy
	 * @param ex
	 * @param ey
	 * @return
	 */
	public double getAngle(float sx, float sy, float ex, float ey) {
		// The angle is that of the vector from (ex, ey) to (sx, sy). For example, start (0,0) and
		// end (100,0) give gk = -100, ak = 0, so 180°.
		double gk = sx - ex;
		double ak = sy - ey;
		double angel = 0.0;
		// A vertical vector gives 90° upward or 270° otherwise; when both differences are zero,
		// the NaN test is false, so 270° results.
		if (BluelineUtils.isDoubleEqual(gk, 0d)) { // ak / 0
			if ((ak / Math.abs(ak)) > 0)  
				return toRadians(90);
			 
			return toRadians(270);
			
		} else if (BluelineUtils.isDoubleEqual(ak, 0d)) { // 0 / gk
			if ((gk / Math.abs(gk)) > 0)  
				return toRadians(0);
			 
			return toRadians(180);
			
		} else { // normal
			// atan covers only ±90°, so π is added when gk is negative to reach the left
			// half-plane; results in the fourth quadrant stay negative, which cos and sin accept.
			angel = Math.atan(ak / gk);
			if (gk < 0)
				angel = angel + Math.PI;
		}
		return angel;
	}

	
	
	/*
	 * Translates a assigned font for annotation. This font is usually
	 * a font, which is on creation platform available, but not necessary
	 * on the conversion server. This method finds then a suitable
	 * font for the conversion server.
	 * @param fontName the font to translate
	 * @param isBold bold attribut
	 * @param isItalic italic attribut
	 * @return translated font name
	 */
	private String translateFont(String fontName, boolean isBold,
			boolean isItalic) {

		String result;
		// The match is a case-sensitive substring test for "Courier"; every other family maps to a
		// Times variant with matching bold and italic.
		if (fontName.indexOf("Courier") > -1) {
			// We have a Courier font
			if (isBold)
				if (isItalic)
					result = "Courier-BoldOblique";
				else
					result = "Courier-Bold";
			else if (isItalic)
				result = "Courier-Oblique";
			else
				result = "Courier";
		} else {
			// All other fonts are translated to Times
			if (isBold)
				if (isItalic)
					result = "Times-BoldItalic";
				else
					result = "Times-Bold";
			else if (isItalic)
				result = "Times-Italic";
			else
				result = "Times-Roman";
		}
		return result;
	}

	/**
	 * Converts a value in radians to degrees.
	 *
	 * @param v the v
	 * 
	 * @return the double
	 */
	public double toDegrees(double v) {
		// Same result as Math.toDegrees; for example, π becomes 180.
		return (v / Math.PI * 180.0);
	}

	/**
	 * Converts a value in degrees to radians.
	 * 
	 * @param v the v
	 * 
	 * @return the double
	 */
	public double toRadians(double v) {
		// Same result as Math.toRadians; for example, 20 becomes about 0.349.
		return (v / 180.0 * Math.PI);
	}

	public String getPDFFileName() {
		return m_PDFFileName;
	}

	/**
	 * Open a new section.
	 * 
	 * @param s the s
	 */
	public void openSection(String s) {
		logger.debug("OpenSection:>" + s + "<");
		// The new section becomes the current one, so parts appended next land inside it.
		DocumentSection old = m_CurrSection;
		m_CurrSection = old.addSection(s);
	}

	/**
	 * Close the current section.
	 */
	public void closeSection() {
		logger.debug("CloseSection");
		// At the top section there is no parent, so closeSection keeps the top section current.
		DocumentSection parent = m_CurrSection.getParentSection();
		if (null != parent)
			m_CurrSection = parent;
	}

	/**
	 * Adds the bookmark.
	 * 
	 * @param pdf the pDF interface
	 * @param sect the sect
	 * @param s            java.lang.String
	 * @throws PDFException 
	 */
	private void addBookmark(IPdf pdf, DocumentSection sect, String s)
			throws IOException, PDFException {
		// first create entry for all sections we haven't done before
		Enumeration<DocumentSection> e = sect.hierarchie();
		// Each section on the path gets its bookmark the first time one of its pages is
		// bookmarked. The returned id is stored as its depth and the label is cleared, so no
		// section is bookmarked twice.
		while (e.hasMoreElements()) {

			DocumentSection s2 = e.nextElement();
			if (null != s2.getLabel()) {
				s2.setDepth(pdf.addBookmark(s2.getLabel(),
						s2.getParentDepth(), 1));
				s2.setLabel(null);
			}
		}

		// The page bookmark goes under the current section's bookmark, using a closed open flag
		// while section entries use an open flag.
		pdf.addBookmark(s, sect.getDepth(), 0);
	}

	private File writeToFile(IDocumentPart docPart) throws IOException {
		// Internal parts that already have an input file reuse it through a File4Delete with
		// deletion off, so close leaves the caller's file in place.
		if (docPart instanceof IInternalDocumentPart) {
			if (((IInternalDocumentPart) docPart).getInputFile() != null) {
				File4Delete file4Delete = new File4Delete(
						((IInternalDocumentPart) docPart).getInputFile()
								.getAbsolutePath());
				file4Delete.setDelete(false);
				return file4Delete;

			}
		}
		return writeToFile(docPart.getRawData());
	}

	private File writeToFile(byte[] data) throws IOException {
		File f = genTmpFile(m_TmpDir);
		logger.debug("Buffer data to file:" + f.getAbsolutePath());
		try (FileOutputStream fos = new FileOutputStream(f)) {
			// The buffered stream is closed explicitly to flush it before the try-with-resources
			// closes the underlying file stream.
			BufferedOutputStream out = new BufferedOutputStream(fos);
			out.write(data);
			out.close();
		}
		return f;
	}

	/**
	 * Set a ini parameter
	 * 
	 * Only the parameter FORMINI is supported; its value is loaded as form ini.
	 * 
	 * @param paramName
	 * @param paramValue
	 */
	public void setParameter(String paramName, String paramValue) {
		logger.debug("SetParameter:{" + paramName + "/" + paramValue + "}");
		try {
			// Only FORMINI is handled: its value is parsed as ini text and init runs again with no
			// parts, no temp dir and a null charset. This drops appended parts, chooses Latin-1
			// and sets a new output file name.
			if (paramName != null && "FORMINI".equalsIgnoreCase(paramName))
				if (paramValue != null) {
					init(null, null,
							new ItaProperties(new ByteArrayInputStream(
									paramValue.getBytes())), null,
									BLConfig.getGlobal(null),
									BLConfig.getFilter(null));
				}
		} catch (Exception e) {
			// Any failure, including ini parse errors, is rethrown wrapped in BlueLineException.
			throw new BlueLineException(e);
		}
	}

	public int getType() {
		return 0;
	}

	/**
	 * calculates the right coordinates, if the start point has been written horizontally
	 * 
	 * @param org original position
	 * @param anglel the angel (90, 180, 270)
	 * @return the transformed indent
	 */
	private Point transformStartPoint(Point org, int anglel) {
		// Rotates the point about the origin by minus the angle, so a position given in page space
		// lands there again after pdf.rotate(angle). For example, (100,0) with 90 gives (0,-100).
		double angel = Math.PI / 180.0 * anglel;
		// The origin has no direction, so it is returned unchanged.
		if (BluelineUtils.isDoubleEqual(org.getX(), 0) && BluelineUtils.isDoubleEqual(org.getY(), 0))
			return new Point(0, 0);

		double orgAngel;
		// Points on the y axis get ±90° directly, which also avoids dividing by zero in atan.
		if (BluelineUtils.isDoubleEqual(org.getX(), 0)) {
			if (org.getY() >= 0)
				orgAngel = Math.PI / 2.0;
			else{
				orgAngel = Math.PI / -2.0;
			}

		} else
			orgAngel = Math.atan(org.getY() / org.getX());
		// atan returns only −90° to 90°; these corrections map the point's polar angle into 0 to
		// 2π, by quadrant.
		if (org.getX() < 0 && org.getY() >= 0)
			orgAngel = orgAngel + Math.PI;
		else if (org.getX() < 0 && org.getY() < 0)
			orgAngel = orgAngel + Math.PI;
		else if (org.getX() >= 0 && org.getY() < 0)
			orgAngel = orgAngel + (2.0 * Math.PI);
		double length = Math.sqrt(org.getX() * org.getX() + org.getY()
				* org.getY());
		// The result is rounded to whole units, since it is built as an AWT Point.
		double newAngel = orgAngel - angel;
		double x = length * Math.cos(newAngel);
		double y = length * Math.sin(newAngel);
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	private void createWaterMark(IPdf pdf) {
		// No container means the current part has no watermark.
		if (null == watermarks)
			return;

		// The watermark is chosen by the running pageNumber from beginPage, not by the page label
		// count.
		IWatermark watermark = watermarks.getWatermark(pageNumber);

		// only text watermarks are rendered
		if (watermark == null || watermark.getType() != 1)
			return;

		// Type 1 is the only type handled, and is cast as a text watermark.
		ITextWatermark textwm = (ITextWatermark) watermark;

		try {
			pdf.save();
			pdf.rotate(textwm.getRotation());
			// Text rendering mode 1 strokes the glyph outlines without filling them.
			pdf.setValue("textrendering", 1);
			int fontInt = findFont(pdf, textwm.getFont());
			pdf.setFont(fontInt, textwm.getFontsize());
			pdf.setValue(LEADING, textwm.getFontsize());
			int[] color = textwm.getColor();
			pdf.setColor("both", "rgb", getPDFColor(color[0]),
					getPDFColor(color[1]), getPDFColor(color[2]), 0);

			int[] position = textwm.getPosition();
			Point org = new Point(position[0], position[1]);
			// The configured position is rotated back like comment start points, so the text
			// appears at that page position after pdf.rotate.
			Point pos = transformStartPoint(org, textwm.getRotation());
			pdf.setTextPos((float) pos.getX(), (float) pos.getY());
			pdf.show(textwm.getText());
			pdf.restore();
		} catch (Exception e) {
			// Errors are logged and swallowed, so a bad watermark never stops the page from being
			// finished.
			logger.error("Fehler beim Erstellen des Wasserzeichens", e);
		}

	}

	public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment) {
		// Headers, footers, page offsets and bookmarks added by path are not supported by this
		// filter and always throw.
		throw new BlueLineException(NOT_AVAILABLE_FOR_PDF_DOCUMENT);
	}

	public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment) {
		throw new BlueLineException(NOT_AVAILABLE_FOR_PDF_DOCUMENT);
	}

	public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
		throw new BlueLineException(NOT_AVAILABLE_FOR_PDF_DOCUMENT);
	}

	public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
		throw new BlueLineException(NOT_AVAILABLE_FOR_PDF_DOCUMENT);
	}

	public void setPageOffset(int offset) {
		throw new BlueLineException(NOT_AVAILABLE_FOR_PDF_DOCUMENT);
	}

	public void addBookmark(String label, int page, String path) {
		throw new BlueLineException(NOT_AVAILABLE_FOR_PDF_DOCUMENT);
	}

	public void setTitle(String title) {
		// Stored values take effect only when the next PDF is generated, because setDocInfos reads
		// them while the file is opened.
		pdfDocumentInformation.put(PDFDocInformation.TITLE, title);
	}

	public void setCreator(String creator) {
		// A creator equal to the enum default still counts as unset, and setDocInfos fills it in
		// from the pattern.
		pdfDocumentInformation.put(PDFDocInformation.CREATOR, creator);
	}

	public void setProducer(String producer) {
		pdfDocumentInformation.put(PDFDocInformation.PRODUCER, producer);
	}

	public void setAuthor(String author) {
		pdfDocumentInformation.put(PDFDocInformation.AUTHOR, author);
	}

	public void setCreationDate(Calendar creationDate) {
		// Dates are stored as text already formatted by PDFDocInformation.formatDate.
		pdfDocumentInformation.put(PDFDocInformation.CREATION_DATE,
				PDFDocInformation.formatDate(creationDate));
	}

	public void setModificationDate(Calendar modDate) {
		pdfDocumentInformation.put(PDFDocInformation.MODIFICATION_DATE,
				PDFDocInformation.formatDate(modDate));
	}
}
