/*
 * Delivers one facsimile page as a single AppendFAKSIMPage command. Built from a document part, it
 * reads the part's FDE and raw data when the command is requested. Built from a stream, it buffers
 * the whole stream at construction and uses the given FDE. In both cases the first
 * getNextDeviceCmd returns the page and later calls return null.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.faksim;

import com.ser.blueline.FormatException;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFaksimFDE;

import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendFAKSIMPage;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.scanner.AbstractPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaksimTokenizer extends AbstractPartTokenizer implements
        IPartTokenizer {

    private IDocumentPart localDocumentPart = null;

    private byte[] rawData;

    private IFDE fde;

    public FaksimTokenizer(IDocumentPart part) {
        super(part);
        localDocumentPart = part;
    }

    public FaksimTokenizer(InputStream stream, IFDE fde, IDocumentPart part) throws IOException {
        super(part);
        // Reads in 2048-byte chunks until end of stream, keeping all bytes in memory; the stream
        // is not closed here.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = new byte[2048];
        int length;
        while ((length = stream.read(bytes)) > -1) {
            bos.write(bytes, 0, length);
        }
        rawData = bos.toByteArray();
        this.fde = fde;
    }

    public IDeviceCmd getNextDeviceCmd() throws IOException {
        if (localDocumentPart != null) {
            // Clearing the field before building the command makes this one-shot, so a second call
            // returns null.
            IDocumentPart tmp = localDocumentPart;
            localDocumentPart = null;
            try {
                return new AppendFAKSIMPage((IFaksimFDE) tmp.getFDE(),
                        tmp.getRawData());
            } catch (FormatException e) {
                // A FormatException from the part is rethrown as IOException to fit this method's
                // signature.
                throw new IOException(e);
            }
        } else if (rawData != null) {
            byte[] bytes = rawData;
            rawData = null;
            return new AppendFAKSIMPage((IFaksimFDE) fde, bytes);
        } else {
            return null;
        }
    }

    public void close() throws IOException {
        // nothing to do
    }

    /**
     * Reports one page, matching the single command.
     */
    public int getNewPageCommandsCount() throws IOException {
        return 1;
    }
}
