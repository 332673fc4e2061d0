package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * The Class FontConfiguration.
 */
public class FontConfig
{
	private HashMap<String, String> fontMap = new HashMap<String, String>();
	  
	private static final String SECTION_NAME = "FontMap";
	
	public FontConfig(IProperties props)
	{
		Enumeration<String> properties = props.getPropertyNames(SECTION_NAME);
		if (properties == null)
			return;
		String key;
		while (properties.hasMoreElements())
		{
			key = properties.nextElement();
			String value="";
			value = props.getProperty(SECTION_NAME, key);
			if (value != null)
				value = value.trim();
			if (key != null)
				key = key.trim();
			// Keys and values are trimmed. A key repeated after trimming keeps the last value, and
			// a null value is stored as null.
			fontMap.put(key, value);
		}
	}	
		
	/**
	 * Get the font description
	 * @param fontKey the font key
	 * @return the font description
	 */
	public String getFontDescription(String fontKey)
	{
		// The lookup is exact and does not trim fontKey. Unknown keys return null.
		return fontMap.get(fontKey); 
	}
	
	/**
	 * Retrieve the entire font map
	 * @return the font map
	 */
	public HashMap<String, String> getFontMap()
	{
		// Returns the live map, so changes made by callers affect later lookups.
		return fontMap;
	}
}
