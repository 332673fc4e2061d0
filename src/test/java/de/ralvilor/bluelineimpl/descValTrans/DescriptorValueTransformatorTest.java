/*
 * Checks that the windows-1250 and windows-1252 transformators turn strings into bytes and bytes
 * back into the same strings, and that a character missing from their code page becomes '?'.
 */
package de.ralvilor.bluelineimpl.descValTrans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DescriptorValueTransformatorTest {

    @Test
    void ansi1250BothWays() {
        // The constructor is given null in both tests.
        DescriptorValueTransformator_ANSI1250 dvt = new DescriptorValueTransformator_ANSI1250(null);
        // Ř is 0xD8 in windows-1250
        assertArrayEquals(new byte[] { 'R', (byte) 0xD8 }, dvt.getSeratioByteRepresentation("RŘ"));
        assertEquals("RŘ", dvt.getSeratioStringRepresentation(new byte[] { 'R', (byte) 0xD8 }));
        // Æ is not in windows-1250: it becomes '?'
        assertArrayEquals(new byte[] { 'A', '?' }, dvt.getSeratioByteRepresentation("AÆ"));
    }

    @Test
    void ansi1252BothWays() {
        // 0xFC is ü in windows-1252, the same byte as in Latin-1.
        DescriptorValueTransformator_ANSI1252 dvt = new DescriptorValueTransformator_ANSI1252(null);
        // € is 0x80 in windows-1252
        assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0xFC }, dvt.getSeratioByteRepresentation("€ü"));
        assertEquals("€ü", dvt.getSeratioStringRepresentation(new byte[] { (byte) 0x80, (byte) 0xFC }));
        // Ř is not in windows-1252
        assertArrayEquals(new byte[] { '?' }, dvt.getSeratioByteRepresentation("Ř"));
    }
}
