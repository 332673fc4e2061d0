/*
 * Holds text layout settings used when turning plain text into PDF: line and page length, line
 * breaking and an unknown-check flag, plus inherited font and position values. The public
 * constructor looks up the section name under "global"/"section_txt" and passes it to setProps.
 * setProps reads each key separately, so a missing or unparsable value keeps the current default.
 */
package de.ralvilor.shared.archiv.filter;

import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvilor.shared.properties.ItaProperties;

/**
 * Description of a text format.
 * 
 */
public class TextFormatDesc extends ASCIIFormatDesc {

	/**
	 * Defaults of 80 characters per line and 65 lines per page apply when LineLength or PageLength
	 * is absent.
	 */
	protected int lineLength = 80;

	protected int pageLength = 65;

	protected boolean breakLines = false;

	protected boolean verifyUnknown = false;

	/**
	 * Leaves every value at its default; no properties are read.
	 */
	protected TextFormatDesc() {
		super();
	}

	/**
	 * Creates a text format derived from the form.ini.
	 * 
	 * @throws FilterDocumentException
	 */
	public TextFormatDesc(ItaProperties props) throws FilterDocumentException {
		super();
		if (null == props)
			throw new FilterDocumentException("no property file loaded: please check config entry \"FormIniFile\"!");
		String textSectionName = props.getProperty("global", "section_txt");
		if (null == textSectionName)
			throw new FilterDocumentException("missing entry \"section_txt\" in section \"global\" of form.ini");
		setFormularID(textSectionName);
		setProps(props, textSectionName);
	}

	/**
	 * @see ASCIIFormatDesc#setProps(ItaProperties, String)
	 */
	@Override
	public void setProps(ItaProperties props, String formID) throws FilterDocumentException {
		// The form ID is recorded before the section check, so it is already set when the
		// exception is thrown.
		setFormularID(formID);
		if (!props.containsSection(formID))
			throw new FilterDocumentException("No Section defined for formID:" + formID);

		// For each key, a missing value (null) or a bad number is caught and the field keeps its
		// value; for example, LineLength=abc keeps 80.
		try {
			setFontName(props.getProperty(formID, "font"));
		} catch (Exception e) {}

		try {
			setFontSize(new Float(props.getProperty(formID, "FontSize")));
		} catch (Exception e) {}

		try {
			setXStart(new Float(props.getProperty(formID, "XStart")));
		} catch (Exception e) {}
		try {
			setYStart(new Float(props.getProperty(formID, "YStart")));
		} catch (Exception e) {}
		try {
			setLeading(new Float(props.getProperty(formID, "Leading")));
		} catch (Exception e) {}
		try {
			setCharSpacing(new Float(props.getProperty(formID, "CharSpacing")));
		} catch (Exception e) {}
		try {
			setWordSpacing(new Float(props.getProperty(formID, "WordSpacing")));
		} catch (Exception e) {}
		try {
			setTextRise(new Float(props.getProperty(formID, "TextRise")));
		} catch (Exception e) {}
		try {
			setLineLength(new Integer(props.getProperty(formID, "LineLength")));
		} catch (Exception e) {}
		try {
			setPageLength(new Integer(props.getProperty(formID, "PageLength")));
		} catch (Exception e) {}
		try {
			// Any value other than "0" turns line breaking on; a missing key leaves it false.
			setLineBreak(!props.getProperty(formID, "LineBreak").equals("0"));
		} catch (Exception e) {}
		try {
			setVerifyUnknown(!props.getProperty(formID, "VerifyUnknown").equals("0"));
		} catch (Exception e) {}
	}

	public int getLineLength() {
		return lineLength;
	}

	public void setLineLength(int v) {
		lineLength = v;
	}

	public int getPageLength() {
		return pageLength;
	}

	public void setPageLength(int v) {
		pageLength = v;
	}

	public boolean getLineBreak() {
		return breakLines;
	}

	public void setLineBreak(boolean v) {
		breakLines = v;
	}

	public boolean getVerifyUnknown() {
		return verifyUnknown;
	}

	public void setVerifyUnknown(boolean v) {
		verifyUnknown = v;
	}
}
