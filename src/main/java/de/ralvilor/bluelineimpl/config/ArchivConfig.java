/*
 * Turns the key/value pairs of the "Global" section of an IProperties source into a typed settings
 * object for an archive client connection. The constructor reads each key, parses it as an int,
 * long, flag or fixed choice, logs what it chose and stores the result through the matching
 * setter. Server name, port and SSL go to setters inherited from ServerConfig. Flags are read in
 * three styles: only "1" is true, anything but "0" is true, or "1"/"true" in any case is true, so
 * the same text can mean different things for different keys. After construction the getters
 * return stored values, and apart from the two refresh-time parsers and the error-file check, the
 * setters store whatever they are given.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import java.io.File;

import org.apache.commons.logging.Log;

/**
 * The implicit no-argument ServerConfig constructor runs first, then the single IProperties
 * constructor fills every setting, so each instance is built from a properties source.
 */
public class ArchivConfig extends ServerConfig {

	/**
	 * Label of the section in the ini-file
	 */
	private static final String GLOBAL_SECTION = "Global";

	/**
	 * Default read time out in milliseconds
	 */
	public static final int DEFAULT_READ_TIMEOUT = 60000;

	/**
	 * Default value for linger time of a client server connection - This value means -1 second.
	 */
	public static final int DEFAULT_LINGER_TIME = -1000;

	/**
	 * Default value for max size of query with list of docids
	 */
	public static final int DEFAULT_MAX_SIZE_DOCID_QUERY = 40;

	/**
	 * @return the defaultHitLimit
	 */
	public int getDefaultHitLimit() {
		// Holds the parsed DefaultHitLimit key, or 0 when that key is missing or not an integer.
		return this.defaultHitLimit;
	}

	/**
	 * @param defaultHitLimit the defaultHitLimit to set
	 */
	public void setDefaultHitLimit(int defaultHitLimit) {
		// Stores the value as given with no range check; the constructor calls it once with either
		// the parsed key or DEFAULT_HIT_LIMIT.
		this.defaultHitLimit = defaultHitLimit;
	}

	/**
	 * Fallback server name, used only when neither ArchivServerName nor ArchiveServerName is
	 * present.
	 */
	protected static final String DEFAULT_SERVER = "seratio";

	/**
	 * Fallback port, used when the port key is missing or its text is not an integer.
	 */
	protected static final int DEFAULT_PORT = 2000;

	/**
	 * The flag defaults below apply only when a key is absent; a present key with unexpected text
	 * is not replaced by these but judged by that key's own parsing rule.
	 */
	protected static final boolean DEFAULT_VALUEDESCRIPTORTRANSFORMATION = true;
	protected static final boolean DEFAULT_ITA423ORAFIX = false;
	protected static final boolean DEFAULT_CLASSIC_ANNOTATIONS = false;
	protected static final String DEFAULT_CLASSIC_ANNOTATION_KEY = "T9700";
	/**
	 * A null default: setItaErrorMsgFile also falls back to this when the configured path is not a
	 * readable regular file.
	 */
	protected static final String DEFAULT_ITA_ERROR_MSG_FILE = null;
	protected static final int DEFAULT_MAXCONNECTIONS = 10;
	/**
	 * Private, unlike its neighbors; only the constructor's FileLimit fallback reads it.
	 */
	private static final long DEFAULT_FILE_LIMIT = 100000;
	/**
	 * Equals 5 * 1024 * 1024; used when MaxSizeBeforBufferRequest is missing or not a long.
	 */
	public static final long DEFAULT_MAX_SIZE_BEFORE_BUFFER_REQUEST = 5242880;
	public static final boolean DEFAULT_GENERIC_QUERY = false;
	public static final boolean DEFAULT_ETH_FIX = false;
	public static final boolean DEFAULT_FILEFDE_SFD_FIX = true;
	public static final boolean DEFAULT_SESSIONREG = true;
	public static final boolean DEFAULT_EXCEPTION_4_EMPTY_DESC = false;
	public static final int DEFAULT_MAX_DESC_LEN = 250;
	/**
	 * Used when DefaultHitLimit is missing or unparsable.
	 */
	public static final int DEFAULT_HIT_LIMIT = 0;
	public static final boolean DEFAULT_USE_ASSA = true;
	public static final boolean DEFAULT_EXCEPTION_FOR_UNKNOWN_CHAR = true;
	public static final boolean DEFAULT_EXCEPTION_FOR_EMPTY_PICTURE_BOX = false;
	public static final boolean DEFAULT_SQL_VALUE_ESCAPING = false;
	public static final boolean DEFAULT_ALLOW_NONFILE_FDE_ON_CSB = false;
	public static final boolean DEFAULT_ALLOW_FILE_FDE_ON_CSB = false;
	public static final boolean DEFAULT_AUTOMATIC_ROLE_SELECTION_AT_LOGIN = true;
	/**
	 * Used when OperatorFix is missing or not an integer.
	 */
	private static final int DEFAULT_OPERATOR_FIX = 1;
	public static final boolean DEFAULT_CHECK_RATING_ITEM_VALUE = true;
	/**
	 * Also used when OverwriteQueryEnd holds anything other than exactly "0", "1" or "2".
	 */
	public static final int DEFAULT_OVERWRITE_QUERY_END = 1;
	/**
	 * Also used when CheckMimeTypeBeforeCommit, after trimming, is not "0", "1" or "2".
	 */
	public static final int DEFAULT_CHECK_MIMETYPE_BEFORE_COMMIT = 0;

	/**
	 * These protected fields can be read directly by subclasses; the constructor still fills them
	 * through the setters.
	 */
	protected boolean valueDescriptorTransformation;
	protected boolean ita423ORAFix;
	protected boolean classicAnnotations;
	protected boolean genericQuery;
	protected String itaErrorMsgFile;
	protected int maxConnections;
	/**
	 * Filled from the key MaxSizeBeforBufferRequest with this exact spelling; the key text is
	 * matched exactly, so existing files are read only while the spelling stays as is.
	 */
	protected long maxSizeBeforBufferRequest;
	protected long fileLimit;
	protected String classicAnnotationKey;
	protected boolean ethFix;
	protected boolean fileFDESfdFix;
	/**
	 * Logger for the "blueline.config" category; the constructor reports each decision here, at
	 * warn for the server name fallback and mostly info elsewhere.
	 */
	private static final Log logger = BluelineUtils.getLog("blueline.config");
	protected boolean sessionreg;
	protected boolean exception4EmptyDesc;
	protected int maxDescLen;
	private int defaultHitLimit;
	protected boolean useASSA;
	/**
	 * Milliseconds; the constructor converts ArchiveReadTimeout from seconds, so 30 in the file
	 * becomes 30000 here.
	 */
	protected int readTimeOut;
	/**
	 * Parsed from MaxSizeDocIDQuery, else 40.
	 */
	private int maxSizeDocIDQuery;
	/**
	 * Milliseconds; ArchiveLingerTime is given in seconds, and the default -1000 corresponds to -1
	 * second.
	 */
	private int lingerTime;

