/*
 * Checks that MyTiffReader.readTiffImage returns the requested page of a three-page RGB TIFF that
 * TestFiles writes into a temporary folder, by that page's width and by the colour at one pixel.
 */
package de.ralvalix.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ralvilor.testdata.TestFiles;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyTiffReaderTest {

    @TempDir
    Path dir;

    @Test
    void readsTheRequestedPageOfAMultiPageTiff() throws Exception {
        File tiff = TestFiles.rgbTiff(dir.resolve("three.tif").toFile(), 60, 50, Color.RED, Color.GREEN, Color.BLUE);
        BufferedImage page = new MyTiffReader().readTiffImage(tiff.getAbsolutePath(), 2);
        assertEquals(80, page.getWidth());
        // The pixel checked sits at half the asserted width of 80.
        Color c = new Color(page.getRGB(40, 25));
        // the page went through a JPEG file, so its colour is near, not exactly, green
        assertEquals(true, c.getGreen() > 200 && c.getRed() < 60 && c.getBlue() < 60);
    }
}
