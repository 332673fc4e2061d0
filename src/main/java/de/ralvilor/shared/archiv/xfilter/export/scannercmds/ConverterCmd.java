/*
 * Scanner command that picks a character conversion mode from a string code and reports itself as
 * SETCONVERTER, a SCANNER_COMMAND.
 */
package de.ralvilor.shared.archiv.xfilter.export.scannercmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

public class ConverterCmd implements IScannerCmd
{
  /**
   * Mode codes returned by getConvertion; the constructor maps the exact strings "0", "1" and "2"
   * onto them.
   */
  public static final int NO_CONV = 0;
  public static final int OEM_ANSI = 1;
  public static final int ANSI_OEM = 2;
  
  /**
   * Null or unrecognised values keep ANSI_OEM. "0" gives NO_CONV, "1" gives OEM_ANSI.
   */
  public int conv = ANSI_OEM;

  public ConverterCmd(String c)
  {
    if ( c == null)
      return;

    // TODO: Convert "OEM", "ANSI"? Problem for API?
    if ( "0".equalsIgnoreCase(c) )
      conv = NO_CONV;
    else if ( "1".equalsIgnoreCase(c) )
      conv = OEM_ANSI;
    else if ( "2".equalsIgnoreCase(c) )
      conv = ANSI_OEM;
  }

  public int getConvertion()
  {
    return conv;
  }

  public ScannerCmdType getScannerCmdType()
  {
    return ScannerCmdType.SETCONVERTER;
  }

  public CommandType getCommandType()
  {
    return CommandType.SCANNER_COMMAND;
  }

}
