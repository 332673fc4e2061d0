package de.ralvilor.bluelineimpl.config;

import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * Twenty highlight colors. Index 0 defaults to red and the rest to black.
 */
public class HighLightsColors {

	public static final Color DEFAULT_COLOR = Color.black;
	public static final Color DEFAULT_FIRST_COLOR = Color.red;
	public static final String COLOR_DELIM = "|";
	public static final String RGB_DELIM = ",";
	
	
	protected Color[] colors=new Color[20];
	
	private static final Log logger = BluelineUtils.getLog("blueline.config.export.hli_color");
	
	/**
	 * The line has the form "r,g,b|r,g,b|...". Valid entries fill the slots from index 0 in order.
	 * An invalid entry is skipped without using up a slot, so "0,0,255|x|0,255,0" sets slot 0 to
	 * blue and slot 1 to green.
	 */
	public HighLightsColors(String line) {
		
		colors[0]=DEFAULT_FIRST_COLOR;
		for(int i=1; i<colors.length; i++)
			colors[i]=DEFAULT_COLOR;

		if(line==null) return;

		StringTokenizer tokens=new StringTokenizer(line, COLOR_DELIM);
		String color_Token;
		Color color;
		int i=0;
		while(tokens.hasMoreTokens() && i<colors.length) {
			color_Token=tokens.nextToken();
			if(color_Token!=null) {
				color=getColor(color_Token);
				if(color!=null)
					colors[i++]=color;
			}
		}
	}
	
	/**
	 * Returns the Color for the specified index
	 * @param index The index of color (zero-based)
	 * @return The color for the index.<br> 
	 * <b>NOTE:</b> If index &lt;0 or index &gt;= number of defined colors,
	 * it returns <b>DEFAULT_COLOR</b>.
	 */
		
	public Color getColor(int index) {
		if(colors.length>index && index>=0)
			return colors[index];
		return DEFAULT_COLOR;
	}
	
	/**
	 * Builds a new color from string (R,G,B)
	 * @param color
	 * @return Color with the desired R,G,B or null if error
	 * occurs parsing the string
	 */
	
	public Color getColor(String color) {
		// Fewer than three tokens or a non-numeric token ends in the catch block and returns null.
		// Tokens after the third are ignored. Values are clamped, so "300,-5,10" gives (255,0,10).
		StringTokenizer rgb_tokens=new StringTokenizer(color,RGB_DELIM);
		try {
			int r=range(Integer.parseInt(rgb_tokens.nextToken()));
			int g=range(Integer.parseInt(rgb_tokens.nextToken()));
			int b=range(Integer.parseInt(rgb_tokens.nextToken()));
			return new Color(r,g,b);
		} catch (Exception e) {
		}		
		logger.error("Wrong colordefinition:>"+color+"< ->ignored");
		return null;
	}
	
	/**
	 * Clamps the number to the range 0..255
	 * @param v the value
	 * @return number in range (0..255)
	 */

	public int range(int v) {
		if(v < 0)
			return 0;
		if(v > 255)
			return 255;
		return v;
	}	
}
