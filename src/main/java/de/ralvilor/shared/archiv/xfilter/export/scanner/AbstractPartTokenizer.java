/*
 * Serves as the base for part tokenizers. It stores the document part passed in at construction
 * and returns it from getDocumentPart. It also holds watermark, numbering-restart and
 * annotation-rendering settings, which subclasses read through the protected fields. Subclasses
 * still implement getNextDeviceCmd, close and getNewPageCommandsCount.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.watermark.IWatermarkContainer;

/**
 * Holds the document part. The watermark container stays null, restartNumbering false and
 * renderAnnotation true until their setters are called.
 */
public abstract class AbstractPartTokenizer implements IPartTokenizer {
	protected IWatermarkContainer watermarkContainer = null;
	protected IDocumentPart documentPart = null;
	protected boolean restartNumbering = false;
	protected boolean renderAnnotation = true;

	/**
	 * The part is stored as given, and no null check is made.
	 */
	public AbstractPartTokenizer(final IDocumentPart documentPart) {
		this.documentPart = documentPart;
	}

	@Override
	public IDocumentPart getDocumentPart() {
		return this.documentPart;
	}

	public IWatermarkContainer getWatermarkContainer() {
		return this.watermarkContainer;
	}

	public void setWatermarkContainer(final IWatermarkContainer watermarkContainer) {
		this.watermarkContainer = watermarkContainer;
	}

	public boolean isRestartNumbering() {
		return this.restartNumbering;
	}

	public void setRestartNumbering(final boolean restartNumbering) {
		this.restartNumbering = restartNumbering;
	}

	public boolean isRenderAnnotation() {
		return this.renderAnnotation;
	}

	public void setRenderAnnotation(final boolean renderAnnotation) {
		this.renderAnnotation = renderAnnotation;
	}

}
