/*
 * Builds the Seratio server connection settings from the "Global" section of an IProperties
 * source, all inside the constructor. Each key is read once and stored as a typed field or an
 * inherited server setting. A missing or unparsable value falls back to a DEFAULT_ constant, and
 * that is logged. Time values are given in seconds in the properties and kept in milliseconds.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

public class SeratioConfig extends ServerConfig {
	private static final String SECTION_NAME = "Global";

	/**
	 * Default read timeout in milliseconds (60000, logged as 60 seconds).
	 */
	public static final int DEFAULT_READ_TIMEOUT = 1000 * 60;
	public static final int DEFAULT_LINGER_TIME = 0;
	protected static final String DEFAULT_SERVER = "seratio";
	protected static final int DEFAULT_PORT = 2005;
	protected static final boolean DEFAULT_MAXDESCLENFIX = true;
	protected static final boolean DEFAULT_FASTSERATIOINIT = false;
	protected static final int DEFAULT_MAXCONNECTIONS = 10;
	
	protected boolean maxDescLenFix;
	protected int maxConnections;
	protected boolean fastSeratioInit; 
	
	/**
	 * Both this and lingerTime hold milliseconds, because the constructor multiplies the
	 * configured seconds by 1000.
	 */
	protected int readTimeOut;
	private int lingerTime;
	
	private static final Log logger = BluelineUtils.getLog("blueline.config");

	public SeratioConfig(IProperties props) {
		super();
		
		// A null result sends the code to the default server name; any other returned string is
		// taken as is.
		String tmp = props.getProperty(SECTION_NAME,"SeratioServerName");
		if (tmp==null) {
			logger.warn ("SeratioServerName not set. Set default to:"+DEFAULT_SERVER);
			setServerName(DEFAULT_SERVER);
		} else {
			logger.info("Set SeratioServerName to: >"+tmp+"<");
			setServerName(tmp);
		}
		
		try {
			// Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a
			// missing key and a bad number both land in the catch and get the default port.
			int port=Integer.parseInt(props.getProperty(SECTION_NAME,"SeratioPort"));
			logger.info("Set SeratioPort to: >"+port+"<");
			setPort(port);
		} catch (NumberFormatException e) {
			logger.warn("SeratioPort not set or not correct. Set default to:"+DEFAULT_PORT);
			setPort(DEFAULT_PORT);
		}
		try {
			int readTime=Integer.parseInt(props.getProperty(SECTION_NAME, "SeratioReadTimeout"));
			logger.info("Set SeratioReadTimeout to: >"+readTime+"<");
			// Configured in seconds, stored in milliseconds: SeratioReadTimeout=30 gives 30000.
			setReadTimeOut(readTime*1000);
		} catch (NumberFormatException e) {
			logger.info("SeratioReadTimeout not set or not correct. Set default to:"+(DEFAULT_READ_TIMEOUT/1000));
			setReadTimeOut(DEFAULT_READ_TIMEOUT);
		}
		
		try {
			int lingerTime=Integer.parseInt(props.getProperty(SECTION_NAME, "SeratioLingerTime"));
			logger.info("Set SeratioLingerTime to: >"+lingerTime+"<");
			// Same seconds-to-milliseconds conversion as the read timeout; the default 0 is
			// already in milliseconds and is not multiplied.
			setLingerTime(lingerTime*1000);
		} catch (NumberFormatException e) {
			logger.info("SeratioLingerTime not set or not correct. Set default to:"+(DEFAULT_LINGER_TIME));
			setLingerTime(DEFAULT_LINGER_TIME);
		}

		
		tmp = props.getProperty(SECTION_NAME,"MaxDescLenFix");
	
		if (tmp==null) {
			logger.info ("MaxDescLenFix not set. Set default to : "+DEFAULT_MAXDESCLENFIX);
			setMaxDescLenFix(DEFAULT_MAXDESCLENFIX);
		} else {
			// Any value other than "0" enables the fix, so "1", "yes" or "false" all give true.
			boolean btmp = (!"0".equalsIgnoreCase(tmp));
			logger.info("Set MaxDescLenFix to: "+btmp);
			setMaxDescLenFix(btmp);
		}
		
		tmp = props.getProperty(SECTION_NAME,"FastSeratioInit");
		
		if (tmp==null) {
			logger.info ("FastSeratioInit not set. Set default to : "+DEFAULT_FASTSERATIOINIT);
			setFastSeratioInit(DEFAULT_FASTSERATIOINIT);
		} else {
			// Opposite rule to MaxDescLenFix: only "1" enables fast init, and every other value
			// gives false.
			boolean btmp = 	("1".equalsIgnoreCase(tmp));
			logger.info("Set FastSeratioInit to: "+btmp);
			setFastSeratioInit(btmp);
		}
		
		try {
			int maxConn=Integer.parseInt(props.getProperty(SECTION_NAME,"MaxSeratioConnections"));
			logger.info("Set MaxSeratioConnections to: >"+maxConn+"<");
			setMaxConnections(maxConn);
		} catch (NumberFormatException e) {
			logger.info("MaxSeratioConnections not set or not correct. Set default to:"+DEFAULT_MAXCONNECTIONS);
			setMaxConnections(DEFAULT_MAXCONNECTIONS);
		}
		
		tmp = props.getProperty(SECTION_NAME, "useSSL4Seratio"); 
		// SSL is on only for the exact value "1"; a missing key or any other value turns it off.
		this.setUseSSL(tmp!=null ? "1".equals(tmp) : false);
		if(this.isUseSSL()) {
			logger.info("Use SSL is activated for seratio");
		}
	}
	
	public boolean isMaxDescLenFix() {
		return maxDescLenFix;
	}
	public void setMaxDescLenFix(boolean maxDescLenFix) {
		this.maxDescLenFix = maxDescLenFix;
	}

	public int getMaxConnections() {
		return maxConnections;
	}
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public boolean isFastSeratioInit() {
		return fastSeratioInit;
	}
	public void setFastSeratioInit(boolean fastSeratioInit) {
		this.fastSeratioInit = fastSeratioInit;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}
	/**
	 * Expects milliseconds, since the constructor passes the already converted value.
	 */
	public void setReadTimeOut(int archiveReadTimeOut) {
		this.readTimeOut = archiveReadTimeOut;
	}
	
	public int getLingerTime() {
		return lingerTime;
	}
	public void setLingerTime(int lingerTime) {
		this.lingerTime = lingerTime;
	}


}
