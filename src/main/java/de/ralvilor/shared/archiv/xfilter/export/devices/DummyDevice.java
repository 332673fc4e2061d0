/*
 * Stands in for an IDevice that produces nothing. processCommand only writes each command to the
 * debug log. Every other method either does nothing or returns a fixed value, so callers get a
 * null stream, a size of -1, false from both open methods and close, and type 0.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices;

import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.shared.archiv.xfilter.export.IAnnotationSource;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvalix.tools.BluelineUtils;

import java.io.InputStream;

import org.apache.commons.logging.Log;

public class DummyDevice implements IDevice {

    private static final Log logger = BluelineUtils.getLog("blueline.xfilter.dummy");

    @Override
    public InputStream getDocumentInputStream() {
        return null;
    }

    @Override
    public void processCommand(IDeviceCmd deviceCmd, IWatermarkContainer config) {
        // The message string, including deviceCmd.toString(), is built before the logger checks
        // the debug level, so a null command throws even when debug output is off.
        logger.debug("GetCmd:>" + deviceCmd.toString() + "<");
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean open() {
        return false;
    }
    
    @Override
    public boolean open(String paramString) {
        return false;
    }

    @Override
    public void openSection(String sectionName) {}

    @Override
    public void closeSection() {}

    @Override
    public void setParameter(String param, String value) {}

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void registerAnnotationSource(IAnnotationSource annSrc) {}

    @Override
    public void startNewDocumentPart() {}

    @Override
    public long getDocumentSize() {
        return -1;
    }

    @Override
    public void setDocumentFilter(IDocumentFilter thruFilter) {}
}
