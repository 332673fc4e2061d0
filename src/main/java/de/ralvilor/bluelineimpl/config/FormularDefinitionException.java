/*
 * BlueLineException subtype with four constructors that forward a message, a cause, both or
 * neither; ExportFilterConfig catches it around form-definition setup and only logs it.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.BlueLineException;

public class FormularDefinitionException extends BlueLineException
{

  private static final long serialVersionUID = -922047576578720865L;

  public FormularDefinitionException()
  {
    super();
  }

  public FormularDefinitionException(String msgStr)
  {
    super(msgStr);
  }

  public FormularDefinitionException(String msgStr, Exception e)
  {
    super(msgStr, e);
  }

  public FormularDefinitionException(Exception e)
  {
    super(e);
  }

}
