/*
 * Read-only view of one form: its device commands, the named fonts, moves and sub-blocks it
 * defines, its filters and its form ID.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.shared.archiv.xfilter.export.ICommand;

public interface IXFormularDefinition {
  public ICommand[] getCommands();

  public FontDefinition getFontDefinition(String key);

  public MoveDefinition getMoveDefinition(String key, int direction);
  
  public SubBlockDefinition getSubBlockDefinition(String key);

  public FilterDefinition[] getFilterDefinitions();
  
  public String getFormID();
}
