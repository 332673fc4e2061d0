/*
 * Builds one PDF in memory from a sequence of archive document parts, each appended as one or more
 * pages. appendDocPart dispatches on the part's FDE type and, for file parts, on a type looked up
 * in the configured file-type map. Each page builder that produces output first computes a scale
 * with getScale, then calls createNewPage, then draws into the shared content byte. The document,
 * writer, output buffer and content byte are shared fields that the first createNewPage creates
 * and close drops. getDocumentInputStream closes the document to finish the bytes, and the next
 * append then starts a fresh document.
 */
package de.ralvilor.shared.archiv.filter;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocument;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.IHitListInfo;
import com.ser.blueline.ISession;
import com.ser.blueline.NotImplementedException;
import com.ser.blueline.watermark.IWatermarkContainer;
import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.IFileTypes;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

public class PDFDocumentExportFilter implements IDocumentFilter {

    /**
     * Points per inch in PDF user space; getScale scales images to this resolution, and raw images
     * are treated as already being at it.
     */
    private final static float PDF_RESOLUTION = 72.0f ;
    private final static float ANNO_RESOLUTION = 1200.0f ;
    private final static float ANNO_SCALE = PDF_RESOLUTION / ANNO_RESOLUTION ; 
    /**
     * 45 inches, or 3240 points; getScale keeps either side of a page at or below this.
     */
    private final static float MAX_PDF_PAGE_SIZE = 45 * PDF_RESOLUTION ;
    private final static float MIN_PDF_PAGE_SIZE = PDF_RESOLUTION ;
    
    /**
     * Holds the PDF bytes; stays null until the first createNewPage and is set back to null by
     * close.
     */
    private  ByteArrayOutputStream out ;
    private Document doc ;
    private PdfWriter writer ;
    /**
     * Re-fetched after every new page; page builders draw images and templates through it.
     */
    private PdfContentByte cb ;
    /**
     * Maps a file part's short format description to the numeric file type that makeFilePages
     * switches on.
     */
    private IFileTypes typeMap ;
    
    protected String serverKey;
    protected transient Logger logger = Logger.getLogger("blueline.filter.exportfilter.pdf");

    public PDFDocumentExportFilter( String serverKey )  {
    	this.serverKey = serverKey;
        // Looks up the file-type map once, from the filter configuration for this server key.
        typeMap = BLConfig.getFilter(serverKey).getFileTypes() ;
    }    

    
    @Override
    public InputStream getDocumentInputStream() throws BlueLineException {
        // No page was ever created, so there is no PDF to return.
        if( doc  == null )
            return null ; 
        // Closing the iText document writes the trailer into out; without it the bytes would not
        // form a complete PDF.
        if( doc.isOpen() )
            doc.close() ;
        return new ByteArrayInputStream( out.toByteArray() );
    }
    
    @Override
    public long getDocumentSize() throws BlueLineException {
    	if (out == null) {
    		return 0;
    	} else {
    		return out.size() ;
    	}
    }

