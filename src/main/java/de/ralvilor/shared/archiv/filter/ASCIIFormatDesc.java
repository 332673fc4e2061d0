/*
 * Holds the text layout settings used to render plain-text pages: font, font size, start position,
 * leading, spacing, text rise, page size, a background image path and its resolution. The
 * no-argument constructor fills every field with built-in defaults on an A4 page. The properties
 * constructor instead reads values from the section named by the form ID, falling back key by key
 * to a default section named in the global section. The remaining methods are plain accessors.
 */
package de.ralvilor.shared.archiv.filter;

import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;

import org.apache.commons.logging.Log;

public class ASCIIFormatDesc {

	private static final Log logger = BluelineUtils.getLog("blueline.filter.exportfilter.ASCIIFormatDesc");

	/**
	 * Defaults applied only by the no-argument constructor; the properties path does not fall back
	 * to them.
	 */
	protected static final String DEFAULT_FONT = "Courier";
	protected static final float  DEFAULT_FONT_SIZE = 10;
	protected static final float  DEFAULT_X_START   = 10;
	protected static final float  DEFAULT_Y_START   = 10;
	protected static final float  DEFAULT_LEADING  = 10;
	protected static final float  DEFAULT_CHAR_SPACING  = 0;
	protected static final float  DEFAULT_WORD_SPACING  = 0;
	protected static final float  DEFAULT_HORIZ_SCALING = 10;
	protected static final float  DEFAULT_TEXT_RISE     = 0;

	// page sizes in points
	protected static final float A0_WIDTH     = 2380f;
	protected static final float A0_HEIGHT    = 3368f;
	protected static final float A1_WIDTH     = 1684f;
	protected static final float A1_HEIGHT    = 2380f;
	protected static final float A2_WIDTH     = 1190f;
	protected static final float A2_HEIGHT    = 1684f;
	protected static final float A3_WIDTH     = 842f;
	protected static final float A3_HEIGHT    = 1190f;
	/**
	 * A4 is the page size set by the no-argument constructor.
	 */
	protected static final float A4_WIDTH     = 595f;
	protected static final float A4_HEIGHT    = 842f;
	protected static final float A5_WIDTH     = 421f;
	protected static final float A5_HEIGHT    = 595f;
	protected static final float A6_WIDTH     = 297f;
	protected static final float A6_HEIGHT    = 421f;
	protected static final float B5_WIDTH     = 501f;
	protected static final float B5_HEIGHT    = 709f;
	protected static final float LETTER_WIDTH   = 612f;
	protected static final float LETTER_HEIGHT  = 792f;
	protected static final float LEGAL_WIDTH     = 612f;
	protected static final float LEGAL_HEIGHT    = 1008f;
	protected static final float LEDGER_WIDTH    = 1224f;
	protected static final float LEGDER_HEIGHT   = 792f;
	protected static final float P11X17_WIDTH    = 792f;
	protected static final float P11X17_HEIGHT   = 1224f;


	private String  fontName;
  private float fontSize;
  private float textRise;
  private float horizScaling;
  private float wordSpacing;
	private float charSpacing;
  private float leading;
  private float yStart;
  private float xStart;
  private float pageWidth;
  private float pageHeight;
  private String backGroundImage;
  private String formID;
	/**
	 * The no-argument constructor sets image to -1 and backgndres to 200. setProps sets backgndres
	 * to -1 when the key is missing or not an integer.
	 */
	private int image;
	private int backgndres;
	/**
	 * Section whose section_default key names the fallback section for keys missing from a form's
	 * own section.
	 */
	private static final String SECTION_GLOBAL = "global";

	public ASCIIFormatDesc() {
		super();
		setFontName(DEFAULT_FONT);
		setFontSize(DEFAULT_FONT_SIZE);
		setXStart(DEFAULT_X_START);
		setYStart(DEFAULT_Y_START);
		setLeading(DEFAULT_LEADING);
		setCharSpacing(DEFAULT_CHAR_SPACING);
		setWordSpacing(DEFAULT_WORD_SPACING);
		setHorizScaling(DEFAULT_HORIZ_SCALING);
		setTextRise(DEFAULT_TEXT_RISE);
		setBackGroundImage(null);
		setPageHeight(A4_HEIGHT);
		setPageWidth(A4_WIDTH);
    setFormularID(null);
    setImage(-1);
    setBackGndResolution(200);
	}

	/**
	 * Sets only what setProps reads. Page width and height, horizontal scaling and image are not
	 * assigned here and keep the field default of 0 unless set afterwards.
	 */
	public ASCIIFormatDesc(ItaProperties props, String formID) throws FilterDocumentException {
		super();
		setFormularID(formID);
		setProps(props, formID);
	}