	private int operatorFix;
	/**
	 * Raw UseCharset text with no default, so it keeps whatever the properties returned for that
	 * key.
	 */
	private String useCharset = null;
	/**
	 * Raw ApplicationIdentifier text, stored without a default or validation.
	 */
	private String applicationIdentifier = null;
	private boolean exceptionForUnknownChar;
	private boolean exceptionForEmptyPictureBox;
	/**
	 * Set true only when RBDToPastAllowed is exactly "1"; "true" or "1 " give false.
	 */
	private boolean RBDToPastAllowed = false;
	/**
	 * Raw strings from CheckSessionDatabase and CheckSessionDate, stored without parsing.
	 */
	private String checkSessionDatabase = null;
	private String checkSessionDate = null;
	/**
	 * Define if string values should be escaped for SQL
	 */
	private boolean sqlValueEscaping = false;
	/**
	 * Allow FDE's that have not the type file on CSB.
	 */
	private boolean allowNonFileFDEOnCSB = false;
	/**
	 * Allow FDE's that have the type file on CSB.
	 */
	private boolean allowFileFDEOnCSB = false;
	/**
	 * Allow archive overlays at open structs
	 */
	private boolean allowOverlaysInOpenStruct = false;
	/**
	 * Check the value of rating items
	 */
	private boolean checkRatingItemValue = true;
	/**
	 * Select the role automatically at login.
	 */
	private boolean automaticRoleSelectionAtLogin = true;
	/**
	 * Raw QueryHints and ClientVersionIdentifier text, stored without parsing or defaults.
	 */
	private String queryHints = null;
	private String clientVersionIdentifier = null;
	/**
	 * Use single instance information object cache at login.
	 */
	private boolean useSingleInstanceInformationObjectCacheAtLogin = true;
	/**
	 * Use the hit limit for static node queries.
	 */
	private boolean useHitLimitForStaticNodes =true;
	/**
	 * Database refresh time; 30000 if the configured value can't be parsed.
	 */
	private long databaseRefreshTime =30000;
	/**
	 * Replaced in the constructor through setMetaDataRefreshWaitInterval, which also uses 30000
	 * when the text is missing or unparsable.
	 */
	private long metaDataRefreshWaitInterval = 30000;
	/**
	 * Check the document before commit.
	 */
	private boolean checkDocumentBeforeCommit = true;
	/**
	 * <code>OverwriteQueryEnd</code> API switch, one of 0, 1 or 2.
	 */
	private int overwriteQueryEnd = DEFAULT_OVERWRITE_QUERY_END;
	/**
	 * Set from AvoidDocIDCheck; false when the key is absent.
	 */
	private boolean avoidDocIDCheck = false;
	/**
	 * Mime type check before commit, one of 0, 1 or 2.
	 */
	private int checkMimeTypeBeforeCommit = DEFAULT_CHECK_MIMETYPE_BEFORE_COMMIT;
	/**
	 * Avoid the dirty check at commit.
	 */
	private boolean avoidDirtyCheckInCommit = false;
	/**
	 * Check for double entries in the string matrix.
	 */
	private boolean checkDoubleStringMatrix = true;
	
	/**
	 * Use the document date without timestamp.
	 */
	private boolean useDocumentDateWithoutTimestamp = false;

