/*
 * Parses one move entry of a form's ini file into a horizontal and/or vertical offset with a pixel
 * or character unit. The parsing constructor reads a comma-separated string: the first token is
 * the unit letter and the rest are offsets, checked against the direction passed in. Any malformed
 * entry raises FormularDefinitionException. The direction also puts a tag letter in front of the
 * key, so X, Y and combined moves for one key stay apart.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvalix.tools.BluelineUtils;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * 
 * Move definition in ini-file 
 *
 */
public class MoveDefinition {
	
	public static final int PIXEL_UNIT = 0;
	public static final int CHARAKTER_UNIT = 1;
	
	public static final int MOVE_X = 0;
	public static final int MOVE_Y = 1;
	public static final int MOVE_XY = 2;
	
	public static final String MOVE_X_TAG = "X";
	public static final String MOVE_Y_TAG = "Y";
	/**
	 * The combined direction uses the tag Z, not XY; keys built by the parsing constructor start
	 * with one of these three letters.
	 */
	public static final String MOVE_XY_TAG = "Z";
	
	private String formID;
	
	private float moveX = 0;
	private float moveY = 0;
	
	private int unit = PIXEL_UNIT;	//Default=Pixel
	
	private String key;
	
    private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter.move");
	
	/**
	 * Leaves the unit at pixel, both offsets at zero and the key without a prefix.
	 */
	public MoveDefinition(String formID, String key) {
		this.formID = formID;
	    this.key = key;
	}
	
	public MoveDefinition(String formID, String key, String values, int direction) 
			throws FormularDefinitionException  {
				
		this.formID = formID;
		
		StringTokenizer tokens = new StringTokenizer(values, ",");			
		// Counted before any token is consumed, so the counts checked below include the unit
		// token: two for a single axis, three for both. StringTokenizer skips empty fields between
		// commas and does not count them.
		int cntTokens = tokens.countTokens();
			
        String tmp = tokens.hasMoreTokens() ? tokens.nextToken() : null;   //Unit (Char or Pixel)
        if (tmp == null || tmp.trim().length() != 1) {
			throw new FormularDefinitionException("Wrong definition for move:" + key);
        };
        // Any one-character unit other than C or c falls back to pixel, so P, X or 1 all mean
        // pixel.
        if (!tmp.trim().equalsIgnoreCase("C") ) {
        	this.unit = PIXEL_UNIT;
        }
        else {
        	this.unit = CHARAKTER_UNIT;
        }
        // Example: key 25, values "P, 10" and MOVE_X give key X25, pixel unit, moveX 10.0 and
        // moveY 0; values "C,2,3" with MOVE_XY give key Z25, character unit, moveX 2.0 and moveY
        // 3.0. Error messages use the key without its prefix.
        switch (direction) {
        	case MOVE_X:
				this.key = MOVE_X_TAG + key;
		  		if (cntTokens != 2) {
        			throw new FormularDefinitionException("Wrong definition for move:" + key);
		}
		        tmp = tokens.nextToken();   //moveX
		        if (tmp == null || tmp.trim().length() == 0) {
	        			throw new FormularDefinitionException("Wrong definition for move:" + key);
	  			}
	  			else {
	  				try {
	  					// Float.valueOf also accepts forms such as 1e2 or NaN, so only text it
	  					// cannot parse is rejected here.
	  					this.moveX = Float.valueOf(tmp.trim()).floatValue();
	  				}
	  				catch (NumberFormatException ne) {
						throw new FormularDefinitionException("Wrong definition for move:" + key);
	  				}
	  			}
	  			break;
        	case MOVE_Y:
				this.key = MOVE_Y_TAG + key;
	  			if (cntTokens != 2) {
        			throw new FormularDefinitionException("Wrong definition for move:" + key);
		}
		        tmp = tokens.nextToken();   //moveY
		        if (tmp == null || tmp.trim().length() == 0) {
	        			throw new FormularDefinitionException("Wrong definition for move:" + key);
	  			}
	  			else {
	  				try {
	  					this.moveY = Float.valueOf(tmp.trim()).floatValue();
	  				}
	  				catch (NumberFormatException ne) {
						throw new FormularDefinitionException("Wrong definition for move:" + key);
	  				}
	  			}
	  			break;
        	case MOVE_XY:
				this.key = MOVE_XY_TAG + key;
	  			if (cntTokens != 3) {
        			throw new FormularDefinitionException("Wrong definition for move:" + key);
		}
		        tmp = tokens.nextToken();   //moveX
		        if (tmp == null || tmp.trim().length() == 0) {
	        			throw new FormularDefinitionException("Wrong definition for move:" + key);
	  			}
	  			else {
	  				try {
	  					this.moveX = Float.valueOf(tmp.trim()).floatValue();
	  				}
	  				catch (NumberFormatException ne) {
						throw new FormularDefinitionException("Wrong definition for move:" + key);
	  				}
	  			}
		        tmp = tokens.nextToken();   //moveY
		        if (tmp == null || tmp.trim().length() == 0) {
	        			throw new FormularDefinitionException("Wrong definition for move:" + key);
	  			}
	  			else {
	  				try {
	  					this.moveY = Float.valueOf(tmp.trim()).floatValue();
	  				}
	  				catch (NumberFormatException ne) {
						throw new FormularDefinitionException("Wrong definition for move:" + key);
	  				}
	  			}
	  			break;
  		};
	    logger.debug("Append Mov:" + this.formID + ":" + this.key + ":" + moveX + ":" + moveY);

	}

	/**
	 * @return Returns the moveX.
	 */
	public float getMoveX() {
		return moveX;
	}
	/**
	 * @param moveX The moveX to set.
	 */
	public void setMoveX(float moveX) {
		this.moveX = moveX;
	}
	/**
	 * @return Returns the moveY.
	 */
	public float getMoveY() {
		return moveY;
	}
	/**
	 * @param moveY The moveY to set.
	 */
	public void setMoveY(float moveY) {
		this.moveY = moveY;
	}
	/**
	 * @return Returns the unit.
	 */
	public int getUnit() {
		return unit;
	}
	/**
	 * @param unit The unit to set.
	 */
	public void setUnit(int unit) {
		this.unit = unit;
	}
    /**
     * @return Returns the key.
     */
    public String getKey() {
        return key;
    }
    /**
     * @param key The key to set.
     */
    public void setKey(String key) {
        this.key = key;
    }
}
