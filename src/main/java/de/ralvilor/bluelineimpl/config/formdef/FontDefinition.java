/*
 * Holds the settings of one font: name, size, bold and italic flags, character spacing, leading,
 * fixBW and embedded flags and an encoding. One constructor reads them by position from a
 * comma-separated config string. It fails on a missing name or on a missing or unparsable size,
 * and falls back to defaults for the later fields. The other constructor takes every value
 * directly. Setters exist for all settings but the embedded flag and the encoding.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvilor.shared.util.XStringTokenizer;
import de.ralvalix.tools.BluelineUtils;

import org.apache.commons.logging.Log;

public class FontDefinition {
  public final  static String FONT_DEF_TAG = "PFNT";
  protected float charSpacing;
  protected float leading;
  protected String fontName;
  protected float fontSize;
  protected boolean bold = false;
  protected boolean italic = false;
  protected boolean fixBW = false;
  private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter.font");
  protected String key;
  protected String formID;
  private boolean embedded;
  private String encoding;

  // formID, font-key, font-config string
  public FontDefinition( String formID, String key, String fontParams ) throws FormularDefinitionException {
    this.key = key;
    this.formID = formID;
    XStringTokenizer tokens = new XStringTokenizer( fontParams, ",");
    String tmp;
    int i = 0;
    embedded = false;
    encoding = "host";

    while( tokens.hasMoreTokens()) {
      tmp = tokens.nextToken();

      switch( i) {
        case 0:
              // The name is required; an empty or blank token aborts construction with
              // FormularDefinitionException.
              if( (tmp != null) && ((tmp = tmp.trim()).length() != 0)) {
                this.fontName = tmp;
              } else {
                throw new FormularDefinitionException( "Fontname not set");
              }
        break;

        case 1:
               if( (tmp != null) && ((tmp = tmp.trim()).length() != 0)) {
                 try {
                   // E.g. "10.5" gives 10.5; text that is not a float also aborts construction.
                   this.fontSize = Float.valueOf( tmp).floatValue();
                 } catch( NumberFormatException nfe) {
                   throw new FormularDefinitionException( "Fontsize not korrekt");
                 }
               } else {
                 throw new FormularDefinitionException( "Fontsize not set");
               }
        break;

        case 2:
               if( (tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                 this.bold = false;
               }

               // Only "1" or "true" in any case turn the flag on; any other text, including an
               // empty token, leaves it false.
               this.bold = tmp.equalsIgnoreCase( "1") ||
                           tmp.equalsIgnoreCase( "true");
        break;

        case 3:
               if( (tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                 this.italic = false;
               }

               this.italic = tmp.equalsIgnoreCase( "1") ||
                           tmp.equalsIgnoreCase( "true");
        break;

        case 4:
               if( (tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                 this.charSpacing = 0;
               }

               // An empty or non-numeric token makes Float.valueOf throw, so spacing falls back to
               // 0 and an error is logged instead of construction failing.
               try {
                 this.charSpacing = Float.valueOf( tmp).floatValue();
               } catch( NumberFormatException nfe) {
                 logger.error("CharSpacing not korrekt. Set to 0");
                 this.charSpacing = 0;
               }
        break;

        case 5:
               if( (tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                 this.leading = this.fontSize;
               }

               // As with spacing, an empty or non-numeric token falls back to the already parsed
               // font size, e.g. 10 for the string "Arial,10,0,0,0,x".
               try {
                 this.leading = Float.valueOf( tmp).floatValue();
               } catch( NumberFormatException nfe) {
                 logger.error("Leading not korrekt. Set to fontsize:" + this.fontSize);
                 this.leading = this.fontSize;
               }
        break;

        case 6:
               if( (tmp != null) && ((tmp = tmp.trim()).length() != 0)) {
            // Same rule as bold and italic; a blank token sets false.
            this.fixBW=tmp.equalsIgnoreCase("1") ||tmp.equalsIgnoreCase("true");
               }
               else {
           this.fixBW=false;
           }
        break;

 	case 7:
               if( (tmp != null) && ((tmp = tmp.trim()).length() != 0)) {
           this.embedded=tmp.equalsIgnoreCase("1") ||tmp.equalsIgnoreCase("true");
               }
               else {
           this.embedded = false;
           }
        break;

 	case 8:
               // A blank token keeps the default "host".
               if (tmp != null && (tmp = tmp.trim()).length() > 0) {
                this.encoding=tmp.trim();
	       }
        break;
      }

      i++;
    }

    logger.debug("Append FontConfig:" + this.formID + ":" + this.key + ":" + this.fontName + ":" + this.fontSize);
  }

  /**
   * Takes each value as given without checks; key and formID stay null, so toString shows them as
   * null.
   */
  public FontDefinition( String fontName,
                         float fontSize,
                         boolean bold,
                         boolean italic,
                         float charSpacing,
                         float leading,
          boolean fixBW,
			 boolean embedded,
			 String encoding) {
    this.charSpacing = charSpacing;
    this.leading = leading;
    this.fontName = fontName;
    this.fontSize = fontSize;
    this.bold = bold;
    this.italic = italic;
    this.fixBW=fixBW;
    this.embedded = embedded;
    this.encoding = encoding;
  }

  public float getCharSpacing() {
    return this.charSpacing;
  }

  public float getLeading() {
    return this.leading;
  }

  public String getFontName() {
    return this.fontName;
  }

  public float getFontSize() {
    return this.fontSize;
  }

  public void setCharSpacing( float charSpacing) {
    this.charSpacing = charSpacing;
  }

  public void setLeading( float leading) {
    this.leading = leading;
  }

  public void setFontName( String fontName) {
    this.fontName = fontName;
  }

  public void setFontSize( float fontSize) {
    this.fontSize = fontSize;
  }

  public boolean isBold() {
    return this.bold;
  }

  public void setBold( boolean bold) {
    this.bold = bold;
  }

  public boolean isFixBW() {
    return this.fixBW;
  }

  public void setFixBW( boolean fixBW) {
    this.fixBW = fixBW;
  }

  public boolean isItalic() {
    return this.italic;
  }

  public void setItalic( boolean italic) {
    this.italic = italic;
  }

  public String getKey() {
    return this.key;
  }

  public void setKey( String key) {
    this.key = key;
  }

  /**
   * Leaves out fixBW, embedded and encoding.
   */
  @Override
  public String toString() {
    return "SetFont(" + this.formID + ":" + this.key + "):(" + this.fontName + "," + this.fontSize + "," + this.bold + "," + this.italic + ":" + this.leading + ":" + this.charSpacing + ")";
  }

  public boolean isEmbedded(){
    return embedded;
  }

  public String getEncoding () {
    return encoding;
  }


}
