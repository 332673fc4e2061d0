/*
 * Builds the ordered list of device commands for one block of a form from key/value configuration
 * entries. Each entry goes through appendConfig. That method turns a POSI value into a position
 * command, hands a DFLT value to parseDFLT and only logs other keys. parseDFLT splits its value
 * with splitDFLT into word pairs and looks up each FONT name in the shared font map, adding a font
 * command when it is found. Callers read the result through getCmds, and isDefaultFontSet tells
 * whether any DFLT entry named a font.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetPositionCmd;
import de.ralvalix.tools.BluelineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class BlockDefinition {
  protected Map<String, MoveDefinition> movs = new HashMap<>();
  protected Map<String, FontDefinition> fonts = new HashMap<>();
  private String key;
  protected String formID;
  /**
   * Commands kept in the order their entries were appended; getCmds returns this list itself, so a
   * caller holding it sees later additions.
   */
  protected List<ICommand> cmds = new ArrayList<>();
  protected String elemID;
  private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter");
  /**
   * Set by any FONT pair in a DFLT value, even when the named font is not in the map.
   */
  private boolean defaultFontSet = false;

  /**
   * The maps are kept by reference and replace the empty ones from the field initialisers; elemID
   * becomes e.g. "(F1:B3)" for form F1 and key B3 and prefixes every log line.
   */
  public BlockDefinition( String formID, String key, Map<String, MoveDefinition> movs, Map<String, FontDefinition> fonts) {
    this.movs = movs;
    this.fonts = fonts;
    this.key = key;
    this.formID = formID;
    this.elemID = "(" + formID + ":" + key + ")";
  }

  /**
   * Keys are matched ignoring case. Returns true only for a null key or a DFLT key (parseDFLT
   * always yields true); every other key returns false, whether it added a command or was only
   * logged.
   */
  public boolean appendConfig( String confKey, String value) {
    if( confKey == null) {
      return true;
    } else if ( "DFLT".equalsIgnoreCase( confKey)) {
      return parseDFLT( value);
    } else if( "FORM".equalsIgnoreCase( confKey)){
      logger.debug( this.elemID + " Form-cmd ignored");
    } else if( "POSI".equalsIgnoreCase( confKey)){
      this.cmds.add( new SetPositionCmd( new PositionDefinition( this.formID, this.key, value)));
    } else if( "ORNT".equalsIgnoreCase( confKey)){
      logger.debug( this.elemID + " ORNT-cmd ignored");
    } else if( "SIZE".equalsIgnoreCase( confKey)){
      logger.debug( this.elemID + " SIZE-cmd ignored");
    } else {
      logger.debug( this.elemID + " Cmd ignored: (" + confKey + ":" + value + ")");
    }

    return false;
  }


    public boolean parseDFLT(String value) {
                // Da kann von allem eine Menge stehen

                String [][]defaultCmds = splitDFLT(value);
                // Pairs are handled in value order, so several FONT pairs add their font commands
                // in that same order.
                for (int i=0; i<defaultCmds.length; i++) {
                        String [] cmd = defaultCmds[i];

                        if ("FONT".equalsIgnoreCase(cmd[0])) {
                                // Lookup font
                                FontDefinition fontdef = this.fonts.get(cmd[1]);
                                this.defaultFontSet = true;
                                if (fontdef != null) {
                                        logger.debug(this.elemID + " Append FONT-Definition for SBLO-DFLT: (" + cmd[0] + ":" + cmd[1] + ")");
                                        this.cmds.add( new SetFontCmd( fontdef));
                                }
                                else {
                                        logger.error(this.elemID + " No Font-Definition with key:" + cmd[1]);
                                }
                        }
                        else if ("FORM".equalsIgnoreCase(cmd[0])) {
                                logger.debug(this.elemID + " FORM-cmd ignored for SBLO-DFLT");
                        }
                        else {
                                // ignore any other commands
                                logger.info(this.elemID + " Cmd ignored for SBLO-DFLT: (" + cmd[0] + ":" + cmd[1] + ")");
                        }
                }

    return true;
    }


    /**
     * Splits a value such as "FONT F1, FORM X" at commas and each part at spaces, giving
     * {{"FONT","F1"},{"FORM","X"}}. A part with other than exactly two space-separated words, such
     * as "FONT" or "FONT A B", is dropped, so every row has two entries; an empty value yields an
     * empty array.
     */
    protected String [][] splitDFLT (String value ) {
    StringTokenizer commaTokens = new StringTokenizer( value, ",");
    List<String[]> cmdList = new ArrayList<>();

// Syntax: "<Token> <Value>, <Token> <Value>, . . ."
        while (commaTokens.hasMoreTokens()) {
            String token = commaTokens.nextToken();
            if (token != null) {
                StringTokenizer spaceTokens = new StringTokenizer( token, " ");
                if (spaceTokens.countTokens() == 2) {
                    // Good <Token/Value>
                    String [] cmd = new String[2];

                    cmd[0] = spaceTokens.nextToken();
                    cmd[1] = spaceTokens.nextToken();
            if (cmd[0] != null && cmd[1] != null) {
                // The tokenizer splits only on spaces, so other whitespace such as tabs can remain
                // at the ends and is removed here.
                cmd[0] = cmd[0].trim();
                cmd[1] = cmd[1].trim();
                cmdList.add(cmd);
            }
                }
            // other cases ignored
            }
        }
    String [][] result = new String[cmdList.size()][];
        cmdList.toArray(result);
    return result;
    }


    public String getKey() {
        return this.key;
    }

    public List<ICommand> getCmds() {
        return this.cmds;
    }

    public boolean isDefaultFontSet() {
        return this.defaultFontSet;
    }

}
