/*
 * Abstract base that wraps an IProperties source and adds typed readers. Each reader returns the
 * caller's default when a key is missing or its number cannot be parsed.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import java.io.File;

public abstract class ItaPropsConfig {

	private IProperties props;
	
	public ItaPropsConfig(IProperties props) {
		this.props = props;
	}
	
	public String getStringProperty(String section, String key, String defVal) {
		String tmp = props.getProperty(section, key);
		return tmp==null?defVal:tmp;
	}
	
	public float getFloatProperty(String sec, String key, float defVal) {
		try {
			String tmp = getStringProperty(sec, key,null);
			return tmp==null?defVal:Float.valueOf(tmp).floatValue();
		} catch(NumberFormatException ex) {
			return defVal;
		}
	}
	
	public int getIntProperty(String sec, String key, int defVal) {
		try {
			String tmp = getStringProperty(sec, key,null);
			return tmp==null?defVal:Integer.parseInt(tmp);
		} catch(NumberFormatException ex) {
			return defVal;
		}
	}	
	
	/**
	 * A present value is true only when it is exactly "1"; "true" and "0" both give false, and the
	 * default applies only to a missing key.
	 */
	public boolean getBooleanProperty(String sec, String key, boolean defVal) {
		try {
			String tmp = getStringProperty(sec, key, null);
			return tmp==null?defVal:("1".equals(tmp)?true:false);
		} catch(NumberFormatException ex) {
			return defVal;
		}
	}
	
	/**
	 * With checkAccess false the File is returned unchecked; with true, anything other than a
	 * readable regular file raises ConfigException.
	 */
	public File getFileProperty(String sec, String key, boolean checkAccess) 
		throws ConfigException {
		File tmp = new File(getStringProperty(sec,key,null)); 
		if(checkAccess && (!tmp.isFile() || !tmp.canRead())) {
			throw new ConfigException("Can't read File "+tmp.getAbsoluteFile()+
					" for section "+sec);
		}
		return tmp;
	}

}
