/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Encodes an image into the stream it was made for.
 */
public interface ImageEncoder {

    void encode(RenderedImage image) throws IOException;
}
