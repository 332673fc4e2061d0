/*
 * Defines the output side of an export: a device is opened, takes device commands with watermark
 * settings, groups output into sections and document parts, and afterwards gives the produced
 * document as a stream with its size.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices;

import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.shared.archiv.xfilter.export.IAnnotationSource;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;

import java.io.InputStream;

public interface IDevice {
    InputStream getDocumentInputStream();
    
    long getDocumentSize();
    
    void processCommand(IDeviceCmd deviceCmd, IWatermarkContainer config);
    
    boolean close();
    
    boolean open(String paramString);
    
    boolean open();
    
    void openSection(String paramString);
    
    void closeSection();
    
    void setParameter(String paramString1, String paramString2);
    
    int getType();
    
    /**
     * DummyDevice ignores the registered source entirely.
     */
    void registerAnnotationSource(IAnnotationSource paramIAnnotationSource);
    
    void startNewDocumentPart();
    /**
     * This method sets a filter for document source filter chain
     */    
    void setDocumentFilter(IDocumentFilter f);
}
