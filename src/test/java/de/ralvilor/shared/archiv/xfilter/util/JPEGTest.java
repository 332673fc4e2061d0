package de.ralvilor.shared.archiv.xfilter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class JPEGTest {

    @TempDir
    Path dir;

    /** Writes a JFIF JPEG whose header says 150 x 200 dots per inch. */
    static File writeJpeg(File f, int xDpi, int yDpi) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
        Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
        Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
        jfif.setAttribute("resUnits", "1");
        jfif.setAttribute("Xdensity", String.valueOf(xDpi));
        jfif.setAttribute("Ydensity", String.valueOf(yDpi));
        meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(new IIOImage(img, null, meta));
        }
        writer.dispose();
        return f;
    }

    @Test
    void readsTypeAndResolutionOfAJfifFile() throws Exception {
        JPEG jpeg = new JPEG(writeJpeg(dir.resolve("a.jpg").toFile(), 150, 200));
        assertTrue(jpeg.isKnownJPEG());
        assertEquals(JPEG.JFIF, jpeg.getType());
        assertTrue(jpeg.isKnownResolution());
        assertEquals(150f, jpeg.getxResolution());
        assertEquals(200f, jpeg.getyResolution());
    }

    @Test
    void aFileThatIsNoJpegIsReportedUnknown() throws Exception {
        Path f = dir.resolve("b.jpg");
        Files.write(f, "not a jpeg at all".getBytes());
        JPEG jpeg = new JPEG(f.toFile());
        assertFalse(jpeg.isKnownJPEG());
        assertEquals(JPEG.UNKNOWN, jpeg.getType());
    }
}
