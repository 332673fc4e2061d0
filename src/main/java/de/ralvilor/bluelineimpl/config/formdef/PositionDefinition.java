package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvalix.tools.BluelineUtils;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * 
 * Position definition in Definition (ini-file) 
 *
 */
public class PositionDefinition {

	public static final int PIXEL_UNIT = 0;
	public static final int CHARAKTER_UNIT = 1;

	private String formID;

	private float startX = 0;
	private float startY = 0;
	private int unit = PIXEL_UNIT; // Default=Pixel

	private String key;

	private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter.position");
	/**
	 * 
	 * Constructor for one definition field in one formular definition. 
	 * Definition format in ini-fle:<br>
	 * [The left field is the position/key] : [other datas in order startX,startY]<br> 
	 *  25 : P, 10 ,0<br>
	 *  meaning: at position 25 with Pixel-offset you have x-offset 10 and y-offset 0
	 *        
	 * @param formID, to identify formular
	 * @param key, name of definition (here it is the position where this conversion has to be applied)
	 * @param startX, x-offset for this position   
	 * @param startY, y-offset for this position
	 * @param unit, [PIXEL_UNIT, CHARAKTER_UNIT] unit of offset
	 *  
	 */
	public PositionDefinition(String formID, float startX, float startY, int unit, String key) {
		this.formID = formID;
		this.startX = startX;
		this.startY = startY;
		this.unit = unit;
		this.key = key;
	}
	
	/**
	 * Parses "unit, startX, startY" and needs exactly three tokens. For example, "P, 10 ,0" gives
	 * unit pixels, startX 10 and startY 0.
	 */
	public PositionDefinition(String formID, String key, String values )
			throws FormularDefinitionException {
		this.key = key;
		this.formID = formID;
		StringTokenizer tokens = new StringTokenizer(values, ",");
		int cntTokens = tokens.countTokens();

		// The unit is read and checked before the token count, so a bad unit is reported even when
		// the count is also wrong.
		String tmp = tokens.hasMoreTokens() ? tokens.nextToken() : null; // Unit (Char or Pixel)
		if (tmp == null || tmp.trim().length() != 1) { throw new FormularDefinitionException(
				"Wrong definition (unit) for position:" + key); }
		// Any one-character unit other than C, in either case, means pixels.
		if (!tmp.trim().equalsIgnoreCase("C")) {
			this.unit = PIXEL_UNIT;
		} else {
			this.unit = CHARAKTER_UNIT;
		}
		if (cntTokens != 3) { throw new FormularDefinitionException(
				"Wrong definition for position:" + key); }
		tmp = tokens.nextToken(); // startX
		if (tmp == null || tmp.trim().length() == 0) { throw new FormularDefinitionException(
				"Wrong definition (startX) for position:" + key); }
		try {
			// Values are trimmed before parsing, so spaces around the commas are allowed.
			// Fractional values such as 2.5 are accepted.
			this.startX = Float.valueOf(tmp.trim()).floatValue();
		} catch (NumberFormatException ne) {
			throw new FormularDefinitionException("Wrong definition for position:" + key);
		}
		tmp = tokens.nextToken(); // startY
		if (tmp == null || tmp.trim().length() == 0) { throw new FormularDefinitionException(
				"Wrong definition (startY) for position:" + key); }
		try {
			this.startY = Float.valueOf(tmp.trim()).floatValue();
		} catch (NumberFormatException ne) {
			throw new FormularDefinitionException("Wrong definition for position:" + key);
		}
        logger.debug("Append Position:" + this.formID + ":" + this.key + ":" + startX + ":"
                + startY);

	}

	/**
	 * @return Returns the formID.
	 */
	public String getFormID() {
		return formID;
	}

	/**
	 * @return Returns the startX.
	 */
	public float getStartX() {
		return startX;
	}

	/**
	 * @return Returns the startY.
	 */
	public float getStartY() {
		return startY;
	}

	/**
	 * @return Returns the unit.
	 */
	public int getUnit() {
		return unit;
	}

	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return key;
	}

}
