/*
 * Reads export settings from the Global section: flags for the extended filter, invalid-image
 * errors, annotation text wrapping, images in stamps and a fixed page size in millimetres, plus
 * PDF and TIFF sub-configurations. It also builds the form configuration, from the file named by
 * FormIniFile or else from empty properties, and seeds the form definitions from that
 * configuration's form properties, using TmpDir as directory. When the extended filter is on and
 * FMTXTINI names a readable file, the definitions are extended from it. Failures while loading
 * these files are logged rather than thrown.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IProperties;

import de.ralvilor.bluelineimpl.config.formdef.FormularDefinitions;
import de.ralvilor.bluelineimpl.config.formdef.IXFormularDefinitions;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * The Class ExportFilterConfig.
 */
public class ExportFilterConfig extends ItaPropsConfig {
	private static final String GLOBAL_SECTION = "Global";
	private PDFExportFilterConfig pdfFilter;
	private TiffExportFilterConfig tiffFilter;
	private IFormularConfig formularConfig;
	private IXFormularDefinitions formDefs;
	private final static Log LOGGER = BluelineUtils.getLog("blueline.config.filter");
	private boolean useXFilter = false;
	private boolean invalidImageError = true;
	private boolean wrapTextInAnnotations = false;
	private boolean useDefinedPageSize = false;
	private boolean ignoreImagesInStamps = false;
	/**
	 * Defaults are A4 portrait; the constructor writes the same values again when the keys are
	 * absent.
	 */
	private int definedPageSizeWidthMM = 210;
	private int definedPageSizeHeightMM = 297;
	static private String invalidImageErrorKey = "InvalidImageError";
	/**
	 * The Constructor.
	 *
	 * @param props the props
	 */
	public ExportFilterConfig(IProperties props) {
		super(props);
		pdfFilter = new PDFExportFilterConfig(props);
		tiffFilter = new TiffExportFilterConfig(props);
		String formFile = props.getProperty(GLOBAL_SECTION,"FormIniFile");
		String tempDir =props.getProperty(GLOBAL_SECTION,"TmpDir");
		String fmTXTini = props.getProperty(GLOBAL_SECTION,"FMTXTINI");
		// UseXFilter defaults to true here, unlike the field initializer, and this value decides
		// below whether FMTXTINI is read at all.
		useXFilter = getBooleanProperty(GLOBAL_SECTION, "UseXFilter", true);
		ignoreImagesInStamps = getBooleanProperty(GLOBAL_SECTION, "IgnoreImagesInStamps",false);
		wrapTextInAnnotations = getBooleanProperty(GLOBAL_SECTION, "WrapTextInAnnotations", false);
		useDefinedPageSize = getBooleanProperty(GLOBAL_SECTION, "UseDefinedPageSize", false);
		definedPageSizeWidthMM = getIntProperty(GLOBAL_SECTION, "DefinedPageSizeWidthMM", 210);
		definedPageSizeHeightMM = getIntProperty(GLOBAL_SECTION, "DefinedPageSizeHeightMM", 297);
		LOGGER.info("UseXFilter is set to:"+useXFilter);
		invalidImageError = getBooleanProperty(GLOBAL_SECTION, invalidImageErrorKey, true);
		if ( formFile != null)
		{
		  try
		  {
		    formularConfig = new ItaPropsFormularConfig(new File(formFile));
		  } catch (BlueLineException e)
		  {
		    // An empty configuration takes the failed file's place, so formularConfig is not left
		    // null and the cast to ItaPropsFormularConfig below still applies.
		    LOGGER.error("Can't init formulardefinition:", e);
		    formularConfig = new ItaPropsFormularConfig(new ItaProperties());
		  }
	    // Created before the try, so getXFormularDefinitions returns an object even when seeding
	    // from the form ini throws.
	    formDefs = new FormularDefinitions();
      try
      {
  	    // A missing TmpDir falls back to the current working directory.
  	    if (tempDir == null)
          tempDir = "./";
        File tmpDir = new File(tempDir);
        ((FormularDefinitions) formDefs).initFromBLFormIni(((ItaPropsFormularConfig) formularConfig).getBLFormProps(),tmpDir);
      } catch (FormularDefinitionException e)
      {
        LOGGER.error("Can't init xformulardefinition:", e);
      }
      // FMTXTINI is read only with the extended filter on, after the form-ini seeding, with the
      // file's parent directory passed alongside the stream.
      if (useXFilter && (fmTXTini!=null))
      {
        File fmTXT = new File(fmTXTini);
        // A missing path, a directory or an unreadable file is logged and skipped without opening
        // a stream.
        if (fmTXT.isFile() && fmTXT.canRead())
        {
          // Try-with-resources closes the stream whether parsing succeeds or throws.
          try (BufferedInputStream fmTXTStream = new BufferedInputStream(new FileInputStream(fmTXT)))
          {
            ((FormularDefinitions) formDefs).initFromFMTXTFormularSection(fmTXTStream,fmTXT.getParentFile());
          } catch (IOException e)
          {
            LOGGER.error("Can't read fmtxtini:"+fmTXT.getAbsolutePath(),e);  
          } catch (FormularDefinitionException e)
          {
            LOGGER.error("Can't init fmtxtformulardefinition:", e);
          }
        }
        else
        {
          LOGGER.error("Can't read fmtxtini:"+fmTXT.getAbsolutePath());
        }
      }
		}
		else
		{
		  // Without FormIniFile the definitions are still seeded, from an empty configuration, so
		  // both getters return objects in this branch too.
		  formularConfig = new ItaPropsFormularConfig(new ItaProperties());
      try
      {
        formDefs = new FormularDefinitions();
        if (tempDir == null)
          tempDir = "./";
        File tmpDir = new File(tempDir);
        ((FormularDefinitions) formDefs).initFromBLFormIni(((ItaPropsFormularConfig) formularConfig).getBLFormProps(),tmpDir);
      } catch (FormularDefinitionException e)
      {
        LOGGER.error("Can't init xformulardefinition:", e);
      }
		}
	}

