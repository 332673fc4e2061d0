/*
 * Command that also names its scanner command kind.
 */
package de.ralvilor.shared.archiv.xfilter.export.scannercmds;

import de.ralvilor.shared.archiv.xfilter.export.ICommand;

public interface IScannerCmd extends ICommand
{
  public ScannerCmdType getScannerCmdType();
}
