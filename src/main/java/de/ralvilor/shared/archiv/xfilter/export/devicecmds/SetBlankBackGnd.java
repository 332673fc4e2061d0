package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

import de.ralvilor.shared.archiv.xfilter.export.CommandType;

/**
 *  Defines an blank outputdocument
 * with the grandpa Dinfinition 
 * on paperformat
 */
public class SetBlankBackGnd implements IDeviceCmd {

	/**
	 * -- GIC --
	 * 2380x3368
	 */
	public static final float A0_WIDTH=2380;
	public static final float A0_HEIGHT=3368;
	
	/**
	 * --GIC-- 
	 * 1684 x 2380
	 */
	public static final float A1_WIDTH=1684;
	/**
	 * Down the A series each height equals the width of the next larger size, e.g. A1 height 2380
	 * = A0 width 2380.
	 */
	public static final float A1_HEIGHT=2380;
	
	/**
	 *  --GIC--
	 *  1190x1684
	 */
	public static final float A2_WIDTH=1190;
	public static final float A2_HEIGHT=1684;
	
	/**
	 * -- GIC --
	 * 842 x 1190
	 */
	public static final float A3_WIDTH=842;
	public static final float A3_HEIGHT=1190;

	/**
	 * -- GIC --
	 * 595 x 842
	 */
	public static final float A4_WIDTH=595;
	public static final float A4_HEIGHT=842;
	
	/**
	 * -- GIC --
	 * 421 x 595
	 */
	public static final float A5_WIDTH=421;
	public static final float A5_HEIGHT=595;
	
	/**
	 * -- GIC --
	 * 297x421
	 */
	public static final float A6_WIDTH=297;
	public static final float A6_HEIGHT=421;
	
	/**
	 * -- GIC --
 	 * 501 x 709
	 */
	public static final float B5_WIDTH=501;
	public static final float B5_HEIGHT=709;
	
	/**
	 * -- GIC --
 	 * 612 x 792
	 */
	public static final float LETTER_WIDTH=612;
	public static final float LETTER_HEIGHT=792;
	
	
	/**
	 * -- GIC --
 	 * 612 x 1008
	 */
	public static final float LEGAL_WIDTH=612;
	public static final float LEGAL_HEIGHT=1008;
	
	/**
	 * -- GIC --
 	 * 1224 x 792
	 */
	public static final float LEDGER_WIDTH=1224;
	public static final float LEGDER_HEIGHT=792;
	
	/**
	 * -- GIC --
 	 * 792 x 1224
	 */
	public static final float P11X17_WIDTH=792;
	/**
	 * Same two numbers as LEDGER with width and height swapped: portrait 792 x 1224 versus
	 * landscape 1224 x 792.
	 */
	public static final float P11X17_HEIGHT=1224;
	
	
	/**
	 * Same unit as the constants above, points of 1/72 inch, e.g. Letter 8.5 in x 72 = 612 and A4
	 * 210 mm / 25.4 x 72 ≈ 595.
	 */
	protected float pageWidth;
	protected float pageHeight;
	
	
	/**
	 * 
	 * @param pageWidth Page Width
	 * @param pageHeight Page Height
	 */
	public SetBlankBackGnd(float pageWidth, float pageHeight ) {
		// No range check, so zero or negative sizes are stored as given. The setters allow changes
		// after construction.
		this.pageWidth=pageWidth;
		this.pageHeight=pageHeight;
	}

	@Override
	public DeviceCmdType getDeviceCommandType() {
		return DeviceCmdType.SETBLANKBACKGND;
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.DEVICE_COMMAND;
	}

	/**
	 * @return the pageWidth
	 */
	public float getPageWidth() {
		return pageWidth;
	}

	/**
	 * @param pageWidth the pageWidth to set
	 */
	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}

	/**
	 * @return the pageHeight
	 */
	public float getPageHeight() {
		return pageHeight;
	}

	/**
	 * @param pageHeight the pageHeight to set
	 */
	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}
	
	
	

}
