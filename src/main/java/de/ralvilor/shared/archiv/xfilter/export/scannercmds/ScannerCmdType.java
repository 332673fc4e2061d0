/*
 * Kinds of scanner command; ConverterCmd reports SETCONVERTER.
 */
package de.ralvilor.shared.archiv.xfilter.export.scannercmds;

public enum ScannerCmdType
{
  SETFILTER,
  SETCONVERTER

}
