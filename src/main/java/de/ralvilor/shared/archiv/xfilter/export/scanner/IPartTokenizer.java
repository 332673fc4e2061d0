/*
 * Defines a contract tied to one document part: it returns device commands one call at a time,
 * counts new-page commands, and can be closed.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner;

import com.ser.blueline.IDocumentPart;

import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;

import java.io.IOException;

public interface IPartTokenizer {
	IDeviceCmd getNextDeviceCmd() throws IOException;

	void close() throws IOException;

	int getNewPageCommandsCount() throws IOException;

	IDocumentPart getDocumentPart();
}
