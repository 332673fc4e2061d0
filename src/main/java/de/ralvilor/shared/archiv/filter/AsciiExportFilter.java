package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.FormatException;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IHitListInfo;
import com.ser.blueline.ISession;
import com.ser.blueline.NotImplementedException;
import com.ser.blueline.TextAlignment;
import com.ser.blueline.watermark.IWatermarkContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Collects ASCII parts and, on request, writes their pages, a form feed between two, into a single
 * byte stream. Header, footer, page offset and bookmarks are rejected with an exception. Document
 * metadata setters are accepted and ignored.
 */
public class AsciiExportFilter implements IDocumentFilter
{
  /**
   * A single form-feed character (ASCII 12).
   */
  protected final static String DEFAULT_NEWPAGE_FLAG = new String(new byte[] {  12 } );
  
  private final static String NOT_AVAILABLE_MSG = "Not available for AsciiExportFilter";
  
  /**
   * Parts are kept in append order and are rendered only when getDocumentInputStream is called.
   */
  private ArrayList<IDocumentPart> parts = new ArrayList<IDocumentPart>(1);

  public AsciiExportFilter() 
  {
  }
  
  /**
   * @see com.ser.blueline.IDocumentFilter#getDocumentInputStream()
   */
  public InputStream getDocumentInputStream() {
    try
    {
      // Every call re-renders all appended parts from scratch. The whole document is held in
      // memory, once in this buffer and again in the returned stream.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for( int j = 0; j < parts.size(); j++)
      {
        IDocumentPart part = (IDocumentPart)parts.get( j);
        ASCIIDokument asc = new ASCIIDokument( part.getRawData());
        int cntPages = asc.getCountPages();
        for( int i = 0; i < cntPages; i++)
        {
          // A form feed goes between pages, so AsciiImportFilter reads them back as pages. Each
          // char is written as the byte it was read from (ISO-8859-1).
          if( j > 0 || i > 0)
            out.write( DEFAULT_NEWPAGE_FLAG.getBytes( StandardCharsets.ISO_8859_1));
          out.write( asc.getAsciiPage( i).toString().getBytes( StandardCharsets.ISO_8859_1));
        }
      }
      out.close();
      return new ByteArrayInputStream( out.toByteArray());
    }
    catch( IOException ex)
    {
      // The method declares no checked exceptions, so I/O failures are rethrown as
      // BlueLineException.
      throw new BlueLineException( ex);
    }
  }
  /**
   * @see com.ser.blueline.IDocumentFilter#getDocumentSize()
   */
  public long getDocumentSize() {
    // Always -1, because the content does not exist until getDocumentInputStream renders it.
    return -1;
  }

  /**
   * @see com.ser.blueline.IDocumentFilter#appendDocPart(com.ser.blueline.IDocumentPart)
   */
  public void appendDocPart(IDocumentPart part) {
    // Passes a null session and renderAnnotation true; neither affects the ASCII check below.
    appendDocPart(part,null,true);
  }

  /**
   * @see com.ser.blueline.IDocumentFilter#appendHitListInfo(com.ser.blueline.IHitListInfo, com.ser.blueline.ISession)
   */
  public void appendHitListInfo(IHitListInfo hli, ISession session) {
    throw new NotImplementedException("appendHitListInfo for this filter");

  }

  /**
	 * @see com.ser.blueline.IDocumentFilter#appendHitListInfo(com.ser.blueline.IHitListInfo, com.ser.blueline.ISession, com.ser.blueline.watermark.IWatermarkContainer, boolean)
	 */
	public void appendHitListInfo(IHitListInfo hli, ISession session,
			IWatermarkContainer watermarks, boolean restartNumbering) {
    throw new NotImplementedException("appendHitListInfo for this filter");
		
	}

