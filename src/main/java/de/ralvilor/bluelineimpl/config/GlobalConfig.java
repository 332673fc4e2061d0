/*
 * Reads the "Global" section of an IProperties source once, at construction, into typed settings
 * with fallbacks, and copies the "SystemProperties" section into JVM system properties. Each
 * setter that the constructor calls applies its own default rule. A missing charset, database name
 * or temp directory gets a constant, the flags are decided by comparing against "1" or "0", and
 * the font path is split into an array.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.util.Enumeration;

import org.apache.commons.logging.Log;

public class GlobalConfig {
	
	private static final Log log = BluelineUtils.getLog("blueline.config");
	
	private static final String GLOBAL_SECTION = "Global";
	public static final String DEFAULT_SYSDBNAME = "SYSTEM";
	public static final String DEFAULT_TMPDIR = "./";
	public static final String DEFAULT_SYSTEM_PROPS_SECTION = "SystemProperties";
	
	public static final String DEFAULT_CHARSET_OEM850 = "IBM850";
	public static final String DEFAULT_CHARSET_OEM852 = "IBM852";
	public static final String DEFAULT_CHARSET_ANSI1250 = "windows-1250";
	public static final String DEFAULT_CHARSET_ANSI1252 = "windows-1252";
	public static final String DEFAULT_CHARSET_CI = "ISO-8859-1";
	
	protected String sysDBName;
	protected String tmpDir;
	
	private String charsetOEM850;
	private String charsetOEM852;
	private String charsetANSI1250;
	private String charsetANSI1252;
    private String charsetCI;

    /**
     * The constructor always calls the three flag setters, which overwrite these initial values,
     * so the effective defaults come from the setters' comparisons.
     */
    private boolean deleteOrderAllowed=false;
    private boolean pdfInspectionAllowed=true;
    private boolean fetchCheckOutInfoAfterQuery=true;
    
    /**
     * Stays -1 when TaskScheduleNearFuture is missing, because setTaskSchedule assigns only a
     * present value.
     */
    private int taskSchedule=-1;
    
    /**
     * Null only until construction finishes; setFontPath always assigns an array, which is empty
     * when no path is configured.
     */
    private String[] fontPath=null;

   
    private String pdfDefaultAuthor;
    private String pdfDefaultProducer;
    private String pdfDefaultCreator;
    private String pdfDefaultTitle;
	
	
	public GlobalConfig(IProperties props) {
		this.setSysDBName(props.getProperty(GLOBAL_SECTION, "SysDBName"));
		this.setTmpDir(props.getProperty(GLOBAL_SECTION, "TmpDir"));
		this.setCharsetANSI1250(props.getProperty(GLOBAL_SECTION, "Charset_ANSI1250"));
		this.setCharsetANSI1252(props.getProperty(GLOBAL_SECTION, "Charset_ANSI1252"));
		this.setCharsetOEM850(props.getProperty(GLOBAL_SECTION, "Charset_OEM850"));
		this.setCharsetOEM852(props.getProperty(GLOBAL_SECTION, "Charset_OEM852"));
		this.setCharsetCI(props.getProperty(GLOBAL_SECTION, "Charset_CI"));
		setDeleteOrderAllowed(props.getProperty(GLOBAL_SECTION, "DeleteOrderAllowed"));
		setPDFInspectionAllowed(props.getProperty(GLOBAL_SECTION, "PDFInspectionAllowed"));
		setFetchCheckOutInfoAfterQuery(props.getProperty(GLOBAL_SECTION, "FetchCheckOutInfoAfterQuery"));
		// Runs during construction, so the listed system properties are in place before the
		// constructor returns.
		setSystemProperties(props);
		// A present but non-numeric value makes Integer.parseInt throw NumberFormatException out
		// of the constructor.
		setTaskSchedule(props.getProperty(GLOBAL_SECTION, "TaskScheduleNearFuture"));
		setFontPath(props.getProperty(GLOBAL_SECTION, "FontPath"));
		setPdfDefaultAuthor(props.getProperty(GLOBAL_SECTION, "PdfDefaultAuthor"));
		setPdfDefaultCreator(props.getProperty(GLOBAL_SECTION, "PdfDefaultCreator"));
		setPdfDefaultProducer(props.getProperty(GLOBAL_SECTION, "PdfDefaultProducer"));
		setPdfDefaultTitle(props.getProperty(GLOBAL_SECTION, "PdfDefaultTitle"));
	}
	
	
	// Build FontPath
	private void setFontPath(String fontPath) {
		// Two passes over the split: the first counts the non-blank entries so the array is sized
		// exactly, and the second stores them trimmed. Example: "a; ;b;" splits to ["a", " ", "b"]
		// (split drops the trailing empty entry), counts 2 and yields {"a", "b"}.
		if(fontPath!=null && fontPath.trim().length()!=0) {
			String[] path=fontPath.split(";");
			int count=0;
			for(String dir:path) {
				if(dir!=null && dir.trim().length()>0)
					count++;
			}
			this.fontPath=new String[count];
			int i=0;
			for(String dir:path) {
				if(dir!=null && dir.trim().length()>0) {
					this.fontPath[i++]=dir.trim();
				}
			}
					
		}
		else {
			// Null or blank input gives an empty array rather than null.
			this.fontPath=new String[0];
		}
	}

	public String[] getFontPath() { return fontPath; }

	public String getSysDBName() {
		return sysDBName;
	}
	public void setSysDBName(String sysDBName) {
		// Null falls back to "SYSTEM" with a warning; any other value, including an empty string,
		// is kept as given.
		if(sysDBName==null) {
			log.warn("SysDBName not set. Set default to:"+DEFAULT_SYSDBNAME);
			sysDBName=DEFAULT_SYSDBNAME;
		}
		else{
			log.info("Set SysDBName to: >"+sysDBName+"<");
		}
		this.sysDBName = sysDBName;
	}
	public String getTmpDir() {
		return tmpDir;
	}
	/**
	 * Order of resolution: null uses "./"; an existing writable directory is kept; otherwise
	 * mkdirs is tried and the path is kept if it succeeds; failing that, "./" is used. An existing
	 * but unwritable directory, or a path naming a regular file, makes mkdirs return false and so
	 * also falls back.
	 */
	public void setTmpDir(String tmpDir) {
		if(tmpDir==null) {
			log.info("TmpDir not set. Set default to:"+DEFAULT_TMPDIR);
			tmpDir=DEFAULT_TMPDIR;
		}
		else{
			File dir=new File(tmpDir);
			if(dir.isDirectory() && dir.canWrite()){
				log.info("Set TmpDir to: >"+tmpDir+"<");
			}
			else{
				if(dir.mkdirs()){
					log.debug("TmpDir created: "+tmpDir);
				}
				else
				{
					log.warn("Can't create or write TmpDir >"+tmpDir+"<. Set default to:"+DEFAULT_TMPDIR);
					tmpDir=DEFAULT_TMPDIR;
				}
			}
		}
		this.tmpDir = tmpDir;
	}

	/**
	 * Each name in the SystemProperties section is copied to the JVM only when System.getProperty
	 * returns null, so values already set on the JVM are kept. Any exception ends the loop with a
	 * warning, and the names after it are not applied.
	 */
	public void setSystemProperties(IProperties props)
	{
		String name, value;
		
		try
		{
			Enumeration<String> list;
			
			list = props.getPropertyNames(DEFAULT_SYSTEM_PROPS_SECTION);
			
			if(list != null)
			{
				while(list.hasMoreElements())
				{
					name = list.nextElement();
					
					value = System.getProperty(name);
					
					if(value == null)
					{
						value = props.getProperty(DEFAULT_SYSTEM_PROPS_SECTION, name);
						
						log.debug("Set property >"+name+"< to value >"+value+"<.");
						System.setProperty(name, value);
					}
					else
					{
						log.debug("Property >"+name+"< is already set to >"+value+"<. Leave it unchanged");
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.warn("Can't set SystemProperties:", ex);
		}
	}
	
	public String getCharsetANSI1250() {
		return charsetANSI1250;
	}
	
	/**
	 * Null selects the default charset name; the value is not checked against available charsets
	 * here.
	 */
	public void setCharsetANSI1250(String charsetANSI1250) {
		if(charsetANSI1250!=null)
			this.charsetANSI1250 = charsetANSI1250;
		else
			this.charsetANSI1250 = DEFAULT_CHARSET_ANSI1250;
	}
	
	public String getCharsetANSI1252() {
		return charsetANSI1252;
	}
	
	public void setCharsetANSI1252(String charsetANSI1252) {
		if(charsetANSI1252!=null)
			this.charsetANSI1252 = charsetANSI1252;
		else
			this.charsetANSI1252 = DEFAULT_CHARSET_ANSI1252;
	}
	
	public String getCharsetCI()
    {
        return charsetCI;
    }

    public void setCharsetCI(String charsetCI)
    {
    	if(charsetCI!=null)
    		this.charsetCI = charsetCI;
    	else
    		this.charsetCI = DEFAULT_CHARSET_CI;
    }
	
	public String getCharsetOEM850() {
		return charsetOEM850;
	}
	
	public void setCharsetOEM850(String charsetOEM850) {
		if(charsetOEM850!=null)
			this.charsetOEM850 = charsetOEM850;
		else
			this.charsetOEM850 = DEFAULT_CHARSET_OEM850;
	}
	
	public String getCharsetOEM852() {
		return charsetOEM852;
	}
	
	
	public boolean isDeleteOrderAllowed() {
		return deleteOrderAllowed;
	}

	/**
	 * Only the exact string "1" enables this; a missing key, "true" or "yes" all give false.
	 */
	private void setDeleteOrderAllowed(String attribute) {
			this.deleteOrderAllowed = "1".equals(attribute);
	}
	
	public boolean isPDFInspectionAllowed() {
		return pdfInspectionAllowed;
	}

	/**
	 * The opposite rule to setDeleteOrderAllowed: only "0" disables, so a missing key leaves
	 * inspection enabled.
	 */
	private void setPDFInspectionAllowed(String attribute) {
			this.pdfInspectionAllowed = !"0".equals(attribute);
	}
	
	public boolean isFetchCheckOutInfoAfterQuery() {
		return fetchCheckOutInfoAfterQuery;
	}

	private void setFetchCheckOutInfoAfterQuery(String attribute) {
			// Only "0" turns this off; a missing key or any other value means true.
			this.fetchCheckOutInfoAfterQuery = !"0".equals(attribute);
	}

	public int getTaskSchedule() {
		return taskSchedule;
	}


	private void setTaskSchedule(String taskSchedule) {
		if(taskSchedule!=null)
			this.taskSchedule = Integer.parseInt(taskSchedule);
	}


	public void setCharsetOEM852(String charsetOEM852) {
		if(charsetOEM852!=null)
			this.charsetOEM852 = charsetOEM852;
		else
			this.charsetOEM852 = DEFAULT_CHARSET_OEM852;
	}
	
	public String getPdfDefaultAuthor() {
		return pdfDefaultAuthor;
	}


	/**
	 * The four PDF defaults are stored as read, so each one is null when its key is missing.
	 */
	private void setPdfDefaultAuthor(String pdfDefaultAuthor) {
		this.pdfDefaultAuthor = pdfDefaultAuthor;
	}


	public String getPdfDefaultProducer() {
		return pdfDefaultProducer;
	}


	private void setPdfDefaultProducer(String pdfDefaultProducer) {
		this.pdfDefaultProducer = pdfDefaultProducer;
	}


	public String getPdfDefaultCreator() {
		return pdfDefaultCreator;
	}


	private void setPdfDefaultCreator(String pdfDefaultCreator) {
		this.pdfDefaultCreator = pdfDefaultCreator;
	}


	public String getPdfDefaultTitle() {
		return pdfDefaultTitle;
	}


	private void setPdfDefaultTitle(String pdfDefaultTitle) {
		this.pdfDefaultTitle = pdfDefaultTitle;
	}


	
}
