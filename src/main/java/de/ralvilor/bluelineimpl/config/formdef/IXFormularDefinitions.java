/*
 * Read-only view of all loaded forms and the global PDF settings that apply to them, including
 * per-form error messages for forms that could not be read.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.shared.archiv.filter.FileType4PDF;

import java.io.File;

public interface IXFormularDefinitions {
  /**
   * Name of the section holding the global settings; it is never loaded as a form.
   */
  public static final String GLOBAL_SEC_NAME = "Global"; 
  public IXFormularDefinition getFormularDefinition(String formID);

  public String getPdfLibSerialNumber();

  public boolean isGenerateCommentPage();

  public int getPdfOpenAction();

  public File getTmpDir();

  public FileType4PDF getTypeMap();

  public TxtFormularDefinition getTxtFormDef();

  public String getPdfOutputVersion();

  public String getErrorMessage(String formID);

  public boolean isPdfOpenActionConfigured();


}
