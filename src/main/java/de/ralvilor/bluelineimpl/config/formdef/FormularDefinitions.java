/*
 * Holds every form definition read from one configuration, plus the global PDF settings.
 * initFromBLFormIni first reads the Global section, which sets the default and text section names,
 * then builds a FormularDefinition for every other section. The FMTXT entry point builds
 * definitions for all sections without reading the Global section. Definitions are kept in a map
 * keyed by section name and served through the IXFormularDefinitions getters. A failure in one
 * section is logged, that section is skipped, and the remaining sections are still read.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.shared.archiv.filter.FileType4PDF;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormularDefinitions implements IXFormularDefinitions {
  private static final String SECTION_DEFAULT="section_default";
  private static final String SECTION_TXT="section_txt";

  protected String pdfLibSerialNumber = null;

  /**
   * Setzt die Version, die für die generierte pdf-Datei verwendet wird.
   */
  protected String pdfOutputVersion = null;

  protected boolean generateCommentPage = false;
  // 0 = retain, 1 = fitpage, 2 = fitwidth, 3 = fitheight, 4 = fitbbox
  protected int pdfOpenAction = 1;
  /**
   * The trimmed raw OpenAction value, kept so isPdfOpenActionConfigured can tell a recognised
   * value from the fallback.
   */
  private String pdfOpenActionString = null;
  protected File tmpDir = new File("./");
  protected FileType4PDF typeMap = new FileType4PDF(null, null);
  /**
   * Name of the section used as fallback for missing keys; it stays empty until parseGlobalSection
   * finds section_default.
   */
  protected String defaultFormID = "";
  protected String txtFormID = "";
  protected TxtFormularDefinition txtFormDef;

  private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter");

  /**
   * Keyed by section name exactly as enumerated, so getFormularDefinition lookups are
   * case-sensitive.
   */
  private Map<String, FormularDefinition> formularDefs = new HashMap<>();
  /**
   * Filled only by the FMTXT path, with the exception message of each section that failed.
   */
  protected Map<String, String> formularErrorMessages = new HashMap<>();

  public FormularDefinitions() {
  }

  public void initFromBLFormIni(InputStream in, File tmpDir) throws IOException {
    ItaProperties props = new ItaProperties(in);
    initFromBLFormIni(props, tmpDir);
  }

  public void initFromBLFormIni(ItaProperties props, File tmpDir) {
    this.tmpDir = tmpDir;
    // Global must be parsed first, because it sets defaultFormID and txtFormID;
    // parseBLFormularSections uses these both to skip those sections and as the fallback section.
    parseGlobalSection(props);
    parseBLFormularSections(props);
  }

  /**
   * Reads no Global section, so defaultFormID and txtFormID keep whatever values this instance
   * already has, which are empty strings on a fresh instance.
   */
  public void initFromFMTXTFormularSection(InputStream in, File formularDir)
    throws IOException{
	ItaProperties props = new ItaProperties(in);
    parseFMTXTFormularSection(props, formularDir);
  }

  /*
   * BluelineSection
   */
  protected void parseBLFormularSections(ItaProperties props) {
    FormularDefinition fd;
    Enumeration<String> enumeration = props.getSectionNames();
    while (enumeration.hasMoreElements()) {
      String sec = enumeration.nextElement();
      // Section names are compared ignoring case, so "GLOBAL" or a differently cased default
      // section is skipped as well.
      if (!sec.equalsIgnoreCase(txtFormID)
        && !sec.equalsIgnoreCase(defaultFormID)
        && !sec.equalsIgnoreCase(GLOBAL_SEC_NAME)) {
        fd = new FormularDefinition();
        try {
          fd.initFromBLFormIni(props, sec, defaultFormID);
          if (formularDefs.put(sec, fd) != null) {
            logger.error("Duplicate definition for section " + sec + ". Last wins.");
          }
        } catch (Exception e) {
            String msg = "Can't read Section:" + sec + ". Section ignored: ";
            // The stack trace is logged only when debug logging is on; otherwise only the
            // exception text is logged.
            if(logger.isDebugEnabled()) {
              logger.error(msg,e);
            } else {
              logger.error(msg+e);
            }
        }
      }
    }
  }

  public String getErrorMessage(String key) {
    return formularErrorMessages.get(key);
  }

  /*
   * FMTXT
   */
  protected void parseFMTXTFormularSection(ItaProperties props,  File formularDir) {
    FormularDefinition fd;
    Enumeration<String> enumeration = props.getSectionNames();
    while (enumeration.hasMoreElements()) {
      String sec = enumeration.nextElement();
      if (!sec.equalsIgnoreCase(txtFormID)
        && !sec.equalsIgnoreCase(defaultFormID)
        && !sec.equalsIgnoreCase(GLOBAL_SEC_NAME)) {
        fd = new FormularDefinition();
        try {
          fd.initFromFMTXT(props, sec, formularDir);
          if (formularDefs.put(sec, fd) != null) {
            logger.error("Duplicate definition for section " + sec + ". Last wins.");
          }
        } catch (Exception e) {
          // The message is kept so callers can ask getErrorMessage why a form is missing.
          formularErrorMessages.put(sec,e.getMessage());
          logger.error("Can't read Section:" + sec + ". Section ignored:"+e);
        }
      }
    }
  }

  /*
   * Global
   */
  public void parseGlobalSection(ItaProperties props) {
     String stmp = props.getProperty(GLOBAL_SEC_NAME,"SerialNumber");
    if (stmp != null) {
      pdfLibSerialNumber = stmp;
      logger.debug("Set PDFLibSerialNumber");
    } else {
      logger.debug("PDFLibSerialNumber is not set");
    }

    stmp = props.getProperty(GLOBAL_SEC_NAME, "PdfOutputVersion");
    if (stmp != null) {
      pdfOutputVersion = stmp;
      logger.debug("Set PdfOutputVersion:>" + pdfOutputVersion + "<");
    } else {
      logger.debug("PdfOutputVersion is not set");
    }

    generateCommentPage = getBooleanValue(props,GLOBAL_SEC_NAME,"GenerateCommentPage", false);
    logger.debug("GenerateCommentPage is set to:"+generateCommentPage);
    typeMap = new FileType4PDF(GLOBAL_SEC_NAME,props);
    logger.debug("FileTypeMap generated");

    // The default section must be known before the text section is read, because it is passed to
    // TxtFormularDefinition as the fallback.
    stmp = props.getProperty(GLOBAL_SEC_NAME, SECTION_DEFAULT);
    logger.debug("DefaultSection is:>" + stmp + "<");
    if (stmp!=null) {
      defaultFormID = stmp;
    }

    setOpenAction(props);

    stmp = props.getProperty(GLOBAL_SEC_NAME, SECTION_TXT);
    logger.debug("TxtSection is:>" + stmp + "<");
    if (stmp!=null) {
      txtFormID = stmp;
      txtFormDef = new TxtFormularDefinition();
      txtFormDef.initFromBLFormIni(props, txtFormID, defaultFormID);
    }

  }

  /**
   * Returns def for a missing or empty value. Otherwise it returns true only for exactly "1" or
   * "true" in any case; the value is not trimmed, so " 1" gives false.
   */
  protected boolean getBooleanValue(ItaProperties props,String sec,String key,boolean def) {
    String tmp = props.getProperty(sec,key);
    if (tmp == null || tmp.length() == 0) {
      return def;
    } else {
      return "1".equals(tmp) || "true".equalsIgnoreCase(tmp);
    }
  }

  /**
   * Maps the trimmed OpenAction word to a code: retain gives 0, fitwidth 2, fitheight 3 and
   * fitbbox 4. Fitpage, a missing value and any unknown word all give 1.
   */
  public void setOpenAction(ItaProperties props) {
    pdfOpenActionString = props.getProperty("Global" ,"OpenAction");
    if(pdfOpenActionString!=null) {
      pdfOpenActionString = pdfOpenActionString.trim();
    }
    if ("retain".equalsIgnoreCase(pdfOpenActionString)) {
      pdfOpenAction = 0;
    } else if ("fitwidth".equalsIgnoreCase(pdfOpenActionString)) {
      pdfOpenAction = 2;
    } else if ("fitheight".equalsIgnoreCase(pdfOpenActionString)) {
      pdfOpenAction = 3;
    } else if ("fitbbox".equalsIgnoreCase(pdfOpenActionString)) {
      pdfOpenAction = 4;
    } else {
      pdfOpenAction = 1;
    }
  }

  public IXFormularDefinition getFormularDefinition(String formID) {
    return formularDefs.get(formID);
  }

  public String getPdfLibSerialNumber() {
    return pdfLibSerialNumber;
  }

  public boolean isGenerateCommentPage() {
    return generateCommentPage;
  }

  public int getPdfOpenAction() {
    return pdfOpenAction;
  }

  public File getTmpDir() {
    return tmpDir;
  }

  public FileType4PDF getTypeMap() {
    return typeMap;
  }

  public TxtFormularDefinition getTxtFormDef() {
    return txtFormDef;
  }

  public String getPdfOutputVersion() {
    return pdfOutputVersion;
  }

  public void setPdfOutputVersion(String outputVersion) {
    this.pdfOutputVersion = outputVersion;
  }

  /**
   * True only when OpenAction holds one of the five recognised words, in any case, so callers can
   * tell an explicit fitpage from the fallback to 1.
   */
  public boolean isPdfOpenActionConfigured() {
    if (pdfOpenActionString != null) {
      return ("retain".equalsIgnoreCase(pdfOpenActionString) 
              || "fitwidth".equalsIgnoreCase(pdfOpenActionString) 
              || "fitheight".equalsIgnoreCase(pdfOpenActionString) 
              || "fitbbox".equalsIgnoreCase(pdfOpenActionString) 
              || "fitpage".equalsIgnoreCase(pdfOpenActionString));
    }
    return false;
  }
}
