package de.ralvilor.bluelineimpl;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.FormatException;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.ISerClassFactory;

import de.ralvilor.bluelineimpl.interfaces.IInternalFactory;
import de.ralvilor.bluelineimpl.version.GetVersion;
import de.ralvilor.shared.archiv.fde.AsciiFDE;
import de.ralvilor.shared.archiv.fde.EmptyFDE;
import de.ralvilor.shared.archiv.fde.FaksimFDE;
import de.ralvilor.shared.archiv.fde.FileFDE;
import de.ralvilor.shared.archiv.fde.FmtTxtFDE;
import de.ralvilor.shared.archiv.fde.OvlFDE;
import de.ralvilor.shared.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the library's FDEs and document parts for the import filters and the devices.
 */
public class ClassFactory implements ISerClassFactory, IInternalFactory {

    /** The kind of server this factory makes parts for; parts of a "CSB" server are read as streams. */
    public static final String FACTORY_TYPE = "ITA";

    private final String serverKey;

    /**
     * A factory for the default configuration.
     */
    public ClassFactory() {
        this(null);
    }

    /**
     * A factory for the configuration registered under serverKey (see BLConfig.init).
     */
    public ClassFactory(String serverKey) {
        this.serverKey = serverKey;
    }

    /**
     * A new FDE of the type: 1 facsimile, 2 ASCII, 3 file, 4 overlay, 5 empty, 6 formatted text.
     */
    @Override
    public IFDE getFDEInstance(int type) {
        switch (type) {
            case 1:
                return new FaksimFDE();
            case 2:
                return new AsciiFDE();
            case 3:
                return new FileFDE(serverKey);
            case 4:
                return new OvlFDE();
            case 5:
                return new EmptyFDE();
            case 6:
                return new FmtTxtFDE();
            default:
                throw new FormatException("Unknown FDE type " + type);
        }
    }

    @Override
    public IDocumentPart getDocumentPartInstance(IFDE fde, byte[] rawData) {
        return new DocumentPart(fde, rawData);
    }

    @Override
    public IDocumentPart getDocumentPartInstance(IFileFDE fde, File file) {
        return new DocumentPart(fde, file);
    }

    /**
     * Reads length bytes of the stream (all of it when length is 0 or less) into a new part; the
     * stream is closed when all of it is read, and left open otherwise.
     */
    @Override
    public IDocumentPart getDocumentPartInstance(InputStream in, IFileFDE fde, long length) {
        try {
            byte[] data = length > 0 ? Tools.readBlock(in, (int) length) : Tools.getData4Stream(in);
            fde.setFileSize(data.length);
            return new DocumentPart(fde, data);
        } catch (IOException e) {
            throw new BlueLineException(e);
        }
    }

    @Override
    public String getVersion() {
        return GetVersion.VERSION;
    }

    @Override
    public String getFactoryType() {
        return FACTORY_TYPE;
    }
}
