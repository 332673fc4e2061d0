/*
 * Reads two performance-logging switches from the PerformanceLogging section. Each switch is true
 * only when its value equals "true", ignoring case, and false when the key is missing or holds any
 * other value. The getters return the values fixed at construction.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

public class LoggingConfig {

	private static final String SECTION_NAME = "Logging";
	
	private boolean logServerAnswerStart = false;
	private boolean logServerConnection = false;

	public LoggingConfig(IProperties props) {
		
		String tmp = props.getProperty(SECTION_NAME, "XmlConfigFile");
		boolean initLogging = "1".equals(props.getProperty(SECTION_NAME, "InitLogging"));
		boolean useDefaults = false;
		
		String myProp =  props.getProperty("PerformanceLogging", "logServerAnswerStart");
		if(myProp != null)
		{
			logServerAnswerStart = "true".equalsIgnoreCase(myProp);
		}
		myProp =  props.getProperty("PerformanceLogging", "logServerConnection");
		if(myProp != null)
		{
			logServerConnection = "true".equalsIgnoreCase(myProp);
		}
	}

	public boolean getLogServerAnswerStart()
	{
		return logServerAnswerStart;
	}
	
	public boolean getLogServerConnection()
	{
		return logServerConnection;
	}
	
}
