/*
 * Reads the start of a file to tell whether it is a JPEG, which header variant it uses, its
 * resolution in dots per inch and its EXIF orientation. All the work happens in the constructor,
 * which fills the fields the getters return. A JFIF segment gives the density fields, and an EXIF
 * segment directly after it gives the orientation. A SPIFF header gives its resolution fields, and
 * any other first segment is handed to Apache Commons Imaging. Resolution stays at 96 and
 * orientation at 1 unless one of these paths sets them.
 */
package de.ralvilor.shared.archiv.xfilter.util;

import com.ser.blueline.BlueLineException;

import de.ralvilor.shared.util.Tools;
import de.ralvalix.tools.BluelineUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.logging.Log;

public class JPEG
{
  public static final int UNKNOWN = -1;
  public static final int JFIF = 0;
  public static final int SPIFF = 1;
  public static final float DEFAULT_RESOLUTION = 96f; 
  
  /**
   * One of UNKNOWN, JFIF or SPIFF.
   */
  private int type = -1;
  private boolean knownJPEG = false;
  private boolean knownResolution = false;
  private float xResolution = DEFAULT_RESOLUTION;
  private float yResolution = DEFAULT_RESOLUTION;
  /**
   * TIFF orientation code; the JFIF path accepts only values 1 to 8.
   */
  private int orientation = 1; // See TIFF Definitions

  
  private static final Log log = BluelineUtils.getLog(JPEG.class);
  
