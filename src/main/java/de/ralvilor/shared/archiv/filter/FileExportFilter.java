/*
 * Concatenates the raw bytes of every appended part, in order and with no separator or type check,
 * and hands them back as one stream. The first part is only held by reference; a second part
 * triggers copying the first part's raw data and then each new part into an in-memory buffer, and
 * getDocumentInputStream and getDocumentSize read whichever of the two is set. close does not
 * reset this state, so later appends extend the same result. Headers, footers, page offset and
 * bookmarks are rejected with an exception, hit lists are not implemented and metadata setters are
 * ignored.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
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
import java.util.Calendar;

public class FileExportFilter implements IDocumentFilter {
  
    private final static String NOT_AVAILABLE_MSG = "Not available for FileExportFilter";
  
    /**
     * Null until a second part arrives; from then on it holds all appended bytes and takes
     * precedence over partDocument.
     */
    private ByteArrayOutputStream out;
    
    /**
     * First appended part, kept as is, so a single-part export needs no buffer.
     */
    private IDocumentPart partDocument = null;
    
    public FileExportFilter()
    {
      super();
    }
    
    /**
     * @see com.ser.blueline.IDocumentFilter#getDocumentInputStream()
     */
    public InputStream getDocumentInputStream() {

      // With two or more parts the buffer is copied into a new stream; with one the part's own raw
      // data stream is returned; with none an empty stream.
      if( out != null)
      {
        return new ByteArrayInputStream( out.toByteArray());
      }
      else
          if( partDocument != null)
          {
            return partDocument.getRawDataAsStream();
          }
          else
          {
            return new ByteArrayInputStream(new byte[0]);
          }
    }
    /**
     * @see com.ser.blueline.IDocumentFilter#getDocumentSize()
     */
    public long getDocumentSize() {
      
      // Mirrors getDocumentInputStream: buffer size, the single part's getLength(), or 0 with no
      // parts.
      if( out != null)
      {
        return out.size();
      }
      else
      {
        if( partDocument != null)
        {
          return partDocument.getLength();
        }
        else
        {
          return 0;
        }
      }
    }

    /**
     * @see com.ser.blueline.IDocumentFilter#appendDocPart(com.ser.blueline.IDocumentPart)
     */
    public void appendDocPart(IDocumentPart part) {
      // Passes a null session and true; the three-argument overload uses neither.
      appendDocPart(part,null,true);
    }

    /**
     * @see com.ser.blueline.IDocumentFilter#appendHitListInfo(com.ser.blueline.IHitListInfo, com.ser.blueline.ISession)
     */
    public void appendHitListInfo(IHitListInfo hli, ISession session) {
    	// Hit lists cannot be exported; both overloads throw NotImplementedException.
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

      try
      {
        // For example, appending parts of 3, 5 and 2 bytes stores the first, then creates the
        // buffer and writes 3 + 5 bytes, then 2 more, so getDocumentSize gives 10.
        if( partDocument == null)
        {
          partDocument = part;
        }
        else
        {
          if( out == null)
          {
            out = new ByteArrayOutputStream();
            // The first part's data must go into the buffer before the second part's, otherwise it
            // would be lost once out takes precedence.
            out.write( partDocument.getRawData());
          }
          out.write( part.getRawData());
        }
      }
      catch( IOException ex)
      {
        // IOExceptions from the buffer or the raw data are rethrown wrapped in
        // ExportFilterException.
        throw new ExportFilterException( ex);
      }
    }

    /**
	 * @see com.ser.blueline.IDocumentFilter#appendDocPart(com.ser.blueline.IDocumentPart, com.ser.blueline.ISession, boolean, com.ser.blueline.watermark.IWatermarkContainer, boolean)
	 */
	public void appendDocPart(IDocumentPart part, ISession session,
			boolean renderAnnotation, IWatermarkContainer watermarks, boolean restartNumbering ) {
		
		// Parts with watermarks are refused rather than exported without them.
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
      
      // Leaves out and partDocument untouched, so the collected data can still be read after
      // closing.
      return true;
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
      
      return 2;
    }
    /**
   	 * @see com.ser.blueline.IDocumentFilter#setHeader(java.lang.String, int, java.lang.String, com.ser.blueline.TextAlignment)
   	 */
   	public void setHeader(String fontName, int fontSize, String text, TextAlignment side) {  	
   		// Header, footer, page offset and bookmark calls all throw BlueLineException with the same
   		// message.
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
		public void setHeader(String fontName, int fontSize, String text, TextAlignment side,int offsetX, int offsetY) {
			throw new BlueLineException(NOT_AVAILABLE_MSG);		
		}

	   /**
			 * @see com.ser.blueline.IDocumentFilter#setFooter(java.lang.String, int, java.lang.String, com.ser.blueline.TextAlignment, int, int)
			 */
			public void setFooter(String fontName, int fontSize, String text, TextAlignment side, int offsetX, int offsetY) {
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
