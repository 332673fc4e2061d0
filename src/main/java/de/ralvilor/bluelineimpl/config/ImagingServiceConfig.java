/*
 * Reads the ImagingService section for a connect timeout and a finalizer-unload flag, and keeps
 * the field defaults when a key is missing or malformed.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

public class ImagingServiceConfig extends ServerConfig {

	private static final Log logger = BluelineUtils.getLog("blueline.config");
	/**
	 * Remains -2 when ConnectTimeout is absent or cannot be parsed; setConnectTimeout can replace
	 * it after construction.
	 */
	private int connectTimeout = -2;
	private boolean unloadInDocumentPartFinalizer = true;
	
	public static final String SECTION_NAME = "ImagingService"; 
	
	public static final String PARAM_CONNECT_TIMEOUT = "ConnectTimeout";
	public static final String PARAM_FINALIZERUNLOAD = "UnloadInDocumentPartFinalizer";
	
	protected ImagingServiceConfig(IProperties props) {
		String tmp = props.getProperty(SECTION_NAME, PARAM_CONNECT_TIMEOUT);
		if(tmp != null) {
			try {
				int val = Integer.parseInt(tmp);
				logger.info("Set ImagingService.connectTimeout to: >"+val+"<");
				connectTimeout = val;
			} catch(Exception ex) {
				logger.warn("Value for ImagingService.connectTimeout not correct: \""+
						tmp+"\": "+ex);
			}
		}
		// Only the exact value "0" disables unloading; a missing key or any other value keeps the
		// default true.
		tmp = props.getProperty(SECTION_NAME, PARAM_FINALIZERUNLOAD);
		if("0".equals(tmp)) 
			unloadInDocumentPartFinalizer = false;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public boolean isUnloadInDocumentPartFinalizer() {
		return unloadInDocumentPartFinalizer;
	}
	
	public void setConnectTimeout(int tm) {
		connectTimeout = tm;
	}

}
