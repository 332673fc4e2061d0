/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.io.InputStream;
import java.util.Calendar;
import com.ser.blueline.watermark.IWatermarkContainer;

public interface IDocumentFilter {
    InputStream getDocumentInputStream();

    long getDocumentSize();

    void appendDocPart(IDocumentPart part);

    void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation);

    void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation, IWatermarkContainer watermarks,
            boolean restartNumbering);

    void appendHitListInfo(IHitListInfo hli, ISession session);

    void appendHitListInfo(IHitListInfo hli, ISession session, IWatermarkContainer watermarks, boolean restartNumbering);

    boolean close();

    void openSection(String name);

    void closeSection();

    void setParameter(String paramName, String paramValue);

    int getType();

    default void setHeader(String fontName, int fontSize, String text, TextAlignment alignment) {
        throw new NotImplementedException("setHeader");
    }

    default void setFooter(String fontName, int fontSize, String text, TextAlignment alignment) {
        throw new NotImplementedException("setFooter");
    }

    default void setHeader(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
        throw new NotImplementedException("setHeader");
    }

    default void setFooter(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
        throw new NotImplementedException("setFooter");
    }

    default void setPageOffset(int offset) {
        throw new NotImplementedException("setPageOffset");
    }

    default void addBookmark(String label, int page, String path) {
        throw new NotImplementedException("addBookmark");
    }

    default void setTitle(String title) {
    }

    default void setCreator(String creator) {
    }

    default void setProducer(String producer) {
    }

    default void setAuthor(String author) {
    }

    default void setCreationDate(Calendar creationDate) {
    }

    default void setModificationDate(Calendar modificationDate) {
    }

    default void appendDocPart(IFaksimFDE fde, byte[] rawData) {
        throw new NotImplementedException("appendDocPart(IFaksimFDE, byte[])");
    }
}
