/*
 * Renders text pages onto a black-and-white TIFF background taken from a form definition and
 * returns each result as a TIFF page. renderAsciiPage loads the background raster, its resolution
 * and sample tags and the font for a form ID, and keeps them in fields until a different form ID
 * arrives. renderPage then draws on a copy of that cached raster, placing lines one below the
 * other via renderLine. It encodes the image as TIFF with the background's resolution tags, so
 * renderPage depends on a form having been loaded first.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.IFormularDefinition;
import de.ralvilor.bluelineimpl.config.formdef.IXFormularDefinition;
import de.ralvilor.shared.archiv.xfilter.export.CommandType;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBackGnd;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

public class TiffRenderer
{
	protected static final String ENCODER_NAME = "tiff";

	/**
	 * Cache key for the loaded form data; null until the first successful load.
	 */
	protected String lastFormID;
	protected IFormularDefinition formDef;

	protected RenderedImage ri;
	protected Raster ra;
	protected Font font;
	protected TIFFField xResolution;
	protected TIFFField yResolution;
	protected TIFFField compression;
	protected TIFFField spp;
	protected String serverKey;
	private static final Log logger = BluelineUtils.getLog("blueline.filter.exportfilter.tiff");
	

	public TiffRenderer(String serverKey) {
		this.serverKey = serverKey;
	}
	/**
	 * Render eine Ascii-Seite anhand der Formulardefinition.
	 */ 
	public TiffPage renderAsciiPage(String formID, AsciiPage apage)
	{
		// Form IDs differing only in case reuse the cached background and font.
		if ((lastFormID == null) || !lastFormID.equalsIgnoreCase(formID))
		{
			try
			{
				File backImg = null;
				
				byte [] backImgData = null;
				// The font and positions come from the formular config, also when the
				// background comes from the X form definition.
				formDef = BLConfig.getFilter(this.serverKey).getExportFilter().getFormularConfig().getFormularDefinition(formID, 2);
				if (formDef == null){
					throw new BlueLineException("No formulardefinition for formid:"+formID);
				}
				// A background named by the X form definition takes precedence over the one from
				// the formular config.
				backImg = this.readBackgroundImgFromXFormDef(formID);
				if (backImg != null) {
					logger.debug("Found formular definition in fmttxt.ini");
					backImgData = Tools.readFile(backImg);
				} else {
					
					logger.debug("Could not find formular definition in fmttxt.ini, try to load via formular config");
					
					backImg = formDef.getBackGroundImageAsFile();
					backImgData = formDef.getBackGroundImage();

				}
				
				// A missing background becomes an empty array so that it goes through the same
				// format check below.
				if (backImgData == null)
					backImgData = new byte[0];

				logger.debug("Use backgnd "+((backImg != null)?backImg.getAbsolutePath():"null")+" for formid "+formID);
				

				SeekableStream in = new ByteArraySeekableStream(backImgData);
				String[] s = ImageCodec.getDecoderNames(in);
				// Only a stream whose first decoder name is "tiff" is accepted.
				if ((s == null) || (s.length == 0) || !s[0].equalsIgnoreCase(ENCODER_NAME)) {
					throw new BlueLineException("Only b/w-Tiffimages allowed.");
				}
				ImageDecoder dec = ImageCodec.createImageDecoder(s[0], in, null);
				ri = dec.decodeAsRenderedImage(0);
				ra = ri.getData();

				// The tags are read from the first image directory of the same stream that was
				// decoded.
				TIFFDirectory dir = new TIFFDirectory(in, 0);
				// TIFF-Tags: XResolution, YResolution, Compression, SamplesPerPixel
				xResolution = dir.getField(282);
				yResolution = dir.getField(283);
				compression = dir.getField(259);
				spp = dir.getField(277);
				// Absent tags take the TIFF default value 1.
				if (compression == null) {
					compression = new TIFFField(259, TIFFField.TIFF_SHORT, 1, new char[] { 1 });
				}
				if (spp == null) {
					spp = new TIFFField(277, TIFFField.TIFF_SHORT, 1, new char[] { 1 });
				}
				logger.debug("Compression >"+compression.getAsInt(0)+"< for formid "+formID);
				logger.debug("SamplesPerPixel >"+spp.getAsInt(0)+"< for formid "+formID);
				
				// Only one sample per pixel is accepted, so colour or greyscale images with more
				// samples are rejected here.
				if (spp.getAsInt(0)!= 1) {
					throw new BlueLineException("Only b/w-Tiffimages allowed.");
				}

				// Font size is rounded to the nearest integer, e.g. 10.5 becomes 11.
				int s2 = Font.PLAIN;
				if (formDef.isBold()) {
					s2 |= Font.BOLD;
				}
				font = new Font(formDef.getFontName(), s2, Math.round(formDef.getFontSize()));
				logger.debug("Use font >"+font.getName()+":"+font.getSize()+":"+font.getSize2D()+"< for formid "+formID);
				in.close();
				// The cache key is set only after every step succeeded, so a failed load is
				// retried on the next call.
				lastFormID = formID;
			} catch (IOException e) {
				throw new BlueLineException(e);
			}
		}
		return renderPage(apage);
	}

	
	
	/**
	 * Takes the first command that is a device command and a SetBackGnd. A file that does not
	 * exist is still returned, with only a warning logged.
	 */
	private File readBackgroundImgFromXFormDef(String formID) {
		File backImg = null;
		IXFormularDefinition xFormDef = BLConfig.getFilter(this.serverKey).getExportFilter().getXFormularDefinitions().getFormularDefinition(formID);

		if( xFormDef != null) {
			SetBackGnd setBackGndCmd = (SetBackGnd) Arrays.stream(xFormDef.getCommands()).filter(e -> ((e.getCommandType() == CommandType.DEVICE_COMMAND) && (e instanceof SetBackGnd))).findFirst().orElse(null);
			
			backImg = setBackGndCmd == null ? null : setBackGndCmd.getBackGnd();
				
			if((backImg != null) && !backImg.exists()) {
				logger.warn("Could not find background image defined for formular definition " + formID );
			}
		}
		
		return backImg;
	}
	/**
	 * Rendert eine Ascii-Seite anhand der Formulardefinition.
	 */
	protected TiffPage renderPage(AsciiPage page)
	{
		int lineCnt = page.getLineCount();
		// Start position, spacing and leading come from the form definition and are rounded to
		// whole pixels.
		int xOffset = Math.round(formDef.getXStart());
		int yOffset = Math.round(formDef.getYStart());
		int charSpacing = Math.round(formDef.getCharSpacing());
		int leading = Math.round(formDef.getLeading());
		// Each page is drawn on a copy of the background, so it starts clean.
		WritableRaster writableRaster = ra.createCompatibleWritableRaster();
		writableRaster.setRect(ra);
		BufferedImage bi = new BufferedImage(ri.getColorModel(), writableRaster, false, new Hashtable());
		Graphics2D g2 = bi.createGraphics();
		// With fixBW the text is drawn in white, otherwise in black.
		if (formDef.isFixBW()) {
			g2.setColor(Color.white);
		} else {
			g2.setColor(Color.black);
		}
		g2.setFont(font);

		//Schleife über alle Zeilen
		for (int i = 0; i < lineCnt; ++i) {
			// Each call returns the next baseline, e.g. start 100 with leading 12 puts lines at
			// 100, 112 and 124.
			yOffset = renderLine(page.getLine(i), g2, xOffset, yOffset, charSpacing, leading);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		TIFFEncodeParam tep = new TIFFEncodeParam();
		tep.setExtraFields(new TIFFField[] { xResolution, yResolution });
		// Since loading requires one sample per pixel, such pages are encoded with Group 4
		// compression.
		if (spp.getAsInt(0) == 1) {
			tep.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);
		} else {
			if (compression.getAsInt(0) == 7) {
				tep.setCompression(TIFFEncodeParam.COMPRESSION_JPEG_TTN2);
			} else {
				tep.setCompression(TIFFEncodeParam.COMPRESSION_PACKBITS);
			}
		}

		ImageEncoder enc = ImageCodec.createImageEncoder(ENCODER_NAME, out, tep);
		try {
			enc.encode(bi);
		} catch (IOException e) {
			throw new BlueLineException(e);
		}
		// The encoded bytes are parsed back as a TIFF document and its first page is returned.
		return new TiffDocument(new FilterRandomAccessArray(out.toByteArray()), false, true).getPage(0);
	}

	/**
	 * Rendert eine Zeile auf den übergebenen Graphikkontext.
	 */
	public int renderLine(String str, Graphics2D g2, int xoffset, int yoffset, int charSpacing, int leading)
	{
		// Characters are drawn one at a time so that charSpacing extra pixels follow each glyph,
		// e.g. widths of 7 with spacing 1 give x positions 0, 8, 16 past xoffset.
		FontMetrics fm = g2.getFontMetrics(font);
		int lineWidth = 0;
		char[] cs = str.toCharArray();
		int len = str.length();
		for (int i = 0; i < len; i++) {
			// The y coordinate is the text baseline.
			g2.drawChars(cs, i, 1, lineWidth + xoffset, yoffset);
			lineWidth += (fm.charWidth(cs[i]) + charSpacing);
		}
		return yoffset + leading;
	}
}
