/*
 * Holds one laid-out line of annotation text: the string, its bottom-left starting point, and its
 * measured width and height, which the text element's layout builds and later reads when
 * positioning each line.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element;

import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxAnnotation;

import java.awt.geom.Point2D;

class TextLine {
	/**
	 * Text string representation of the line.
	 */
	private String content;

	/**
	 * BottomLeft point - when line is not rotated.
	 */
	private Point2D.Float startingPoint;

	/**
	 * Stamp and comment layout stores the font size here, without the font's leading.
	 */
	private float height;

	private float width;

	TextLine(final String content, final Point2D.Float startingPoint, float width, float height) {
		this.content= content;
		this.startingPoint= startingPoint;
		this.width= width;
		this.height= height;
	}

	public String getContent() {
		return content;
	}

	public float getHeight() {
		return height;
	}

	public Point2D.Float getStartingPoint() {
		return startingPoint;
	}

	/**
	 * The stored point is passed with the angle to the annotation's point transform.
	 */
	public Point2D.Float getRotatedStartingPoint(int angle) {
		return PDFBoxAnnotation.transformPointByAngle(startingPoint, angle);
	}

	public void getWidth(float width) {
		this.width= width;
	}

	public float getWidth() {
		return width;
	}

	@Override
	public String toString() {
		return "TextLine{" + "content='" + content + '\'' + ", startingPoint=" + startingPoint + '}';
	}
}
