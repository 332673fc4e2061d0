package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.BlueLineException;

import de.ralvilor.shared.util.Tools;

import java.io.File;
import java.io.IOException;

/**
 * The Class FormularDefinition.
 */
public class FormularDefinition implements IFormularDefinition
{
  protected File backGndImage;
  protected byte[] byteBackGndImage=null;
  protected float charSpacing;
  protected float leading;
  protected String fontName;
  protected String formularID;
  protected float xStart;
  protected float yStart;
  protected float fontSize;
  /**
   * File timestamp recorded when byteBackGndImage was last read. It is 0 before the first read.
   */
  protected long lastModified;
  protected boolean bold;
  protected boolean fixBW;

  
  /**
   * Instantiates a new formular definition.
   *
   * @param formularID the formular id
   */
  public FormularDefinition(String formularID)
  {
    // Only the ID is set here. The other fields keep Java defaults (0, false, null) until their
    // setters run.
    this.formularID = formularID;
  }
  
  /**
   * Gets the background image as File.
   *
   * @return the back gnd image as File
   */
  @Override
  public File getBackGroundImageAsFile()
  {
    return backGndImage;
  }

  /**
   * Gets the background image as byte[].
   * The file is read again when it was modified since the last read.
   *
   * @return the back gnd image as byte[]
   */
  @Override
  public byte[] getBackGroundImage()
  {
    try
    {
      // The bytes are cached. They are read again only when the file's timestamp is newer than the
      // recorded one.
      if (byteBackGndImage==null)
      {
        byteBackGndImage = Tools.readFile(backGndImage);
        lastModified = backGndImage.lastModified();
      }
      else
      {
        // File.lastModified returns 0 for a missing file, so a deleted image keeps serving the
        // cached bytes.
        if (lastModified<backGndImage.lastModified())
        {
          byteBackGndImage = Tools.readFile(backGndImage);  
          lastModified = backGndImage.lastModified();
        }
      }
      return byteBackGndImage;
    } catch (IOException e)
    {
      // Read errors surface as BlueLineException, with the IOException as cause.
      throw new BlueLineException(e);
    } 
  }


  /**
   * Gets the char spacing.
   *
   * @return the char spacing
   */
  @Override
  public float getCharSpacing()
  {
    return charSpacing;
  }

  /**
   * Gets the leading.
   *
   * @return the leading
  */
  @Override
  public float getLeading()
  {
    return leading;
  }

  /**
   * Gets the font name.
   *
   * @return the font name
   */
  @Override
  public String getFontName()
  {
    return fontName;
  }


  /**
   * Common gets the formular id.
   * The formular identifier out of the FormulrDefinition file.
   * @return the formular id
   */
  @Override
  public String getFormularID()
  {
    return formularID;
  }

  /**
   * Gets the font size.
   *
   * @return the font size
   */
  @Override
  public float getFontSize()
  {
    return fontSize;
  }

  /**
   * Gets the x start.
   *
   * @return the x start
   */
  @Override
  public float getXStart()
  {
    return xStart;
  }

  /**
   * Gets the y start.
   *
   * @return the y start
   */
  @Override
  public float getYStart()
  {
    return yStart;
  }

  /**
   * Sets the back gnd image.
   *
   * @param backGndImage the new back gnd image
   */
  public void setBackGndImage(File backGndImage)
  {
    this.backGndImage = backGndImage;
  }

  /**
   * Sets the char spacing.
   *
   * @param charSpacing the new char spacing
   */
  public void setCharSpacing(float charSpacing)
  {
    this.charSpacing = charSpacing;
  }


  /**
   * Sets the leading.
   *
   * @param leading the new leading
   */
  public void setLeading(float leading)
  {
    this.leading = leading;
  }


  /**
   * Sets the font name.
   *
   * @param fontName the new font name
   */
  public void setFontName(String fontName)
  {
    this.fontName = fontName;
  }


  /**
   * Sets the x start.
   *
   * @param xStart the new x start
   */
  public void setxStart(float xStart)
  {
    this.xStart = xStart;
  }

  /**
   * Sets the y start.
   *
   * @param yStart the new y start
   */
  public void setyStart(float yStart)
  {
    this.yStart = yStart;
  }


  /**
   * Sets the font size.
   *
   * @param fontSize the new font size
   */
  public void setFontSize(float fontSize)
  {
    this.fontSize = fontSize;
  }

  /**
   * Checks if is bold.
   *
   * @return true, if is bold
   */
  @Override
  public boolean isBold()
  {
    return bold;
  }
  /**
   * Sets the bold.
   *
   * @param bold the new bold
   */
  public void setBold(boolean bold)
  {
    this.bold = bold;
  }
  /**
   * Checks if is fixBW.
   *
   * @return true, if is fixBW
   */  
  @Override
  public boolean isFixBW()
  {
    return fixBW;
  }

  public void setFixBW(boolean fixBW)
  {
    this.fixBW = fixBW;
  }

}
