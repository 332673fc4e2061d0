/*
 * Builds a map from each key in the Colors section to a Color parsed from an "r,g,b" value, then
 * answers lookups by an int index joined to a fixed key prefix, falling back to a light blue or to
 * black when no entry was parsed.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.logging.Log;

/**
 * Configuration of colors.
 */
public class ColorConfig
{
	private HashMap<String, Color> colorMap = new HashMap<String, Color>();
	  
	// Default color for not defined colors
	private Color blueColor = new Color(0xd6, 0xdf, 0xf5);

	private static final Log log = BluelineUtils.getLog("blueline.config");

	// Section and key prefix of the color definitions
	private static final String SECTION_NAME = "Colors";
	private static final String PREFIX = "COLORDESCRIPTION";
	
	public ColorConfig(IProperties props)
	{
		Enumeration<String> properties = props.getPropertyNames(SECTION_NAME);
		if (properties == null)
		  return;
		String key;
		while (properties.hasMoreElements())
		{
			key = properties.nextElement();
			String value="";
			try 
			{
				value = props.getProperty(SECTION_NAME, key);    
				String[] colors = value.split(",");
				// Values without exactly three comma-separated parts are skipped silently; a part
				// that is not a plain integer throws and is logged, so "10, 20, 30" with spaces
				// fails, and parts outside 0 to 255 make the Color constructor throw, also logged.
				if (colors.length == 3)
				{				
					int r = new Integer(colors[0]);
					int g = new Integer(colors[1]);
					int b = new Integer(colors[2]);
					Color color = new Color(r, g, b);					
					colorMap.put(key, color);
				}
			}
			catch (Exception t)
			{
				log.error("Color information " + value + " for key " + key + "has invalid format");
			}
		}
	}
		
	public Color getColor(int i)
	{
		Color color = colorMap.get(PREFIX+i); 
		// Example: getColor(3) looks up "COLORDESCRIPTION3"; if that is absent, index 3 gets the
		// default blue, while an unlisted index such as 7 falls to the default branch and gets
		// black like 8.
		if (color == null)	
			switch (i) 
	        {
		        case 0:
		        case 1:	
		        case 2:	
		        case 3:	
		        case 4:	
		        case 5:	
		        case 6:	
		        case 10:
		        case 11:
		        case 12:
		        case 13:
		        case 15:
		        case 16:
		        case 20:
		        case 21:
		        case 22:
		        case 24:color = blueColor;break;
		        case 8:
		        case 9:
		        case 14:
		        case 17:
		        case 18:
		        case 19:
		        case 23:color= Color.BLACK; break;
		        default: color= Color.BLACK;
	        }
		return color;	        
	}
}
