package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

/**
 * Holds every section config for one server, all built from one property set. The server key
 * identifies the bundle inside BLConfig.
 */
public class ConfigurationBundle 
{
  protected SeratioConfig seratio;
  protected ArchivConfig archiv;
  protected ImagingServiceConfig imagingService;
  protected GlobalConfig global;
  protected MetaDataConfig metaData;
  protected FilterConfig filter;
  protected OpenApiConfig openApi;
  protected ScriptingConfig scripting;
  protected TraceConfig trace;
  protected SignatureConfig signature;
  private ColorConfig colors;
  private FontConfig fontConfig;
  protected String serverKey;    
  private static final Log  log = BluelineUtils.getLog("de.ralvilor.bluelineimpl.config.ConfigurationBundle");  

  /**
   * Each section reads the same props. An exception from any constructor aborts the whole bundle,
   * so BLConfig.init then registers nothing.
   */
  public ConfigurationBundle( IProperties props )
  {     
    log.trace("Read GlobalConfig");
    // Order matters here. Global and seratio must exist before MetaDataConfig, which takes the
    // system database name and the seratio config.
    global      = new GlobalConfig(props);
    log.trace("Read SeratioConfig");
    seratio     = new SeratioConfig(props);
    log.trace("Read ArchivConfig");
    // Archiv must be read before the key, which is derived from its server name, port and
    // application identifier.
    archiv      = new ArchivConfig(props);
    log.trace("Create ServerKey");
    serverKey   = createKey(archiv.getServerName(), archiv.getPort(), archiv.getApplicationIdentifier());
    log.trace("Read MetaDataConfig");
    metaData = new MetaDataConfig( global.getSysDBName(), seratio, props );
    log.trace("Read FilterConfig");
    filter = new FilterConfig( props );
    log.trace("Read OpenApiConfig");
    openApi = new OpenApiConfig(props);
    log.trace("Read ScriptingConfig");
    scripting = new ScriptingConfig(props);
    log.trace("Read TraceConfig");
    trace = new TraceConfig(props);
    log.trace("Read SignatureConfig");
    signature = new SignatureConfig(props);
    log.trace("Read ColorConfig");
    colors = new ColorConfig(props);
    log.trace("Read FontConfig");
    fontConfig = new FontConfig(props);
    log.trace("Read ImagingServiceConfig");
    imagingService = new ImagingServiceConfig(props);
    log.trace("ConfigurationBundle initialized");
  }
  
  public String getServerKey()
  {
    return serverKey;
  }
  
  /**
   * Creates the key string.
   *
   * @param archivServerName Name of the server
   * @param archivServerPort Port of the server
   * @param applicationIdentifier the application identifier
   * @return the key
   */
  static public String createKey(String archivServerName, int archivServerPort, String applicationIdentifier) 
  {
    // ("srv", 2000, "app") gives "srv_2000_app". A null, empty or blank identifier gives
    // "srv_2000". A non-blank identifier is appended untrimmed. A null server name becomes "null"
    // through string concatenation.
    if ((applicationIdentifier != null) && (applicationIdentifier.trim().length()>0))
      return ( archivServerName + "_" + archivServerPort + "_" + applicationIdentifier );
    else
      return ( archivServerName + "_" + archivServerPort );
  }

  /**
   * Access to the SeratioConfig.
   *
   * @return the seratio
   */
  public SeratioConfig getSeratio()
  {
    return seratio;
  }

  /**
   * Access to the ArchivConfig.
   *
   * @return the archiv
   */
  public ArchivConfig getArchiv()
  {
    return archiv;
  }

  /**
   * Access to the ImagingServiceConfig.
   *
   * @return the imagingService
   */
  public ImagingServiceConfig getImagingService() {
	return imagingService;
  }

  /**
   * Access to the GlobalConfig.
   *
   * @return the global
   */
  public GlobalConfig getGlobal()
  {
    return global;
  }
  /**
   * Access to the MetaDataConfig.
   *
   * @return the meta data
   */
  public MetaDataConfig getMetaData()
  {
    return metaData;
  }
  /**
   * Access to the FilterConfiguration.
   *
   * @return the filter
   */
  public FilterConfig getFilter()
  {
    return filter;
  }
  /**
   * Access to the OpenApiConfig.
   *
   * @return the openApi
   */
  public OpenApiConfig getOpenApi()
  {
    return openApi;
  }
  
  /**
   * Access to the ScriptingConfig.
   *
   * @return the scripting
   */
  public ScriptingConfig getScripting()
  {
    return scripting;
  }

  /**
   * Access to the TraceConfig.
   *
   * @return the Trace
   */
  public TraceConfig getTrace()
  {
    return trace;
  }

  /**
   * Access to the SignatureConfig.
   *
   * @return the Signature
   */
  public SignatureConfig getSignature() 
  {
    return signature;
  }
 
  /**
   * Access to the color configuration.
   *
   * @return the colors
   */
  public ColorConfig getColors()
  {
    return colors;
  }

  /**
   * Access to the FontConfiguration.
   *
   * @return the FontConfiguration
   */
  public FontConfig getFontConfiguration()
  {
    return fontConfig;
  }

}
