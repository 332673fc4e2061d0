/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes the pages of an image held in a seekable stream.
 */
public class ImageDecoder {

    private final String formatName;
    private final SeekableStream stream;

    ImageDecoder(String formatName, SeekableStream stream) {
        this.formatName = formatName;
        this.stream = stream;
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        return decodeAsRenderedImage(0);
    }

    /**
     * The page (0-based) of the image; IOException when there is no such page or no reader.
     */
    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        long pos = stream.getFilePointer();
        byte[] data = stream.readAllFromStart();
        stream.seek(pos);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(formatName);
        if (!readers.hasNext()) {
            throw new IOException("No decoder for " + formatName);
        }
        ImageReader reader = readers.next();
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(iis, false);
            return reader.read(page);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("No page " + page, e);
        } finally {
            reader.dispose();
        }
    }
}