	/**
	 * Applies one form's settings on top of the current values, key by key. A failure throws at
	 * that key and leaves the fields already set changed, so the object is then only partly
	 * updated.
	 */
	public void setProps(ItaProperties props, String formID) throws FilterDocumentException {
		setFormularID(formID);
		// Reads the trimmed ID back so the section lookups use it without surrounding blanks; a
		// null ID stays null.
		formID = getFormularID();
		String defaultForm = props.getProperty(SECTION_GLOBAL, "section_default");
		if (!props.containsSection(formID)) {
			logger.warn("No section defined for formID:>" + formID + "<, try default section:>" + defaultForm + "<");
		}
		// Fails only when the form has no section and the default section is missing or unnamed.
		// Otherwise each key is looked up in the form section first and then in the default
		// section.
		if (!props.containsSection(formID) && (defaultForm == null || !props.containsSection(defaultForm))) {
			throw new FilterDocumentException("No Section defined for formID:" + formID +" and default section not found!");
		}
		String strVal=null;
		try {
			strVal = props.getProperty(formID, "font");
			// If both lookups yield null, fontName becomes null without an exception, unlike the
			// numeric keys below.
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "font");
			}
			setFontName(strVal);
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong Fontname for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "FontSize");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "FontSize");
			}
			// A value missing from both sections makes new Float(null) throw, and unparsable text
			// throws NumberFormatException. Either is wrapped as FilterDocumentException, so every
			// numeric key from FontSize to TextRise is required.
			setFontSize(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong Fontsize for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "XStart");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "XStart");
			}
			setXStart(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong XStart for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "YStart");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "YStart");
			}
			setYStart(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong YStart for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "Leading");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "Leading");
			}
			setLeading(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong Leading for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "CharSpacing");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "CharSpacing");
			}
			setCharSpacing(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong CharSpacing for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "WordSpacing");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "WordSpacing");
			}
			setWordSpacing(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong WordSpacing for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "TextRise");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "TextRise");
			}
			setTextRise(new Float(strVal).floatValue());
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong TextRise for FormID:" + formID, e);
		}
		try {
			strVal = props.getProperty(formID, "BackGndResolution");
			if (strVal == null) {
				strVal = props.getProperty(defaultForm, "BackGndResolution");
			}
			// Unlike the keys above, a missing or non-integer resolution is not an error: it
			// becomes -1.
			setBackGndResolution(Integer.parseInt(strVal));
		} catch (Exception e) {
			setBackGndResolution(-1);
		}

		try {
			// The image path must be set in one of the two sections and name an existing file.
			// Otherwise the FilterDocumentException thrown inside is caught below and wrapped in
			// another one.
			strVal = props.getProperty(formID, "BackGroundImage");
			logger.debug("BackGroundImage for FormID >" + formID + "< is >" + strVal + "<");
			if (strVal == null) {
				logger.warn("No BackGroundImage for FormID >" + formID + "<, try Defaultsection");
				strVal = props.getProperty(defaultForm, "BackGroundImage");
			}
			if (strVal == null) {
				logger.error("BackGroundImage for FormID >" + formID + "< is >" + strVal + "<");
				throw new FilterDocumentException("Wrong BackGroundImage for FormID:" + formID);
			} else {
				// Only existence is checked; a relative path resolves against the working
				// directory.
				File f = new File(strVal);
				if (!f.exists()) {
					throw new FilterDocumentException("BackGroundImage does not exists for FormID:" + formID);
				}
			}
			setBackGroundImage(strVal);
		} catch (Exception e) {
			throw new FilterDocumentException("Wrong BackGroundImage for FormID:" + formID, e);
		}
	}

	public String getBackGroundImage() {
		return backGroundImage;
	}

	public void setBackGroundImage(String v) {
		backGroundImage = v;
	}

	public float getTextRise() {
		return textRise;
	}
	public void setTextRise(float v) {
		textRise = v;
	}

	public float getHorizScaling() {
		return horizScaling;
	}
	public void setHorizScaling(float v) {
		horizScaling = v;
	}

	public float getWordSpacing() {
		return wordSpacing;
	}
	public void setWordSpacing(float v) {
		wordSpacing = v;
	}

	public float getCharSpacing() {
		return charSpacing;
	}
	public void setCharSpacing(float v) {
		charSpacing = v;
	}

	public float getLeading() {
		return leading;
	}
	public void setLeading(float v) {
		leading = v;
	}

	public float getYStart() {
		return yStart;
	}
	public void setYStart(float v) {
		yStart = v;
	}

	public float getXStart() {
		return xStart;
	}
	public void setXStart(float v) {
		xStart = v;
	}


	public float getFontSize() {
		return fontSize;
	}
	public void setFontSize(float v) {
		fontSize = v;
	}

	public String getFontName() {
		return fontName;
	}
	public void setFontName(String v) {
		fontName = v;
	}

  /**
   * Page size in points, A4 by default; only the no-argument constructor and these setters assign
   * it.
   */
  public float getPageHeight() {
    return pageHeight;
  }
  public void setPageHeight(float v) {
    pageHeight = v;
  }

  public float getPageWidth() {
    return pageWidth;
  }
  public void setPageWidth(float v) {
    pageWidth = v;
  }

  public String getFormularID() {
		return formID;
	}
	public void setFormularID(String v) {
		// Trims surrounding whitespace so property sections are looked up by the bare ID; null is
		// stored as null.
		formID = (v != null) ? v.trim() : v;
	}

	public void setImage(int image) {
		this.image=image;
	}
	public int getImage() {
		return image;
	}

	public void setBackGndResolution(int res) {
		this.backgndres=res;
	}
	public int getBackGndResolution() {
		return this.backgndres;
	}

}
