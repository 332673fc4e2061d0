package de.ralvalix.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyTiffReaderTest {

    @TempDir
    Path dir;

    /** Writes a TIFF with one page per width, each page filled with its colour. */
    static File writeMultiPageTiff(File f, int[] widths, Color[] colors) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < widths.length; i++) {
                BufferedImage img = new BufferedImage(widths[i], 50, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(colors[i]);
                g.fillRect(0, 0, widths[i], 50);
                g.dispose();
                writer.writeToSequence(new IIOImage(img, null, null), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return f;
    }

    @Test
    void readsTheRequestedPageOfAMultiPageTiff() throws Exception {
        File tiff = writeMultiPageTiff(dir.resolve("three.tif").toFile(), new int[] { 60, 80, 100 },
                new Color[] { Color.RED, Color.GREEN, Color.BLUE });
        BufferedImage page = new MyTiffReader().readTiffImage(tiff.getAbsolutePath(), 2);
        assertEquals(80, page.getWidth());
        Color c = new Color(page.getRGB(40, 25));
        // the page went through a JPEG file, so its colour is near, not exactly, green
        assertEquals(true, c.getGreen() > 200 && c.getRed() < 60 && c.getBlue() < 60);
    }
}
