/*
 * Read-only view of one form layout: background image as a file or bytes, text start position,
 * character spacing, leading, font settings and flags.
 */
package de.ralvilor.bluelineimpl.config;

import java.io.File;

public interface IFormularDefinition {
	public float getCharSpacing();
	public File getBackGroundImageAsFile();
	public byte[] getBackGroundImage();
	public float getLeading();
	public float getXStart();
	public float getYStart();
	public String getFontName();
	public String getFormularID();
	public float getFontSize();
	public boolean isBold();
	public boolean isFixBW();
}
