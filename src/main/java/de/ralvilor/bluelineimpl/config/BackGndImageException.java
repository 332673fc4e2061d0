/*
 * Subtype of FormularDefinitionException with four constructors that pass no argument, a message,
 * a message with cause, or a cause straight to the parent.
 */
package de.ralvilor.bluelineimpl.config;

public class BackGndImageException extends FormularDefinitionException
{
  private static final long serialVersionUID = -6710256657691896131L;

  public BackGndImageException()
  {
    super();
  }

  public BackGndImageException(String msgStr)
  {
    super(msgStr);
  }

  public BackGndImageException(String msgStr, Exception e)
  {
    super(msgStr, e);
  }

  public BackGndImageException(Exception e)
  {
    super(e);
  }

}
