/*
 * Reads a text source line by line and cuts it into document parts of at most pagesPerPart pages,
 * treating lines that start with newPageFlag as page breaks. An init overload wraps the input as a
 * FilterRandomAccess, and each getNextDocumentPart call then reads on from where the last one
 * stopped and builds a part whose FDE carries formID. Text after the flag that ends one part is
 * carried in lineBuffer into the next part.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.FormatException;
import com.ser.blueline.IAsciiFDE;
import com.ser.blueline.IDocumentImportFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.ISerClassFactory;

import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;

public class AsciiImportFilter implements IDocumentImportFilter {

  protected final static String DEFAULT_FORMID = "UNKN";
  
  /**
   * Written as the page break inside parts even when newPageFlag is changed, matching the flag
   * AsciiExportFilter writes between pages.
   */
  protected final static String DEFAULT_NEWPAGE_FLAG = new String(new byte[] {  12 } );
  
  protected final static int DEFAULT_PAGES_PER_PARTDOC = 10;
  
  protected String formID = DEFAULT_FORMID;
  
  protected String newPageFlag = DEFAULT_NEWPAGE_FLAG;
  
  protected int pagesPerPart = DEFAULT_PAGES_PER_PARTDOC;
  
  protected Log logger = BluelineUtils.getLog( "blueline.filter.importfilter.ascii");
  
  /**
   * Null before init and once the source is exhausted or closed; getNextDocumentPart then returns
   * null.
   */
  protected FilterRandomAccess ra;
  
  protected String lineBuffer = null;
  
  private ISerClassFactory factory;
  public AsciiImportFilter(ISerClassFactory factory) {
		super();
		this.factory = factory;
	}
  
  public void init( File in) {
    try
    {
      init( new FilterRandomAccessFile( in, "r"));
    }
    catch( IOException ex)
    {
      throw new BlueLineException( ex);
    }
  }

  /**
   * Only init with a single File, RandomAccessFile or byte array is supported; the other overloads
   * always throw.
   */
  public void init( File in, String name) {
    throw new BlueLineException( "init (File,String) is no supported for this filter. Use init(File)");

  }

  public void init( InputStream in, String name) {
    throw new BlueLineException( "init (InputStream,String) is no supported for this filter. Use init(File)");
  }

  public void init( InputStream in, String name, long length) {
    throw new BlueLineException( "init (InputStream,String,long) is no supported for this filter. Use init(File)");
  }

  public void init( byte[] data, String name) {
    throw new BlueLineException( "init (byte[],String) is not supported for this filter. Use init(byte[])");
  }

  public void init( RandomAccessFile in) {
    try
    {
      init( new FilterRandomAccessFile( in));
    }
    catch( IOException ex)
    {
      throw new BlueLineException( ex);
    }
  }

  public void init( byte[] data) {
    try
    {
      init( new FilterRandomAccessArray( data));
    }
    catch( IOException ex)
    {
      throw new BlueLineException( ex);
    }
  }

  public void init( FilterRandomAccess ra) throws IOException {
    this.ra = ra;
  }

  public IDocumentPart getNextDocumentPart()
  {
    
    try
    {
      if( ra == null)
      {
        return null;
      }
      
      // Counts flag lines read in this call, so a part holds the text before the first flag plus
      // up to pagesPerPart - 1 more pages.
      int pages = 0;
      String line = null;
      IAsciiFDE fde = (IAsciiFDE)factory.getFDEInstance(2);
      fde.setFormularID(formID);
      
      StringBuffer buffer = new StringBuffer();
      if( lineBuffer != null)
      {
        buffer.append( lineBuffer);
        buffer.append( "\r\n");
        lineBuffer = null;
      }
      
      // pages is tested before readLine, so a full part reads no further line. With pagesPerPart 2
      // and lines A, flag+B, flag+C the part becomes A, CRLF, flag, B, CRLF, and C waits in
      // lineBuffer.
      while( pages < pagesPerPart && (line = ra.readLine()) != null)
      {
        if( line.startsWith( newPageFlag))
        {
          pages++;
          if( pages < pagesPerPart)
          {
            buffer.append( DEFAULT_NEWPAGE_FLAG);
            buffer.append( line.substring( newPageFlag.length()));
            // A line holding only the flag gets no line break, so a trailing flag adds no page.
            if( line.length() > newPageFlag.length())
              buffer.append( "\r\n");
          }
          else
          {
            // The flag that fills the part is dropped; only its trailing text is kept for the next
            // part.
            if( line.length() > newPageFlag.length())
            {
              lineBuffer = line.substring( newPageFlag.length());
            }
          }
        }
        else
        {
          buffer.append( line);
          buffer.append( "\r\n");
        }
      }
      if( line == null && buffer.length() == 0) // EOF reached and nothin left -> close and signal
      {
        ra.close();
        ra = null;
        return null;
      }
      
      // Each char goes back to the byte it was read from (ISO-8859-1).
      IDocumentPart part = factory.getDocumentPartInstance(fde, buffer.toString().getBytes(StandardCharsets.ISO_8859_1));     
      
      // At end of input with text left the part is still returned; the next call finds nothing and
      // closes the source.
      return part;      
    }
    catch( FormatException ex)
    {
      throw new BlueLineException( ex);
    }
    catch( IOException ex)
    {
      throw new BlueLineException( ex);
    }
  }

  /**
   * FORMID needs exactly four chars and PAGESPERPART a whole number of at least 1, while
   * NEWPAGEFLAG takes any string. Names are matched after BluelineUtils.toUpper; other names or
   * null arguments throw.
   */
  public void setParameter(String paramName, String paramValue) {
    if( paramName == null || paramValue == null)
    {
      throw new BlueLineException( "ParamName or Paramvalue is null");
    }
    else
    {
      if( BluelineUtils.toUpper( paramName).equals( "FORMID"))
      {
        if( paramValue.length() != 4)
        {
          throw new BlueLineException( "FORMID has wrong length: is " + paramValue.length() + " must 4");
        }
        formID = paramValue;
      }
      else if( BluelineUtils.toUpper( paramName).equals( "PAGESPERPART"))
      {
        try
        {
          int value = Integer.parseInt( paramValue);
          if( value < 1)
          {
            throw new BlueLineException( "Wrong value for PAGESPERPART:" + paramValue);
          }
          pagesPerPart = value;
        }
        catch( Exception ex)
        {
          // Also catches the range error thrown above, so a non-number and a value below 1 give
          // the same message.
          throw new BlueLineException( "Wrong value for PAGESPERPART:" + paramValue);
        }
      }
      else if( BluelineUtils.toUpper( paramName).equals( "NEWPAGEFLAG"))
      {
        logger.debug( "Set NewPageFlag to:>" + paramValue + "<");
        newPageFlag = paramValue;
      }
      else
      {
        throw new BlueLineException( "Unknown ParamName:>" + paramName + "<");
      }
    }
  }

  /**
   * Returns true with nothing open or after a successful close; on IOException it returns false
   * and ra stays set.
   */
  public boolean close() {

    if( ra != null)
    {
      try
      {
        ra.close();
        ra = null;
      }
      catch( IOException ex)
      {
        return false;
      }
      
    }
    return true;
  }

  public int getType() {
    return 1;
  }

  
 
}
