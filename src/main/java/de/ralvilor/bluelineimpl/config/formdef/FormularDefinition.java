/*
 * Builds one form's layout description from an ItaProperties section and turns it into device
 * commands. The section can be in either of two formats. The FMTXT path (initFromFMTXT) splits
 * dash-separated keys into move, font, sub-block and page-block definitions, which share the movs,
 * fonts and subDefinitions maps. The Blueline path (initFromBLFormIni) reads flat keys, falling
 * back to a default section, and builds one default font, a start position and a background image.
 * getCommands returns either the page block's commands or a three-command fallback built from the
 * Blueline values, and the style field records which path ran.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.bluelineimpl.config.BackGndImageException;
import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBlankBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetPositionCmd;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class FormularDefinition implements IXFormularDefinition {
  /**
   * Keyed by MoveDefinition.getKey(); this same map instance is handed to every SubBlockDefinition
   * and to the PageBlockDefinition.
   */
  protected Map<String, MoveDefinition> movs = new HashMap<>();
  /**
   * Keyed by the name part of a PFNT key after parseKey; also handed to the sub-block and
   * page-block definitions.
   */
  protected Map<String, FontDefinition> fonts = new HashMap<>();
  /**
   * Filled by readSubBlockDefinitions and handed to the PageBlockDefinition constructor.
   */
  protected Map<String, SubBlockDefinition> subDefinitions = new HashMap<>();
  /**
   * Created lazily on the first PGLO key. It stays null in the Blueline path and when a section
   * has no PGLO keys, which makes getCommands and getFilterDefinitions use their fallbacks.
   */
  protected PageBlockDefinition pageBlockDefinition;

  /**
   * Set only by initFromBLFormIni or setDefaultFont, and used by the fallback command list in
   * getCommands.
   */
  protected FontDefinition defaultFont;
  protected String formID;
  protected float xStart;
  protected float yStart;
  /**
   * Path of a file whose existence was checked in initFromBLFormIni. It stays null when no valid
   * image is found and error4bgImg is false, which gives a blank background in getCommands.
   */
  protected String backGndImage;

  private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter");

  public void initFromFMTXT(
      ItaProperties props,
      String formID,
      File formularDir) {
    this.formID = formID;
    style = FormularDefinition.FD_STYLE_EVITA;
    // Order matters. Moves and fonts are read first, so the shared maps are filled before any
    // sub-block or the page block receives them. Sub-blocks are read before the page block, which
    // is given subDefinitions.
    readMovesAndFonts(props, formID);
    String dfltFont = readSubBlockDefinitions(props, formID, formularDir);
    // Runs only after all sub-block keys are read, because a SBLO-DFLT key may appear anywhere in
    // the enumeration.
    checkSubBlockDefinitions(dfltFont);
    readPageBlockDefinitions(props, formID, formularDir);
  }

  /**
   * Gives every sub-block that has no default font of its own the section-wide SBLO-DFLT font, by
   * appending a DFLT config entry. A null argument means there was no such key, and nothing
   * changes. A failure on one sub-block is logged and the remaining ones are still processed.
   */
  private void checkSubBlockDefinitions(String dfltFont) {
    if (dfltFont == null) {
      return;
    }
    for(Map.Entry<String, SubBlockDefinition> sbd: subDefinitions.entrySet()) {
      if(!sbd.getValue().isDefaultFontSet()) {
        try {
          sbd.getValue().appendConfig("DFLT",dfltFont);
        } catch (Exception t) {
          logger.error("Error in checkSubBlockDefinitions: "+t);
        }
      }
    }
  }

  /**
   * Scans every key of the section once. A three-part key SBLO-<block>-<attr> creates the
   * sub-block on first sight and appends the attribute value, so SBLO-HEAD-POS and SBLO-HEAD-FONT
   * both go to block HEAD. The two-part key SBLO-DFLT names no block; its value is returned for
   * checkSubBlockDefinitions, and if it occurs more than once the last one enumerated wins.
   */
  private String readSubBlockDefinitions(ItaProperties props, String formID, File formularDir) {
    Enumeration<String> enumeration = props.getPropertyNames(formID);
    SubBlockDefinition sbd;
    String dfltFont = null;
    while (enumeration.hasMoreElements()) {
      String skey = enumeration.nextElement();
      String[] key = parseKey(skey);
      if (key.length == 3) {
        if ("SBLO".equals(key[0])) {
          sbd = subDefinitions.get(key[1]);
          if (sbd == null) {
            sbd = new SubBlockDefinition(formID, key[1], movs, fonts);
            subDefinitions.put(sbd.getKey(), sbd);
          }
          // The value is read with the raw key skey, because the parsed parts have been trimmed
          // and passed through toUpper.
          sbd.appendConfig(key[2], props.getProperty(formID,skey));
        }
      } else if (key.length == 2){
        if ("SBLO".equals(key[0])&&"DFLT".equals(key[1])) {
          dfltFont = props.getProperty(formID,skey);
        }
      }
    }
    return dfltFont;
  }


  /**
   * Collects all PGLO keys into one page block. Three-part PGLO-FILT-<name> keys become filters,
   * and two-part PGLO-<attr> keys become config entries that are given formularDir. Other
   * three-part PGLO keys are ignored.
   */
  protected void readPageBlockDefinitions(
      ItaProperties props,
      String formID,
      File formularDir) {
    Enumeration<String> enumeration = props.getPropertyNames(formID);
    while (enumeration.hasMoreElements()) {
      String skey = enumeration.nextElement();
      String[] key = parseKey(skey);
      if (key.length == 3) {
        if ("PGLO".equals(key[0])
            && "FILT".equalsIgnoreCase(key[1])) {
          if (pageBlockDefinition == null) {
            pageBlockDefinition = new PageBlockDefinition(formID, "PGLO", movs, fonts,subDefinitions);
          }
          pageBlockDefinition.appendFilter(key[1], key[2], props.getProperty(formID,skey,true,false));
        }

      } else if (key.length == 2) {
        if ("PGLO".equals(key[0])) {
          if (pageBlockDefinition == null) {
            pageBlockDefinition = new PageBlockDefinition(formID, "PGLO", movs, fonts, subDefinitions);
          }
          pageBlockDefinition.appendConfig(key[1], props.getProperty(formID,skey),formularDir);
        }

      }
    }
  }

  /**
   * Handles two-part keys only. Keys whose first part starts with MOV become moves with direction
   * 0, 1 or 2 by exact match on MOVX, MOVY or MOVXY; any other MOV-prefixed key is silently
   * skipped. PFNT-<name> keys become fonts stored under <name>. A definition that fails to parse
   * is logged and skipped, while a duplicate replaces the earlier one and logs an error.
   */
  protected void readMovesAndFonts(ItaProperties props, String formID) {
    Enumeration<String> enumeration = props.getPropertyNames(formID);
    MoveDefinition m;
    while (enumeration.hasMoreElements()) {
      String skey = enumeration.nextElement();
      String[] key = parseKey(skey);
      if (key.length == 2) {
        if (key[0].startsWith("MOV")) {
          try {
            // direction: 0 = X, 1 = Y, 2 = XY
            if ("MOVX".equals(key[0])) {
              m = new MoveDefinition(formID, key[1], props.getProperty(formID,skey), 0);
              // Map.put returns the previous value, so a non-null result means the key was already
              // present.
              if (movs.put(m.getKey(), m) != null) {
                logger.error("Duplicate movedefinition (" + formID + "," + skey + "). Last wins.");
              }
            } else if ("MOVY".equals(key[0])) {
              m = new MoveDefinition(formID, key[1], props.getProperty(formID,skey), 1);
              if (movs.put(m.getKey(), m) != null) {
                logger.error("Duplicate movedefinition (" + formID + "," + skey + "). Last wins.");
              }
            } else if ("MOVXY".equals(key[0])||"MVXY".equals(key[0])) {
              m = new MoveDefinition(formID, key[1], props.getProperty(formID,skey), 2);
              if (movs.put(m.getKey(), m) != null) {
                logger.error("Duplicate movedefinition (" + formID + "," + skey + "). Last wins.");
              }
            }
          } catch (FormularDefinitionException e) {
            logger.error("Wrong movedefinition (" + formID + "," + skey + "). Ignored", e);
          }
        } else if (key[0].equals("PFNT")) {
          try {
            if (fonts.put(key[1], new FontDefinition(formID, key[1], props.getProperty(formID,skey))) != null) {
              logger.error("Duplicate fontdefinition (" + formID + "," + skey + "). Last wins.");
            }
          } catch (FormularDefinitionException e) {
            logger.error("Wrong fontdefinition (" + formID + "," + skey + "). Ignored", e);
          }
        }
      }
    }
  }

  /**
   * Same as the four-argument form with error4bgImg true, so a missing or nonexistent background
   * image aborts initialisation.
   */
  public void initFromBLFormIni(ItaProperties props, String formID, String defaultForm) {
      initFromBLFormIni(props, formID, defaultForm,true);
  }

  /**
   * Reads each setting from the formID section and falls back to the defaultForm section when the
   * key is absent there. Every parse failure is rethrown as FormularDefinitionException, or
   * BackGndImageException for the image, so a partly read definition must not be used. When both
   * sections lack a key, the defaults are: FontSize 10, XStart and YStart 0, Leading equal to the
   * font size, all flags false, and FontEncoding null. Font and CharSpacing have no default.
   */
  public void initFromBLFormIni(
      ItaProperties props,
      String formID,
      String defaultForm,
      boolean error4bgImg) {
    String strVal = null;
    String fontName = null;
    float fontSize;
    boolean bold;
    boolean italic;
    boolean fixBW;
    this.formID = formID;

    // Checked first, so a missing section fails before any field other than formID is changed.
    if (!props.containsSection(formID)) {
      throw new FormularDefinitionException("No Section " + formID + " defined.");
    }
    style = FormularDefinition.FD_STYLE_BLUELINE;

	try {
		strVal = props.getProperty(formID,"font");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"font");
		}
	} catch (Exception e) {
	      throw new FormularDefinitionException("Wrong Fontname for FormID:" + formID, e);
    }

	try {
		fontName = strVal;
		
		strVal = props.getProperty(formID,"FontSize");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"FontSize");
		}
		if (strVal==null) {
			logger.error("Missing Fontsize for FormID:" + formID);
			strVal = "10";
		}
	    // For example, "10.5" gives 10.5f; a non-numeric string throws and is wrapped with the
	    // form ID.
	    fontSize = new Float(strVal).floatValue();
    } catch (Exception e) {
      throw new FormularDefinitionException("Wrong Fontsize for FormID:" + formID, e);
    }

	try {
		strVal = props.getProperty(formID,"XStart");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"XStart");
		}
		if (strVal==null) {
			logger.error("Missing XStart for FormID:" + formID);
			strVal = "0";
		}
	    xStart = new Float(strVal).floatValue();
    } catch (Exception e) {
      throw new FormularDefinitionException("Wrong XStart for FormID:" + formID, e);
    }

	try {
		strVal = props.getProperty(formID,"YStart");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"YStart");
		}
		if (strVal==null) {
			logger.error("Missing YStart for FormID:" + formID);
			strVal = "0";
		}
	    yStart = new Float(strVal).floatValue();
    } catch (Exception e) {
      throw new FormularDefinitionException("Wrong YStart for FormID:" + formID, e);
    }

    float leading;
	try {
		strVal = props.getProperty(formID,"Leading");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"Leading");
		}
		if (strVal==null) {
			logger.error("Missing Leading for FormID:" + formID);
			// Falls back to the already parsed fontSize, so FontSize must be read before Leading;
			// with FontSize 12 and no Leading, leading is 12.
			leading = fontSize;
		} else {
    	    leading = new Float(strVal).floatValue();
		}
  } catch (Exception e) {
	      throw new FormularDefinitionException("Wrong Leading for FormID:" + formID, e);
    }

	float charSpacing;
	try {
		strVal = props.getProperty(formID,"CharSpacing");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"CharSpacing");
		}
	    // If CharSpacing is missing from both sections, strVal is null and the Float constructor
	    // throws, which is reported as a FormularDefinitionException.
	    charSpacing = new Float(strVal).floatValue();
	} catch (Exception e) {
	      throw new FormularDefinitionException("Wrong CharSpacing for FormID:" + formID, e);
    }

	try {
		strVal = props.getProperty(formID,"BoldFont");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"BoldFont");
		}
		// The value is trimmed before testing, and only "1" or "true" in any case counts as true:
		// " TRUE " gives true and "yes" gives false.
		if ((strVal==null)||((strVal=strVal.trim()).length()==0)) {
			bold = false;
		} else {
			bold = ("1".equalsIgnoreCase(strVal) || "true".equalsIgnoreCase(strVal));
		}
    } catch (Exception e) {
        throw new FormularDefinitionException("Wrong BoldFontDef for FormID:" + formID, e);
    }

    try {
		strVal = props.getProperty(formID,"ItalicFont");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"ItalicFont");
		}
		if ((strVal==null)||((strVal=strVal.trim()).length()==0)) {
			italic = false;
		} else {
			italic = ("1".equalsIgnoreCase(strVal) || "true".equalsIgnoreCase(strVal));
		}
    } catch (Exception e) {
        throw new FormularDefinitionException("Wrong ItalicFontDef for FormID:" + formID, e);
    }

    try {
		strVal = props.getProperty(formID,"FixBW");
		if (strVal==null) {
			strVal = props.getProperty(defaultForm,"FixBW");
		}
		if ((strVal==null)||((strVal=strVal.trim()).length()==0)) {
			fixBW = false;
		} else {
		    fixBW = ("1".equalsIgnoreCase(strVal) || "true".equalsIgnoreCase(strVal));
		}
    } catch (Exception e) {
        throw new FormularDefinitionException("Wrong FixBWDef for FormID:" + formID, e);
    }

    // The image path must be non-null and must name an existing file. Both checks and any other
    // failure land in the catch; with error4bgImg false the error is dropped and backGndImage
    // keeps its previous value.
    try {
      strVal = props.getProperty(formID, "BackGroundImage");
      logger.debug("BackGroundImage for FormID >" + formID + "< is >"+strVal+"<" );
      if (strVal==null) {
        logger.warn("No BackGroundImage for FormID >" + formID + "<, try Defaultsection >"+defaultForm+"<" );
        strVal = props.getProperty(defaultForm,"BackGroundImage");
      }
      if (strVal==null) {
        logger.error("BackGroundImage for FormID >" + formID + "< is >"+strVal+"<" );
        throw new BackGndImageException("Wrong BackGroundImage for FormID:" + formID);
      } else {
        File f = new File(strVal);
        if (!f.exists()) {
          throw new BackGndImageException("BackGroundImage does not exists for FormID:" + formID);
        }
      }
      backGndImage = strVal;
    } catch (Exception e) {
      if (error4bgImg) {
        throw new BackGndImageException("Wrong BackGroundImage for FormID:" + formID, e);
      }
    }

    boolean fontEmbedding;
    try {
  		strVal = props.getProperty(formID,"FontEmbedding");
  		if (strVal==null) {
  			strVal = props.getProperty(defaultForm,"FontEmbedding");
  		}
  		if ((strVal==null)||((strVal=strVal.trim()).length()==0)) {
  			fontEmbedding = false;
  		} else {
  		    fontEmbedding = ("1".equalsIgnoreCase(strVal) || "true".equalsIgnoreCase(strVal));
  		}
      } catch (Exception e) {
          throw new FormularDefinitionException("Wrong FontEmbedding for FormID:" + formID, e);
      }

    String fontEncoding = null;
    try {
        strVal = props.getProperty(formID,"FontEncoding");
        if (strVal==null) {
           strVal = props.getProperty(defaultForm,"FontEncoding");
        }
        // A blank or whitespace-only encoding counts as unset and leaves fontEncoding null.
        if ((strVal!=null)&&(strVal.trim().length()>0)) {
          fontEncoding = strVal;
        }
    } catch (Exception e) {
        throw new FormularDefinitionException("Wrong FontEncoding for FormID:" + formID, e);
    }
      
    // The collected values become the default font that getCommands uses in the fallback list.
    defaultFont = new FontDefinition(
        fontName,
        fontSize,
        bold,
        italic,
        charSpacing,
        leading,
        fixBW,
        fontEmbedding,
        fontEncoding);
  }

  /**
   * Splits a key on '-' into trimmed parts passed through BluelineUtils.toUpper. StringTokenizer
   * skips empty tokens, so "SBLO--X" yields two parts rather than three, which changes how the
   * readers above classify the key.
   */
  protected String[] parseKey(String key) {
    StringTokenizer tokens = new StringTokenizer(key, "-");
    List<String> v = new ArrayList<>();

    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      if (token != null) {
        v.add(BluelineUtils.toUpper(token.trim()));
      }
    }
    String[] result = new String[v.size()];
    v.toArray(result);
    return result;
  }

  /**
   * With a page block, returns its command list as an array. Otherwise returns exactly three
   * commands: a background (SetBackGnd with the image and style, or SetBlankBackGnd when no image
   * is set), the default font, and a position at xStart, yStart.
   */
  public ICommand[] getCommands() {
    if(pageBlockDefinition!=null) {
      List<ICommand> v = pageBlockDefinition.getCmds();
      ICommand[] result = new ICommand[v.size()];
      v.toArray(result);
      return result;
    } else {
      ICommand[] result = new ICommand[3];
      if (backGndImage != null) {
        result[0] = new SetBackGnd(backGndImage, style, null);
      } else {
        result[0] = new SetBlankBackGnd(595, 842);
      }
      result[1] = new SetFontCmd(defaultFont);
      SetPositionCmd pdef = new SetPositionCmd(new PositionDefinition(formID, xStart, yStart, 0, "000"));
      result[2] = pdef;
      return result;
    }

  }

  /**
   * Looks up by the name part as stored by readMovesAndFonts, and returns null if no font is
   * stored under it.
   */
  public FontDefinition getFontDefinition(String key) {
    return (FontDefinition) fonts.get(key);
  }

  /**
   * Builds the lookup key from a direction prefix: 0 gives "X"+key, 1 gives "Y"+key and 2 gives
   * "Z"+key, so direction 1 with key "A" looks up "YA". Any other direction uses the key
   * unchanged, and the method returns null when nothing is stored under that key.
   */
  public MoveDefinition getMoveDefinition(String key, int direction) {
    String skey;
    switch (direction) {
      case 0: // X
        skey = "X" + key;
        break;
      case 1: // Y
        skey = "Y" + key;
        break;
      case 2: // XY
        skey = "Z" + key;
        break;
      default:
        skey = key;
    }
    return (MoveDefinition) movs.get(skey);
  }

  public SubBlockDefinition getSubBlockDefinition(String key) {
    return (SubBlockDefinition)subDefinitions.get(key);
  }

  /**
   * Never returns null; without a page block the result is an empty array.
   */
  public FilterDefinition[] getFilterDefinitions() {
    if(pageBlockDefinition!=null) {
      return pageBlockDefinition.getFilterDefinitions();
    } else {
      return new FilterDefinition[0];
    }
  }

  public void setDefaultFont(FontDefinition defaultFont) {
    this.defaultFont = defaultFont;
  }

  /**
   * Only affects the position command in the fallback command list.
   */
  public void setStartPosition(float xStart, float yStart) {
    this.xStart = xStart;
    this.yStart = yStart;
  }

  /**
   * Returns FD_STYLE_UNDEFINED until one of the init methods has run.
   */
  public int getStyle() {
    return style;
  }

  public String getFormID() {
    return formID;
  }

  public static final int FD_STYLE_UNDEFINED = 0;
  public static final int FD_STYLE_BLUELINE = 1;
  public static final int FD_STYLE_EVITA = 2;

  protected int style = FD_STYLE_UNDEFINED;
}
