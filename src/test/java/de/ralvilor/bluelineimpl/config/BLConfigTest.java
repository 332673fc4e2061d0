/*
 * Writes a blueline.ini and a forms.ini into a temporary folder, registers them with BLConfig.init
 * and checks the bundle stored under the key it returns. The tests cover the PDF provider chosen
 * by PdfProvider, the commands built for form F1 from its own section and the DEFAULT section, the
 * loading of OpenApi listeners and a signature manager by class name, and what happens with an
 * unknown provider number, an unknown key and a class that cannot be found. Each test calls
 * register first and then reads everything through the returned key.
 */
package de.ralvilor.bluelineimpl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ser.blueline.openapi.IQueryListener;
import com.ser.blueline.signature.ISignatureManager;

import de.ralvilor.bluelineimpl.config.formdef.FontDefinition;
import de.ralvilor.bluelineimpl.config.formdef.IXFormularDefinition;
import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontCmd;
import de.ralvilor.shared.properties.ItaProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BLConfigTest {

    /** A listener the configuration names; it remembers its init parameter. */
    public static class RecordingListener implements IQueryListener {
        /**
         * The class is loaded from the name written into the ini, so this field is how the test
         * sees the text after the colon that init received.
         */
        String param;

        @Override
        public void init(String param) {
            this.param = param;
        }
    }

    /** A signature manager the configuration names. */
    public static class RecordingSignatureManager implements ISignatureManager {
        /**
         * Holds the SignatureManagerInit value handed to init.
         */
        String param;

        @Override
        public void init(String param) {
            this.param = param;
        }
    }

    @TempDir
    Path dir;

    private String register(String globalExtra, String more) throws Exception {
        // The background file only has to exist; the test reads back nothing but its name.
        File bg = dir.resolve("bg.tif").toFile();
        Files.write(bg.toPath(), new byte[] { 1 });
        Path forms = dir.resolve("forms.ini");
        // F1 sets FontSize 12 over DEFAULT's 10 and sets no font of its own, so the test expects
        // Courier from DEFAULT and size 12 from F1.
        Files.writeString(forms, "[Global]\nsection_default=DEFAULT\n[DEFAULT]\nFont=Courier\nFontSize=10\nCharSpacing=0\n"
                + "[F1]\nFontSize=12\nXStart=20\nYStart=30\nBackGroundImage=" + bg.getAbsolutePath() + "\n");
        Path ini = dir.resolve("blueline.ini");
        // globalExtra follows FormIniFile and so stays inside [Global]; more is appended after it
        // and may open new sections.
        Files.writeString(ini, "[Global]\nArchivServerName=host" + dir.getFileName() + "\nArchivPort=4711\nTmpDir="
                + dir + "\nFormIniFile=" + forms + "\n" + globalExtra + more);
        return BLConfig.init(new ItaProperties(ini.toString()));
    }

    @Test
    void initRegistersTheBundleOfTheIniFile() throws Exception {
        // The assertion below expects PdfProvider 4 to select ITEXT.
        String key = register("PdfProvider=4\n", "");
        ConfigurationBundle bundle = BLConfig.getConfigurationBundle(key);
        assertEquals(PdfProvider.ITEXT, bundle.getFilter().getExportFilter().getPdfFilter().getCurrentPdfProvider());
        IXFormularDefinition form = bundle.getFilter().getExportFilter().getXFormularDefinitions().getFormularDefinition("F1");
        assertNotNull(form);
        assertEquals("F1", form.getFormID());
        // The order is part of the contract: the background command comes first and the font
        // command second.
        ICommand[] cmds = form.getCommands();
        assertEquals("bg.tif", ((SetBackGnd) cmds[0]).getBackGnd().getName());
        FontDefinition font = ((SetFontCmd) cmds[1]).getFontDefinition();
        assertEquals("Courier", font.getFontName());
        assertEquals(12f, font.getFontSize());
    }

    @Test
    void unknownProviderFallsBackToPdfBoxAndUnknownKeyToDefault() throws Exception {
        // 9 matches no provider, and the test expects PDFBOX rather than a failure; a null key and
        // an unknown key must both give the very same bundle object.
        String key = register("PdfProvider=9\n", "");
        assertEquals(PdfProvider.PDFBOX, BLConfig.getFilter(key).getExportFilter().getPdfFilter().getCurrentPdfProvider());
        assertSame(BLConfig.getConfigurationBundle(null), BLConfig.getConfigurationBundle("no-such-key"));
    }

    @Test
    void listenerAndSignatureManagerAreLoadedAndInitialised() throws Exception {
        // Entry q names a class and a parameter after the colon; entry x names a class that does
        // not exist, so only one listener is expected, and loading does not fail.
        String key = register("", "[OpenApiListener]\nq=" + RecordingListener.class.getName() + ":hello\n"
                + "x=no.such.Listener\n[SIGNATURE]\nSignatureManagerClassName=" + RecordingSignatureManager.class.getName()
                + "\nSignatureManagerInit=start\n");
        IQueryListener[] listeners = BLConfig.getOpenApi(key).getQueryListener();
        assertEquals(1, listeners.length);
        assertEquals("hello", ((RecordingListener) listeners[0]).param);
        ISignatureManager manager = BLConfig.getConfigurationBundle(key).getSignature().getSignatureManager();
        assertEquals("start", ((RecordingSignatureManager) manager).param);
    }

    @Test
    void missingSignatureClassLeavesNoManager() throws Exception {
        // A missing signature class leaves the manager null instead of making init throw.
        String key = register("", "[SIGNATURE]\nSignatureManagerClassName=no.such.Manager\n");
        assertNull(BLConfig.getConfigurationBundle(key).getSignature().getSignatureManager());
    }
}
