package de.ralvalix.pdf;

import com.ser.blueline.BlueLineException;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import de.ralvilor.shared.archiv.filter.TiffDocument;
import de.ralvilor.shared.archiv.filter.TiffPage;
import de.ralvalix.tools.BluelineUtils;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.logging.Log;

/**
 * Reads one TIFF page into a BufferedImage. The page is copied into its own single-page TIFF,
 * decoded with JAI and written as an image file, and that file is read back.
 */
public class MyTiffReader {
    /** Logging. */
    private static final Log log = BluelineUtils.getLog(MyTiffReader.class);

    /**
     * Reads until end of stream, then closes the input. An empty stream gives an empty array. The
     * input stays open if a read throws.
     */
    public byte[] getData4Stream(InputStream in) throws IOException {
        byte[] ret = null;
        byte[] buffer = new byte[256]; // buffer size used for reading the stream
        int len;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
        ret = out.toByteArray(); // get data from ByteArrayOutputStream out
        return ret;
    }

    /**
     * Read a TIFF file and return the requested page as BufferedImage.
     * @param filename Filename of a TIFF file.
     * @param pageNo Number of the requested page (the first page is 1).
     * @throws IOException I/O error reading the file.
     * @throws ImageReadException Any error specific to imaging.
     * @return The requested page.
     */
    public BufferedImage readTiffImage(final String filename, final int pageNo) throws IOException, ImageReadException {
        // Format of the temporary image file:
        final String tempFileFormat = "jpg"; //"png" or "jpg"

        // Reduce page number by one:
        final int pageNumber = pageNo - 1;

        // Load Tiff file as document:
        final File tiffFile = new File(filename);
        final TiffDocument inDoc = new TiffDocument(tiffFile, false);

        // Create a temporary TIFF file for each page requested:
        final int extIndex = tiffFile.getPath().lastIndexOf(".");
        final String tiffsDir = (extIndex < 0 ? tiffFile.getPath() : tiffFile.getPath().substring(0, extIndex)) + "_" + pageNumber;
        final File newTiffFile = new File(tiffsDir + ".tif");
        // Compression value 6 is the old-style JPEG code in TIFF. Such pages are rejected before
        // any temporary file is written.
        final boolean isOldJpgCompression = inDoc.getPage(pageNumber).getIFD().getCompression()==6;

        BufferedImage bufferedImage = null;

        if (isOldJpgCompression) {
            // Old style JPEG in TIFF (Compression=6) is not supported:
            throw new BlueLineException("Decoding of old style JPEG-in-TIFF data is not supported.");
        } else {
            // TIFF (uncompressed and anything but JPEG): create single page TIFF, decode to JPG and return BufferedImage:
            final String decoder2use = "tiff";

            final TiffDocument outDoc = new TiffDocument();
            final TiffPage page = inDoc.getPage(pageNumber);
            // The page is moved to the new document's offset and its next-IFD link is set to 0, so
            // the written TIFF holds exactly this one page.
            page.setOffset(outDoc.getOffset());
            page.getIFD().setNextPage(0L);
            outDoc.appendTiffPage(page);

            byte[] data = getData4Stream(outDoc.getDocumentInputStream());

            // Let temporary file be deleted at end of JVM run:
            newTiffFile.deleteOnExit();

            try (FileOutputStream fileOutputStream = new FileOutputStream(newTiffFile)) {
                fileOutputStream.write(data);
            }

            // Using Tiff File as input stream to SeekableStream:
            try (SeekableStream stream = new FileSeekableStream(newTiffFile)) {
                bufferedImage = new JpegReader().readImage(decodeImageAsFile(decoder2use, stream, tiffsDir, tempFileFormat));
            }
        }

        return bufferedImage;
    }

    public BufferedImage readTiffImageByte(final byte[] data) throws IOException, ImageReadException {
        return null;
    }

    /**
     * Returns the path of the written image file, or "" if decoding or writing throws an
     * IOException. If no writer is registered for the format, no image data is written but the
     * path is still returned.
     */
    private String decodeImageAsFile(final String decoder2use, final SeekableStream stream, final String tiffsDir, final String tempFileFormat) {
        File tempImageFile = null;

        try {
            // Decode
            ImageDecoder dec = ImageCodec.createImageDecoder(decoder2use, stream, null);
            RenderedImage img = dec.decodeAsRenderedImage();

            tempImageFile = new File(tiffsDir + "." + tempFileFormat);
            tempImageFile.deleteOnExit();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(tempImageFile)) {
                Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(tempFileFormat); // tempFileFormat = "png" or "jpg"
                if (writers.hasNext()) {
                    ImageWriter writer = writers.next();
                    try {
                        writer.setOutput(ios);
                        writer.write(img);
                    } finally {
                        writer.dispose();
                    }
                }
            }
            stream.close();

        } catch (IOException e) {
            log.error("Error reading image", e);
            return "";
        }

        // Return path to temporary file that is written as image:
        return tempImageFile.toString();
    }
}