	/**
	 * Each numeric block parses before it calls the setter, so malformed text never reaches a
	 * setter; instead the catch branch logs and stores the default. Integer.parseInt and
	 * Long.parseLong throw NumberFormatException for null as well as for bad text, so a missing
	 * key and a malformed one share one catch branch.
	 */
	public ArchivConfig(IProperties props) {
		// ArchivServerName wins; ArchiveServerName is read only when the first spelling is absent.
		String serverName = props.getProperty(GLOBAL_SECTION, "ArchivServerName");
		if (serverName == null) {
			serverName = props.getProperty(GLOBAL_SECTION, "ArchiveServerName");
		}
		// Only the server name fallback logs at warn level; the message names the default that is
		// stored.
		if (serverName == null) {
			logger.warn("ArchivServerName not set. Set default to:" + DEFAULT_SERVER);
			this.setServerName(DEFAULT_SERVER);
		} 
		else {
			logger.info("Set ArchivServerName to: >" + serverName + "<");
			this.setServerName(serverName);
		}

		// These string settings are passed on unparsed and have no fallback value.
		String s = props.getProperty(GLOBAL_SECTION, "UseCharset");
		this.setUseCharset(s);
		
		s = props.getProperty(GLOBAL_SECTION, "ApplicationIdentifier");
		this.setApplicationIdentifier(s);
		
		s = props.getProperty(GLOBAL_SECTION, "ClientVersionIdentifier");
		this.setClientVersionIdentifier(s);

		s = props.getProperty(GLOBAL_SECTION, "QueryHints");
		this.setQueryHints(s);
		
		s = props.getProperty(GLOBAL_SECTION,"CheckSessionDatabase");
		this.setCheckSessionDatabase(s);
		
		s = props.getProperty(GLOBAL_SECTION,"CheckSessionDate");
		this.setCheckSessionDate(s);
		
		// The key starts with a lowercase letter, unlike the other keys; the setter parses it and
		// uses 30000 when parsing fails.
		s=props.getProperty(GLOBAL_SECTION,"databaseRefreshTime");
		this.setDatabaseRefreshTime(s);
		
		// Parsed by the setter with the same parse-or-30000 rule.
		s=props.getProperty(GLOBAL_SECTION,"MetaDataRefreshWaitInterval");
		this.setMetaDataRefreshWaitInterval(s);
		
		// ArchivePort is tried only when ArchivPort is absent; an ArchivPort holding bad text does
		// not fall through to ArchivePort but lands on 2000. Surrounding spaces, as in " 2000",
		// also make parseInt fail.
		try {
			String sport = props.getProperty(GLOBAL_SECTION, "ArchivPort");
			if (sport == null) {
				sport = props.getProperty(GLOBAL_SECTION, "ArchivePort");
			}
			int port = Integer.parseInt(sport);
			logger.info("Set ArchivPort to: >" + port + "<");
			this.setPort(port);
		} catch (NumberFormatException e) {
			logger.warn("ArchivPort not set or not correct. Set default to:" + DEFAULT_PORT);
			this.setPort(DEFAULT_PORT);
		}

		try {
			int maxConn = Integer.parseInt(props.getProperty(GLOBAL_SECTION,
					"MaxConnections"));
			logger.info("Set MaxConnections to: >" + maxConn + "<");
			// No range check follows the parse, so 0 or a negative count is stored as given.
			this.setMaxConnections(maxConn);
		} catch (NumberFormatException e) {
			logger.info("MaxConnections not set or not correct. Set default to:"
					+ DEFAULT_MAXCONNECTIONS);
			this.setMaxConnections(DEFAULT_MAXCONNECTIONS);
		}

		try {
			int maxDescLen = Integer.parseInt(props.getProperty(GLOBAL_SECTION, "MaxDescLen"));
			logger.info("Set MaxDescLen to: >" + maxDescLen + "<");
			this.setMaxDescLen(maxDescLen);
		} catch (NumberFormatException e) {
			logger.info("MaxDescLen not set or not correct. Set default to:" + DEFAULT_MAX_DESC_LEN);
			this.setMaxDescLen(DEFAULT_MAX_DESC_LEN);
		}

		try {
			int defaultHitLimit = Integer.parseInt(props.getProperty(GLOBAL_SECTION, "DefaultHitLimit"));
			logger.info("Set DefaultHitLimit to: >" + defaultHitLimit + "<");
			this.setDefaultHitLimit(defaultHitLimit);
		} catch (NumberFormatException e) {
			logger.info("DefaultHitLimit not set or not correct. Set default to:" + DEFAULT_HIT_LIMIT);
			this.setDefaultHitLimit(DEFAULT_HIT_LIMIT);
		}

		try {
			// The file value is in seconds: "45" is stored as 45000. Inputs above 2147483 exceed
			// int range after the multiplication by 1000 and wrap.
			int readTimeOut = Integer.parseInt(props.getProperty(GLOBAL_SECTION, "ArchiveReadTimeout"));
			logger.info("Set ArchiveReadTimeout to: >" + readTimeOut + "<");
			this.setReadTimeOut(readTimeOut * 1000);
		} catch (NumberFormatException e) {
			// The log shows the default in seconds, 60, while the stored value is 60000.
			logger.info("ArchiveReadTimeout not set or not correct. Set default to:" + DEFAULT_READ_TIMEOUT / 1000);
			this.setReadTimeOut(DEFAULT_READ_TIMEOUT);
		}

		try {
			int lingerTime = Integer.parseInt(props.getProperty(GLOBAL_SECTION, "ArchiveLingerTime"));
			logger.info("Set ArchiveLingerTime to: >" + lingerTime + "<");
			// Seconds to milliseconds, as for the read timeout: "2" becomes 2000, and "-1" gives
			// -1000, the same as the default.
			this.setLingerTime(lingerTime * 1000);
		} catch (NumberFormatException e) {
			logger.info("ArchiveLingerTime not set or not correct. Set default to:" + DEFAULT_LINGER_TIME / 1000);
			// Logged as -1, the default divided by 1000.
			this.setLingerTime(DEFAULT_LINGER_TIME);
		}

		try {
			// Any integer is accepted; only missing or non-numeric text falls back to 1.
			int operatorFix = Integer.parseInt(props.getProperty(GLOBAL_SECTION, "OperatorFix"));
			logger.info("Set OperatorFix to: >" + operatorFix + "<");
			this.setOperatorFix(operatorFix);
		} catch (NumberFormatException e) {
			logger.info("OperatorFix not set or not correct. Set default to:" + DEFAULT_OPERATOR_FIX);
			this.setOperatorFix(DEFAULT_OPERATOR_FIX);
		}

		try {
			int maxSizeDocIDQuery = Integer.parseInt(props.getProperty(GLOBAL_SECTION, "MaxSizeDocIDQuery"));
			logger.info("Set MaxSizeDocIDQuery to: >" + maxSizeDocIDQuery + "<");
			this.setMaxSizeDocIDQuery(maxSizeDocIDQuery);
		} catch (NumberFormatException e) {
			logger.info("MaxSizeDocIDQuery not set or not correct. Set default to:" + DEFAULT_MAX_SIZE_DOCID_QUERY);
			this.setMaxSizeDocIDQuery(DEFAULT_MAX_SIZE_DOCID_QUERY);
		}

		try {
			// Parsed as long, so values beyond int range are kept.
			long maxSize = Long
					.parseLong(props.getProperty(GLOBAL_SECTION,
							"MaxSizeBeforBufferRequest"));
			logger.info("Set MaxSizeBeforBufferRequest to: >" + maxSize + "<");
			this.setMaxSizeBeforBufferRequest(maxSize);
		} catch (NumberFormatException e) {
			logger.info("MaxSizeBeforBufferRequest not set or not correct. Set default to:" + DEFAULT_MAX_SIZE_BEFORE_BUFFER_REQUEST);
			this.setMaxSizeBeforBufferRequest(DEFAULT_MAX_SIZE_BEFORE_BUFFER_REQUEST);
		}

		try {
			// Also parsed as long; non-numeric or missing text gives 100000.
			long maxSize = Long.parseLong(props.getProperty(GLOBAL_SECTION, "FileLimit"));
			logger.info("Set FileLimit to: >" + maxSize + "<");
			this.setFileLimit(maxSize);
		} catch (NumberFormatException e) {
			logger.info("FileLimit not set or not correct. Set default to:" + DEFAULT_FILE_LIMIT);
			this.setFileLimit(DEFAULT_FILE_LIMIT);
		}
		// Anything except "0" (case-insensitive) turns this on, so "false" or "no" both give true.
		String stmp = props.getProperty(GLOBAL_SECTION,
				"ValueDescriptorTransformation");
		if(stmp == null) {
			logger.info("ValueDescriptorTransformation not set. Set default to : " + DEFAULT_VALUEDESCRIPTORTRANSFORMATION);
			this.setValueDescriptorTransformation(DEFAULT_VALUEDESCRIPTORTRANSFORMATION);
		} else {
			boolean btmp = ! "0".equalsIgnoreCase(stmp);
			logger.info("Set ValueDescriptorTransformation to: " + btmp);
			this.setValueDescriptorTransformation(btmp);
		}

		stmp = props.getProperty(GLOBAL_SECTION, "GenericQuery");
		if(stmp == null) {
			logger.info("GenericQuery not set. Set default to : " + DEFAULT_GENERIC_QUERY);
			this.setGenericQuery(DEFAULT_GENERIC_QUERY);
		} else {
			// Only "1" gives true here; "true" or "yes" give false. The following keys up to
			// SessionReg use the same rule.
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set GenericQuery to: " + btmp);			
			this.setGenericQuery(btmp);
		}
		stmp = props.getProperty(GLOBAL_SECTION, "Ita423ORAFix");
		if (stmp == null) {
			logger.info("Ita423ORAFix not set. Set default to : " + DEFAULT_ITA423ORAFIX);
			this.setIta423ORAFix(DEFAULT_ITA423ORAFIX);
		} else {
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set Ita423ORAFix to: " + btmp);
			this.setIta423ORAFix(btmp);
		}
		
		// The default is true, but once the key is present only "1" keeps it on, so the text
		// "true" switches it off.
		stmp = props.getProperty(GLOBAL_SECTION, "FileFDEShortFormatDescFix");
		if (stmp == null) {
			logger.info("FileFDEShortFormatDescFix not set. Set default to : " + DEFAULT_FILEFDE_SFD_FIX);
			this.setFileFDESfdFix(DEFAULT_FILEFDE_SFD_FIX);
		} else {
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set FileFDEShortFormatDescFix to: " + btmp);
			this.setFileFDESfdFix(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "ClassicAnnotations");
		if (stmp==null) {
			logger.info("ClassicAnnotations not set. Set default to : " + DEFAULT_CLASSIC_ANNOTATIONS);
			this.setClassicAnnotations(DEFAULT_CLASSIC_ANNOTATIONS);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set ClassicAnnotations to: "+ btmp);		
			this.setClassicAnnotations(btmp);
		}
		stmp = props.getProperty(GLOBAL_SECTION, "EthFix");
		if (stmp==null) {
			logger.info("EthFix not set. Set default to : " + DEFAULT_ETH_FIX);
			this.setEthFix(DEFAULT_ETH_FIX);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set EthFix to: "+ btmp);		
			this.setEthFix(btmp);
		}

		
		// Same trap as above: the default is true, yet "true" in the file yields false.
		stmp = props.getProperty(GLOBAL_SECTION, "SessionReg");
		if (stmp==null) {
			logger.info("SessionReg not set. Set default to : " + DEFAULT_SESSIONREG);
			this.setSessionreg(DEFAULT_SESSIONREG);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set SessionReg to: "+ btmp);		
			this.setSessionreg(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "UseASSA");
		if (stmp==null) {
			logger.info("UseASSA not set. Set default to : " + DEFAULT_USE_ASSA);
			this.setUseASSA(DEFAULT_USE_ASSA);
		} else{
			// Uses the not-"0" rule, so any present text other than "0" keeps it enabled.
			boolean btmp = ! "0".equalsIgnoreCase(stmp);
			logger.info("Set UseASSA to: "+ btmp);		
			this.setUseASSA(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "ExceptionForUnknownChar");
		if (stmp==null) {
			logger.info("ExceptionForUnknownChar not set. Set default to : " + DEFAULT_EXCEPTION_FOR_UNKNOWN_CHAR);
			this.setExceptionForUnknownChar(DEFAULT_EXCEPTION_FOR_UNKNOWN_CHAR);
		} else{
			boolean btmp = ! "0".equalsIgnoreCase(stmp);
			logger.info("Set ExceptionForUnknownChar to: "+ btmp);		
			this.setExceptionForUnknownChar(btmp);
		}
		
		// The default is false, but any present value other than "0" turns it on, for example "no"
		// gives true.
		stmp = props.getProperty(GLOBAL_SECTION, "ExceptionForEmptyPictureBox");
		if (stmp==null) {
			logger.info("ExceptionForEmptyPictureBox not set. Set default to : " + DEFAULT_EXCEPTION_FOR_EMPTY_PICTURE_BOX);
			this.setExceptionForEmptyPictureBox(DEFAULT_EXCEPTION_FOR_EMPTY_PICTURE_BOX);
		} else{
			boolean btmp = ! "0".equalsIgnoreCase(stmp);
			logger.info("Set ExceptionForEmptyPictureBox to: "+ btmp);		
			this.setExceptionForEmptyPictureBox(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "SQLValueEscaping");
		if (stmp==null) {
			logger.info("SQLValueEscaping not set. Set default to : " + DEFAULT_SQL_VALUE_ESCAPING);
			this.setSQLValueEscaping(DEFAULT_SQL_VALUE_ESCAPING);
		} else{
			// Only "1" enables value escaping; any other present text disables it.
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set SQLValueEscaping to: "+ btmp);		
			this.setSQLValueEscaping(btmp);
		}
		
		// From here most flags accept "1" or "true" in any case; when the key is absent the value
		// is stored without a log line.
		stmp = props.getProperty(GLOBAL_SECTION, "AllowOverlaysInOpenStruct");
		if (stmp==null) {
			setAllowOverlaysInOpenStruct(false);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set AllowOverlaysInOpenStruct to: "+ btmp);		
			setAllowOverlaysInOpenStruct(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "UseSingleInstanceInformationObjectCacheAtLogin");
		if (stmp==null) {
			// When the key is absent the constructor stores false, replacing the true given in the
			// field declaration.
			setUseSingleInstanceInformationObjectCacheAtLogin(false);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set UseSingleInstanceInformationObjectCacheAtLogin to: "+ btmp);		
			setUseSingleInstanceInformationObjectCacheAtLogin(btmp);
		}

		stmp = props.getProperty(GLOBAL_SECTION, "UseHitLimitForStaticNodes");
		if (stmp==null) {
			// When the key is absent this stays true; "0" or "no" turn it off.
			setUseHitLimitForStaticNodes(true);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set UseHitLimitForStaticNodes to: "+ btmp);		
			setUseHitLimitForStaticNodes(btmp);
		}

		stmp = props.getProperty(GLOBAL_SECTION, "AllowNonFileFDEOnCSB");
		if (stmp==null) {
			setAllowNonFileFDEOnCSB(DEFAULT_ALLOW_NONFILE_FDE_ON_CSB);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set AllowNonFileFDEOnCSB to: "+ btmp);		
			setAllowNonFileFDEOnCSB(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "AllowFileFDEOnCSB");
		if (stmp==null) {
			setAllowFileFDEOnCSB(DEFAULT_ALLOW_FILE_FDE_ON_CSB);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set AllowFileFDEOnCSB to: "+ btmp);		
			setAllowFileFDEOnCSB(btmp);
		}
		stmp = props.getProperty(GLOBAL_SECTION, "AutomaticRoleSelectionAtLogin");
		if (stmp==null) {
			setAutomaticRoleSelectionAtLogin(DEFAULT_AUTOMATIC_ROLE_SELECTION_AT_LOGIN);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set AutomaticRoleSelectionAtLogin to: "+ btmp);		
			setAutomaticRoleSelectionAtLogin(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "CheckDocumentBeforeCommit");
		if (stmp==null) {
			// Absent key means true; once the key exists, only "1" or "true" keep the check on.
			setCheckDocumentBeforeCommit(true);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set CheckDocumentBeforeCommit to: "+ btmp);		
			setCheckDocumentBeforeCommit(btmp);
		}
		
		// Only this key is trimmed before matching, so " 2 " becomes 2. The trimmed text is logged
		// before it is checked, so an invalid "5" is logged as "5" and then followed by a line
		// showing the default 0.
		stmp = props.getProperty(GLOBAL_SECTION, "CheckMimeTypeBeforeCommit");
		if (stmp==null) {
			setCheckMimeTypeBeforeCommit(DEFAULT_CHECK_MIMETYPE_BEFORE_COMMIT);
		} else{
			stmp = stmp.trim();
			logger.info("Set CheckMimeTypeBeforeCommit to: "+ stmp);		
			// contentEquals compares the exact characters; the three branches map the digits to
			// their int values without calling parseInt.
			if ("0".contentEquals(stmp)) {
				setCheckMimeTypeBeforeCommit(0);
			}
			else
				if ("1".contentEquals(stmp)) {
					setCheckMimeTypeBeforeCommit(1);
				}
				else
					if ("2".contentEquals(stmp)) {
						setCheckMimeTypeBeforeCommit(2);
					}
					else{
						setCheckMimeTypeBeforeCommit(DEFAULT_CHECK_MIMETYPE_BEFORE_COMMIT);
						logger.info("Use CheckMimeTypeBeforeCommit to: "+ DEFAULT_CHECK_MIMETYPE_BEFORE_COMMIT);		
					}
		}
		
		// The key is named ExceptionIsEmptyDesc and feeds exception4EmptyDesc; only "1" enables
		// it.
		stmp = props.getProperty(GLOBAL_SECTION, "ExceptionIsEmptyDesc");
		if (stmp == null) {
			logger.info("ExceptionIsEmptyDesc not set. Set default to : " + DEFAULT_EXCEPTION_4_EMPTY_DESC);
			this.setException4EmptyDesc(DEFAULT_EXCEPTION_4_EMPTY_DESC);
		} else {
			boolean btmp = "1".equalsIgnoreCase(stmp);
			logger.info("Set ExceptionIsEmptyDesc to: " + btmp);
			this.setException4EmptyDesc(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "CheckRatingItemValue");
		if (stmp==null) {
			// Absent means true; "false" or "0" turn the rating value check off.
			setCheckRatingItemValue(true);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set CheckRatingItemValue to: "+ btmp);		
			setCheckRatingItemValue(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "UseDocumentDateWithoutTimestamp");
		if (stmp==null) {
			// Absent means false; "1" or "true" switch it on.
			setUseDocumentDateWithoutTimestamp(false);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set UseDocumentDateWithoutTimestamp to: "+ btmp);		
			setUseDocumentDateWithoutTimestamp(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "AvoidDirtyCheckInCommit");
		if (stmp==null) {
			// Absent means false; "1" or "true" skip the dirty check.
			setAvoidDirtyCheckInCommit(false);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set AvoidDirtyCheckInCommit to: "+ btmp);		
			setAvoidDirtyCheckInCommit(btmp);
		}
		
		stmp = props.getProperty(GLOBAL_SECTION, "CheckDoubleStringMatrix");
		if (stmp==null) {
			// Absent means true, matching the field's declared value.
			setCheckDoubleStringMatrix(true);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set CheckDoubleStringMatrix to: "+ btmp);		
			setCheckDoubleStringMatrix(btmp);
		}

		stmp = props.getProperty(GLOBAL_SECTION, "OverwriteQueryEnd");
		if (stmp==null) {
			setOverwriteQueryEnd(DEFAULT_OVERWRITE_QUERY_END);
		} else{
			// Exact match without trimming, so " 1" is invalid and yields the default 1. The
			// parseInt in the else branch cannot throw because the text is one of three single
			// digits.
			if (!(stmp.equals("1") || stmp.equals("0") || stmp.equals("2"))) {
				logger.info("OverwriteQueryEnd contains invalid value " + stmp + ". Set OverwriteQueryEnd to: " + DEFAULT_OVERWRITE_QUERY_END);
				setOverwriteQueryEnd(DEFAULT_OVERWRITE_QUERY_END);				
			}
			else{
				logger.info("Set OverwriteQueryEnd to: "+ stmp);
				setOverwriteQueryEnd(Integer.parseInt(stmp));
			}
		}

		stmp = props.getProperty(GLOBAL_SECTION, "AvoidDocIDCheck");
		if (stmp==null) {
			// Absent means false; "1" or "true" in any case enable it.
			setAvoidDocIDCheck(false);
		} else{
			boolean btmp = "1".equalsIgnoreCase(stmp) || "true".equalsIgnoreCase(stmp);
			logger.info("Set AvoidDocIDCheck to: "+ btmp);		
			setAvoidDocIDCheck(btmp);
		}

		// Any present text is used verbatim as the key; only an absent entry gives T9700.
		stmp =props.getProperty(GLOBAL_SECTION, "ClassicAnnotationKey");
		if (stmp == null) {
			logger.info("ClassicAnnotationKey not set. Set default to : " + DEFAULT_CLASSIC_ANNOTATION_KEY);
			this.setClassicAnnotationKey(DEFAULT_CLASSIC_ANNOTATION_KEY);
		} else {
			logger.info("Set ClassicAnnotationKey to: " + stmp);
			this.setClassicAnnotationKey(stmp);
		}

		// The setter checks the path on disk and may replace it with null.
		this.setItaErrorMsgFile(props.getProperty(GLOBAL_SECTION, "ItaErrorMsgFile"));
		// Only an exact "1" enables SSL; "true" and "1 " do not. setUseSSL and isUseSSL come from
		// ServerConfig.
		this.setUseSSL("1".equals(props.getProperty(GLOBAL_SECTION, "useSSL4Archiv")));
		// Same exact-"1" rule as the SSL switch.
		this.setRBDToPastAllowed("1".equals(props.getProperty(GLOBAL_SECTION, "RBDToPastAllowed")));

		// Reads back the inherited flag just stored, only to log that SSL is on.
		if (this.isUseSSL()) {
			logger.info("Use SSL is activated for archiv");
		}
	}

	/**
	 * @return Returns the sessionreg.
	 */
	public boolean isSessionreg() {
		// True unless SessionReg is present with text other than "1".
		return this.sessionreg;
	}

	/**
	 * @param sessionreg The sessionreg to set.
	 */
	public void setSessionreg(boolean sessionreg) {
		this.sessionreg = sessionreg;
	}

	/**
	 * @return Returns the valueDescriptorTransformation.
	 */
	public boolean isValueDescriptorTransformation() {
		// True unless ValueDescriptorTransformation is exactly "0" in any case.
		return this.valueDescriptorTransformation;
	}

	/**
	 * @param valueDescriptorTransformation The valueDescriptorTransformation to set.
	 */
	public void setValueDescriptorTransformation(boolean valueDescriptorTransformation) {
		this.valueDescriptorTransformation = valueDescriptorTransformation;
	}

	public boolean isIta423ORAFix() {
		// True only when Ita423ORAFix was exactly "1" in any case.
		return this.ita423ORAFix;
	}

	/**
	 * @param ita423ORAFix The ita423ORAFix to set.
	 */
	public void setIta423ORAFix(boolean ita423ORAFix) {
		this.ita423ORAFix = ita423ORAFix;
	}

	/**
	 * @return Returns the classicAnnotations.
	 */
	public boolean isClassicAnnotations() {
		return this.classicAnnotations;
	}

	/**
	 * @param classicAnnotations The classicAnnotations to set.
	 */
	public void setClassicAnnotations(boolean classicAnnotations) {
		this.classicAnnotations = classicAnnotations;
	}

	public String getItaErrorMsgFile() {
		// Either null or a path that passed the readable-file check in the setter at the time it
		// was set.
		return this.itaErrorMsgFile;
	}

	/**
	 * @param itaErrorMsgFile The itaErrorMsgFile to set.
	 */
	public void setItaErrorMsgFile(String itaErrorMsgFile) {
		// The path is stored first and then checked: null stays null with a log line, and a path
		// that is missing, a directory or unreadable is replaced by DEFAULT_ITA_ERROR_MSG_FILE.
		// The check runs against the filesystem at call time, so a file created later is picked up
		// only if the setter is called again.
		this.itaErrorMsgFile = itaErrorMsgFile;
		if (this.itaErrorMsgFile == null) {
			logger.info("ItaErrorMsgFile not set. Set default to : " + DEFAULT_ITA_ERROR_MSG_FILE);
		} else {
			// File.isFile is false for directories and non-existent paths, and canRead is false
			// without read permission; either leads to the fallback.
			File f = new File(this.itaErrorMsgFile);
			if (!f.isFile() || !f.canRead()) {
				logger.info("Can't read ItaErrorMsgFile " + this.itaErrorMsgFile + ". Set default to : " + DEFAULT_ITA_ERROR_MSG_FILE);
				this.itaErrorMsgFile = DEFAULT_ITA_ERROR_MSG_FILE;
			}
		}
	}

	/**
	 * @return Returns the maxConnections.
	 */
	public int getMaxConnections() {
		// Parsed MaxConnections or 10; the value is not range-checked.
		return this.maxConnections;
	}

	/**
	 * @param maxConnections The maxConnections to set.
	 */
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	/**
	 * @return Returns the maxSizeBeforBufferRequest.
	 */
	public long getMaxSizeBeforBufferRequest() {
		// From MaxSizeBeforBufferRequest, or 5242880 when missing or unparsable.
		return this.maxSizeBeforBufferRequest;
	}

	/**
	 * @param maxSizeBeforBufferRequest The maxSizeBeforBufferRequest to set.
	 */
	public void setMaxSizeBeforBufferRequest(long maxSizeBeforBufferRequest) {
		this.maxSizeBeforBufferRequest = maxSizeBeforBufferRequest;
	}

	/**
	 * @return Returns the fileLimit.
	 */
	public long getFileLimit() {
		// From FileLimit, or 100000 when missing or unparsable.
		return this.fileLimit;
	}

	/**
	 * @param fileLimit The fileLimit to set.
	 */
	public void setFileLimit(long fileLimit) {
		this.fileLimit = fileLimit;
	}

	public String getClassicAnnotationKey() {
		// The configured ClassicAnnotationKey text, or T9700 when the key is absent.
		return this.classicAnnotationKey;
	}

	/**
	 * @param classicAnnotationKey The classicAnnotationKey to set.
	 */
	public void setClassicAnnotationKey(String classicAnnotationKey) {
		this.classicAnnotationKey = classicAnnotationKey;
	}

	/**
	 * @return Returns the genericQuery.
	 */
	public boolean isGenericQuery() {
		return this.genericQuery;
	}

	/**
	 * @param genericQuery The genericQuery to set.
	 */
	public void setGenericQuery(boolean genericQuery) {
		this.genericQuery = genericQuery;
	}

	/**
	 * @return Returns the ethFix.
	 */
	public boolean isEthFix() {
		return this.ethFix;
	}

	/**
	 * @param ethFix The ethFix to set.
	 */
	public void setEthFix(boolean ethFix) {
		this.ethFix = ethFix;
	}

	/**
	 * @return Returns the fileFDESfdFix.
	 */
	public boolean isFileFDESfdFix() {
		return this.fileFDESfdFix;
	}

	/**
	 * @param fileFDESfdFix The fileFDESfdFix to set.
	 */
	public void setFileFDESfdFix(boolean fileFDESfdFix) {
		this.fileFDESfdFix = fileFDESfdFix;
	}

	public boolean isException4EmptyDesc() {
		return this.exception4EmptyDesc;
	}

	/**
	 * @param exception4EmptyDesc The exception4EmptyDesc to set.
	 */
	public void setException4EmptyDesc(boolean exception4EmptyDesc) {
		this.exception4EmptyDesc = exception4EmptyDesc;
	}

	/**
	 * @return Returns the maxDescLen.
	 */
	public int getMaxDescLen() {
		// From MaxDescLen, or 250 when missing or unparsable.
		return this.maxDescLen;
	}

	/**
	 * @param maxDescLen The maxDescLen to set.
	 */
	public void setMaxDescLen(int maxDescLen) {
		this.maxDescLen = maxDescLen;
	}

	/**
	 * @return Returns the useASSA.
	 */
	public boolean isUseASSA() {
		// True unless UseASSA is exactly "0".
		return this.useASSA;
	}

	/**
	 * @param useASSA The useASSA to set.
	 */
	public void setUseASSA(boolean useASSA) {
		this.useASSA = useASSA;
	}

	/**
	 * @return Returns the exceptionForUnknownChar.
	 */
	public boolean isExceptionForUnknownChar() {
		return this.exceptionForUnknownChar;
	}

	/**
	 * @param exceptionForUnknownChar The exceptionForUnknownChar to set.
	 */
	public void setExceptionForUnknownChar(boolean exceptionForUnknownChar) {
		this.exceptionForUnknownChar = exceptionForUnknownChar;
	}

	/**
	 * @return Returns the exceptionForEmptyPictureBox.
	 */
	public boolean isExceptionForEmptyPictureBox() {
		return this.exceptionForEmptyPictureBox;
	}

	/**
	 * @param exceptionForEmptyPictureBox The exceptionForEmptyPictureBox to set.
	 */
	public void setExceptionForEmptyPictureBox(boolean exceptionForEmptyPictureBox) {
		this.exceptionForEmptyPictureBox = exceptionForEmptyPictureBox;
	}

	/**
	 * @return Returns the SQLValueEscaping.
	 */
	public boolean isSQLValueEscaping() {
		// Backed by the sqlValueEscaping field, set from the SQLValueEscaping key.
		return this.sqlValueEscaping;
	}

	/**
	 * @param SQLValueEscaping The SQLValueEscaping to set.
	 */
	public void setSQLValueEscaping(boolean SQLValueEscaping) {
		this.sqlValueEscaping = SQLValueEscaping;
	}

	/**
	 * @return Returns the allowNonFileFDEOnCSB.
	 */
	public boolean isAllowNonFileFDEOnCSB() {
		return this.allowNonFileFDEOnCSB;
	}

	/**
	 * @param allowNonFileFDEOnCSB The allowNonFileFDEOnCSB to set.
	 */
	public void setAllowNonFileFDEOnCSB(boolean allowNonFileFDEOnCSB) {
		this.allowNonFileFDEOnCSB = allowNonFileFDEOnCSB;
	}

	/**
	 * @return Returns the allowFileFDEOnCSB.
	 */
	public boolean isAllowFileFDEOnCSB() {
		return this.allowFileFDEOnCSB;
	}

	/**
	 * @param allowFileFDEOnCSB The allowFileFDEOnCSB to set.
	 */
	public void setAllowFileFDEOnCSB(boolean allowFileFDEOnCSB) {
		this.allowFileFDEOnCSB = allowFileFDEOnCSB;
	}

	/**
	 * @return the automaticRoleSelectionAtLogin
	 */
	public boolean isAutomaticRoleSelectionAtLogin() {
		// True when the key is absent; otherwise true only for "1" or "true".
		return this.automaticRoleSelectionAtLogin;
	}

	/**
	 * @param automaticRoleSelectionAtLogin the automaticRoleSelectionAtLogin to set
	 */
	public void setAutomaticRoleSelectionAtLogin(boolean automaticRoleSelectionAtLogin) {
		this.automaticRoleSelectionAtLogin = automaticRoleSelectionAtLogin;
	}

	/**
	 * @return the checkDocumentBeforeCommit
	 */
	public boolean isCheckDocumentBeforeCommit() {
		return this.checkDocumentBeforeCommit;
	}

	/**
	 * @param checkDocumentBeforeCommit the checkDocumentBeforeCommit to set
	 */
	public void setCheckDocumentBeforeCommit(boolean checkDocumentBeforeCommit) {
		this.checkDocumentBeforeCommit = checkDocumentBeforeCommit;
	}
	/**
	 * @return the checkMimeTypeBeforeCommit
	 */
	public int getCheckMimeTypeBeforeCommit() {
		// One of 0, 1 or 2 after construction.
		return this.checkMimeTypeBeforeCommit;
	}

	/**
	 * @param checkMimeTypeBeforeCommit the checkMimeTypeBeforeCommit to set
	 */
	public void setCheckMimeTypeBeforeCommit(int checkMimeTypeBeforeCommit) {
		// Accepts any int; only the constructor limits the input to 0, 1 or 2.
		this.checkMimeTypeBeforeCommit = checkMimeTypeBeforeCommit;
	}

	/**
	 * @return Returns the readTimeOut.
	 */
	public int getReadTimeOut() {
		// Milliseconds, already multiplied by 1000 in the constructor.
		return this.readTimeOut;
	}

	/**
	 * @param archiveReadTimeOut The readTimeOut to set.
	 */
	public void setReadTimeOut(int archiveReadTimeOut) {
		// Expects milliseconds, not the seconds used in the properties file.
		this.readTimeOut = archiveReadTimeOut;
	}

	/**
	 * @return Returns the maxSizeDocIDQuery.
	 */
	public int getMaxSizeDocIDQuery() {
		// From MaxSizeDocIDQuery, or 40 when missing or unparsable.
		return this.maxSizeDocIDQuery;
	}

	/**
	 * @param maxSizeDocIDQuery The maxSizeDocIDQuery to set.
	 */
	public void setMaxSizeDocIDQuery(int maxSizeDocIDQuery) {
		this.maxSizeDocIDQuery = maxSizeDocIDQuery;
	}
	/**
	 *
	 * @see ArchivConfig#getUseCharset()
	 * @param useCharset The useCharset to set.
	 */
	public void setUseCharset(String useCharset) {
		// No check is made; the constructor passes the raw key text here.
		this.useCharset = useCharset;
	}

	public String getApplicationIdentifier() { return this.applicationIdentifier; }

	/**
	 * @param applicationIdentifier The applicationIdentifier to set.
	 */
	public void setApplicationIdentifier(String applicationIdentifier) { this.applicationIdentifier = applicationIdentifier; }
	public String getClientVersionIdentifier() {
		return this.clientVersionIdentifier;
	}

	/**
	 * @param clientVersionName The ClientVersionIdentifier to set.
	 */
	public void setClientVersionIdentifier(String clientVersionName) { this.clientVersionIdentifier = clientVersionName; }
	/**
	 * @return Returns the useCharset.
	 */
	public String getUseCharset() {
		
		return this.useCharset;
	}
	public String getQueryHints() {
		return this.queryHints;
	}

	/**
	 * @param queryHints The queryHints to set.
	 */
	public void setQueryHints(String queryHints) { this.queryHints = queryHints; };
	
	/**
	 * @return the rBDToPastAllowed
	 */
	public boolean isRBDToPastAllowed() {
		// True only for an exact "1" in the RBDToPastAllowed key.
		return this.RBDToPastAllowed;
	}
	/**
	 * @param toPastAllowed the rBDToPastAllowed to set
	 */
	public void setRBDToPastAllowed(boolean toPastAllowed) {
		this.RBDToPastAllowed = toPastAllowed;
	}
	
	/**
	 * @return the lingerTime
	 */
	public int getLingerTime() {
		// Milliseconds; negative when the default -1000 was used.
		return this.lingerTime;
	}
	/**
	 * @param lingerTime the lingerTime to set
	 */
	public void setLingerTime(int lingerTime) {
		// Takes milliseconds; the constructor supplies the file value times 1000.
		this.lingerTime = lingerTime;
	}
	/**
	 * @return the operatorFix
	 */
	public int getOperatorFix() {
		// From OperatorFix, or 1 when missing or unparsable; any int is stored.
		return this.operatorFix;
	}
	/**
	 * @param operatorFix the operatorFix to set
	 */
	public void setOperatorFix(int operatorFix) {
		this.operatorFix = operatorFix;
	}
	
	public String getCheckSessionDatabase() {
		// The raw CheckSessionDatabase text, unparsed.
		return this.checkSessionDatabase;
	}
	
	public String getCheckSessionDate() {
		return this.checkSessionDate;
	}
	/**
	 * The parameter is named checkDatabase, but the value goes to checkSessionDate.
	 */
	public void setCheckSessionDate(String checkDatabase) {
		this.checkSessionDate = checkDatabase;
	}
	
	public void setCheckSessionDatabase(String checkDatabase) {
		this.checkSessionDatabase = checkDatabase;
	}
	/**
	 * @return the checkRatingItemValue
	 */
	public boolean isCheckRatingItemValue() {
		return this.checkRatingItemValue;
	}
	/**
	 * @param checkRatingItemValue the checkRatingItemValue to set
	 */
	public void setCheckRatingItemValue(boolean checkRatingItemValue) {
		this.checkRatingItemValue = checkRatingItemValue;
	}
	/**
	 * @return the overwriteQueryEnd
	 */
	public int getOverwriteQueryEnd() {
		// One of 0, 1 or 2 when set by the constructor; the setter accepts any int.
		return this.overwriteQueryEnd;
	}
	/**
	 * @param overwriteQueryEnd the overwriteQueryEnd to set
	 */
	public void setOverwriteQueryEnd(int overwriteQueryEnd) {
		this.overwriteQueryEnd = overwriteQueryEnd;
	}
	/**
	 * @return the avoidDocIDCheck
	 */
	public boolean isAvoidDocIDCheck() {
		return this.avoidDocIDCheck;
	}
	/**
	 * @param avoidDocIDCheck the avoidDocIDCheck to set
	 */
	public void setAvoidDocIDCheck(boolean avoidDocIDCheck) {
		this.avoidDocIDCheck = avoidDocIDCheck;
	}
	/**
	 * Parses the text as a decimal long; any exception, including the NumberFormatException for
	 * null or "abc", gives 30000. "15000" is stored as 15000, and "0" or negative values are
	 * stored as given.
	 */
	public void setDatabaseRefreshTime(String time){
		// The initial 0 is always overwritten, either by the parsed value or by 30000.
		long lTime = 0;
		try{
			lTime = Long.parseLong(time);
		}
		catch (Exception e) {
			lTime=30000;
		}

		this.databaseRefreshTime = lTime;
	}
	/**
	 * The parsed refresh time, or 30000 after a failed parse.
	 */
	public long getDatabaseRefreshTime(){
		return this.databaseRefreshTime;
	}
	/**
	 * @return the allowOverlaysInOpenStruct
	 */
	public boolean isAllowOverlaysInOpenStruct() {
		return this.allowOverlaysInOpenStruct;
	}
	/**
	 * @param allowOverlaysInOpenStruct the allowOverlaysInOpenStruct to set
	 */
	public void setAllowOverlaysInOpenStruct(boolean allowOverlaysInOpenStruct) {
		this.allowOverlaysInOpenStruct = allowOverlaysInOpenStruct;
	}
	/**
	 * @return the useSingleInstanceInformationObjectCacheAtLogin
	 */
	public boolean isUseSingleInstanceInformationObjectCacheAtLogin() {
		// Reflects the constructor's value: false when the key was absent.
		return this.useSingleInstanceInformationObjectCacheAtLogin;
	}
	/**
	 * @param useSingleInstanceInformationObjectCacheAtLogin the useSingleInstanceInformationObjectCacheAtLogin to set
	 */
	public void setUseSingleInstanceInformationObjectCacheAtLogin(
			boolean useSingleInstanceInformationObjectCacheAtLogin) {
		this.useSingleInstanceInformationObjectCacheAtLogin = useSingleInstanceInformationObjectCacheAtLogin;
	}
	/**
	 * @return the useHitLimitForStaticNodes
	 */
	public boolean isUseHitLimitForStaticNodes() {
		return this.useHitLimitForStaticNodes;
	}
	/**
	 * @param useHitLimitForStaticNodes the useHitLimitForStaticNodes to set
	 */
	public void setUseHitLimitForStaticNodes(boolean useHitLimitForStaticNodes) {
		this.useHitLimitForStaticNodes = useHitLimitForStaticNodes;
	}

	/**
	 * @return the metaDataRefreshWaitInterval
	 */
	public long getMetaDataRefreshWaitInterval() {
		// The parsed wait interval, or 30000 after a failed parse.
		return this.metaDataRefreshWaitInterval;
	}
	/**
	 * @param time - the metaDataRefreshWaitInterval to set
	 */
	public void setMetaDataRefreshWaitInterval(String time) {
		// Same parse rule as setDatabaseRefreshTime: null or non-numeric text gives 30000, while
		// "5000" gives 5000.
		long lTime = 0;
		try{
			lTime = Long.parseLong(time);
		}
		catch (Exception e) {
			lTime=30000;
		}
		this.metaDataRefreshWaitInterval = lTime;
	}
	/**
	 * @return the useDocumentDateWithoutTimestamp
	 */
	public boolean isUseDocumentDateWithoutTimestamp() {
		return this.useDocumentDateWithoutTimestamp;
	}
	/**
	 * @param useDocumentDateWithoutTimestamp the useDocumentDateWithoutTimestamp to set
	 */
	public void setUseDocumentDateWithoutTimestamp(
			boolean useDocumentDateWithoutTimestamp) {
		this.useDocumentDateWithoutTimestamp = useDocumentDateWithoutTimestamp;
	}
	/**
	 * Set from AvoidDirtyCheckInCommit; false when that key is absent.
	 */
	public boolean isAvoidDirtyCheckInCommit() {
		return this.avoidDirtyCheckInCommit;
	}
	
	public void setAvoidDirtyCheckInCommit(boolean avoidDirtyCheckInCommit) {
		this.avoidDirtyCheckInCommit = avoidDirtyCheckInCommit;
	}
	/**
	 * @return the checkDoubleStringMatrix
	 */	
	public boolean isCheckDoubleStringMatrix() {
		// True when CheckDoubleStringMatrix is absent, or when it is "1" or "true" in any case.
		return this.checkDoubleStringMatrix;
	}
	/**
	 * @param checkDoubleStringMatrix the checkDoubleStringMatrix to set
	 */
	public void setCheckDoubleStringMatrix(boolean checkDoubleStringMatrix) {
		this.checkDoubleStringMatrix = checkDoubleStringMatrix;
	}
	
}
