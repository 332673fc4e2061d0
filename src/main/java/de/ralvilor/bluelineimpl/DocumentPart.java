package de.ralvilor.bluelineimpl;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocument;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.IOverlayLayer;

import de.ralvilor.bluelineimpl.interfaces.IInternalDocumentPart;
import de.ralvilor.bluelineimpl.interfaces.IInternalRepresentation;
import de.ralvilor.shared.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document part that is not stored in an archive yet: an FDE, its raw data (held in memory or
 * read from the file it was made from) and the overlay layers the host gave it.
 */
public class DocumentPart implements IDocumentPart, IInternalDocumentPart, Serializable {

    private static final long serialVersionUID = 1L;

    private final IFDE fde;
    private final byte[] rawData;
    private final File inputFile;
    private final List<IOverlayLayer> overlayLayers = new ArrayList<IOverlayLayer>();
    private IInternalRepresentation representation;

    public DocumentPart(IFDE fde, byte[] rawData) {
        this.fde = fde;
        this.rawData = rawData == null ? new byte[0] : rawData;
        this.inputFile = null;
    }

    /**
     * A part whose data stays in the file until it is read.
     */
    public DocumentPart(IFileFDE fde, File inputFile) {
        this.fde = fde;
        this.rawData = null;
        this.inputFile = inputFile;
    }

    /**
     * Makes the part belong to the representation (and its document) that the host hands in.
     */
    public void setRepresentation(IInternalRepresentation representation) {
        this.representation = representation;
    }

    /**
     * Adds an overlay layer (annotations of one page of the part).
     */
    public void addOverlayLayer(IOverlayLayer layer) {
        overlayLayers.add(layer);
    }

    @Override
    public IFDE getFDE() {
        return fde;
    }

    /**
     * The short file name of a file part, null for other parts.
     */
    @Override
    public String getFilename() {
        return fde instanceof IFileFDE ? ((IFileFDE) fde).getShortFileName() : null;
    }

    /**
     * The long file name of a file part, null for other parts.
     */
    @Override
    public String getLongFilename() {
        return fde instanceof IFileFDE ? ((IFileFDE) fde).getLongFileName() : null;
    }

    @Override
    public long getLength() {
        return inputFile != null ? inputFile.length() : rawData.length;
    }

    @Override
    public IOverlayLayer getOverlayLayer(int index) {
        return overlayLayers.get(index);
    }

    @Override
    public int getOverlayLayerCount() {
        return overlayLayers.size();
    }

    @Override
    public byte[] getRawData() {
        if (inputFile == null) {
            return rawData;
        }
        try {
            return Tools.readFile(inputFile);
        } catch (IOException e) {
            throw new BlueLineException(e);
        }
    }

    @Override
    public InputStream getRawDataAsStream() {
        if (inputFile == null) {
            return new ByteArrayInputStream(rawData);
        }
        try {
            return new FileInputStream(inputFile);
        } catch (IOException e) {
            throw new BlueLineException(e);
        }
    }

    /**
     * A part made from a file is sent with its data, so it can be read where the file is not.
     */
    private Object writeReplace() {
        if (inputFile == null) {
            return this;
        }
        DocumentPart copy = new DocumentPart(fde, getRawData());
        copy.overlayLayers.addAll(overlayLayers);
        copy.representation = representation;
        return copy;
    }

    @Override
    public File getInputFile() {
        return inputFile;
    }

    /**
     * The representation the part belongs to, null while it belongs to none.
     */
    @Override
    public Object getRepresentation() {
        return representation;
    }

    /**
     * The document of the part's representation, null while it belongs to none.
     */
    @Override
    public IDocument getDocument() {
        return representation == null ? null : representation.getDocument();
    }

    @Override
    public String getServerType() {
        return ClassFactory.FACTORY_TYPE;
    }
}
