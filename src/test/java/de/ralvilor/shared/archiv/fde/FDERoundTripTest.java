/*
 * Writes each FDE kind to bytes with getRawFDE, parses those bytes with the byte constructor and
 * checks that the fields come back, using one windows-1252 transformator throughout. The tests
 * also pin the type numbers that the raw forms carry: 1 for FaksimFDE, 2 for AsciiFDE, 3 for
 * FileFDE and 6 for FmtTxtFDE. A FileFDE fed the bytes of another kind must throw FormatException.
 */
package de.ralvilor.shared.archiv.fde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ser.blueline.FormatException;

import de.ralvilor.bluelineimpl.descValTrans.DescriptorValueTransformator_ANSI1252;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Each FDE kind written by getRawFDE and read back by its byte constructor.
 */
class FDERoundTripTest {

    private final DescriptorValueTransformator_ANSI1252 dvt = new DescriptorValueTransformator_ANSI1252(null);

    @Test
    void faksimFDE() {
        FaksimFDE fde = new FaksimFDE();
        fde.setXStartFrame(0);
        fde.setXEndFrame(1728);
        fde.setYStartFrame(0);
        fde.setYEndFrame(2200);
        fde.setResolutionPage(200);
        fde.setCompression(4);
        fde.setRotationPage(90);
        fde.setPageType(4);
        // The assertions expect getXResolution and getYResolution to return the end frames, 1728
        // and 2200, that were set together with start frames of 0.
        FaksimFDE back = new FaksimFDE(fde.getRawFDE(dvt), dvt);
        assertTrue(back.isParseOK());
        assertEquals(1, back.getFDEType());
        assertEquals(1728, back.getXResolution());
        assertEquals(2200, back.getYResolution());
        assertEquals(200, back.getResolutionPage());
        assertEquals(4, back.getCompression());
        assertEquals(90, back.getRotationPage());
        assertEquals(4, back.getPageType());
    }

    @Test
    void asciiFDE() {
        // Only the form ID is given; KO01 is the compression type the AsciiFDE has without being
        // told.
        AsciiFDE back = new AsciiFDE(new AsciiFDE("F1").getRawFDE(dvt), dvt);
        assertEquals(2, back.getFDEType());
        // The ID read back is trimmed before the comparison, so padding after F1 does not fail it.
        assertEquals("F1", back.getFormularID().trim());
        assertEquals("KO01", back.getCompressionType());
    }

    @Test
    void fileFDE() {
        FileFDE fde = new FileFDE((String) null);
        // The ä must survive the trip through windows-1252.
        fde.setLongFileName("Quartalsbericht März.pdf");
        fde.setShortFileName("BERICHT.PDF");
        fde.setShortFormatDescription("PDF");
        fde.setFileSize(12345);
        fde.setFileDate(new Date(1_700_000_000_000L));
        // The first argument comes back from getChunkSize and the second from getTotalSize.
        fde.setChunkSize(4096, 12345);
        FileFDE back = new FileFDE(fde.getRawFDE(dvt), dvt, null);
        assertEquals(3, back.getFDEType());
        assertEquals("Quartalsbericht März.pdf", back.getLongFileName());
        assertEquals("PDF", back.getShortFormatDescription());
        assertEquals(12345, back.getFileSize());
        // Comparing whole seconds lets the raw form drop the milliseconds of the date.
        assertEquals(1_700_000_000_000L / 1000, back.getFileDate().getTime() / 1000);
        assertEquals(4096, back.getChunkSize());
        assertEquals(12345, back.getTotalSize());
    }

    @Test
    void fileFDEWithOnlyAnAliasName() {
        FileFDE fde = new FileFDE((String) null);
        fde.setAliasName("Bericht 2024.final.pdf");
        fde.setShortFileName("BERICHT.PDF");
        fde.setShortFormatDescription("PDF");
        fde.setChunkSize(4096, 12345);
        // the format is the alias name's last extension
        assertEquals("pdf", fde.getShortFormatDescription());
        FileFDE back = new FileFDE(fde.getRawFDE(dvt), dvt, null);
        // With no long file name set, the alias name is what comes back as the long file name.
        assertEquals("Bericht 2024.final.pdf", back.getLongFileName());
        assertEquals(4096, back.getChunkSize());
    }

    @Test
    void fileFDERejectsAnotherType() {
        byte[] raw = new AsciiFDE("F1").getRawFDE(dvt);
        // The lambda needs raw to be effectively final, which is why it sits in a local.
        assertThrows(FormatException.class, () -> new FileFDE(raw, dvt, null));
    }

    @Test
    void fmtTxtFDE() {
        // Only the form ID and the format are set here; both must come back unchanged.
        FmtTxtFDE fde = new FmtTxtFDE();
        fde.setFormularID("FM1");
        fde.setFormat("FMTXT");
        FmtTxtFDE back = new FmtTxtFDE(fde.getRawFDE(dvt), dvt);
        assertEquals(6, back.getFDEType());
        assertEquals("FM1", back.getFormularID());
        assertEquals("FMTXT", back.getFormat());
    }
}
