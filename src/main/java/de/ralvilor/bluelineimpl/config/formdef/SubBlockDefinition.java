/*
 * A block that gets its move and font maps only through its superclass; page blocks copy its
 * commands when a DFLT entry names it.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import java.util.Map;

/** 
 * 
 * Definitions for Block ini-file 
 * 
 */
public class SubBlockDefinition  extends BlockDefinition {

	public SubBlockDefinition(String formID, String key,
			Map<String, MoveDefinition> movs, Map<String, FontDefinition> fonts) {
		super(formID, key, movs, fonts);
	}
}
