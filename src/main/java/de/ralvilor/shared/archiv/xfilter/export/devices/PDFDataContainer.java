package de.ralvilor.shared.archiv.xfilter.export.devices;

/**
 * The size of a block of text that was drawn into the PDF.
 */
public class PDFDataContainer {
	private float width;
	private float height;

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