  public JPEG(File f) throws IOException
  {
    try ( FileInputStream fstream = new FileInputStream(f) )
    {
      try (BufferedInputStream bstream = new BufferedInputStream(fstream))
      {
        // The two-byte start-of-image marker followed by the marker of the first segment.
        byte[] block = Tools.readBlock(bstream, 4);
        
        // Magic Filenumber?
        if ( (0xff & block[0]) != 0xff || (0xff & block[1]) !=0xd8 )
        {
          knownJPEG = false;
          type = UNKNOWN;
          return;
        }
        else
          knownJPEG = true;

        // JFIF?
        int lenHeader = Tools.motorolaArray2Int(Tools.readBlock(bstream, 2), 0, 2);

        // The segment length counts its own two bytes, so a length of 16 leaves 14 header bytes;
        // this read happens for every file with the start marker, whatever the segment type.
        byte[] header = Tools.readBlock(bstream, lenHeader - 2);
        // In JFIF, header[7] is the density unit and header[8..11] hold the big-endian X and Y
        // densities, counted from just after the length field.
        if ( (0xff & block[2]) == 0xff && (0xff & block[3]) == 0xe0 )
        {
          type = JFIF;
          switch ( 0xff & header[7] )
          {
          case 0: // No units, X and Y specify the pixel aspect ratio
            knownResolution = false;
            break;
          case 1: // Dots per inch
            knownResolution = true;
            xResolution = Tools.motorolaArray2Int(header, 8, 2);
            yResolution = Tools.motorolaArray2Int(header, 10, 2);
            break;
          case 2: // Dots per centimeter
            knownResolution = true;
            // Multiplying by 2.54 converts dots per centimetre to dots per inch; for example, 100
            // per cm gives 254 dpi.
            xResolution = Tools.motorolaArray2Int(header, 8, 2) * 2.54f;
            yResolution = Tools.motorolaArray2Int(header, 10, 2) * 2.54f;
            break;
          default: // Unknown unit
            knownResolution = false;
            break;
          }
          // A zero density means no usable resolution, even when a unit was given.
          if ( BluelineUtils.isEqual(xResolution, 0.0f ) || BluelineUtils.isEqual(yResolution, 0.0f) )
            knownResolution = false;
          
          try
          {
            // Only the segment directly after the JFIF header is checked; an APP1 marker there is
            // read as a length followed by its body.
            block = Tools.readBlock(bstream, 2);
            if ( (0xff & block[0]) == 0xff && (0xff & block[1]) == 0xe1 )
            {
              int lenBlock = Tools.motorolaArray2Int(Tools.readBlock(bstream, 2), 0, 2);
              byte[] blockIPTC = Tools.readBlock(bstream, lenBlock - 2);
              // Check for word "Exif"
              if ( blockIPTC[0] == 0x45 && blockIPTC[1] == 0x78 &&
                   blockIPTC[2] == 0x69 && blockIPTC[3] == 0x66 )
              {
                // Search for TIFF 0x0112 tag 3
                byte[] pattern = { 0x01, 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01 };
                // Looks for the orientation tag stored as a single SHORT in big-endian byte order;
                // its value is in the two bytes after the eight pattern bytes.
                int pos = indexOf(blockIPTC, pattern);
                if ( pos > 0 )
                {
                  int imageOrientation = Tools.motorolaArray2Int(blockIPTC, pos+8, 2);
                  if ( imageOrientation > 0 && imageOrientation < 9 )
                    orientation = imageOrientation;
                }
              }
            }
          }
          catch ( Exception ex )
          {
            // No IPTC, EXIF
            log.error("Error reading JPEG file", ex);
          }
          
          // JFIF files never reach the Commons Imaging fallback; a failure while reading EXIF only
          // leaves orientation unchanged.
          return;
        }
        // SPIFF?
        if ( (0xff & block[2]) == 0xff && (0xff & block[3]) == 0xe8 )
        {
          type = SPIFF;
          // The SPIFF units byte is at header[21], followed by the vertical resolution at 22 and
          // the horizontal one at 26, four bytes each.
          switch ( 0xff & header[21] )
          {
          case 0: // No units, X and Y specify the pixel aspect ratio
            knownResolution = false;
            break;
          case 1: // Dots per inch
            knownResolution = true;
            xResolution = Tools.motorolaArray2Int(header, 26, 4);
            yResolution = Tools.motorolaArray2Int(header, 22, 4);
            break;
          case 2: // Dots per centimeter
            knownResolution = true;
            xResolution = Tools.motorolaArray2Int(header, 26, 4) * 2.54f;
            yResolution = Tools.motorolaArray2Int(header, 22, 4) * 2.54f;
            break;
          default: // Unknown unit
            knownResolution = false;
            break;
          }
          // SPIFF files skip EXIF and the fallback, so orientation stays at 1.
          return;
        }
        
        // The start marker was found, but the first segment is neither JFIF nor SPIFF, so Commons
        // Imaging reads the whole file again by path.
        type = UNKNOWN;
        try
        {
          JpegImageMetadata jpegMetadata = (JpegImageMetadata) Imaging.getMetadata(f);
          if ( jpegMetadata != null )
          {
            // FIXME: Is this correct? X and Y resolution
            TiffField xResolutionTiffField = jpegMetadata.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_XRESOLUTION);
            TiffField yResolutionTiffField = jpegMetadata.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_YRESOLUTION);
            TiffField orientationField = jpegMetadata.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
            // Check for resolution fields
            if (xResolutionTiffField != null && yResolutionTiffField != null)
            {
              // Resolution is set only when both EXIF resolution tags exist, and their values are
              // taken as integers.
              xResolution = xResolutionTiffField.getIntValue();
              yResolution = yResolutionTiffField.getIntValue();

              knownResolution = true;
            }
            if ( orientationField != null )
              orientation = orientationField.getIntValue();

          }
          else
          {
            // Test other ImageFormats
            ImageInfo imageInfo = Imaging.getImageInfo(f);
            // Without JPEG metadata, the physical DPI from Commons Imaging is used when both
            // values are positive; otherwise 300 dpi is assumed and still reported as known.
            if ( imageInfo != null && imageInfo.getPhysicalWidthDpi() > 0 && imageInfo.getPhysicalHeightDpi() > 0 )
            {
              xResolution = imageInfo.getPhysicalWidthDpi();
              yResolution = imageInfo.getPhysicalHeightDpi();
              knownResolution = true;
            }
            else
            {
              xResolution = 300f;
              yResolution = 300f;
              knownResolution = true;              
            }
          }
        }
        catch ( ImageReadException ex )
        {
          // Parse failures from Commons Imaging leave the constructor as a BlueLineException that
          // wraps the cause.
          throw new BlueLineException(ex); 
        }
      }
   }
  }
  
  /**
   * Returns the first offset where pattern occurs in data, or -1; data shorter than the pattern
   * gives -1 without any comparison. Example: pattern {1,2} in {0,1,2} gives 1.
   */
  private int indexOf(byte[] data, byte[] pattern)
  {
    int patternIndex = -1;
    // Skip over all elements in the input array where we can still potentianily match
    // a complete pattern
    for ( int i =0; i < (data.length - pattern.length + 1); i++ )
    {
        // Attempt to match the complete pattern to the data
        int j;
        // Stops at the first mismatch, so j equals pattern.length only on a full match.
        for (j =0; j < pattern.length && data[i + j] == pattern[j]; j++);
        // If matched set pattern index to the index in the value array
        if (j == pattern.length )
        {
            patternIndex = i;
            break;
        }
    }
    
    return patternIndex;
  }


  /**
   * @return Returns the type.
   */
  public int getType()
  {
    return type;
  }

  /**
   * @return Returns true if file recognized.
   */
  public boolean isKnownJPEG()
  {
    return knownJPEG;
  }
  
  /**
   * @return Returns true if Resolution information is available.
   */
  public boolean isKnownResolution()
  {
    return knownResolution;
  }

  /**
   * @return Returns the xResolution.
   */
  public float getxResolution()
  {
    return xResolution;
  }

  /**
   * @return Returns the yResolution.
   */
  public float getyResolution()
  {
    return yResolution;
  }

  /**
   * @return Returns the orientation.
   */
  public int getOrientation()
  {
    return orientation;
  }

  /**
   * Logs the type and resolution for each file named as an argument, or Unknown when the start
   * marker is missing; the first exception ends the loop and is logged with the path of the file
   * being read.
   */
  public static void main(String[] args)
  {
    File f = null;
    try
    {
      for ( int i=0; i<args.length; i++)
      {
        String file = args[i];
        f = new File(file);

        JPEG jpeg = new JPEG(f);
        if ( jpeg.knownJPEG )
        {
          if ( jpeg.isKnownResolution() )
            log.info( f.getName() + ":" + jpeg.getType() + ":" + jpeg.getxResolution() + "/" + jpeg.getyResolution()); 
          else
            log.info( f.getName() + ":" + jpeg.getType() + ":UnknownResolution");
        }
        else        
          log.info( f.getAbsolutePath() + ":Unknown");
      }
    }
    catch ( Exception e)
    {
      if ( f != null )
        log.error("Error reading JPEG file " + f.getAbsolutePath(), e);
      else
        log.error("Error reading JPEG file ", e);
    }   
  }

}