    /**
     * Dispatches on the FDE type; the session and annotation flags are accepted to fit the
     * interface.
     */
    @Override
    public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation) throws BlueLineException {
    	// A document closed by getDocumentInputStream cannot take more pages, so the state is
    	// reset and the next createNewPage starts a new PDF.
    	if (doc != null && !doc.isOpen())
            close();
    	
        IFDE fde = part.getFDE() ;
        // FDE types: 1 = facsimile, 2 = ASCII, 3 = file, 5 = empty
        switch( fde.getFDEType() ) {
            case 1 :
                makeFaksimPage( part ) ;
                break ;
            case 2 :
                makeAsciiPages( part ) ;
                break ;
            case 3 :
                makeFilePages( part ) ;
                break ;
            case 5 :
                makeEmptyPage( part ) ;
                break ;
            case -1 :
            default :
                makeUnknownPage( part ) ;
                break ;
        }
    }
    

    @Override
    public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation, IWatermarkContainer watermarks,
        boolean restartNumbering) throws BlueLineException {
    	 // A non-null watermark container is rejected before anything is appended; with null, the
    	 // call behaves like the three-argument overload.
    	 if( watermarks != null ) 
    		 throw new BlueLineException( "Watermarks not supported by filter" ) ;
    	appendDocPart(part, session, renderAnnotation);    	       
    }
    
    @Override
    public void appendDocPart(IDocumentPart part) throws BlueLineException {
    	// Delegates with no session and annotations on.
    	appendDocPart(part, null, true);
    }
    
    @Override
    public void appendHitListInfo(IHitListInfo hli, ISession session) throws BlueLineException {
    	throw new NotImplementedException("appendHitListInfo is not supported for this filter");
    }
    
    @Override
    public void appendHitListInfo(IHitListInfo hli, ISession session, IWatermarkContainer watermarks, boolean restartNumbering) throws BlueLineException {
    	throw new NotImplementedException("appendHitListInfo is not supported for this filter");
    }
	
    @Override
    public boolean close() {
    	// Drops all output state without closing the document; any bytes not yet fetched with
    	// getDocumentInputStream are discarded.
    	doc = null;
        out = null ;
        cb = null ;
        writer = null ;
        return true ;
    }
    
    @Override
    public void setParameter(String paramName, String paramValue) throws BlueLineException {
    	throw new NotImplementedException("setParameter()");
    }
    
    @Override
    public void openSection(String sectionName) throws BlueLineException {
    	throw new NotImplementedException("openSection()");
    }
    
    @Override
    public void closeSection() throws BlueLineException {
    	throw new NotImplementedException("closeSection()");
    }
    
    @Override
    public int getType() {
    	return 0;
    }

    
    
	protected void makeFaksimPage( IDocumentPart part ) throws BlueLineException {
		try {
			logger.debug( "MakeFaksimPage" );
			
			IFaksimFDE fde = ( IFaksimFDE ) part.getFDE() ;
			// The scale comes from the page resolution for both axes, with the part's X/Y values
			// as the pixel size. For example, at 200 dpi the scale is 72/200 = 0.36, unless a side
			// would then exceed 3240 points.
			float scale = getScale( fde.getResolutionPage(), fde.getResolutionPage(), fde.getXResolution(), fde.getYResolution() ) ;
			
			int imgParam = 0 ;
			// A dot marker other than 1 sets the black-is-1 flag so that iText inverts the CCITT
			// pixel sense.
			if( fde.getDotMarker() != 1 ) {
				logger.debug( "BlackIs1") ;
				imgParam |= 1 ; // CCITT_BLACKIS1
			}
			
			logger.debug( "mirrorImage");

			// Every byte is bit-reversed here, so iText is told the data is not reversed
			// (reverseBits stays false).
			byte[] imageData = mirrorImage( part.getRawData() ) ;
			
			int rot = 0 ;
			boolean reverseBits = false ; 
			
			Rectangle rect;
			
			logger.debug( "scale is:" + scale ) ;
			// For frames of 90 and 270 degrees, width and height are swapped so that the page
			// matches the turned image. iText rotates counter-clockwise for positive angles, so
			// the negative value turns the image clockwise. Any other frame value is treated like
			// 0.
			if( fde.getRotationFrame() == 0 ) {
				rect = new Rectangle( fde.getXResolution() * scale, fde.getYResolution() * scale ) ;
			}
			else if( fde.getRotationFrame() == 90 ) {
				rot = -90 ;
				rect = new Rectangle( fde.getYResolution() * scale, fde.getXResolution() * scale ) ;
			}
			else if( fde.getRotationFrame() ==  180 ) {
				rot = -180 ;
				rect = new Rectangle( fde.getXResolution() * scale, fde.getYResolution() * scale ) ;
			}
			else if( fde.getRotationFrame() ==  270 ) {
				rot = -270 ;
				rect = new Rectangle( fde.getYResolution() * scale, fde.getXResolution() * scale ) ;
			}
			else {
				rect = new Rectangle( fde.getXResolution() * scale, fde.getYResolution() * scale ) ;
			}

			createNewPage( rect  ) ;
			

			// facsimile compression: 3 = G4, 1 = G3 1D, 2 = G3 2D, 0 = uncompressed
			// iText CCITT types: 256 = G4, 257 = G3 1D, 258 = G3 2D
			Image img ;
			if( fde.getCompression() == 3 ) {
				logger.debug( "Image is  G4 compressed");
				img = Image.getInstance( fde.getXResolution(), fde.getYResolution(), reverseBits, 256, imgParam, imageData ) ;
			}
			else if( fde.getCompression() == 1 ) {
				logger.debug( "Image is  G3_1D compressed");
				img = Image.getInstance( fde.getXResolution(), fde.getYResolution(), reverseBits, 257, imgParam, imageData ) ;
			}
			else if( fde.getCompression() == 2 ) {
				logger.debug( "Image is  G3_2D compressed");
				img = Image.getInstance( fde.getXResolution(), fde.getYResolution(), reverseBits, 258, imgParam, imageData ) ;
			}
			else if( fde.getCompression() == 0 ) {
				logger.debug( "Image is  uncompressed");
				// Uncompressed data is passed as one component with one bit per component, with
				// width and height taken from the X/Y values.
				img = Image.getInstance( fde.getXResolution(), fde.getYResolution(), 1, 1, imageData ) ;
			} 
			else {
				// Thrown inside the try block, so it is logged and then wrapped again by the catch
				// below.
				throw new PdfExportFilterException( "Unsupported faksim compression." ) ;
			}

			// scalePercent expects a percentage, so a scale of 0.36 becomes 36.
			img.scalePercent( scale * 100f ) ;
			// The image is anchored at the lower-left corner of the page, which was sized to
			// exactly its scaled extent.
			img.setAbsolutePosition( 0f, 0f ) ;
			img.setRotationDegrees( rot );  

			cb.addImage( img ) ;
		} catch( Exception E ) {
			logger.error( "Exception occured", E);
			throw new PdfExportFilterException(E);
		}
	}

    protected void makeFilePages( IDocumentPart part ) throws BlueLineException {
    	IFileFDE fde = ( IFileFDE ) part.getFDE() ;
    	// An unknown description yields whatever the map returns for it, and a type that matches
    	// no case falls to makeUnknownPage.
    	int type = typeMap.getType( fde.getShortFormatDescription() ) ;
    	// file types: 1 = TIFF, 2 = GIF, 3 = JPEG, 4 = PNG, 6 = PDF, 7 = WMF
    	switch( type ) {
    		case 1 :
    			makeTiffPages( part ) ;
    			break ;
    		case 3 :
    			makeJPEGPage( part ) ;
    			break ;
    		case 4 :
    			makePNGPage( part ) ;
    			break ;
    		case 2 :
    			makeGIFPage( part ) ;
    			break ;
    		case 7 :
    			makeWMFPage( part ) ;
    			break ;
    		case 6 :
    			makePDFPages( part ) ;
    			break ;
    		default :
    			makeUnknownPage( part ) ;
    	}
    }

    protected void makeJPEGPage( IDocumentPart part ) throws BlueLineException {
    	logger.debug( "MakeJPEGPage");
    	makeJPEG_PNG_GIF_WMF_Page( part ) ;
    } 
    protected void makeJPEG_PNG_GIF_WMF_Page( IDocumentPart part ) throws BlueLineException {
    	makeJPEG_PNG_GIF_WMF_PageFromRaw( part.getRawData() ) ;
    }

    /**
     * Image.getInstance detects the format from the bytes. The image is taken as 72 dpi, so its
     * scale is 1 unless a side passes 3240 points. For example, 4000x3000 pixels gives scale
     * min(3240/4000, 3240/3000) = 0.81 and a 3240x2430 page.
     */
    protected void makeJPEG_PNG_GIF_WMF_PageFromRaw( byte[] data ) throws BlueLineException {
        try {
        	Rectangle pageSize;
        	Image img = Image.getInstance( data ) ;
            float scale = getScale( PDF_RESOLUTION, PDF_RESOLUTION, img.getWidth(), img.getHeight() ) ;
            img.scalePercent( scale * 100f ) ;
            // The page takes the scaled image size, so the image fills the page exactly.
            pageSize = new Rectangle( img.getScaledWidth(), img.getScaledHeight() ) ;

			createNewPage( pageSize ) ;

			img.setAbsolutePosition( 0f, 0f ) ;
			cb.addImage( img ) ;
        } 
        catch( Exception E ) {
        	throw new PdfExportFilterException( E ) ;
        }
    }
    
    protected void makePNGPage( IDocumentPart part ) throws BlueLineException {
    	logger.debug( "MakePNGPage");
    	makeJPEG_PNG_GIF_WMF_Page( part ) ;
    }
    
    protected void makeGIFPage( IDocumentPart part ) throws BlueLineException {
    	logger.debug( "MakeGIFPage");
    	makeJPEG_PNG_GIF_WMF_Page( part ) ;
    }
    
    protected void makeWMFPage( IDocumentPart part ) throws BlueLineException {
    	logger.debug( "MakeWMFPage");
    	makeJPEG_PNG_GIF_WMF_Page( part ) ;
    }
    
	protected void makePDFPages( IDocumentPart part ) throws BlueLineException {
		logger.debug( "makePDFPages()" ) ;
		
		try {
			// iText numbers pages from 1, so the loop runs from 1 through cntPages inclusive.
			PdfReader reader = new PdfReader( part.getRawData() ) ;
			int cntPages = reader.getNumberOfPages();

			for (int i = 1; i <= cntPages; i++) {
				// For pages turned by 90 or 270 degrees, the rotated size has width and height
				// swapped, so each new page matches the source page as it is viewed.
				Rectangle size = reader.getPageSizeWithRotation( i ) ;
				createNewPage( size ) ;
				// The imported page is drawn unrotated, so the matrices below apply the rotation
				// the source page declares. For 270 the page is turned the other way and shifted
				// right by the width, and for 180 both axes are flipped and shifted by width and
				// height.
				PdfImportedPage page = writer.getImportedPage( reader, i );
				int prot = reader.getPageRotation(i) ;
				// Pages turned by 90 use the matrix (0,-1,1,0,0,h), which maps (x,y) to (y,
				// h-x): a clockwise turn shifted up by the rotated height so the page lands inside
				// the media box.
				if (prot == 90)
					cb.addTemplate(page, 0, -1, 1, 0, 0, size.getHeight());
				else if (prot == 270)
					cb.addTemplate(page, 0, 1, -1, 0, size.getWidth(), 0);
				else if (prot == 180)
					cb.addTemplate(page, -1, 0, 0, -1, size.getWidth(), size.getHeight());
				else 
					cb.addTemplate(page, 1, 0, 0, 1, 0, 0);
			}
		} 
		catch( Exception e ) {
			logger.error( "Exception occured", e);
			throw new BlueLineException( e) ;
		}
	}
    

    protected void makeTiffPages( IDocumentPart part ) throws BlueLineException {
    	try {
    		// The whole raw part is wrapped in one seekable stream, and each directory and strip
    		// is read from it by offset.
    		SeekableStream stream = new ByteArraySeekableStream( part.getRawData() ) ;
    		int i = 0 ;

    		TIFFDirectory tdir ;
    		// Directory i is read and rendered before the next-IFD offset is checked, so each
    		// directory becomes its own page. The loop stops after the first directory whose next
    		// offset is 0.
    		do {
    			tdir = new TIFFDirectory( stream, i ) ;
    			logger.debug( "IFD readed:" + i ) ;
    			makeTiffPage( stream, tdir, i ) ;
    			i++ ;
    		} while( tdir.getNextIFDOffset() != 0 ) ;
    	}
    	catch( Exception e ) {
    		logger.error( "Exception occured", e);
    		throw new PdfExportFilterException( e ) ;
    	}
    }
    
    // TIFF tags: 256 = ImageWidth, 257 = ImageLength, 259 = Compression, 262 = PhotometricInterpretation,
    // 266 = FillOrder, 273 = StripOffsets, 279 = StripByteCounts, 282/283 = X/YResolution, 292 = T4Options
    protected void makeTiffPage( SeekableStream stream, TIFFDirectory tdir, int page ) throws BlueLineException, DocumentException, IOException {
		// Strip offsets, strip byte counts and compression are all required; without them no strip
		// could be located or decoded.
		TIFFField stripeByteCounts = tdir.getField( 279 ) ;
		TIFFField stripeOffsets    = tdir.getField( 273 ) ;
		TIFFField compression      = tdir.getField( 259 ) ;
		
		if (stripeByteCounts == null || stripeOffsets == null || compression == null)
			throw new PdfExportFilterException( "Wrong Tiff-ifd" ) ;
		// Each strip needs both an offset and a byte count, so the two arrays must have the same
		// length.
		if (stripeByteCounts.getAsLongs().length != stripeOffsets.getAsLongs().length )
		    throw new PdfExportFilterException( "Wrong Tiff-ifd: sbc.l!=so.l" ) ;
		// More than one strip means the image has to be placed stripe by stripe, which only CCITT
		// compressions support.
		if (stripeByteCounts.getAsLongs().length > 1) {
			makeStripedTiffPage( stream, tdir, page ) ;
		}
		else {
		    long h                      = tdir.getFieldAsLong( 257 ) ;
		    long w                      = tdir.getFieldAsLong( 256 ) ;
		    long offset                 = tdir.getFieldAsLong( 273 ) ;
		    long size                   = tdir.getFieldAsLong( 279 ) ;
		    boolean reverse = false ;

		    if( tdir.isTagPresent( 266 ) )
		        reverse = tdir.getFieldAsLong( 266 ) == 2 ;

		    // TIFF compression 2/3 = G3, 4 = G4, 6 = old JPEG, 7 = JPEG; mapped to iText CCITT types 256..258
		    int comp = compression.getAsInt( 0 ) ;
		    // Compressions 2, 3 and 4 are mapped to iText CCITT types and continue below. JPEG (7)
		    // uses the strip bytes directly as a JPEG image, and old JPEG and unknown compressions
		    // are decoded by JAI. The last three cases return early.
		    switch( comp )  {
		        case 2 :
		            logger.debug( "Compression is COMP_FAX_G3_1D" ) ;
	            	comp = 257 ;
		            break ;
		        case 3 :
		            comp = 257 ;
		            if( tdir.isTagPresent( 292 ) ) {
		            	int t4Options = ( int ) tdir.getFieldAsLong( 292 ) ;
		            	
		                // T4Options bit 0 set means two-dimensional G3 coding; otherwise, or when
		                // the tag is missing, the strip stays G3 1D.
		                if( ( t4Options & 0x1 ) != 0 ) {
		                	comp = 258 ;
		                	logger.debug( "Compression is COMP_FAX_G3_2D" ) ;
		                }
		                else
		                	logger.debug( "Compression is COMP_FAX_G3_1D" ) ;
		            }
		            break ;
		        case 4 :
		            logger.debug( "Compression is COMP_FAX_G4_2D" ) ;
		            comp = 256 ;
		            break ;
		        case 7 :
		        	logger.debug( "Compression is COMP_JPEG_TTN2" ) ;
		            byte[] im = readStreamBytes( stream, offset, size ) ;
		            makeJPEG_PNG_GIF_WMF_PageFromRaw(im) ;
		            return ;
		        case 6 :
		        	logger.debug( "Compression is COMP_JPEG_OLD" ) ;
		        	makeJAIPage( stream, page ) ;
		        	return ;
		        default :
		            logger.debug( "Compression is UNKNOWN" ) ;
		            makeJAIPage( stream, page ) ;
		            return ;
		    }
		    int param = 0 ;
		    
		    // Any photometric interpretation other than 0 (WhiteIsZero) sets black-is-1.
		    if( tdir.isTagPresent( 262 ) && tdir.getFieldAsLong( 262 ) != 0 )
		    	param |= 1 ; // CCITT_BLACKIS1
		    
		    byte[] im = readStreamBytes( stream, offset, size ) ;
		    Image img = Image.getInstance( ( int )w, ( int )h, reverse, comp, param, im ) ;
		
		    float xResolution = tdir.getFieldAsFloat( 282 ) ;
		    float yResolution = tdir.getFieldAsFloat( 283 ) ;
		    // A fax at 204x98 dpi gives a stretch of about 2.08. The scale is then taken at about
		    // 204 dpi on both axes (72/204 ≈ 0.35), and the height is scaled by scale times
		    // stretch, so the page keeps its true proportions.
		    float stretch = getYStretch( xResolution, yResolution ) ;
		    float scale = getScale( xResolution, yResolution * stretch, w, h * stretch ) ;
		    img.scalePercent( scale * 100f, scale * stretch * 100f ) ;
		    
		    img.setAbsolutePosition( 0f, 0f ) ;
		    // The page is sized from the scaled image, which is placed at the origin so it covers
		    // the whole page.
		    createNewPage( new Rectangle( img.getScaledWidth(), img.getScaledHeight() ) ) ;
		    
		    cb.addImage( img ) ;
		}
    }

    private RenderedImage getRI() {
        String fileName = "D:/exampleuser/WIN.tif"; 
    	
        Iterator readers = ImageIO.getImageReadersByFormatName( "tiff" ) ;
        RenderedImage ri = null;

        if( readers.hasNext() ) {
            try {
            	ImageReader reader = ( ImageReader ) readers.next();

            	ImageIO.getReaderFormatNames();
            	ImageIO.getWriterFormatNames();
            	
                ImageInputStream input = ImageIO.createImageInputStream( new File( fileName ) );

                reader.setInput(input, true);

                ri = reader.readAsRenderedImage( 0, null ) ;
                
                System.out.println( "Bild: " + ri.toString() ) ;
                
            } 
            catch ( IOException e ) {
                // unreadable file: no image is returned
            }
        }
        
        return ri ;
    }

    /**
     * The stream is rewound because earlier strip reads moved its position, and decoder detection
     * reads from the current position. Only a first detected decoder named tiff is accepted; the
     * given page index selects the directory to decode.
     */
    protected void makeJAIPage( SeekableStream stream, int page ) throws PdfExportFilterException, IOException, BadElementException, DocumentException {
        String[] codecs ;            
        stream.seek( 0 ) ;
        codecs = ImageCodec.getDecoderNames( stream ) ;
        if( codecs != null && codecs.length != 0 && codecs[ 0 ].equalsIgnoreCase( "tiff" ) ) {
            ImageDecoder dec = ImageCodec.createImageDecoder( codecs[ 0 ], stream, null ) ;
            logger.debug( "CreateRenderedImage");
            RenderedImage ri = dec.decodeAsRenderedImage( page );
            logger.debug( "CreateRaster");
            Raster ra = ri.getData();
            logger.debug( "CreateWritableRaster");
            // The decoded raster's sample model and data buffer are wrapped into a writable
            // raster, because BufferedImage requires one.
            WritableRaster writableRaster = Raster.createWritableRaster( ra.getSampleModel(), ra.getDataBuffer(), null );
            logger.debug( "CreateBufferedImage");
            BufferedImage bi= new BufferedImage( ri.getColorModel(), writableRaster, false, new Hashtable() ) ;
            logger.debug( "CreateITextImage");
            Image im = Image.getInstance( bi, null ) ;
            im.setAbsolutePosition( 0f, 0f ) ;
            // JAI output is treated like a raw image at 72 dpi, so it stays at scale 1 unless a
            // side exceeds 3240 points.
            float scale = getScale( PDF_RESOLUTION, PDF_RESOLUTION, im.getWidth(), im.getHeight() ) ;
            im.scalePercent( scale * 100f ) ;
            
            createNewPage( new Rectangle( im.getScaledWidth(), im.getScaledHeight() ) ) ;
            
            cb.addImage( im ) ;
        }
        else
            throw new PdfExportFilterException( "Only b/w-Tiffimages allowed." ) ;
    }

    /**
     * Places a multi-strip CCITT image strip by strip, from the top of the page down. Only
     * compressions 2, 3 and 4 are accepted. The decoder is still used for the full image size and
     * the strip layout, and it also supplies the pixels of the last strip.
     */
    protected void makeStripedTiffPage( SeekableStream stream, TIFFDirectory tdir, int page ) throws IOException, PdfExportFilterException, DocumentException {
    	logger.debug( "makeStripedTiffPage");
    	int comp;
    	boolean reverse = false;
    	int t4Options;
    	
    	switch( comp = tdir.getField( 259 ).getAsInt( 0 ) )  {
    		case 2 :
    			comp = 257 ;
    			break ;
    		case 3 :
    			comp = 257 ;

    			if( tdir.isTagPresent( 292 ) ) {
    				t4Options = ( int ) tdir.getFieldAsLong( 292 ) ;

    				if( ( t4Options & 0x1 ) != 0 ) {
    					comp = 258 ;
    				}
    			}
    			break ;
    		case 4 :
    			comp = 256 ;
    			break ;
    		default :
    			// comp still holds the raw TIFF value here, so the message reports the file's
    			// compression number.
    			throw new PdfExportFilterException( "Compression type " + comp + " not supported" ) ;
    	}

    	if( tdir.isTagPresent( 266 ) )
    		reverse = tdir.getFieldAsLong( 266 ) == 2 ;
		float xResolution = tdir.getFieldAsFloat( 282 ) ;
		float yResolution = tdir.getFieldAsFloat( 283 ) ;
		
	    int param = 0 ;
	    if( tdir.isTagPresent( 262 ) && tdir.getFieldAsLong( 262 ) != 0 )
	    	param |= 1 ; // CCITT_BLACKIS1

	    String[] codecs ;            
	    stream.seek( 0 ) ;
	    codecs = ImageCodec.getDecoderNames( stream ) ;
	    
	    if( codecs != null && codecs.length != 0 && codecs[ 0 ].equalsIgnoreCase( "tiff" ) ) {
            ImageDecoder dec = ImageCodec.createImageDecoder( codecs[ 0 ], stream, null ) ;
            logger.debug( "CreateRenderedImage");
            RenderedImage ri = dec.decodeAsRenderedImage( page );
            // The page size comes from the decoded image rather than from the width and length
            // tags.
            int h = ri.getHeight() ;
            int w = ri.getWidth() ;
	    	float       stretch = getYStretch( xResolution, yResolution ) ;
	    	float       scale = getScale( xResolution, yResolution * stretch, w, h * stretch ) ;

	        // Uses the same stretch and scale as a single-strip page, so page width is w*scale and
	        // height is h*scale*stretch.
	        createNewPage( new Rectangle( w * scale, h * scale * stretch ) ) ; 

	        TIFFField offs = tdir.getField( 273 ) ;
	        TIFFField sizes = tdir.getField( 279 ) ;
	        
	        // Each strip is one tile row of the decoded image, so the tile count gives the number
	        // of strips and the tile size gives the size of each strip.
	        int cntStripes 	= ri.getNumYTiles() ;
	        int ws 			= ri.getTileWidth() ;
	        int hs 			= ri.getTileHeight() ;
	        int lastHs 		= ( ( hs * cntStripes  ) - h ) ;

	        // stripes are placed top-down; the last one is taken from the decoded raster
	        float posy = h*scale*stretch ;
	        // Strip i starts at its offset and has its byte count from the directory, and the two
	        // arrays were checked to have the same length.
	        for (int i=0;i<cntStripes;i++){
	            byte[] im = readStreamBytes( stream, offs.getAsLong(i), sizes.getAsLong(i) ) ;
	            
	            Image img ;
	            // The last strip is built from the decoded tile instead of being wrapped as raw
	            // CCITT data with the full strip size.
	            if( i == cntStripes - 1 ) {
	            	ri.getTile(0,i).getDataBuffer() ;
	            	WritableRaster writableRaster = Raster.createWritableRaster( ri.getSampleModel(), ri.getTile(0,i).getDataBuffer(), null );
	            	BufferedImage bi= new BufferedImage( ri.getColorModel(), writableRaster, false, new Hashtable() ) ;
	            	img = Image.getInstance(bi, null);
	            }
	             else {
	                // All other strips are wrapped as CCITT data of tile width by tile height,
	                // using the same fill order and black-is-1 flags.
	                img = Image.getInstance( ws, hs, reverse, comp, param, im);
	            }
	            img.scalePercent( scale * 100f, scale * stretch * 100f ) ;
	            // posy starts at the top edge of the page, and each strip's lower edge sits one
	            // scaled strip height below it.
	            img.setAbsolutePosition( 0f, posy-img.getScaledHeight() ) ;
	            
	            logger.debug( "Read Stripe:" + i + ":" +  im.length + ":0," + posy ) ;
	            
	            cb.addImage( img ) ;
	            // Moving down by the strip's own scaled height lets the next strip start exactly
	            // where this one ends.
	            posy -= img.getScaledHeight() ;
	        }
	    }
	    else
	        throw new PdfExportFilterException( "Only b/w-Tiffimages allowed." ) ;
    }

    protected void makeAsciiPages(IDocumentPart part) throws BlueLineException {
    	throw new NotImplementedException("makeAsciiPages()");
    }

    protected void makeTXTPages(IDocument part) throws BlueLineException {
    	throw new NotImplementedException("makeTXTPages()");
    }

    
    protected void makeBMPPage(IDocumentPart part) throws BlueLineException {
    	throw new NotImplementedException("makeBMPPage()");
    }

    protected void makeEmptyPage(IDocumentPart part) throws BlueLineException {
    	throw new NotImplementedException("makeEMPTYPage()");
    }
    
    protected void makeUnknownPage(IDocumentPart part) throws BlueLineException {
    	throw new NotImplementedException("makeUnknowYPage()");
    }
    
    
    /**
     * The first call creates the buffer, the writer and the open document at this size. Later
     * calls set the size before newPage, because iText applies a page size only to the page that
     * starts next. The content byte is fetched again in both branches.
     */
    public void createNewPage(Rectangle pageSize) throws DocumentException {
    	if (doc == null) {
    		logger.debug("Create new Document. PageSize:" + pageSize.getWidth() + ":" + pageSize.getHeight());
    		doc = new Document(pageSize) ;
    		out = new ByteArrayOutputStream() ;
    		logger.debug("Create writer");
    		writer = PdfWriter.getInstance(doc, out) ;
    		logger.debug("Open document");
    		doc.open();
    		logger.debug("Create cb");
    		cb = writer.getDirectContent() ;
    	} 
    	else {
    		logger.debug("Set PageSize:" + pageSize.getWidth() + ":" + pageSize.getHeight());
    		doc.setPageSize( pageSize );
    		logger.debug("Create new Page");
    		doc.newPage();
    		logger.debug("Create cb");
    		cb = writer.getDirectContent() ;
    	}
    }
    

    // reads size bytes starting at offset; the buffer grows only with data actually present
    private byte[] readStreamBytes( SeekableStream stream, long offset, long size ) throws IOException {
        // Rejects negative values and sizes that could not fit in a Java array, before seeking.
        if( size < 0 || size > Integer.MAX_VALUE || offset < 0 )
            throw new IOException( "Invalid Tiff strip: offset=" + offset + " size=" + size ) ;
        stream.seek( offset ) ;
        ByteArrayOutputStream buf = new ByteArrayOutputStream() ;
        byte[] chunk = new byte[ 8192 ] ;
        long remaining = size ;
        // Reads in chunks of at most 8192 bytes, so a size of 20000 takes 8192, 8192 and 3616. A
        // read that reaches end of stream early raises an error instead of returning a short
        // array.
        while( remaining > 0 ) {
            int n = stream.read( chunk, 0, ( int ) Math.min( chunk.length, remaining ) ) ;
            if( n < 0 )
                throw new EOFException( "Tiff strip exceeds data" ) ;
            buf.write( chunk, 0, n ) ;
            remaining -= n ;
        }
        return buf.toByteArray() ;
    }

    // ratio xRes / yRes that gives the height the same resolution as the width; 1 when either is not positive
    private float getYStretch( float xRes, float yRes ) {
        // xRes 204 and yRes 98 give about 2.08; a missing or zero resolution gives 1, which leaves
        // the height unscaled.
        return ( xRes > 0f && yRes > 0f ) ? xRes / yRes : 1f ;
    }

    // reverses the bit order within each byte
    private byte[] mirrorImage( byte[] buffer ) {
        byte[] result = new byte[ buffer.length ] ;

        for( int i = 0; i< buffer.length; i++) {
            // Each bit moves to the mirrored position: 0x01 becomes 0x80 and 0xC0 becomes 0x03.
            // The masks remove the sign-extension bits that shifting a negative byte brings in.
            result[ i ] = ( byte ) (
            ( buffer[ i ] <<7 & 0x80 ) | 
            ( buffer[ i ] <<5 & 0x40 ) |
            ( buffer[ i ] <<3 & 0x20 ) |
            ( buffer[ i ] <<1 & 0x10 ) |
            ( buffer[ i ] >>1 & 0x08 ) |
            ( buffer[ i ] >>3 & 0x04 ) |
            ( buffer[ i ] >>5 & 0x02 ) |
            ( buffer[ i ] >>7 & 0x01 ) ) ; 
        }  
        return result ;
    }

    /**
     * The scale maps the larger resolution to 72 dpi; for example, 300 dpi gives 0.24, and a
     * 2480x3508 image becomes 595x842 points. A resolution that is not positive leaves the scale
     * at 1. If either scaled side would pass 3240 points, the scale is reset so that the larger
     * side is exactly 3240.
     */
    public float getScale(float xRes, float yRes, float xSize, float ySize) {
    	float maxRes = (float) Math.max(xRes, yRes);
    	float scale = 1;
    	if (maxRes > 0f) {
    		scale = PDF_RESOLUTION / maxRes;
    	}
    	if ((xSize * scale > MAX_PDF_PAGE_SIZE) || (ySize * scale > MAX_PDF_PAGE_SIZE) ) {
    		scale = (float) Math.min( ( MAX_PDF_PAGE_SIZE ) / xSize, ( MAX_PDF_PAGE_SIZE ) / ySize ) ;
    	}
    	return scale;
    }
}
