/*
 * Loads PDF export settings at construction, mostly from the "Global" section through the
 * ItaPropsConfig property helpers, and logs each result. Three settings (CreateErrorPages,
 * useThreadLocalPDFLib, HitListColors) are read from the separate form ini file instead.
 * setFormIniFile must therefore run first, and its validation decides whether those reads can
 * succeed. The setters normalize values: unknown provider numbers fall back to the default
 * provider, library settings map onto 3, 5 or 6, and the host port decides whether a PDF host is
 * used.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;

import org.apache.commons.logging.Log;

public class PDFExportFilterConfig extends ItaPropsConfig
{

	private final static String GLOBAL = "Global";
	protected final static String DEFAULT_FORM_INI_FILE = null;
	protected final static String DEFAULT_PDF_HOST_NAME = null;
	/**
	 * -1 marks "no PDF host"; usePDFHost compares against it.
	 */
	protected final static int DEFAULT_PDF_HOST_PORT = -1;
	protected final static int DEFAULT_USE_PDFLIB3 = 3;
	protected final static boolean DEFAULT_NEW_PDF_EXPORT_FILTER = false;
	protected final static boolean DEFAULT_USE_THREADLOCAL_PDFLIB=false;
	// ~ Instance fields
	// ********************************************************

	protected String formIniFile;
	private static final Log logger = BluelineUtils.getLog("blueline.config");
	protected String pdfHostName;
	protected int pdfHostPort;
	protected boolean newPdfExportFilter;
	protected int usePdflib3;
	private int fdeFormatMode;
	protected boolean createErrorPages;
	protected boolean useThreadLocalPDFLib;
  protected HighLightsColors hitListHLColors;
	
	private PdfProvider pdfProvider;
	private boolean createPdfAnnotations = true;
	private boolean ignoreEmptyFilesInPDF = false;
	private static final Log LOG = BluelineUtils.getLog(PDFExportFilterConfig.class);

	public PDFExportFilterConfig(IProperties props)
	{
		super(props);

		setFormIniFile(getStringProperty(GLOBAL, "FormIniFile", DEFAULT_FORM_INI_FILE));
		logger.info("FormIniFile is set to:" + getFormIniFile());

		setPdfHostName(getStringProperty(GLOBAL, "PdfHostName", DEFAULT_PDF_HOST_NAME));
		logger.info("PdfHostName is set to:" + getPdfHostName());

		setNewPdfExportFilter(getBooleanProperty(GLOBAL, "newPdfExportFilter", DEFAULT_NEW_PDF_EXPORT_FILTER));
		logger.info("NewPdfExportFilter is:" + isNewPdfExportFilter());

		setUsePdflib3(getIntProperty(GLOBAL, "UsePdflib3", DEFAULT_USE_PDFLIB3));
		logger.info("UsePdflib3 is:" + getUsePdflib3());

    // This and the following form ini reads open formIniFile, so they depend on setFormIniFile
    // having run above.
    readUseThreadLocalPDFLib();
		
    logger.info("useThreadLocalPDFLib is:"+isUseThreadLocalPDFLib());
		
		readHLColors();
		
		logger.info("HitListColors is set");
		
		// The default is the int value of PDFBOX; setPdfProvider maps any unknown number back to
		// PDFBOX.
		setPdfProvider(getIntProperty(GLOBAL, "PdfProvider", PdfProvider.getDefaultProvider().getValue()));
		logger.info("PdfProvider is:" + getPdfProvider());
		
		setFDEFormatMode(getIntProperty(GLOBAL, "FDEFormatMode", 0));
		logger.info("FDEFormatMode is:" + getFDEFormatMode());
		
		setCreatePdfAnnotations(getBooleanProperty(GLOBAL, "CreatePDFAnnotations", true));
		logger.info("CreatePdfAnnotations is:" + isCreatePdfAnnotations());

		setIgnoreEmptyFilesInPDF(getBooleanProperty(GLOBAL, "IgnoreEmptyFilesInPDF", false));
		logger.info("IgnoreEmptyFilesInPDF is:" + isIgnoreEmptyFilesInPDF());

    readCreateErrorPages();
    logger.info("CreateErrorPages is:" + isCreateErrorPages());

		// The port is read only when a host name is set; e.g. PdfHostName given but PdfHostPort
		// absent yields -1, so usePDFHost is false and no host is used.
		if (pdfHostName == null) {
			setPdfHostPort(-1);
		} else {
			setPdfHostPort(getIntProperty(GLOBAL, "PdfHostPort", DEFAULT_PDF_HOST_PORT));
		}
		if (usePDFHost()) {
			logger.info("Use PDFHost:" + getPdfHostName() + ":" + getPdfHostPort());
		} else {
			logger.info("Doesn't use PDFHost.");
		}
	}

	// ~ Methods
	// ************************************************************************
	public String getFormIniFile()
	{
		return formIniFile;
	}

	public void setFormIniFile(String formIniFile)
	{
		this.formIniFile = formIniFile;
		// Keeps the path only if it names a regular, readable file; otherwise the field becomes
		// the null default, and the form ini reads then take their fallbacks.
		if (this.formIniFile == null) {
			logger.info("FormIniFile not set. Set default to : " + DEFAULT_FORM_INI_FILE);
		} else {
			File iniFile = new File(this.formIniFile);
			if (!iniFile.isFile() || !iniFile.canRead()) {
				logger.info("Can't read FormIniFile " + this.formIniFile + ". Set default to : " + DEFAULT_FORM_INI_FILE);
				this.formIniFile = DEFAULT_FORM_INI_FILE;
			}
		}
	}

	public String getPdfHostName()
	{
		return pdfHostName;
	}

	public void setPdfHostName(String pdfHostName)
	{
		this.pdfHostName = pdfHostName;
	}

	public int getPdfHostPort()
	{
		return pdfHostPort;
	}

	public void setPdfHostPort(int pdfHostPort)
	{
		this.pdfHostPort = pdfHostPort;
	}

	/**
	 * Text that is not an integer, including null, gives -1, which turns PDF host use off.
	 */
	public void setPdfHostPort(String pdfHostPortStr)
	{
		try {
			this.pdfHostPort = Integer.parseInt(pdfHostPortStr);
		} catch (NumberFormatException e) {
			this.pdfHostPort = DEFAULT_PDF_HOST_PORT;
		}
	}

	public boolean usePDFHost()
	{
		return this.pdfHostPort != -1;
	}

	public boolean isNewPdfExportFilter()
	{
		return newPdfExportFilter;
	}

	public void setNewPdfExportFilter(boolean newPdfExportFilter)
	{
		this.newPdfExportFilter = newPdfExportFilter;
	}

	public PdfProvider getCurrentPdfProvider()
	{
		return pdfProvider;
	}

	@Deprecated
	public int getPdfProvider()
	{
		return pdfProvider.getValue();
	}

	public void setPdfProvider(int pdfProvider)
	{
		// e.g. 3 gives DATALOGICS, while 0 or 7 give PDFBOX.
		this.pdfProvider = PdfProvider.fromValue(pdfProvider) == null ? PdfProvider.getDefaultProvider() : PdfProvider.fromValue(pdfProvider);
	}

	public void setPdfProvider(PdfProvider pdfProvider)
	{
		this.pdfProvider = pdfProvider;
	}

	public int getUsePdflib3()
	{
		return usePdflib3;
	}

	public boolean isUsePdflib3()
	{
		return usePdflib3 == 3;
	}

	public void setUsePdflib3(int usePdflib3)
	{
		// 1 and 3 both map to 3, 6 stays 6, and any other value becomes 5; e.g. 0 gives 5, and
		// only a stored 3 makes isUsePdflib3 true.
		if (usePdflib3 == 1 || usePdflib3 == 3) {
			this.usePdflib3 = 3;
		}  else { 
			if (usePdflib3 == 6){
					this.usePdflib3 =6;
			} else { 
				this.usePdflib3 = 5;
			}
		} 
	}

	public boolean isCreateErrorPages()
	{
		return createErrorPages;
	}

	public void setCreateErrorPages(boolean createErrorPages)
	{
		this.createErrorPages = createErrorPages;
	}

	public boolean isCreatePdfAnnotations() {
		return createPdfAnnotations;
	}

	public void setCreatePdfAnnotations(boolean createPdfAnnotations) {
		this.createPdfAnnotations = createPdfAnnotations;
	}
	
	public boolean isIgnoreEmptyFilesInPDF() {
		return ignoreEmptyFilesInPDF;
	}

	public void setIgnoreEmptyFilesInPDF(boolean ignoreEmptyFilesInPDF) {
		this.ignoreEmptyFilesInPDF = ignoreEmptyFilesInPDF;
	}
    
	/**
	 * @return the fdeFormatMode
	 */
	public int getFDEFormatMode() {
		return fdeFormatMode;
	}

	/**
	 * @param fdeFormatMode the fdeFormatMode to set
	 */
	public void setFDEFormatMode(int fdeFormatMode) {
		this.fdeFormatMode = fdeFormatMode;
	}
  
  private void readCreateErrorPages() {
      try {
          // The form ini value wins over the main properties, and only the exact text "1" means
          // true, so "true" gives false. If the key is missing there, the "Global"
          // CreateErrorPages property is used with default true. Any failure while reading the
          // form ini sets true.
          ItaProperties formProps = new ItaProperties(this.formIniFile);
          String stringProperty = formProps.getProperty(GLOBAL, "CreateErrorPages");
          if (stringProperty == null) {
              this.setCreateErrorPages(this.getBooleanProperty(GLOBAL, "CreateErrorPages", true));
          } else { 
          this.createErrorPages ="1".equals(stringProperty);
          }
      } catch (Exception e) {
          LOG.info("Invalid value for createErrorPages", e);
          this.createErrorPages = true;
      }
  }

	public boolean isUseThreadLocalPDFLib() {
		return useThreadLocalPDFLib;
	}
	public void setUseThreadLocalPDFLib(boolean useThreadLocalPDFLib){
		this.useThreadLocalPDFLib=useThreadLocalPDFLib;
	}

  public void readUseThreadLocalPDFLib() {
      try {
          // Same precedence as readCreateErrorPages but without the main-properties step: a
          // missing key or a failure gives false, and only "1" gives true.
          ItaProperties formProps = new ItaProperties(this.formIniFile);
          String stringProperty = formProps.getProperty(GLOBAL, "useThreadLocalPDFLib");
          if (stringProperty == null) {
          	this.useThreadLocalPDFLib = DEFAULT_USE_THREADLOCAL_PDFLIB;
          } else { 
          	this.useThreadLocalPDFLib ="1".equals(stringProperty);
          }
      } catch (Exception e) {
          LOG.info("Invalid value for useThreadLocalPDFLib", e);
          this.useThreadLocalPDFLib = DEFAULT_USE_THREADLOCAL_PDFLIB;
      }
  }

	/**
	 * @return the hitListHLColors
	 */
	public HighLightsColors getHitListHLColors() {
		return hitListHLColors;
	}

	public void readHLColors() {
      try {
          // The key's value, possibly null, goes straight to HighLightsColors; a failure while
          // opening the form ini is logged as a warning and also ends in HighLightsColors(null).
          ItaProperties formProps = new ItaProperties(this.formIniFile);
          String stringProperty = formProps.getProperty(GLOBAL, "HitListColors");
          hitListHLColors =	new HighLightsColors(stringProperty);          
      } catch (Exception e) {
          logger.warn("Can't read hitlistcolors:"+e);
          hitListHLColors =	new HighLightsColors(null);          
      }
  }
  
  
}