	/**
   * @see com.ser.blueline.IDocumentFilter#appendDocPart(com.ser.blueline.IDocumentPart, com.ser.blueline.ISession, boolean)
   */
  public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation) {
    // Only parts whose FDE type is 2 are accepted, the same type AsciiImportFilter requests for
    // its parts. A wrong part therefore fails here, at append time, rather than during export.
    if (part.getFDE().getFDEType() != 2)
    {
      throw new FormatException("Part is not ASCII");
    }
    parts.add(part);
  }

  /**
	 * @see com.ser.blueline.IDocumentFilter#appendDocPart(com.ser.blueline.IDocumentPart, com.ser.blueline.ISession, boolean, com.ser.blueline.watermark.IWatermarkContainer, boolean)
	 */
	public void appendDocPart(IDocumentPart part, ISession session,
			boolean renderAnnotation, IWatermarkContainer watermarks, boolean restartNumbering) {
		// A non-null watermark container is rejected rather than dropped. restartNumbering is
		// ignored.
		if ( watermarks != null ) 
		{
			throw new BlueLineException("Watermarks not supported by filter");
		}

		//fall back to nonwatermark-method
		appendDocPart(part, session, renderAnnotation) ;				
	}

	/**
   * @see com.ser.blueline.IDocumentFilter#close()
   */
  public boolean close() {
     
    // Always returns false and releases nothing; appended parts stay referenced.
    return false;
  }

  /**
   * @see com.ser.blueline.IDocumentFilter#openSection(java.lang.String)
   */
  public void openSection(String name) {
    //nothing to do for this filter

  }

  /**
   * @see com.ser.blueline.IDocumentFilter#closeSection()
   */
  public void closeSection() {
    //nothing to do for this filter
  }

  /**
   * @see com.ser.blueline.IDocumentFilter#setParameter(java.lang.String, java.lang.String)
   */
  public void setParameter(String paramName, String paramValue) {

    // Doesn't have any, so nothing to do.
  }

  /**
   * @see com.ser.blueline.IDocumentFilter#getType()
   */
  public int getType() {
    return 3;
  }
  
  /**
   * @see com.ser.blueline.IDocumentFilter#setHeader(java.lang.String, int, java.lang.String, com.ser.blueline.TextAlignment)
   */
  public void setHeader(String fontName, int fontSize, String text, TextAlignment side) {  	
    throw new BlueLineException(NOT_AVAILABLE_MSG);	
  }

  /**
 * @see com.ser.blueline.IDocumentFilter#setFooter(java.lang.String, int, java.lang.String, com.ser.blueline.TextAlignment)
 */
public void setFooter(String fontName, int fontSize, String text, TextAlignment side) {  	
  throw new BlueLineException(NOT_AVAILABLE_MSG);	
}

  /**
 * @see com.ser.blueline.IDocumentFilter#setHeader(java.lang.String, int, java.lang.String, com.ser.blueline.TextAlignment, int, int)
 */
public void setHeader(String fontName, int fontSize, String text, TextAlignment side, int offsetX,int offsetY) {
  throw new BlueLineException(NOT_AVAILABLE_MSG);	
}

  /**
 * @see com.ser.blueline.IDocumentFilter#setFooter(java.lang.String, int, java.lang.String, com.ser.blueline.TextAlignment, int, int)
 */
public void setFooter(String fontName, int fontSize, String text, TextAlignment side,int offsetX, int offsetY) {
  throw new BlueLineException(NOT_AVAILABLE_MSG);	
}

 /**
 * @see com.ser.blueline.IDocumentFilter#setPageOffset(int)
 */
public void setPageOffset(int offset) {
  throw new BlueLineException(NOT_AVAILABLE_MSG);	
}

/**
 * @see com.ser.blueline.IDocumentFilter#addBookmark(java.lang.String, int, java.lang.String)
 */
public void addBookmark(String name, int pageNumber, String xCoord) {
  throw new BlueLineException(NOT_AVAILABLE_MSG);
}

/**
 * @see com.ser.blueline.IDocumentFilter#setTitle(java.lang.String)
 */
public void setTitle(String title) {
  
}

/**
 * @see com.ser.blueline.IDocumentFilter#setCreator(java.lang.String)
 */
public void setCreator(String creator) {
  
}

/**
 * @see com.ser.blueline.IDocumentFilter#setProducer(java.lang.String)
 */
public void setProducer(String producer) {
  
}

/**
 * @see com.ser.blueline.IDocumentFilter#setAuthor(java.lang.String)
 */
public void setAuthor(String author) {
  
}

/**
 * @see com.ser.blueline.IDocumentFilter#setCreationDate(java.util.Calendar)
 */
public void setCreationDate(Calendar creationDate) {
  
}

/**
 * @see com.ser.blueline.IDocumentFilter#setModificationDate(java.util.Calendar)
 */
public void setModificationDate(Calendar modificationDate) {
  
}

}
