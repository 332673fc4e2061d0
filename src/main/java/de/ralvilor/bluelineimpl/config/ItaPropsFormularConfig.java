/*
 * Serves form layout definitions from an INI-style ItaProperties source, building each
 * FormularDefinition on first request and caching it by section name. Lookups try a
 * destination-prefixed section such as "PDF_" before the plain one. A config built from a file
 * records the file's modification time, and reloadIfNeeded rereads the file once it is newer,
 * which replaces the properties and empties the cache. getGlobalProperty is the only method here
 * that runs that check.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.BlueLineException;

import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

public class ItaPropsFormularConfig implements IFormularConfig {

	private static final Log LOGGER = BluelineUtils.getLog("blueline.config.filter");
	public static final String GLOBAL_SECTION = "Global";

	public static final String UNKNOWN_DEST_EXT = "";
	public static final String PDF_DEST_EXT = "PDF_";
	public static final String TIFF_DEST_EXT = "TIFF_";

	protected ItaProperties formProps = null;
	protected File formIniFile;
	/**
	 * Long.MAX_VALUE is used for sources that are not files, and no file timestamp can exceed it.
	 */
	protected long lastModified;

	/**
	 * Cache keyed by the section name actually found, for example "PDF_INV" or "INV". It is
	 * recreated empty on every init, so a reload drops all cached definitions; missing sections
	 * are never cached.
	 */
	protected Hashtable<String, IFormularDefinition> formularDefinitions;
	
	public ItaPropsFormularConfig(File iniFile) {
		formIniFile = iniFile;

		// Any failure, including a missing file or unreadable properties, is rethrown wrapped in
		// BlueLineException.
		try (FileInputStream fin = new FileInputStream(iniFile)){
			try (BufferedInputStream bin = new BufferedInputStream(fin)) {
				init(bin, formIniFile.lastModified());
			}
		} catch (Exception ex) {
			throw new BlueLineException(ex);
		}
		
	}
	
	public ItaPropsFormularConfig(ItaProperties props) {
		formIniFile = null;
		init(props);
	}
	
	@Override
	public String getGlobalProperty(String key)
	{
		reloadIfNeeded();
		return formProps.getProperty(GLOBAL_SECTION, key);
	}

	@Override
	public IFormularDefinition getFormularDefinition(String formularID) {
		return getFormularDefinition(formularID, DESTINATION_UNKNOWN);
	}
	
	@Override
	public IFormularDefinition getFormularDefinition(String formularID, int destinationType) {
		String tmpFormID;
		
		// Example: formularID "INV" with DESTINATION_TIFF looks up "TIFF_INV" in the cache and
		// then in the properties, and only if that section is absent falls back to "INV". For
		// DESTINATION_UNKNOWN or an unrecognized type the prefix is empty, so both lookups use the
		// same key.
		switch (destinationType) {
			case DESTINATION_PDF:
				tmpFormID = PDF_DEST_EXT + formularID;
				break;
			case DESTINATION_TIFF:
				tmpFormID = TIFF_DEST_EXT + formularID;
				break;
			case DESTINATION_UNKNOWN:
				tmpFormID = UNKNOWN_DEST_EXT + formularID;
				break;
			default:
				LOGGER.warn("Unknown destinationtype:" + destinationType);
				tmpFormID = UNKNOWN_DEST_EXT + formularID;
				break;
		}

		// laufzeitdaten aus dem Cache nehmen
		IFormularDefinition fdef = formularDefinitions.get(tmpFormID);
		if (fdef != null)
			return fdef;
		
		// neue laufzeitdaten lesen
		fdef = readFormularDefinition(tmpFormID);
		if (fdef != null) {
			formularDefinitions.put(tmpFormID, fdef);
			return fdef;
		}
		
		// keine laufzeitdaten mit spezifischer filterID gefunden -> verwende die filterID ohne dest Präfix
		tmpFormID = formularID;
		// laufzeitdaten aus dem Cache nehmen
		fdef = formularDefinitions.get(tmpFormID);
		if (fdef != null)
			return fdef;
		// neue laufzeitdaten lesen
		fdef = readFormularDefinition(tmpFormID);
		if (fdef != null) {
			formularDefinitions.put(tmpFormID, fdef);
			return fdef;
		}
		
		return null;
	}
	
	protected IFormularDefinition readFormularDefinition(String formulareID)
	{
	  	// Null is returned only for an absent section. A present section that lacks a required key
	  	// or holds an unparsable number throws FormularDefinitionException instead, and
	  	// getFormularDefinition passes that exception on.
	  	if(!formProps.containsSection(formulareID))
    		return null;
		
		FormularDefinition fdef= new FormularDefinition(formulareID);
		fdef.setBackGndImage(getFileProperty(formulareID, "BackGroundImage"));
		fdef.setxStart(getFloatProperty(formulareID, "XStart"));
		fdef.setyStart(getFloatProperty(formulareID, "YStart"));
		fdef.setCharSpacing(getFloatProperty(formulareID, "CharSpacing"));
		fdef.setLeading(getFloatProperty(formulareID, "Leading"));
		fdef.setFontName(getStringProperty(formulareID, "Font"));
		fdef.setFontSize(getFloatProperty(formulareID, "FontSize"));
		// BoldFont and FixBW are the only optional keys; a missing value falls back to false.
		try{
			fdef.setBold(getBooleanProperty(formulareID, "BoldFont"));
		}  catch(FormularDefinitionException ex) {
			fdef.setBold(false);
		}
		try{
			fdef.setFixBW(getBooleanProperty(formulareID, "FixBW"));
		} catch(FormularDefinitionException ex) {
			fdef.setFixBW(false);
		}
		
		return fdef;
	}
	
	public String getStringProperty(String formID, String key) {
		String tmp = formProps.getProperty(formID, key);
		if (tmp == null)
			throw new FormularDefinitionException("Property "+key+" not set for FormularID "+formID);
		return tmp;
	}
	
	public float getFloatProperty(String formID, String key) {
		try {
			float tmp=Float.parseFloat(getStringProperty(formID, key));
			return tmp;
		}  catch(NumberFormatException ex) {
			throw new FormularDefinitionException("Property "+key+" is not valid for FormularID "+formID);
		}
	}
	
	public boolean getBooleanProperty(String formID, String key) {
		try {
			boolean tmp="1".equals(getStringProperty(formID, key))?true:false;
			return tmp;
		}  catch(NumberFormatException ex) {
			throw new FormularDefinitionException("Property "+key+" is not valid for FormularID "+formID);
		}
	}
	
	public File getFileProperty(String formID, String key) {
		File tmp = new File(getStringProperty(formID,key)); 
		// Requires an existing readable regular file; a directory or a missing path throws, with
		// the absolute path in the message.
		if(tmp.isFile() && tmp.canRead())
			return tmp;
		throw new FormularDefinitionException("Can't read File "+tmp.getAbsoluteFile()+
				" for formularid "+formID);
	}

	
	public void reloadIfNeeded() {
		// Compares against the file's current timestamp, so any newer modification time triggers a
		// full reload.
		if(formIniFile!=null && lastModified<formIniFile.lastModified()) {
			try (FileInputStream fin = new FileInputStream(formIniFile)){
		        try (BufferedInputStream bin = new BufferedInputStream(fin)) {
					init(bin, formIniFile.lastModified());
		        }
			} catch (Exception ex) {
				throw new BlueLineException(ex);
			}
		}
	}

	@Override
	public void init(InputStream in) {
		// Clearing the file first disables reloadIfNeeded, so the stream's content is never
		// replaced from an earlier file.
		formIniFile = null;
		init(in, Long.MAX_VALUE);
	}
	
	public ItaProperties getBLFormProps() {
		return formProps;
	}
	
	public void init(InputStream in, long lastModified) {
		try {
			formProps=new ItaProperties(in);
			formularDefinitions= new Hashtable<>();
			this.lastModified = lastModified;
		} catch (IOException ex) {
			throw new BlueLineException(ex);
		}
	}

	public void init(ItaProperties props) {
		this.formProps = props;
		formularDefinitions= new Hashtable<>();
		lastModified = Long.MAX_VALUE;
	}
	
}
