/*
 * Collects descriptor names from the "Scripting" section and answers whether a named script is
 * enabled. Only GetRawDataFile is recognized. It counts as enabled when a matching groovy script
 * is found by the context class loader, and its descriptor is looked up under the upper-cased
 * name.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvilor.shared.properties.ItaProperties;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptingConfig
{
	protected String SECTION_NAME = "Scripting";
	private Map<String, Boolean> enabledMap = new ConcurrentHashMap<String, Boolean>();
	private Map<String, String> descriptorMap = new ConcurrentHashMap<String, String>();
	
	public static final String GET_RAW_DATA_FILE_SCRIPTING = "GetRawDataFile";

	public ScriptingConfig(IProperties props)
	{
		Hashtable<String, String> listenerProps = null;

		if ((props instanceof ItaProperties)) {
			ItaProperties ita = (ItaProperties) props;
			listenerProps = ita.getSection(SECTION_NAME);
		} else {
			return;
		}
		if (listenerProps == null) {
			return; // No listeners
		}

		Enumeration<String> enumeration = listenerProps.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			String value = props.getProperty(SECTION_NAME, key);			
			// Strips the 10-character "DESCRIPTOR" suffix; e.g. key "XDESCRIPTOR" is stored under
			// "X". Other keys are ignored.
			if (key.endsWith("DESCRIPTOR")) {
				key = key.substring(0, key.length() - 10);
				this.descriptorMap.put(key, value);
			}
		}
	}
	
	public boolean isEnabled(String scriptingName)
	{
		Boolean enabled =  enabledMap.get(scriptingName); 
		// Any other name gives false without a lookup, even if a script with that name exists.
		if (!GET_RAW_DATA_FILE_SCRIPTING.equals(scriptingName)) {
			return false;
		}
		// Enabled when a matching groovy script is on the class path; the result is cached
		if (enabled == null) {
			URL resource = Thread.currentThread().getContextClassLoader().getResource(scriptingName + ".groovy");
			enabledMap.put(scriptingName, resource != null);
			return resource != null;
		} else {
			return enabled;
		}
	}

	public String getDescriptorName(String scriptingName)
	{
		if (scriptingName != null && GET_RAW_DATA_FILE_SCRIPTING.equals(scriptingName)) {
			// The map key must equal the upper-cased name, so the section key, as returned by
			// getSection, must be that form followed by DESCRIPTOR.
			return this.descriptorMap.get(scriptingName.toUpperCase(Locale.GERMAN));
		} else {
			return null;
		}		
	}
}
