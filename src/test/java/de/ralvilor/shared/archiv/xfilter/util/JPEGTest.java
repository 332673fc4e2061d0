/*
 * Checks how JPEG reads a JPEG header. A JFIF file from TestFiles.jpeg gives its type and its
 * densities as dots per inch. The same file patched to centimetre units gives its density
 * converted to inches. Plain text bytes give the UNKNOWN type.
 */
package de.ralvilor.shared.archiv.xfilter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvilor.testdata.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JPEGTest {

    @TempDir
    Path dir;

    @Test
    void readsTypeAndResolutionOfAJfifFile() throws Exception {
        JPEG jpeg = new JPEG(TestFiles.jpeg(dir.resolve("a.jpg").toFile(), 40, 30, 150, 200));
        assertTrue(jpeg.isKnownJPEG());
        assertEquals(JPEG.JFIF, jpeg.getType());
        assertTrue(jpeg.isKnownResolution());
        assertEquals(150f, jpeg.getxResolution());
        assertEquals(200f, jpeg.getyResolution());
    }

    @Test
    void takesTheResolutionOfAJfifFileInDotsPerCentimetre() throws Exception {
        Path f = TestFiles.jpeg(dir.resolve("cm.jpg").toFile(), 40, 30, 118, 118).toPath();
        byte[] data = Files.readAllBytes(f);
        // The JFIF units byte sits at offset 13: 2 bytes SOI, 2 APP0 marker, 2 segment length, 5
        // for "JFIF\0" and 2 for the version.
        data[13] = 2; // JFIF units: dots per centimetre
        Files.write(f, data);
        JPEG jpeg = new JPEG(f.toFile());
        assertTrue(jpeg.isKnownResolution());
        // 118 dots per centimetre times 2.54 centimetres per inch is 299.72 dots per inch.
        assertEquals(299.72f, jpeg.getxResolution(), 0.01f);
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
