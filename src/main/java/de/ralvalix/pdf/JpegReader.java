package de.ralvalix.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads an image file (JPEG or another format the JDK reads) into a BufferedImage.
 */
public class JpegReader {

    /**
     * Throws IOException when the file is missing or holds no image that can be read.
     */
    public BufferedImage readImage(String path) throws IOException {
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("No readable image in " + path);
        }
        return image;
    }
}
