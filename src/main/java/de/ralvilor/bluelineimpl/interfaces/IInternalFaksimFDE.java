/*
 * Lets the library's own filters fill in a facsimile FDE field by field, from its raw FDE bytes
 * through its frame and page coordinates, rotations, page type, resolution, bits per dot, dot
 * marker and compression to its image size, while hosts see only the read side of IFaksimFDE.
 */
package de.ralvilor.bluelineimpl.interfaces;

import com.ser.blueline.IFaksimFDE;

/**
 * The writable side of a facsimile FDE, used by the library's own filters.
 */
public interface IInternalFaksimFDE extends IFaksimFDE {

    void setRawData(byte[] rawFDE);

    void setXEndFrame(int xEndFrame);

    void setXStartFrame(int xStartFrame);

    void setYStartFrame(int yStartFrame);

    void setYEndFrame(int yEndFrame);

    void setRotationFrame(int rotationFrame);

    void setPageType(int pageType);

    void setRotationPage(int rotationPage);

    void setResolutionPage(int resolutionPage);

    void setBitsPerDot(int bitsPerDot);

    void setDotMarker(int dotMarker);

    void setCompression(int compression);

    void setXEndPage(int xEndPage);

    void setXStartPage(int xStartPage);

    void setYStartPage(int yStartPage);

    void setYEndPage(int yEndPage);

    void setImageSize(int imageSize);
}
