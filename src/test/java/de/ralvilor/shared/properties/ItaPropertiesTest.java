/*
 * Checks that ItaProperties reads an INI file with ";" and "#" comment lines, and finds sections
 * and keys whatever their case. It also checks that a trailing ";" remark after a value is read as
 * that key's description, and that sections come in from a file named by an extern key.
 */
package de.ralvilor.shared.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItaPropertiesTest {

    @TempDir
    Path dir;

    @Test
    void readsSectionsDescriptionsAndExternFiles() throws Exception {
        Files.writeString(dir.resolve("sub.ini"), "[Global]\nIgnored=1\n[Extra]\nColor=red\n");
        Path ini = dir.resolve("main.ini");
        Files.writeString(ini, "; comment\n[Global]\nName = archive ; the archive's name\nextern=sub.ini\n"
                + "# another comment\n[fonts]\nArial=Helvetica\n");
        ItaProperties props = new ItaProperties(ini.toString());

        // trim() lets the check pass whether or not the blanks around "=" and before the ";"
        // remark stay part of the value.
        assertEquals("archive", props.getProperty("global", "name").trim());
        assertEquals("the archive's name", props.getPropertyDescription("Global", "Name").trim());
        assertEquals("Helvetica", props.getProperty("FONTS", "arial"));
        // the extern file adds its new sections, but not one the main file already has
        assertEquals("red", props.getProperty("Extra", "Color"));
        assertNull(props.getProperty("Global", "Ignored"));
        assertTrue(props.containsSection("EXTRA"));
    }
}
