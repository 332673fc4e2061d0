/*
 * Reads metadata settings from the "Global" section of the supplied properties at construction and
 * falls back to defaults for anything missing. The setters for the source class and the init
 * string replace null with a default and log the value they keep. The init default is built from
 * the server settings passed to the constructor. The user cache flag is parsed from text into a
 * boolean once and is only read afterwards.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

public class MetaDataConfig
{

    private final static String GLOBAL = "Global";
    public static final String DEFAULT_METADATA_DEFAULT_SOURCE_CLASS = "de.ralvilor.bluelineimpl.metadata.SWASeratioMetaDataSource";

    protected String metaDataDefaultSourceClass;
    protected String metaDataInit;
    private static final Log logger = BluelineUtils.getLog("blueline.config");
    protected SeratioConfig seratioConfig;
    protected String sysDBName;
    
    private boolean userCacheDisabled;
    private boolean filingEnvironmentCache;

    public MetaDataConfig(String sysDBName, SeratioConfig seratioConfig, IProperties props)
    {
        super();
        // Both fields must be assigned before setMetaDataInit runs below, because its default for
        // null is built from them.
        this.seratioConfig = seratioConfig;
        this.sysDBName = sysDBName;

        setMetaDataDefaultSourceClass(props.getProperty(GLOBAL, "MetaDataDefaultSourceClass"));
        setMetaDataInit(props.getProperty(GLOBAL, "MetaDataInit"));
        setUserCacheDisabled(props.getProperty(GLOBAL, "UserCacheDisabled"), false);
    }

    public String getMetaDataDefaultSourceClass()
    {
        return metaDataDefaultSourceClass;
    }

    public void setMetaDataDefaultSourceClass(String metaDataDefaultSourceClass)
    {
        if (metaDataDefaultSourceClass == null) {
            logger.info("metaDataDefaultSourceClass not set. Set default to:" + DEFAULT_METADATA_DEFAULT_SOURCE_CLASS);
            metaDataDefaultSourceClass = DEFAULT_METADATA_DEFAULT_SOURCE_CLASS;
        }
        logger.info("Set metaDataDefaultSourceClass to:" + metaDataDefaultSourceClass);

        this.metaDataDefaultSourceClass = metaDataDefaultSourceClass;
    }

    public String getMetaDataInit()
    {
        return metaDataInit;
    }

    public void setMetaDataInit(String metaDataInit)
    {
        // Default example: server name "host", port 1234 and sysDBName "SYS" give "host:1234:SYS".
        if (metaDataInit == null) {
            String defInit = seratioConfig.getServerName() + ":" + seratioConfig.getPort() + ":" + sysDBName;
            logger.info("metaDataInit not set. Set default to:" + defInit);
            metaDataInit = defInit;
        }
        logger.info("Set metaDataInit to:" + metaDataInit);
        this.metaDataInit = metaDataInit;
    }
    
    public boolean isUserCacheDisabled()
    {
        return userCacheDisabled;
    }

    public boolean isFilingEnvironmentCache()
    {
        return filingEnvironmentCache;
    }

    /**
     * Trims and lower-cases the text, then treats "1", "true" and "2" as true and every other
     * value as false; e.g. " TRUE " gives true, "yes" gives false, and a missing property gives
     * defaultValue.
     */
    private void setUserCacheDisabled(String userCacheDisabled, boolean defaultValue)
    {
        if (userCacheDisabled == null) {
            logger.info("userCacheDisabled not set. Set default to:" + defaultValue);
            this.userCacheDisabled = defaultValue;
        }
        else {
            logger.info("Set userCacheDisabled to:" + userCacheDisabled);
            String val = userCacheDisabled.trim().toLowerCase();
            this.userCacheDisabled = "1".equals(val) || "true".equals(val) || "2".equals(val);
        }
    }

}
