package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvilor.shared.properties.ItaProperties;

public class TxtFormularDefinition extends FormularDefinition {

	/**
	 * A single backslash character.
	 */
	public static final String DEFAULT_LINEBREAK_MARKER = "\\"; 
	
	/**
	 * These defaults hold only until initFromBLFormIni runs. After that, the two lengths are
	 * always read from the properties, or an exception is thrown.
	 */
	protected int lineLength = 80;
	protected int pageLength = 75;
	protected boolean lineBreak = false;
	protected String lineBreakMarker = DEFAULT_LINEBREAK_MARKER;
     
	 /** 
	  * Set Definition in ini-file for a formular.
	  * 
	  * @param props,contains data from ini-file
	  * @param formID, to identify formular
	  * @param defaultForm, formID of a description where following properties have to be used:
	  * 			lineLength, pageLength, LineBreak, LineBreakMarker
	  * @throws FormularDefinitionException
	  * 
	  * @see FormularDefinition#initFromBLFormIni( ItaProperties , String, String, boolean )
	  */
	 @Override
	 public void initFromBLFormIni(ItaProperties props, String formID, String defaultForm) 
	 		throws FormularDefinitionException {
	 	super.initFromBLFormIni( props, formID, defaultForm, false);
		String strVal;
		try { 
			// Each property is read for formID first and falls back to defaultForm only when it is
			// missing there. If lineLength is missing from both, parsing null fails and the
			// failure surfaces as FormularDefinitionException.
			strVal = props.getProperty( formID, "lineLength");
			if (strVal == null) {
				strVal = props.getProperty( defaultForm, "lineLength");
			}
			lineLength = new Integer( strVal ).intValue();
		} catch ( Exception exc ) {
	  		throw new FormularDefinitionException("Wrong lineLength for FormID:" + formID );
		}
		try { 
			strVal = props.getProperty( formID, "pageLength");
			if (strVal == null) {
				strVal = props.getProperty( defaultForm, "pageLength");
			}
			pageLength = new Integer( strVal ).intValue();
		} catch ( Exception exc ) {
	  		throw new FormularDefinitionException("Wrong pageLength for FormID:" + formID );
		}
		try { 
			strVal = props.getProperty( formID, "LineBreak");
			if (strVal == null) {
				strVal = props.getProperty( defaultForm, "LineBreak");
			}
			// Any value other than "0" turns line breaks on, and so does a value missing from both
			// sections.
			lineBreak = !"0".equals( strVal );
		} catch ( Exception exc ) {
	  		throw new FormularDefinitionException("Wrong LineBreak for FormID:" + formID );
		}
		try { 
			strVal = props.getProperty( formID, "LineBreakMarker");
			if (strVal == null) {
				strVal = props.getProperty( defaultForm, "LineBreakMarker");
			}
			// A marker missing from both sections falls back to the single backslash.
			lineBreakMarker = ( strVal == null) ? DEFAULT_LINEBREAK_MARKER : strVal; 
		} catch ( Exception exc ) {
	  		throw new FormularDefinitionException("Wrong LineBreakMarker for FormID:" + formID );
		}
	 }
	/**
	 * @return Returns the lineBreak.
	 */
	public boolean isLineBreak() {
		return lineBreak;
	}
	/**
	 * @param lineBreak The lineBreak to set.
	 */
	public void setLineBreak(boolean lineBreak) {
		this.lineBreak = lineBreak;
	}
	/**
	 * @return Returns the lineBreakMarker.
	 */
	public String getLineBreakMarker() {
		return lineBreakMarker;
	}
	/**
	 * @param lineBreakMarker The lineBreakMarker to set.
	 */
	public void setLineBreakMarker(String lineBreakMarker) {
		this.lineBreakMarker = lineBreakMarker;
	}
	/**
	 * @return Returns the lineLength.
	 */
	public int getLineLength() {
		return lineLength;
	}
	/**
	 * @param lineLength The lineLength to set.
	 */
	public void setLineLength(int lineLength) {
		this.lineLength = lineLength;
	}
	/**
	 * @return Returns the pageLength.
	 */
	public int getPageLength() {
		return pageLength;
	}
	/**
	 * @param pageLength The pageLength to set.
	 */
	public void setPageLength(int pageLength) {
		this.pageLength = pageLength;
	}
}