	/**
	 * Access to PDF filter configuration.
	 *
	 * @return the pdf filter configuration
	 */
	public PDFExportFilterConfig getPdfFilter() {
		return pdfFilter;
	}

	/**
	 * Access to Tiff filter configuration.
	 *
	 * @return the tiff filter configuration
	 */
	public TiffExportFilterConfig getTiffFilter() {
		return tiffFilter;
	}

	  /**
   * Gets the formDefinitions.
   *
   * @return the formDefinitions
   */
  public IXFormularDefinitions getXFormularDefinitions()
  {
    return formDefs;
  }

  /**
   * Gets the formularConfig.
   *
   * @return the formularConfig
   */
  public IFormularConfig getFormularConfig()
  {
    return formularConfig;
  }

  public boolean isUseXFilter() {
    return useXFilter;
  }

  public boolean isThrowErrorForInvalidImage()
  {
    return invalidImageError;
  }

  /**
   * Changing the flag after construction only affects callers of isUseXFilter; the FMTXTINI
   * definitions were already loaded or skipped.
   */
  public void setUseXFilter(boolean useXFilter) {
    this.useXFilter = useXFilter;
  }

  public boolean isWrapTextInAnnotations() {
    return wrapTextInAnnotations;
  }

  public boolean isIgnoreImagesInStamps() {
    return ignoreImagesInStamps;
  }

  public boolean isUseDefinedPageSize() {
    return useDefinedPageSize;
  }

  public int getDefinedPageSizeWidthMM() {
    return definedPageSizeWidthMM;
  }

  public int getDefinedPageSizeHeightMM() {
    return definedPageSizeHeightMM;
  }

  /**
   * Stored without range checks, so zero or negative sizes are kept as given.
   */
  public void setDefinedPageSizeWidthMM(int definedPageSizeWidthMM) {
    this.definedPageSizeWidthMM = definedPageSizeWidthMM;
  }

  public void setDefinedPageSizeHeightMM(int definedPageSizeHeightMM) {
    this.definedPageSizeHeightMM = definedPageSizeHeightMM;
  }

  public void setUseDefinedPageSize(boolean useDefinedPageSize) {
    this.useDefinedPageSize = useDefinedPageSize;
  }
}
