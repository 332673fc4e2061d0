/*
 * Loads and initialises an optional signature manager from the "SIGNATURE" section of the
 * properties. The constructor reads a class name, class path and init string, creates the instance
 * through JarTools, and calls its init with that string. Every failure is logged rather than
 * thrown, so getSignatureManager may return null.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;
import com.ser.blueline.signature.ISignatureManager;
import com.ser.blueline.signature.exceptions.SignatureManagerInitException;

import de.ralvilor.bluelineimpl.tools.JarTools;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

/**
 * Settings for classes which used for digital signature.
 */
public class SignatureConfig {
	public static final String SIGNATURE_CONFIG_SECTION = "SIGNATURE";
	public static final String SIGNATURE_MANAGER_CLASSNAME_ATTR = "SignatureManagerClassName";
	public static final String SIGNATURE_MANAGER_CLASSPATH_ATTR = "SignatureManagerClassPath";
	public static final String SIGNATURE_MANAGER_INIT_ATTR      = "SignatureManagerInit";

	protected ISignatureManager signatureManager;

	private static final Log logger = BluelineUtils.getLog("blueline.config");

	public SignatureConfig(IProperties props) {
		super();
		String className;
		String classPath;
		String init;
		
		className=props.getProperty(SIGNATURE_CONFIG_SECTION, SIGNATURE_MANAGER_CLASSNAME_ATTR);
		// ItaProperties sources are read through their three-argument getProperty for the class
		// path; other IProperties use the plain two-argument lookup.
		if(props instanceof ItaProperties) {
			classPath=((ItaProperties)props).getProperty(SIGNATURE_CONFIG_SECTION, SIGNATURE_MANAGER_CLASSPATH_ATTR, true);
		} else {
			classPath=props.getProperty(SIGNATURE_CONFIG_SECTION, SIGNATURE_MANAGER_CLASSPATH_ATTR);
		}
		init=props.getProperty(SIGNATURE_CONFIG_SECTION, SIGNATURE_MANAGER_INIT_ATTR);
		// Without a class name the constructor stops here and signatureManager stays null; the
		// class path and init string already read are then unused.
		if(className==null) {
			logger.info("No definition for Signaturemanager->Ignored.");
			return;
		}
		signatureManager=(ISignatureManager) JarTools.getInstance(classPath, className, ISignatureManager.class);
		if(signatureManager!=null) {
			try {
				// If init fails, the error is logged but the uninitialised instance stays in
				// signatureManager.
				signatureManager.init(init);	
			} catch (SignatureManagerInitException e) {
				logger.error("Can't init signaturemanager",e);
			}
		} else {
			logger.error("Signaturemanager not found in classpath >"+classPath+"<");
		}
	}

	public ISignatureManager getSignatureManager() {
		return signatureManager;
	}
	public void setSignatureManager(ISignatureManager signatureManager) {
		this.signatureManager = signatureManager;
	}
}
