package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.BlueLineException;

import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.util.Hashtable;

import org.apache.commons.logging.Log;

/**
 * Process-wide registry of configuration bundles keyed by server key. A null or unknown key
 * resolves to the default bundle.
 */
public class BLConfig 
{
  protected static Hashtable<String, ConfigurationBundle> bundels; 
  protected static ConfigurationBundle defaultBundle;  
  protected static LoggingConfig logging;
  private static final Log log = BluelineUtils.getLog("de.ralvilor.bluelineimpl.config.BLConfig");
  
  /**
   * Inits the configuration.
   * 
   * @param props the props
   * @return the string the identifier for current configuration
   */    
  static public String init(ItaProperties props)
  {
    // Logging is configured only from the props of the first call. Later calls leave it unchanged.
    if (logging == null)
      logging = new LoggingConfig(props);
    if (bundels == null)
      bundels = new Hashtable<String, ConfigurationBundle>();
    // A bundle whose key is already registered replaces the earlier entry.
    ConfigurationBundle bundle = new ConfigurationBundle(props);
    bundels.put(bundle.getServerKey(), bundle);
    // The first bundle registered stays the default. Later init calls never replace it.
    if (defaultBundle == null)
      defaultBundle = bundle;
    return bundle.getServerKey();
  }

  /**
   * Default init.
   */
  static protected void defaultInit()
  {
    // Built-in fallback for lookups made before any init call. A failure is only logged, so
    // defaultBundle can stay null and lookups then return null.
    try
    {
      ItaProperties props;
      props = new ItaProperties();
      props.setProperty("Global", "ArchivServerName", "seratio");
      props.setProperty("Global", "ArchivPort", "2000");
      props.setProperty("Global", "SeratioServerName", "seratio");
      props.setProperty("Global", "SeratioPort", "2005");
      props.setProperty("Global", "SysDBName", "SYSTEM");
      props.setProperty("Logging","LogLevel", "WARN");
      init(props);
    } catch (BlueLineException e)
    {
      log.error("Problem in defaultInit",e);
    }
  }

  /**
   * Gets the configurationBundle for the serverKey.  
   * 
   * @param serverKey Key of the configuration
   * @return default bundle, or bundle for key, or default bundle if bundel for key cant be found 
   */
  static public ConfigurationBundle getConfigurationBundle(String serverKey)
  {
    // Registers the built-in defaults on first use, so lookups work without an explicit init.
    if (defaultBundle == null)
      defaultInit();
    if ((serverKey == null))
      return defaultBundle;
    ConfigurationBundle bundle = bundels.get(serverKey);
    if (bundle != null)
      return bundle;
    // An unregistered key falls back to the default bundle rather than failing.
    return defaultBundle;
  }
  
  /**
   * static Access to the SeratioConfig.
   *
   * @param serverKey Key of the configuration
   * @return the seratio
   */
  static public SeratioConfig getSeratio(String serverKey)
  {
    // Every section accessor resolves through getConfigurationBundle, so null and unknown keys get
    // the default bundle's section.
    return getConfigurationBundle(serverKey).getSeratio();
  }
  
  /**
   * static Access to the ArchivConfig.
   *
   * @param serverKey Key of the configuration
   * @return the archiv
   */
  static public ArchivConfig getArchiv(String serverKey)
  {
    return getConfigurationBundle(serverKey).getArchiv();
  }
  
  /**
   * static Access to the ImagingServiceConfig.
   *
   * @param serverKey Key of the configuration
   * @return the imagingService
   */
  static public ImagingServiceConfig getImagingService(String serverKey)
  {
    return getConfigurationBundle(serverKey).getImagingService();
  }


  /**
   * static Access to the LoggingConfig.
   *
   * @return the LoggingConfig
   */
  static public LoggingConfig getLogging()
  {
    // Logging is null only while no init has run, so this also registers the default bundle.
    if (logging == null)
      defaultInit();
    return logging;
  }
  

  /**
   * static Access to the GlobalConfig.
   *
   * @param serverKey Key of the configuration
   * @return the global
   */
  static public GlobalConfig getGlobal(String serverKey)
  {
    return getConfigurationBundle(serverKey).getGlobal();
  }

  /**
   * static Access to the color configuration.
   *
   * @param serverKey Key of the configuration
   * @return the colors
   */
  static public ColorConfig getColors(String serverKey)
  {
	  return getConfigurationBundle(serverKey).getColors();
  }

  /**
   * static Access to the FontConfiguration.
   *
   * @param serverKey Key of the configuration
   * @return the FontConfiguration
   */
  static public FontConfig getFontConfig(String serverKey)
  {
	  return getConfigurationBundle(serverKey).getFontConfiguration();
  }
	  
  /**
   * static Access to the MetaDataConfig.
   *
   * @param serverKey Key of the configuration
   * @return the meta data
   */
  static public MetaDataConfig getMetaData(String serverKey)
  {
    return getConfigurationBundle(serverKey).getMetaData();
  }

  /**
   * static Access to the FilterConfiguration.
   *
   * @param serverKey Key of the configuration
   * @return the filter
   */
  static public FilterConfig getFilter(String serverKey)
  {
    return getConfigurationBundle(serverKey).getFilter();
  }

  /**
   * static Access to the OpenApiConfig.
   *
   * @param serverKey Key of the configuration
   * @return the openApi
   */
  static public OpenApiConfig getOpenApi(String serverKey)
  {
    return getConfigurationBundle(serverKey).getOpenApi();
  }

  /**
   * static Access to the TraceConfigConfiguration.
   *
   * @param serverKey Key of the configuration
   * @return the TraceConfig
   */
  static public TraceConfig getTrace(String serverKey)
  {
    return getConfigurationBundle(serverKey).getTrace();
  }
  
  /**
   * static Access to the SignatureConfig.
   *
   * @param serverKey Key of the configuration
   * @return the SignatureConfig
   */
  static public SignatureConfig getSignature(String serverKey)
  {
    return getConfigurationBundle(serverKey).getSignature();
  }

  /**
   * static Access to the ScriptingConfig.
   *
   * @param serverKey Key of the configuration
   * @return the ScriptingConfig
   */
  static public ScriptingConfig getScripting(String serverKey)
  {
    return getConfigurationBundle(serverKey).getScripting();
  }  
}
